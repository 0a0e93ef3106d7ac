/*
 * Static helpers shared across the app: local-time date math and formatting, reading and writing
 * the user's profile in the default SharedPreferences, and building the JSON identity that other
 * devices decode. The preference keys "nickname", "image", "imageuri", "started" and "DeviceID"
 * are the shared state. isFirstStart reads the nickname that setFirstStartDone writes, and
 * getIdentifier combines that profile with the GCM registration id and getDeviceId. Avatars are
 * kept as a small index (0 for the default picture, 1 to 5 for thumbnails), and getImageIdFromOld
 * and getImageFromOldImageId turn either that index or a legacy drawable id into the drawable
 * shown locally.
 */
package com.raldelin.zpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Util
{

	/**
	 * Shared formatters: times from today show hour and minute, older ones show month abbreviation
	 * and day, both in the default locale and time zone.
	 */
	private static SimpleDateFormat formatToday = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat formatOld = new SimpleDateFormat("MMM dd");
	
	public static String getDateFormated(Date date)
	{
	     // diffDate returns 0 only when the date is on the same local calendar day as now, so a
	     // message from earlier today shows as "09:15" while one from yesterday gets the
	     // month-and-day form.
	     return (Util.diffDate(date.getTime(), Calendar.DAY_OF_YEAR) == 0) ? formatToday.format(date) : formatOld.format(date);
	}  
	
	/**
	 * Returns the versionName declared for this package, or null if the lookup throws.
	 */
	public static String getApplicationVersion(Context ctx) 
	{
	       String versionName = null;
	
	       try 
	       {
	         PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	         versionName = pInfo.versionName;
	       } 
	       catch (PackageManager.NameNotFoundException e) 
	       {
	         // should never happen
	       }
	
	       return versionName;
	 } 
	
	 /**
	  * Counts whole intervalType units between now and destTime, positive for the future. Each
	  * time is shifted to local time, divided by the interval length from getFieldInMillis and
	  * truncated. Example: with a one-day interval of 86,400,000 ms and zero offset, destTime
	  * 90,000,000 gives 1 and now at 180,000,000 gives 2, so the result is -1, i.e. yesterday.
	  */
	 public static long diffDate(long destTime, int intervalType) 
	 {
	         long field = getFieldInMillis(intervalType);
	         Calendar cal = Calendar.getInstance();
	         long actualTime = cal.getTimeInMillis();
	         // Local times, so that whole intervals are counted in this device's time zone.
	         TimeZone zone = cal.getTimeZone();
	         return ((destTime + zone.getOffset(destTime))/field - (actualTime + zone.getOffset(actualTime))/field);
	 }
	
	 /**
	  * Measures one interval by adding 1 of the Calendar field to the current time and taking the
	  * difference. For DAY_OF_YEAR this is normally 86,400,000 ms, but 23 or 25 hours when the
	  * next day crosses a daylight-saving change.
	  */
	 private static final long getFieldInMillis(int intervalType) 
	 {
	      Calendar cal = Calendar.getInstance();
	      long actualTime = cal.getTimeInMillis();
	      cal.add(intervalType, 1);
	      long dayTime = cal.getTimeInMillis();
	      return (dayTime - actualTime);
	 }
	 
	 /**
	  * Returns an empty string, never null, when no nickname is stored; isFirstStart uses a null
	  * default instead, to tell that case apart.
	  */
	 public static String getNick(Context ctx)
	 {
		 return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nickname", "");
		 
	 }
	 
	 /**
	  * Builds the identity object sent to peers: "n" nickname, "k" GCM registration id, "i" legacy
	  * drawable id, "in" image index, "d" device id. Returns null if any put throws.
	  */
	 public static JSONObject getIdentifier(Context ctx)
	 {
		 JSONObject o = null;
		 
		 try
		 {
			 String nick = PreferenceManager.getDefaultSharedPreferences(ctx).getString("nickname", "");
			 Integer imageId = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("image", 0);
			 
			 o = new JSONObject(); 
			 o.put("n", nick);
			 o.put("k", GCMRegistrar.getRegistrationId(ctx));
			 
			 Integer oldimageId = imageId;
			 // Older clients expect a drawable id instead of the image index
			 
			 switch(imageId)
			 {
				 case 1:
				 {
					 oldimageId = R.drawable.abs__ic_go_search_api_holo_light;
					 break;
				 }
				 
				 case 2:
				 {
					 oldimageId = R.drawable.abs__ic_menu_moreoverflow_holo_dark;
					 break;
				 }
				 
				 case 3:
				 {
					 oldimageId = R.drawable.abs__ic_menu_moreoverflow_holo_light;
					 break;
				 }
				 
				 case 4:
				 {
					 oldimageId = R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark;
					 break;
				 }
				 
				 
				 case 5:
				 {
					 oldimageId = R.drawable.abs__ic_menu_moreoverflow_normal_holo_light;
					 break;
				 }
			 }
			 
			 // For index 0 or any value above 5, no case matched, so "i" carries the same value as
			 // "in".
			 o.put("i", oldimageId);
			 o.put("in", imageId);
			 o.put("d", getDeviceId(ctx));
		 }
		 catch(JSONException e)
		 {
			 o = null;
		 }
		 
		 return o;	
	 }

	/**
	 * Decodes a received contact's "i" value, which may be an image index, a legacy drawable id or
	 * 9999, into the drawable to show. Index 0 maps to the default contact picture, 1 to 5 and
	 * their legacy ids map to thumb_1 to thumb_5, and any other value is returned as is.
	 */
	public static int getImageFromOldImageId(int imageId, JSONObject mainObject)
	{
		// 9999 means the image index is sent in the "in" field
		
		if (imageId == 9999)
		{
			try {
				imageId = mainObject.getInt("in");
			} catch (JSONException e) {
				// If "in" is missing, the error is printed and 9999 itself goes through the switch
				// below.
				e.printStackTrace();
			}
		}
		
		switch(imageId)
		 {
			 case 0:
			 {
				 imageId = R.drawable.ic_contact_picture;
				 break;
			 }
			 
			 case 1:
			 case R.drawable.abs__ic_go_search_api_holo_light:
			 {
				 imageId = R.drawable.thumb_1;
				 break;
			 }
			 
			 case 2:
			 case R.drawable.abs__ic_menu_moreoverflow_holo_dark:
			 {
				 imageId = R.drawable.thumb_2;
				 break;
			 }
			 
			 case 3:
			 case R.drawable.abs__ic_menu_moreoverflow_holo_light:
			 {
				 imageId = R.drawable.thumb_3;
				 break;
			 }
			 
			 case 4:
			 case R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark:
			 {
				 imageId = R.drawable.thumb_4;
				 break;
			 }
			 
			 
			 case 5:
			 case R.drawable.abs__ic_menu_moreoverflow_normal_holo_light:
			 {
				 imageId = R.drawable.thumb_5;
				 break;
			 }
		 }
		
		return imageId;
	}
	 
	 /**
	  * Stays true until either setFirstStartDone overload stores a nickname; an empty nickname
	  * still counts as set.
	  */
	 public static boolean isFirstStart(Context ctx)
	 {
		 return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nickname", null) == null;
	 }
	 
	 
	/**
	 * Same mapping as getImageFromOldImageId without the 9999 lookup; for example 3 gives thumb_3,
	 * and 7 is returned as 7.
	 */
	public static Integer getImageIdFromOld(int imageId)
	{ 
		switch(imageId)
		 {
			 case 0:
			 {
				 imageId = R.drawable.ic_contact_picture;
				 break;
			 }
			 
			 case 1:
			 case R.drawable.abs__ic_go_search_api_holo_light:
			 {
				 imageId = R.drawable.thumb_1;
				 break;
			 }
			 
			 case 2:
			 case R.drawable.abs__ic_menu_moreoverflow_holo_dark:
			 {
				 imageId = R.drawable.thumb_2;
				 break;
			 }
			 
			 case 3:
			 case R.drawable.abs__ic_menu_moreoverflow_holo_light:
			 {
				 imageId = R.drawable.thumb_3;
				 break;
			 }
			 
			 case 4:
			 case R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark:
			 {
				 imageId = R.drawable.thumb_4;
				 break;
			 }
			 
			 
			 case 5:
			 case R.drawable.abs__ic_menu_moreoverflow_normal_holo_light:
			 {
				 imageId = R.drawable.thumb_5;
				 break;
			 }
		 }
		
		return imageId;
	}
	 
	 
	 
	 public static Integer getMyImageId(Context ctx)
	 {
		 // No stored index reads as 0, which maps to the default contact picture.
		 int imageId = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("image", 0);
		 return getImageIdFromOld(imageId);
	 }
	 
	 public static String getMyImageUri(Context ctx)
	 {
		 // Null unless the Uri overload of setFirstStartDone has stored a picture.
		 return PreferenceManager.getDefaultSharedPreferences(ctx).getString("imageuri", null);
	 }
	 
	 /**
	  * Reads the stream to its end in 1 KB chunks and returns every byte; the stream is left open
	  * for the caller to close.
	  */
	 private static byte[] getBytes(InputStream inputStream) throws IOException
	 {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		
		while ((len = inputStream.read(buffer)) != -1) 
		{
		  byteBuffer.write(buffer, 0, len);
		}
		
		return byteBuffer.toByteArray();
	 }
	 
	 public static void setFirstStartDone(Context ctx, String nickname, Integer image)
	 {
		 // commit() writes synchronously, so isFirstStart returns false right after this call.
		 PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nickname", nickname).putInt("image", image).commit();
	 }
	 
	 public static void setFirstStartDone(Context ctx, String nickname, Uri imageUri)
	 {
		 // Stores the picture as a Uri string and leaves any stored "image" index as it was;
		 // imageUri must be non-null because toString is called on it.
		 PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nickname", nickname).putString("imageuri", imageUri.toString()).commit();	 
	 }
	 
	 public static void setFlagStart(Context ctx, boolean started)
	 {
		 PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("started", started).commit();	 
	 }
	 
	 public static boolean getFlagStart(Context ctx)
	 {
		// Reads false until setFlagStart has stored true.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("started", false);
	 }
	 
	 
	 /**
		 * Returns a device id. It is computed once and then kept
		 * in the preferences.
		 * @param context any non-null context that can read and write preferences
		 * @return the device id as a UUID string
		 */
	public static String getDeviceId(Context context) 
	{
		 final String DEVICE_ID = "DeviceID";
	     final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		     
	     UUID uuid;
	     
	     // Once stored, this value is returned on every later call, so the id stays fixed while
	     // the app's preferences are kept.
	     final String id = prefs.getString(DEVICE_ID, null);

	     if (id != null) 
	     {
	          // Use the ids previously computed and stored in the prefs file
	          uuid = UUID.fromString(id);
	     } 
	     else 
	     {
	          // On first use the id is a name-based UUID from ANDROID_ID, unless that equals the
	          // value compared below; then it comes from the telephony device id, and otherwise
	          // from a random UUID.
	          final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	              
	          try 
	          {
	              if (!"9774d56d682e549c".equals(androidId)) 
	              {
	                   // nameUUIDFromBytes is deterministic, so the same ANDROID_ID gives the same
	                   // UUID even after the preferences are cleared.
	                   uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
	              } 
	              else 
	              {
	                   final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	                   // The telephony id is used only when it is non-null and differs from the
	                   // string checked here; a random id cannot be recomputed once the stored
	                   // value is lost.
	                   uuid = (deviceId != null && !deviceId.equals("000000000000000")) ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
	              }
	          } 
          	  catch (UnsupportedEncodingException e) 
	          {
              	// Every Java platform must support UTF-8, so this branch is not expected to run.
              	throw new RuntimeException(e);
          	  }

	          // Write the value out to the prefs file
	          prefs.edit().putString(DEVICE_ID, uuid.toString()).commit();
	     }
	         
	     return uuid.toString();
	}	
}
