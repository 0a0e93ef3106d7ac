/*
 * Sends one chat message in the background. It wraps the text, this device's id and the type
 * "message" in a JSON object, encrypts it for the message's contact device id, and posts it with
 * the given participants and key. The result stays at the sentinel "ERROR" on any exception, and
 * the UI-thread step then marks the message as failed and stores it.
 */
package com.raldelin.zpush.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.raldelin.zpush.Util;
import com.raldelin.zpush.crypt.Crypter;
import com.raldelin.zpush.entities.Message;

import org.json.JSONObject;

public class SendMessageTask extends AsyncTask<Void,Void,String>{
	private Context context;
	private Message message;
	private String deviceId;
	private String partecipants;
	public SendMessageTask(Context cont, Message m, String partecipants, String deviceId){
		context=cont;
		message=m;
		this.deviceId=deviceId;
		this.partecipants=partecipants;
	}

	@Override
	protected String doInBackground(Void ...unused) {
		String ret="ERROR";
		try{

			JSONObject mRoot = new JSONObject();
			mRoot.put("m", message.getMessage());
			mRoot.put("s", Util.getDeviceId(context));
			mRoot.put("t", "message");
			
			String encryptedMessage = Crypter.encryptMessage(mRoot.toString(), message.getContactDeviceId());
			ret=GCMInterface.send(partecipants, encryptedMessage, deviceId);
		}catch(Exception e){
		}
		return ret;
	}

	@Override
	protected void onPostExecute(String returnValue) {
		if(returnValue.equals("ERROR")){
			message.setError(true);
			message.store();
		}
	}
	

}
