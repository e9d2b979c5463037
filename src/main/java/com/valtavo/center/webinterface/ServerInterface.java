/*
 * Calls the service's web API and keeps the results in the default shared preferences and in
 * static fields of Application. Each public method tries base URLs in turn and returns the first
 * non-null result of its private worker of the same name. It uses the server-supplied bases under
 * keys url0, url1 and onward when url0 is set, and otherwise three built-in bases. Workers send
 * form pairs through WebService.readUrl, parse the JSON reply, and return null on no reply or any
 * exception, so the caller tries the next base. getData refreshes the stored base list, and online
 * stores the session id that offline sends.
 */
package com.valtavo.center.webinterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtavo.center.Application;
import com.valtavo.center.encoding.Base64;
import com.valtavo.center.encoding.MD5Encrypt;
import com.valtavo.center.tools.JalaliCalendar;
import com.valtavo.center.webservice.WebService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerInterface {
	/**
	 * Fallback bases, tried in this order only while preference url0 is empty; each endpoint path
	 * is appended directly, so these bases carry no trailing slash.
	 */
	private static final String URL1 = "https://alpha.example/pingpanel";
	private static final String URL2 = "https://beta.example/pingpanel";
	private static final String URL3 = "https://gamma.example/pingpanel";

	/**
	 * Returns the status string from the first base whose worker gives a non-null answer, or null
	 * when every base fails. Example: with url0 "a/", url1 "b" and url2 unset, the calls go to
	 * a/setupws/user-status and then b/setupws/user-status, and the loop ends at the empty url2.
	 */
	public static String login(Context context, String username,
			String password) {
		String url = "/setupws/user-status";
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String base = prefs.getString("url0", "");
		// Try each stored base url ("url0", "url1", ...) until one answers
		if (!base.isEmpty()) {
			Log.e("base", ":" + base);
			// Starts at 1 because url0 is already read; the post-increment reads key url+i and
			// then advances i.
			int i = 1;
			while (!base.isEmpty()) {
				Log.e("i", " " + i);
				String s = login(context, username, password,
						normalize(base) + url);
				if (s != null)
					return s;
				base = prefs.getString("url" + i++, "");
			}
			return null;
		} else {
			// Each fallback is tried only when the previous one returned null, so null comes back
			// only after all three fail.
			String s = login(context, username, password, URL1 + url);
			if (s == null) {
				s = login(context, username, password, URL2 + url);
				if (s == null) {
					s = login(context, username, password, URL3 + url);
					if (s == null)
						return null;
				}
			}
			return s;
		}
	}

	/**
	 * Sends the username and password and maps the reply's status. A status of "0", or "1" with a
	 * count of zero or less, yields "-1", and any other status string is returned unchanged. Null
	 * means no reply or an exception, such as a body that is not JSON or a missing field.
	 */
	private static String login(Context context, String username,
			String password, String url) {
		Log.e("login url", " " + url);
		try {
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("username", username));
			pairs.add(new BasicNameValuePair("password", password));
			String res = WebService.readUrl(url, pairs, context);
			Log.e("result login", "res: " + res);
			if (res == null)
				return null;
			JSONObject result = new JSONObject(res);
			
			String login = result.getString("status");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor mEditor = prefs.edit();
			// The raw status is committed at once, so "st" holds it even when the method then
			// returns "-1".
			mEditor.putString("st",login).commit();
			if (login.equals("0"))
				return "-1";
			else if (login.equals("1"))
			{
				int c = result.getInt("count");
				// Returning here skips the later commit, so start, remaining and expire keep their
				// earlier values.
				if (c <=0) {
					return "-1";
				}
 
				// The start and end dates pass through JalaliCalendar.getGregorianDate before they
				// are stored; count is kept as a string in both Application.remaining and the
				// remaining preference.
				mEditor.putString("start",JalaliCalendar.getGregorianDate(result.getString("start")));
				Application.remaining = result.getString("count");
				mEditor.putString("remaining",Application.remaining);

				Application.expire = JalaliCalendar.getGregorianDate(result
						.getString("end"));
				mEditor.putString("expire",Application.expire);
			} else if (login.equals("2")) // welcome
				mEditor.putString("remaining","WELCOME");
			// One commit writes the values set by whichever branch ran; for status "2" that is
			// only remaining set to WELCOME.
			mEditor.commit();
			return login;
		} catch (Exception e) {
			Log.e("error login", " " + e.getMessage());
		}
		return null;
	}

	/**
	 * Same base-URL fallback as login, returning the first non-null service array.
	 */
	public static JSONArray getServices(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String base = prefs.getString("url0", "");
		JSONArray array = null;
		if (!base.isEmpty()) {
			int i = 1;
			while (!base.isEmpty()) {
				array = getServices(context,
						normalize(base) + "/connectionsws");
				if (array != null)
					return array;
				base = prefs.getString("url" + i++, "");
			}
			return null;
		} else {
			array = getServices(context, URL1 + "/connectionsws");
			if (array == null) {
				array = getServices(context, URL2 + "/connectionsws");
				if (array == null) {
					array = getServices(context, URL3 + "/connectionsws");
					if (array == null)
						return null;
				}
			}
			return array;
		}
	}

	/**
	 * Returns the data array when status is 1, an empty array for any other status, and null only
	 * on no reply or an exception; an empty array therefore also ends the caller's search.
	 */
	private static JSONArray getServices(Context context, String url) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("type", "2"));
		try {
			String res = WebService.readUrl(url, pairs, context);
			Log.e("result getServices", "res: " + res);
			if (res == null)
				return null;
			JSONObject result = new JSONObject(res);
			// org.json getInt also accepts a numeric string, so both "1" and 1 match.
			if (result.getInt("status") == 1)
				return result.getJSONArray("data");
			return new JSONArray();
		} catch (Exception e) {
		}
		// Reached after any swallowed exception, so the caller moves on to the next base.
		return null;
	}

	/**
	 * Same fallback; the result is the payment URL string from the first base that answers and
	 * parses.
	 */
	public static String getData(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String base = prefs.getString("url0", "");
		if (!base.isEmpty()) {
			int i = 1;
			while (!base.isEmpty()) {
				String s = getData(context, normalize(base) + "/setupws");
				if (s != null)
					return s;
				base = prefs.getString("url" + i++, "");
			}
			return null;
		} else {
			String s = getData(context, URL1 + "/setupws");
			if (s == null) {
				s = getData(context, URL2 + "/setupws");
				if (s == null) {
					s = getData(context, URL3 + "/setupws");
					if (s == null)
						return null;
				}
			}
			return s;
		}
	}

	/**
	 * Returns paymanet_url from the reply whatever its status, but only status "1" stores
	 * settings, Application fields and the base URL list. If a reply with another status lacks
	 * paymanet_url, getString throws and the result is null.
	 */
	private static String getData(Context context, String url) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("type", "2"));
		
		try {
			String res = WebService.readUrl(url, pairs, context);
			Log.e("result data", "res: " + res);
			if (res == null)
				return null;
			JSONObject result = new JSONObject(res);
			if (result.getString("status").equals("1")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor mEditor = prefs.edit();
				result = result.getJSONObject("data");
				String tamdid_client_url=result.getString("tamdid_client_url");
				mEditor.putString("tamdid_client_url",tamdid_client_url);
				String message = result.getString("message");
				// A message whose text is "null" is treated as absent, which leaves
				// Application.message unchanged.
				if (!message.equals("null"))
					Application.message = Base64.deCode(message);
				mEditor.putString("site_url", result.getString("site_url"));
				mEditor.putString("telegram_url", result.getString("telegram_url"));
				mEditor.putString("paymanet_url", result.getString("paymanet_url"));
				Application.buy=result.getString("paymanet_url");
				mEditor.putString("client_version_android", result.getString("os_client_version"));
				mEditor.putString("update_client_url_android", result.getString("os_update_client_url"));
				// Server-supplied base urls, stored as "url0", "url1", ...; the key after the last
				// is cleared, as readers stop at the first empty one
				JSONArray array = result.getJSONArray("txt_ip");
				// Example: a list of two writes url0 and url1 and removes url2; if four were
				// stored before, url3 stays but is never reached.
				mEditor.remove("url" + array.length());
			 
				for (int i = 0; i < array.length(); i++) {
					String urli = array.getString(i);
					// Each base is stored with at most one trailing slash removed.
					urli =normalize(urli);
					mEditor.putString("url"+i, urli);
				}
				mEditor.commit();
				Application.version=result.getString("os_client_version");
				Application.update_url=result.getString("os_update_client_url");
				return result.getString("paymanet_url");
			}
			return result.getString("paymanet_url");
		} catch (Exception e) {
			Log.e("error", " " + e.getMessage());
		}
		return null;
	}

	/**
	 * Removes at most one trailing slash, so "a//" becomes "a/"; the argument must not be null.
	 */
	private static String normalize(String base) {
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base;
	}

	/**
	 * Same fallback; returns the first non-null gift list.
	 */
	public static ArrayList<String> getGift(Context context, String deviceCode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String base = prefs.getString("url0", "");
		if (!base.isEmpty()) {
			int i = 1;
			while (!base.isEmpty()) {
				ArrayList<String> list = getGift(context, deviceCode,
						normalize(base) + "/giftsws/get-userpass");
				if (list != null)
					return list;
				base = prefs.getString("url" + i++, "");
			}
			return null;
		} else {
			ArrayList<String> list = getGift(context, deviceCode, URL1
					+ "/giftsws/get-userpass");
			if (list == null) {
				list = getGift(context, deviceCode, URL2
						+ "/giftsws/get-userpass");
				if (list == null) {
					list = getGift(context, deviceCode, URL3
							+ "/giftsws/get-userpass");
					if (list == null)
						return null;
				}
			}
			return list;
		}
	}

	/**
	 * The device code is Base64-encoded with DEFAULT flags, which end the text with a newline that
	 * is hashed along with it. MD5Encrypt.convertStringToMD5 of that text is sent as device_code.
	 */
	private static ArrayList<String> getGift(Context context,
			String deviceCode, String url) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("id", "5"));
		pairs.add(new BasicNameValuePair("type", "Android"));
	String s=android.util.Base64.encodeToString(deviceCode.getBytes(), android.util.Base64.DEFAULT);
		pairs.add(new BasicNameValuePair("device_code", MD5Encrypt.convertStringToMD5(s)));
		try {
			String res = WebService.readUrl(url, pairs, context);
			if (res == null)
				return null;
			JSONObject result = new JSONObject(res);
			
			// Index 0 holds the status; unless the status is "0", indexes 1 to 3 hold the gift
			// username, password and time, so the list has one or four entries.
			ArrayList<String> list = new ArrayList<String>();
			list.add(result.getString("status"));
			if (!result.getString("status").equals("0")) {
				result = result.getJSONObject("data");
				list.add(result.getString("gift_username"));
				list.add(result.getString("gift_password"));
				list.add(result.getString("gift_time"));
			}
			return list;
		} catch (Exception e) {
		}
		return null;
	}

	public static String changePassword(Context context, String username,
			String password) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String base = prefs.getString("url0", "");
		if (!base.isEmpty()) {
			int i = 1;
			while (!base.isEmpty()) {
				String s = changePassword(context, username, password,
						normalize(base) + "/setupws/changepassibsng");
				if (s != null)
					return s;
				base = prefs.getString("url" + i++, "");
			}
			return null;
		} else {
			String s = changePassword(context, username, password, URL1
					+ "/setupws/changepassibsng");
			if (s == null) {
				s = changePassword(context, username, password, URL2
						+ "/setupws/changepassibsng");
				if (s == null) {
					s = changePassword(context, username, password, URL3
							+ "/setupws/changepassibsng");
					if (s == null)
						return null;
				}
			}
			return s;
		}
	}

	/**
	 * Sends the trimmed username and new password, with the stored password preference (empty when
	 * unset) as the current one. Returns "ok" for status "1", "error" for any other status, and
	 * null on no reply or an exception.
	 */
	private static String changePassword(Context context, String username,
			String password, String url) {
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("id", "1"));
		pairs.add(new BasicNameValuePair("username", username.trim()));
		pairs.add(new BasicNameValuePair("new_password", password.trim()));
		pairs.add(new BasicNameValuePair("password",prefs.getString("password", "").trim() ));
		try {
			Log.e("url", url);
			String res = WebService.readUrl(url, pairs, context);
			Log.e("result change1", "res: " + res);
			if (res == null)
				return null;
			JSONObject result = new JSONObject(res);
			if (result.getString("status").equals("1"))
				return "ok";
			return "error";
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Same fallback; a successful worker stores the session id that offline later sends.
	 */
	public static String online(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String base = prefs.getString("url0", "");
		if (!base.isEmpty()) {
			int i = 1;
			while (!base.isEmpty()) {
				String s = online(context, normalize(base)
						+ "/customersws/online");
				if (s != null)
					return s;
				base = prefs.getString("url" + i++, "");
			}
			return null;
		} else {
			String s = online(context, URL1 + "/customersws/online");
			if (s == null) {
				s = online(context, URL2 + "/customersws/online");
				if (s == null) {
					s = online(context, URL3 + "/customersws/online");
					if (s == null)
						return null;
				}
			}
			return s;
		}
	}

	/**
	 * Sends username, server_id and service_id from preferences, each empty when unset; on status
	 * "1" it stores data.id as online_id.
	 */
	private static String online(Context context, String url) {

		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		pairs.add(new BasicNameValuePair("username", prefs.getString("username", "").trim()));
		pairs.add(new BasicNameValuePair("server_id", prefs.getString("server_id", "").trim()));
		pairs.add(new BasicNameValuePair("service_id", prefs.getString("service_id", "").trim()));
		try {
			String res = WebService.readUrl(url, pairs, context);
			Log.e("result online", "res: " + res);
			if (res == null)
				return null;
			JSONObject result = new JSONObject(res);
			if (result.getString("status").equals("1"))
			{
				SharedPreferences.Editor mEditor = prefs.edit();
				mEditor.putInt("online_id", result.getJSONObject("data").getInt("id"));
				mEditor.commit();
				return "ok";
			}
			return "error";
		} catch (Exception e) {
			Log.e("error online", " " + e.getMessage());
		}
		return null;
	}

	/**
	 * Sends online_id, or -1 when no session id was stored. It maps the reply like changePassword:
	 * "ok", "error", or null so the caller tries the next base. online_id is not removed
	 * afterwards.
	 */
	private static String offline(Context context, String url) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int id=prefs.getInt("online_id", -1);
		Log.e("id",""+id);
		pairs.add(new BasicNameValuePair("id", "" + id));
		Log.e("url offline:", url);
		try {
			String res = WebService.readUrl(url, pairs, context);
			Log.e("result offline", "res: " + res);
			if (res == null)
				return null;
			JSONObject result = new JSONObject(res);
			if (result.getString("status").equals("1"))
				return "ok";
			return "error";
		} catch (Exception e2) {
			Log.e("error offline", " " + e2.getMessage());
		}

		return null;
	}

	/**
	 * Same fallback over the stored bases or the three built-in ones.
	 */
	public static String offline(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String base = prefs.getString("url0", "");
		if (!base.isEmpty()) {
			int i = 1;
			while (!base.isEmpty()) {
				Log.e("base " + i, normalize(base));
				String s = offline(context, normalize(base)
						+ "/customersws/offline");
				if (s != null)
					return s;
				base = prefs.getString("url" + i++, "");
			}
			return null;
		} else {
			String s = offline(context, URL1 + "/customersws/offline");
			if (s == null) {
				s = offline(context, URL2 + "/customersws/offline");
				if (s == null) {
					s = offline(context, URL3 + "/customersws/offline");
					if (s == null)
						return null;
				}
			}
			return s;
		}
	}

}
