/*
 * Handles the broadcast that delivers a push payload: the "message" extra is parsed as JSON and
 * routed by its "t" field. Chat messages are stored only when the sender's device id matches a
 * known contact; the contact's conversation entry is then replaced and a notification is shown.
 * Advertisments are stored after Advertisment.truncate runs. Contact payloads either create a
 * contact with an opening message or, on a nickname clash, open ContactDetailActivity. Any
 * exception, such as a missing field, is printed and the payload is dropped; unknown types are
 * ignored.
 */
package com.raldelin.zpush.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.raldelin.zpush.ContactDetailActivity;
import com.raldelin.zpush.MainActivity;
import com.raldelin.zpush.Util;
import com.raldelin.zpush.entities.Advertisment;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;
import com.raldelin.zpush.notification.NotificationHelper;

import java.util.Date;

import org.json.JSONObject;

public class IncomingMessageReciever extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String message = intent.getStringExtra("message");
		try
		{
			JSONObject mainObject = new JSONObject(message);
			String messageType = mainObject.getString("t");
			
			if (messageType.equals("message"))
			{
				message = mainObject.getString("m");
				// "s" is the sender's device id, which handleMessage matches against stored
				// contacts.
				String sender = mainObject.getString("s");
				
				handleMessage(context, sender, message);
			}
			else if (messageType.equals("advertisment"))
			{
				message = mainObject.getString("m");
				String image = mainObject.getString("i");
				// "v" becomes the valid-until date, read as epoch milliseconds by new Date(long).
				long timestamp = mainObject.getLong("v");
				
				handleAdvertisment(context, message, image, timestamp);
			}
			else if (messageType.equals("contact"))
			{
				String nick = mainObject.getString("n");
			    String contactKey = mainObject.getString("k");
			    // "i" may be a legacy drawable id, an index, or 9999, which tells
			    // getImageFromOldImageId to read "in" instead.
			    int imageId = Util.getImageFromOldImageId(mainObject.getInt("i"), mainObject);
			    String deviceId = mainObject.getString("d");
			    // All five contact fields are required; a missing one throws before handleContact
			    // runs.
			    String callBackID = mainObject.getString("cb");
			    
			    handleContact(context, nick, contactKey, deviceId, callBackID, imageId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void handleAdvertisment(Context context, String message, String image, long timestamp)
	{
		Advertisment.truncate(context);
		Advertisment advertisment = new Advertisment(context);
		advertisment.setImage(image);
		advertisment.setValidUntil(new Date(timestamp));
		advertisment.setMessage(message);
		advertisment.store();
		
		MainActivity.setMessageRecieved(true);
	}

	/**
	 * Deduplicates in two steps: a known device id only shows a toast, and a new device whose
	 * nickname is already taken goes to the detail screen instead of being saved.
	 */
	private void handleContact(Context context, String nick, String key, String deviceId, String callBackID, int imageId) 
	{
		Contact contact = Contact.fromDeviceId(context, deviceId);
		
		if (contact != null)
		{
			// Device is known skipping
			Toast.makeText(context, String.format("Contact already present with nickname '%s'. You don't need this contact!", contact.getName()), Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(Contact.getByNickName(context, nick) == null)
			{
			    contact = new Contact(context);
			    contact.setName(nick);
			    contact.setPushId(key);
			    contact.setDeviceId(deviceId);
	            contact.setImageId(imageId);
			    
			    contact.store();
			    
			    // Create a system message for the new contact
			    
			    Message messageDb = new Message(context, contact.getDeviceId(), "Start conversation", false);
				// The placeholder message gives the new contact a stored message for its
				// conversation entry to reference.
				messageDb.store();
				
				// Deleting first keeps a single conversation entry per device id, built after
				// messageDb.store() so it references that message's id.
				Conversation.deleteByDeviceId(context, messageDb.getContactDeviceId());
				Conversation conversation = new Conversation(context, messageDb.getContactDeviceId(), messageDb.getId());
				conversation.store();
				
				MainActivity.setMessageRecieved(true);
		        MainActivity.requestResume(true);
			}
			else
			{
				// Let the user save the contact in the detail screen
				
				Toast.makeText(context, "Contact with same nickname exists.", Toast.LENGTH_SHORT).show();
				
				Intent contactSaveIntent = new Intent(context, ContactDetailActivity.class);
				contactSaveIntent.putExtra("save", true);
				contactSaveIntent.putExtra("nickname", nick);
				contactSaveIntent.putExtra("pushid", key);
				contactSaveIntent.putExtra("userimage", imageId);
				contactSaveIntent.putExtra("fromCallback", true);
				contactSaveIntent.putExtra("contact_device_id", deviceId);
				// A receiver's context is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				contactSaveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
				context.startActivity(contactSaveIntent);
			}
		}
	}

	private void handleMessage(Context context, String sender, String message)
	{
		// Process message at this location by storing to the database and let notifier show it
		
		Contact contact = Contact.fromDeviceId(context, sender);
		
		// Messages from device ids with no stored contact are discarded without any notice.
		if (contact != null)
		{
			// Contact exists.. so we accept it..
			
			Message messageDb = new Message(context, sender, message, false);
			messageDb.store();
			
			// Same order as in handleContact: delete, then store, so each contact has one
			// conversation entry pointing at the newest message.
			Conversation.deleteByDeviceId(context, messageDb.getContactDeviceId());
			Conversation conv = new Conversation(context, messageDb.getContactDeviceId(), messageDb.getId());
			conv.store();
			
			MainActivity.setMessageRecieved(true);
	        
	        NotificationHelper.getInstance(context).newNotification(messageDb);
		}
	}
}
