/*
 * On each broadcast, runs GCMRegistrar's device and manifest checks, then starts GCM registration
 * only when no registration id is stored.
 */
package com.raldelin.zpush.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class WakeUpReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
		GCMRegistrar.checkDevice(ctx);
		GCMRegistrar.checkManifest(ctx);
		final String regId = GCMRegistrar.getRegistrationId(ctx);
		// An empty registration id means this device has not registered yet.
		if (regId.equals(""))
		{
		  GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
		} 
		else 
		{
		  Log.v("INFO", "Already registered");
		}
	}
}
