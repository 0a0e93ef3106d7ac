/*
 * Shows one row per conversation and is where new contacts are added. onHandlerUpdate rebuilds the
 * list from Conversation.getAll, and the inherited refresh cycle calls it again whenever the
 * shared message flag is set. New contacts arrive as JSON with keys n, k, i and d, either from a
 * scanned QR code in onActivityResult or from an NFC beam in processIntent. Both paths pass those
 * fields to ContactDetailActivity with save set. onCreate registers with GCM, starts GoTask once
 * per process and, on API 14 and up, offers this device's identifier over NFC.
 */
package com.raldelin.zpush;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.google.android.gcm.GCMRegistrar;
import com.raldelin.zpush.connection.GoTask;
import com.raldelin.zpush.conversation.ConversationAdapter;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;
import com.raldelin.zpush.notification.NotificationHelper;
import com.raldelin.zpush.qr.QRCodeIntegrationResult;
import com.raldelin.zpush.qr.QRCodeScannIntegration;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends RefreshableListActivity  {
	/**
	 * Stays null below API 14 or on devices without NFC; onResume checks for null before treating
	 * the intent as a beam.
	 */
	private NfcAdapter mNfcAdapter;
	/**
	 * Static, so it outlives activity recreation: GoTask is executed at most once per process even
	 * if onCreate runs again.
	 */
	private static boolean goTaskStarted = false;

	@Override
	protected void onHandlerUpdate() {
		List<Conversation> conversations = Conversation.getAll(this);
		// An empty list leaves a zero-length array, so the adapter always gets a non-null array.
		Conversation[] conversationArray = new Conversation[0];
		if(conversations.size() > 0) {
			conversationArray = conversations.toArray(new Conversation[conversations
					.size()]);
		}
		
		// A new adapter is set on each call, and that is how rows pick up new conversations; it
		// runs on every resume and on each refresh cycle that finds the message flag set.
		ConversationAdapter adapter = new ConversationAdapter(
				this, conversationArray);
		setListAdapter(adapter);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An exception at any step ends the whole block, so a failure in the GCM checks also skips
		// starting GoTask and the NFC registration.
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			if (GCMRegistrar.getRegistrationId(this).equals("")) {
			    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}			
			
			if(!goTaskStarted) {				
				GoTask goTask = new GoTask(this);
				goTask.execute();
				goTaskStarted = true;
			}
			
			/* Nfc */
			// NFC is only supported on Android Ice Cream Sandwich (API level 14) and above.
	        // To prevent running into a NoClassDefFoundError on older devices, first 
	        // check whether the API level is supported.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
	        
		        if(mNfcAdapter != null) {
			        // The callback is asked for a message each time a beam starts, so it reads the
			        // identifier at that moment.
			        mNfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
				        @SuppressLint("NewApi")
						@Override
				        public NdefMessage createNdefMessage(NfcEvent event) {
				        	// The MIME record carries the identifier bytes that processIntent on
				        	// the receiving device parses; the application record ties the beam to
				        	// this package there.
				        	return new NdefMessage(
					        	new NdefRecord[] { createMimeRecord(
					                "application/com.raldelin.zpush", Util.getIdentifier(MainActivity.this).toString().getBytes())
					        ,NdefRecord.createApplicationRecord("com.raldelin.zpush")
				            });
				        }
				    }, this);
		        }
	        }
		
		} catch(Exception e) {}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The first-start screen opens on top, but the rest of onResume still runs behind it.
		if(Util.isFirstStart(this)) {
			Intent intent = new Intent(this, FirstStartActivity.class);
			
			startActivity(intent);
		}
		
		// The layout depends on whether any conversation exists; only the list layout gets a
		// context menu, so the delete option appears only when there are rows.
		if(Conversation.getAll(this).size() > 0) {
			setContentView(R.layout.activity_main);
			registerForContextMenu(getListView());
		} else {
			setContentView(R.layout.activity_main_nocontact);
		}
		
		// onNewIntent stores each new intent, so a beam that arrives while this activity is open
		// is seen here on the resume that follows.
		if (mNfcAdapter != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
	        processIntent(getIntent());
	    }
		
		NotificationHelper.getInstance(this).clearAllMessages();
		
		onHandlerUpdate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null result or null contents means nothing was scanned, and nothing happens.
		QRCodeIntegrationResult scanResult = QRCodeScannIntegration
				.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String contents = scanResult.getContents();
			if (contents != null) {
				try {
					// Expects text such as {"n": nick, "k": key, "i": image number, "d": device
					// id}; a missing key or malformed text throws into the empty catch, and no
					// contact screen opens.
					JSONObject mainObject = new JSONObject(scanResult.getContents());
					String nick = mainObject.getString("n");
					String key = mainObject.getString("k");
					Integer imageId = Util.getImageFromOldImageId(mainObject.getInt("i"), mainObject);
					String deviceId = mainObject.getString("d");
					
					Intent contactSaveIntent = new Intent(this, ContactDetailActivity.class);
					contactSaveIntent.putExtra("save", true);
					contactSaveIntent.putExtra("nickname", nick);
					contactSaveIntent.putExtra("pushid", key);
					contactSaveIntent.putExtra("userimage", imageId);
					contactSaveIntent.putExtra("contact_device_id", deviceId);
					
					startActivity(contactSaveIntent);

				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Each row view must carry its Conversation as its tag; the device id is all
		// MessageActivity needs to load the thread.
		Conversation conversation = (Conversation) v.getTag();

		Intent intent = new Intent(this, MessageActivity.class);
		intent.putExtra("contact_device_id", conversation.getContactDeviceId());

		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Message options");
		// Item id 0 is the only one that onContextItemSelected acts on.
		menu.add(0, 0, 0, "Delete contact");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final Conversation conversation = (Conversation) info.targetView.getTag();

		switch (item.getItemId()) {
		case 0:
			DialogInterface.OnClickListener messageDeleteListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only Yes acts; No closes the dialog and nothing is deleted.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Removes the contact's messages, then the contact, then its conversation
						// row, and redraws the list at once.
						Message.deleteByDeviceId(MainActivity.this, conversation.getContactDeviceId());
						Contact contact = Contact.fromDeviceId(MainActivity.this, conversation.getContactDeviceId());
						contact.delete();
						
						conversation.delete();
						onHandlerUpdate();
						
						// On the next refresh cycle onResume runs and chooses the layout again, so
						// deleting the only conversation switches to the no-contact screen.
						MainActivity.requestResume(true);
						
						break;
					}
				}
			};
 
			new AlertDialog.Builder(this).setMessage("Are you sure?")
			    .setPositiveButton("Yes", messageDeleteListener)
			    .setNegativeButton("No", messageDeleteListener)
			    .show();
			break;
		default:
			break;
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.my_qr:
	    	Intent intent = new Intent(this, QRActivity.class);
			startActivity(intent);
	        return true;
	    case R.id.menu_compose:
	    	Intent intentCompose = new Intent(this, ComposeActivity.class);
			startActivity(intentCompose);

	        return true;
	    case R.id.scan_qr:
	    	QRCodeScannIntegration integrator = new QRCodeScannIntegration(this);
			// The scanner's answer comes back through onActivityResult.
			integrator.initiateScan();
	        return true;
	    case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onNewIntent(Intent intent) {
	    // Without this, getIntent in onResume would still return the starting intent, and a new
	    // beam would be ignored.
	    setIntent(intent);
	}
	
	@SuppressLint("NewApi")
	void processIntent(Intent intent) {
	    Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
	            NfcAdapter.EXTRA_NDEF_MESSAGES);
	    // only one message sent during the beam
	    NdefMessage msg = (NdefMessage) rawMsgs[0];
		try {
			// Only the first record is read, which is the MIME record from the sender's
			// createMimeRecord; its bytes are decoded with the platform default charset.
			JSONObject mainObject = new JSONObject(new String(msg.getRecords()[0].getPayload()));
			String nick = mainObject.getString("n");
			String key = mainObject.getString("k");
			Integer imageId = Util.getImageFromOldImageId(mainObject.getInt("i"), mainObject);
			String deviceId = mainObject.getString("d");
			
			Intent contactSaveIntent = new Intent(this, ContactDetailActivity.class);
			contactSaveIntent.putExtra("save", true);
			contactSaveIntent.putExtra("nickname", nick);
			contactSaveIntent.putExtra("pushid", key);
			contactSaveIntent.putExtra("userimage", imageId);
			contactSaveIntent.putExtra("contact_device_id", deviceId);
			
			startActivity(contactSaveIntent);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    // Finishes whether or not parsing succeeded, leaving ContactDetailActivity in front if it
	    // was started.
	    finish();
  }
	
	/**
     * Creates a custom MIME type encapsulated in an NDEF record
     *
     * @param mimeType
     */
    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        // The MIME type is encoded as US-ASCII and the record id is empty; the payload bytes are
        // used as given.
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(
                NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }
}
