/*
 * Reports which kind of network is active through the system connectivity service, and checks
 * whether a server URL accepts a connection within a set timeout. The check can run on an
 * AsyncTask worker, after which one of two callbacks is posted back to the activity's UI thread,
 * depending on the outcome.
 */
package com.valtavo.center.networkstatus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

public class NetworkConnectionHelper {

	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	/**
	 * Connect timeout handed to URLConnection.setConnectTimeout, so it is in milliseconds and zero
	 * means waiting without limit.
	 */
	private int mTimeout;

	public NetworkConnectionHelper(Context context,int timeout) {
		mContext = context;
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mTimeout=timeout;
	}

	/**
	 * Starts from OFF and keeps it when there is no active network, when the network is not
	 * connected, or when its type is not listed; WiMAX is among the unlisted types, so WIMAX is
	 * not returned here.
	 */
	public NetworkStatus getConnectedState() {
		NetworkStatus result = NetworkStatus.OFF;
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_ETHERNET:
				result = NetworkStatus.ETHERNET;
				break;
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				result = NetworkStatus.MOBILE;
				break;
			case ConnectivityManager.TYPE_WIFI:
				result = NetworkStatus.WIFI;
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				result = NetworkStatus.BLUETOOTH;
				break;
			default:
				break;
			}
		}
		return result;
	}

	public boolean isNetworkConnected() {
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

		if (networkInfo == null) {
			return false;
		}
		return networkInfo.isConnected();
	}

	/**
	 * Succeeds as soon as the connection opens; no response is read. Any exception, such as a
	 * malformed URL, a timeout, or Android's error for network use on the main thread, yields
	 * false, so call this off the UI thread.
	 */
	public boolean testConnectionToServer(String urlToCheck) {
		try {

			URL myUrl = new URL(urlToCheck);
			URLConnection connection = myUrl.openConnection();
			connection.setConnectTimeout(mTimeout);
			Log.e("testing", "connection");
			connection.connect();
			// Only HTTP connections have a disconnect method.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();

			return true;
		} catch (Exception e) {
			Log.e("not connected", "" + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	public void selectOperationOnBeingConnectedToServer(final Activity activity,
			boolean displayWaitMessage, final String url,
			final Callable<Void> functionToRunOnNetworkConnected,
			final Callable<Void> functionToRunOnNetworkNotConnected) {

		class AsyncClass extends AsyncTask<Void, String, Void> {

			private Context context;
			ProgressDialog dialog;

			public AsyncClass(Context context) {
				this.context = context;

			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				final boolean result = testConnectionToServer(url);

				Log.e("connection test", "" + result);

				// doInBackground runs on the worker thread, so the callbacks are posted to the UI
				// thread; an exception from either callback is printed and otherwise ignored.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (result) {
							try {
								functionToRunOnNetworkConnected.call();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								functionToRunOnNetworkNotConnected.call();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (dialog != null)
					dialog.dismiss();
			}

			@Override
			protected void onCancelled() {
				if (dialog != null)
					dialog.dismiss();
			}
		}

		// AsyncTask requires execute to be called from the UI thread.
		new AsyncClass(activity).execute();

	}

}
