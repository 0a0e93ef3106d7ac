/*
 * Posts form fields to two server endpoints under the configured base address and returns each
 * response body decoded as UTF-8. Both static methods build a fresh field map and pass it to the
 * inherited download helper along with the endpoint URL. The constructor only forwards the context
 * to HttpInterface; the static calls do not use an instance.
 */
package com.raldelin.zpush.connection;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class GCMInterface extends HttpInterface {
	
	/**
	 * The server's address: the system property zpush.server, or the app's own server.
	 */
	private static String url() {
		return System.getProperty("zpush.server", "https://messenger.example");
	}
	public GCMInterface(Context context) {
		super(context);
	}
	public static String send(String partecipants, String message,
			String deviceId) throws MalformedURLException, IOException {
		Map<String,String> post=new HashMap<String,String>();
		post.put("message", message);
		post.put("partecipants", partecipants);
		post.put("key", deviceId);
		// The device id goes under the field name key, and the reply body is returned unparsed, so
		// callers compare it with plain text such as "ERROR".
		return new String(download(new URL(url()+"/zpush/send"),post),"UTF-8");
	}

	public static String go(String registrationid, String deviceid, String version, String nick) throws MalformedURLException, IOException {
		Map<String,String> post=new HashMap<String,String>();
		post.put("registrationid", registrationid);
		post.put("deviceid", deviceid);
		post.put("version", version);
		post.put("nick", nick);
		return new String(download(new URL(url()+"/zpush/go"),post),"UTF-8");
	}
}
