/*
 * Shows the thread with one contact, chosen by the contact_device_id extra, and lets the user
 * send, copy, forward, delete or resend its messages. Each change keeps a single Conversation row
 * per contact pointing at that contact's latest message: the old row is deleted by device id and a
 * new one is stored with the newest message's id. onHandlerUpdate reloads the messages and
 * rebuilds the adapter. It runs on create, on resume, after a deletion and on refresh cycles,
 * which a send or resend triggers by setting the shared message flag.
 */
package com.raldelin.zpush;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.raldelin.zpush.conversation.MessageAdapter;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;
import com.raldelin.zpush.notification.NotificationHelper;

import java.util.List;

public class MessageActivity extends RefreshableListActivity {
	/**
	 * Reloaded on every onHandlerUpdate along with messageAdapter; the delayed scroll tasks read
	 * the adapter's count when they run, not when they are posted.
	 */
	private List<Message> messages;
	private String contactDeviceId = null;
	private MessageAdapter messageAdapter;
	
	/**
	 * Deletes the whole thread but stores a read placeholder message, so the conversation row
	 * still has a message to point at, then closes the screen.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	Message.deleteByDeviceId(MessageActivity.this, contactDeviceId);
				Message messageDb = new Message(MessageActivity.this, contactDeviceId, "Start conversation", false);
				messageDb.setRead(true);
				messageDb.store();
				
				// Deleting and then storing keeps one conversation per contact; the new row takes
				// the placeholder's id, read after store.
				Conversation.deleteByDeviceId(MessageActivity.this, messageDb.getContactDeviceId());
				Conversation conversationDb = new Conversation(MessageActivity.this, messageDb.getContactDeviceId(), messageDb.getId());
				conversationDb.store();
				
				finish();
	            break;
	        }
	    }
	};
	
	@Override
	protected void onHandlerUpdate() {
		Intent intent = getIntent();
		
		messages = Message.getMessagesByContactDeviceId(this, intent.getStringExtra("contact_device_id"));
		
		Message[] messageArray = new Message[0];
		if(messages.size() > 0) {
			messageArray = messages.toArray(new Message[messages.size()]);
		}
		
		Contact contact = Contact.fromDeviceId(this, intent.getStringExtra("contact_device_id"));
		
		// The contact's image id goes to the adapter, and a fresh adapter on each call is how new
		// messages appear.
		messageAdapter = new MessageAdapter(this, messageArray, contact.getImageId());
		setListAdapter(messageAdapter);

		registerForContextMenu(getListView());
		
		// Scrolls to the last row one second later, using the adapter that is current when the
		// task runs.
		getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
            	getListView().setSelection(messageAdapter.getCount()-1);
            }
        }, 1000);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		
		final Intent intent = getIntent(); 
		contactDeviceId = intent.getStringExtra("contact_device_id");
		
		Contact contact = Contact.fromDeviceId(this, intent.getStringExtra("contact_device_id"));
		
		getSupportActionBar().setTitle(contact.getName());
		
		onHandlerUpdate();
		
		EditText sendText = (EditText) findViewById(R.id.message_sendtext);
        
        // Tapping the input or a change in its focus scrolls to the last row after 500 ms.
        sendText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				getListView().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	getListView().setSelection(messageAdapter.getCount()-1);
		            }
		        }, 500);
            };
         });
        
        sendText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		@Override
    		public void onFocusChange(View v, boolean hasFocus) {
    			getListView().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	getListView().setSelection(messageAdapter.getCount()-1);
		            }
		        }, 500);
    		}
        });
		
		ImageButton sendButton = (ImageButton) findViewById(R.id.message_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText sendText = (EditText) findViewById(R.id.message_sendtext);
				// An empty input sends nothing.
				if (sendText.getText().length() == 0) {
					return;
				}
				
				Contact contact = Contact.fromDeviceId(MessageActivity.this, intent.getStringExtra("contact_device_id"));
				Message messageDb = new Message(MessageActivity.this, contact.getDeviceId(), sendText.getText().toString(), true);
				// Stored first, then handed to the contact to send; the conversation row below
				// points at its id.
				messageDb.store();
				contact.sendMessage(messageDb);
				
				Conversation.deleteByDeviceId(MessageActivity.this, messageDb.getContactDeviceId());
				Conversation conversationDb = new Conversation(MessageActivity.this, messageDb.getContactDeviceId(), messageDb.getId());
				conversationDb.store();
				
				// Both calls set the same static flag in RefreshableListActivity, so whichever
				// list screen is running reloads on its next refresh cycle.
				MessageActivity.setMessageRecieved(true);
				MainActivity.setMessageRecieved(true);
				
				sendText.setText("");
				
				//Hide keyboard
				InputMethodManager inputManager = 
			             (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
			             InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each row view carries its Message as its tag, which decides whether Resend is offered.
		Message message = (Message) info.targetView.getTag();
		
		menu.setHeaderTitle("Message options");
		menu.add(0, 0, 0, "Copy text");
		menu.add(0, 1, 1, "Forward");
		menu.add(0, 2, 2, "Delete");
		// Resend is offered only for outgoing messages that are marked as errors.
		if(message.isOut() && message.isError()) {
			menu.add(0, 3, 3, "Resend");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Message message = (Message) info.targetView.getTag();

		switch(item.getItemId())
		{
			case 0:
				// Honeycomb and later use the ClipData clipboard; older versions use the text
				// clipboard's setText.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE); 
			        ClipData clip = ClipData.newPlainText("label", message.getMessage());
			        clipboard.setPrimaryClip(clip);
				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setText(message.getMessage());
				}
				
				Toast.makeText(getApplicationContext(), "Text copied to clipboard", Toast.LENGTH_SHORT).show();
				break;
				
			case 1:
				Intent intent = new Intent(this, ComposeActivity.class);
				// Forwarding passes only the text to ComposeActivity and closes this thread.
				intent.putExtra("forward_message", message.getMessage());
				
				startActivity(intent);
				finish();
				break;
				
			case 2:
				DialogInterface.OnClickListener messageDeleteListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	// The id is read before the delete because it is needed to find a
				        	// conversation that points at this message.
				        	int messageId = message.getId();
				            message.delete();
				            
				            Conversation conversation = Conversation.fromMessageId(MessageActivity.this, messageId);
				            // A conversation is found only if its row pointed at the deleted
				            // message; otherwise only the message is removed.
				            if(conversation != null) {
					            int maxMessageID = Message.getMaxIdForContactDeviceId(MessageActivity.this, message.getContactDeviceId());
					            
					            Message messageDb;
					            // 0 means the contact has no messages left, as after deleting the
					            // only one; a read placeholder is then stored so the row still
					            // points at a message.
					            if(maxMessageID != 0) {
					            	messageDb = Message.fromDb(MessageActivity.this, maxMessageID);
					            } else {
					            	messageDb = new Message(MessageActivity.this, message.getContactDeviceId(), "Start conversation", false);
					            	messageDb.setRead(true);
					            	messageDb.store();
					            }
					            
					            // The row is replaced to point at the newest remaining message:
					            // deleting message 12 while 7 and 11 remain moves it to 11.
					            Conversation.deleteByDeviceId(MessageActivity.this, message.getContactDeviceId());
								Conversation conversationDb = new Conversation(MessageActivity.this, messageDb.getContactDeviceId(), messageDb.getId());
								conversationDb.store();
				            }
				            
				            onHandlerUpdate();
				            break;
				        }
				    }
				};
	 
				new AlertDialog.Builder(this).setMessage("Are you sure?")
				    .setPositiveButton("Yes", messageDeleteListener)
				    .setNegativeButton("No", messageDeleteListener)
				    .show();
				break;
			
			// Resend stores and sends a new outgoing copy of the text; the original message marked
			// as an error stays in the list.
			case 3:
				Contact contact = Contact.fromDeviceId(MessageActivity.this, message.getContactDeviceId());
				Message messageDb = new Message(MessageActivity.this, contact.getDeviceId(), message.getMessage(), true);
				messageDb.store();
				contact.sendMessage(messageDb);
				
				// As with a normal send, the conversation row moves to the new message and the
				// refresh flag is set.
				Conversation.deleteByDeviceId(MessageActivity.this, messageDb.getContactDeviceId());
				Conversation conversationDb = new Conversation(MessageActivity.this, messageDb.getContactDeviceId(), messageDb.getId());
				conversationDb.store();
				
				MessageActivity.setMessageRecieved(true);
				MainActivity.setMessageRecieved(true);
				break;
		}
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_message, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Notifications are cleared whenever the thread comes to the front, and the list reloads.
		NotificationHelper.getInstance(this).clearAllMessages();		
		onHandlerUpdate();
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_delete_thread:
	    	// Both buttons use dialogClickListener, which acts only on Yes.
	    	new AlertDialog.Builder(this).setMessage("Are you sure?")
		    .setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener)
		    .show();
	        return true;
	    case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
