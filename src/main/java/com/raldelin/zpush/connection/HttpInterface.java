/*
 * Sends one blocking form POST and collects the whole reply body in memory. The body is
 * URL-encoded from the map and written as UTF-8, and the reply is read in 1 KB chunks. The finally
 * block disconnects whether the exchange succeeds or throws. download is static and needs no
 * instance; the constructor only keeps a context.
 */
package com.raldelin.zpush.connection;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form fields to the server and returns the raw reply.
 */
public class HttpInterface {

	protected Context context;

	public HttpInterface(Context context) {
		this.context = context;
	}

	/**
	 * POSTs the map as application/x-www-form-urlencoded fields and returns the reply body. A
	 * failed exchange or an error status throws IOException.
	 */
	public static byte[] download(URL url, Map<String, String> post) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> field : post.entrySet()) {
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			// The body must be fully written and closed before getInputStream, which sends the
			// request and waits for the reply.
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
				reply.write(buffer, 0, len);
			in.close();
			return reply.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
