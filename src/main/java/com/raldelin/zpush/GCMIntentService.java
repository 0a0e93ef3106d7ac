/*
 * Receives GCM push messages, decrypts the "message" extra with Crypter, and rebroadcasts the
 * result as a ZPUSH_ONMESSAGE broadcast limited to this app's package. The registration,
 * unregistration and error callbacks do nothing.
 */
package com.raldelin.zpush;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.raldelin.zpush.crypt.Crypter;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Action that in-app receivers filter on to get decrypted messages.
     */
    public static String ZPUSH_ONMESSAGE = "ZPUSHONMESSAGE";

    @Override
    protected void onRegistered(Context context, String registrationId) {
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getExtras().getString("message");
        message = Crypter.decryptMessage(context, message);
        try {
            Intent onMessageIntent = new Intent(ZPUSH_ONMESSAGE);
            onMessageIntent.setPackage(context.getPackageName());
            onMessageIntent.putExtra("message", message);
            // A one-shot pending broadcast sent at once; a CanceledException is only printed.
            PendingIntent pendingOnMessageIntent = PendingIntent.getBroadcast(context, 0, onMessageIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            pendingOnMessageIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

}
