/*
 * Sends this device's own identifier to a contact in the background. The JSON from
 * Util.getIdentifier is tagged as type "contact", encrypted for the given device id and posted
 * through GCMInterface.send. Any exception leaves the result at "ERROR", and the UI-thread step
 * then shows a "Contact not sent" toast.
 */
package com.raldelin.zpush.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.raldelin.zpush.Util;
import com.raldelin.zpush.crypt.Crypter;

import org.json.JSONObject;

public class SendMyContactTask extends AsyncTask<Void,Void,String>{
	private Context context;
	private String deviceId;
	private String partecipants;
	public SendMyContactTask(Context cont, String partecipants, String deviceId){
		context=cont;
		this.deviceId=deviceId;
		this.partecipants=partecipants;
	}

	@Override
	protected String doInBackground(Void ...unused) {
		String ret="ERROR";
		try{

			JSONObject json = Util.getIdentifier(context);
			json.put("t", "contact");
			json.put("cb", "XXX");
			// Unlike SendMessageTask, the same deviceId serves as both the encryption target and
			// the send key.
			String encryptedMessage = Crypter.encryptMessage(json.toString(), deviceId);
			ret=GCMInterface.send(partecipants, encryptedMessage, deviceId);
			
		}catch(Exception e){
		}
		return ret;
	}
	
	@Override
	protected void onPostExecute(String returnValue) {
		// A server reply that is literally "ERROR" is handled the same way as a local failure.
		if(returnValue.equals("ERROR"))
			Toast.makeText(context, "Contact not sent", Toast.LENGTH_SHORT).show();
	}
	
	

}
