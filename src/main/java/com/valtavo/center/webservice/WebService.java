/*
 * Sends a form-encoded POST and returns the response body as text. It returns null when anything
 * fails: a status of 400 or more, a timeout, or any exception, which is logged with the URL. The
 * connection is closed on every path.
 */
package com.valtavo.center.webservice;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class WebService {

	/**
	 * Milliseconds, applied to connecting and to each read.
	 */
	private static final int TIMEOUT = 10000;

	/** POSTs the pairs form-encoded; the body, or null when the server can't be reached or fails. */
	public static String readUrl(String url, ArrayList<NameValuePair> pairs, Context context) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : pairs) {
				// The & goes only between pairs, so one pair gives "a=b" and an empty list an
				// empty body.
				if (form.length() > 0)
					form.append('&');
				// URLEncoder escapes names and values, e.g. a space becomes +.
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() >= 400)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				body.write(buffer, 0, n);
			in.close();
			// The body is decoded as UTF-8 whatever charset the response names.
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("readUrl", url + " " + e.getMessage());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
