/*
 * Sends a blocking form POST to the one backend address and returns the reply body as text. Each
 * call opens its own HttpURLConnection and disconnects it in the finally block. Because the call
 * blocks, callers must run it off the main thread, for example through ThreadUtils, since Android
 * rejects network calls on that thread.
 */
package com.galdelin.szpaper.util;

import android.util.Log;

import com.galdelin.szpaper.conf.Conf;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts forms to the backend address, Conf.SERVER_URL.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	private static final String CHARSET = "UTF-8";

	/**
	 * Posts the fields as application/x-www-form-urlencoded UTF-8 and returns the response body,
	 * or null on any failure or a status other than 200.
	 */
	public static String post(NameValuePair... params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair param : params) {
				// Adds the separator only between pairs, so no params gives an empty body of
				// length 0.
				if (form.length() > 0) {
					form.append('&');
				}
				// Both sides are URL-encoded. For example, ("a b", "x&y") becomes a+b=x%26y, and a
				// null value is sent as "name=".
				form.append(URLEncoder.encode(param.getName(), CHARSET)).append('=')
						.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), CHARSET));
			}
			byte[] body = form.toString().getBytes(CHARSET);
			conn = (HttpURLConnection) new URL(Conf.SERVER_URL).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			// Sends a Content-Length of the encoded byte count rather than chunked data.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any other status, even another 2xx, yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				res.write(buf, 0, n);
			}
			in.close();
			return res.toString(CHARSET);
		} catch (Exception e) {
			Log.e(TAG, "post failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
