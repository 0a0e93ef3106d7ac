/*
 * Registers this device with the server off the main thread. The background step gathers the push
 * registration id, device id, app version and nick and posts them through GCMInterface.go. The
 * UI-thread step then shows the server's reply as a short toast.
 */
package com.raldelin.zpush.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.raldelin.zpush.Util;

public class GoTask extends AsyncTask<Void,Void,String>{
	private Context context;
	public GoTask(Context cont){
		context=cont;
	}

	@Override
	protected String doInBackground(Void ...unused) {
		// Stays null if any exception is thrown, which is logged, and onPostExecute then shows
		// nothing.
		String returnStatus=null;
		try{
			returnStatus=GCMInterface.go(
					GCMRegistrar.getRegistrationId(context),
					Util.getDeviceId(context), 
					Util.getApplicationVersion(context),
					Util.getNick(context)
					);
		}catch(Exception e){
			e.printStackTrace();
		}
		return returnStatus;
	}

	@Override
	protected void onPostExecute(String returnValue) {
		// A reply such as "OK" is dropped; only text starting with "Message:" reaches the user.
		if(returnValue!=null&&returnValue.trim().length()!=0&&returnValue.startsWith("Message:"))
			Toast.makeText(context, returnValue, Toast.LENGTH_SHORT).show();
	}
	

}
