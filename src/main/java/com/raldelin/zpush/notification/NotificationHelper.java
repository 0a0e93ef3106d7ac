package com.raldelin.zpush.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.raldelin.zpush.MessageActivity;
import com.raldelin.zpush.R;
import com.raldelin.zpush.entities.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is to manage the notification bar messages.
 * It is also used to play the notification sound and vibrate
 *
 */

public class NotificationHelper {
    /** Singleton instance */
    private static NotificationHelper instance = null;
    /**
     * Set once by the first getInstance(Context) call and kept for the life of the process.
     */
    private static Context context = null;
    private static SharedPreferences preference;

    private static List<String> alarmList = null;

    /**
     * Fixed when this class is first loaded.
     */
    public static final Date startDate = new Date();

    private NotificationManager notificationManager = null;

    /** Notification ids */
    private final static int NOTIFICATION_ID = 1;
    private final static int APPLICATIONRUNNING_ID = 2;
	
	
    /** Internal Notification count */
    private int notificationCount = 0;
    
    /** The notification to show */
    private Notification currentNotification = null;
    private int currentNotificationid = NOTIFICATION_ID;
    private PendingIntent contentIntent;

    private static MediaPlayer mediaPlayer = null;
	private static Vibrator vibrator = null;
	
    private NotificationHelper(Context mContext) {
        context = mContext;

        alarmList = new ArrayList<String>();

        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        preference = PreferenceManager.getDefaultSharedPreferences(mContext);
 
    }

    

    /**
     * Called to clear all the messages from the notification bar
     */
    public void clearAllMessages() {
        // --------------------------------------------------------------------
        // Clear all counters
        // --------------------------------------------------------------------
       
            this.notificationCount = 0;
       

       

        // --------------------------------------------------------------------
        // Cancel all notifications
        // --------------------------------------------------------------------
        this.notificationManager.cancelAll();
    }


  

    /**
     * Called to incoming waiting messages
     */
    public void newNotification(Message message) {
        // Incremented before the notification is built, so the third message since the last clear
        // shows 3. Only clearAllMessages resets it.
        this.notificationCount++;
       
            this.newNotification(message, message.getContact(context).getName(), message.getMessage(),  R.drawable.stat_notify_chat );
            
            playSound();
            startVibrate();

    }

  


	private void startVibrate() {
		if (vibrator == null)
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			
			// No delay, vibrate 100 ms, then a 500 ms pause. A repeat index of -1 plays the
			// pattern once.
			long[] pattern={0,100,500};					
			vibrator.vibrate(pattern,-1);
		
	}


  

	/**
     * Called to play the default notification sound
     */
    private static void playSound() {
    	
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	Ringtone r = RingtoneManager.getRingtone(context, notification);
    	r.play();
    	
    }   

    /**
     * Called to create a new Notification.
     * 
     * @param message Message to notify about
     * @param contentTitle Notification title
     * @param contentText Notification text
     * @param icon Notification icon
     */
    private void newNotification(Message message, String contentTitle, String contentText, int icon) {

       
        CharSequence tickerText = message.getMessage();
        
        Intent messageIntent = new Intent(context, MessageActivity.class );
        
       
        messageIntent.putExtra(Message.COLUMN_CONTACT_DEVICE_ID, message.getContactDeviceId());       
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous intent, so a tap opens the
        // conversation of the latest message only. CLEAR_TOP|SINGLE_TOP reuses a MessageActivity
        // already on top instead of stacking a new one.
        contentIntent = PendingIntent.getActivity(context, 0, messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP ), PendingIntent.FLAG_CANCEL_CURRENT );       
          
        //create the notification
        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				        
        //define the notification's message and show
      
        notification.number = this.notificationCount;
        this.currentNotification = notification;
        this.currentNotificationid = NOTIFICATION_ID;
        // The id is always the same, so each message updates one notification entry instead of
        // adding another.
        this.notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * @return The singleton instance of {@link NotificationHelper}
     */
    public static NotificationHelper getInstance() {
        // Returns null until getInstance(Context) has run.
        return NotificationHelper.instance;
    }

    /**
     * Get {@link NotificationHelper} instance.
     * 
     * @return {@link NotificationHelper} instance.
     */
    public static NotificationHelper getInstance(Context mContext) {
        // Only the first context is kept. Later calls ignore their argument.
        if (NotificationHelper.instance == null) {
            NotificationHelper.instance = new NotificationHelper(mContext);
        }

        return NotificationHelper.instance;
    }

}
