package com.valtavo.center.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.valtavo.center.VpnProfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Runs the tunnel of the profile it is started with. States: 0 to 4 are the steps before the
 * connection (4 waits for the gateway's answer), 5 is connected and 6 disconnected or idle.
 */
public class OpenVpnService extends VpnService {

	/**
	 * Indexed by mState, so the order must follow the state numbers 0 to 6.
	 */
	private static final String[] STATE_NAMES = {"PREPARING", "RESOLVE", "TCP_CONNECT", "AUTH", "WAIT",
			"CONNECTED", "DISCONNECTED"};

	public VpnProfile profile;
	public Date startTime;

	/**
	 * volatile because connection threads write it under the lock, while the UI reads it without
	 * the lock.
	 */
	private volatile int mState = 6;
	private OpenVPNThread mManagement;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<VPNConnector> mConnectors = new ArrayList<VPNConnector>();
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The system binds with SERVICE_INTERFACE and needs VpnService's own binder. The app's
		// screens get LocalBinder.
		if (SERVICE_INTERFACE.equals(intent.getAction()))
			return super.onBind(intent);
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		VpnProfile started = intent == null ? null : ProfileManager.get(intent.getStringExtra("com.valtavo.center.UUID"));
		if (started == null) {
			Log.e("OpenVpnService", "no profile to start");
			// Not sticky either way. A null intent finds no profile and starts nothing.
			return START_NOT_STICKY;
		}
		profile = started;
		connect();
		return START_NOT_STICKY;
	}

	/** Starts a new connection of the profile, ending the one that runs. */
	synchronized void connect() {
		if (mManagement != null)
			mManagement.stopVPN();
		mManagement = new OpenVPNThread(this, profile);
		// State 0 is set before the thread starts, so it can't overwrite the thread's first step.
		updateState(mManagement, 0);
		new Thread(mManagement, "OpenVPN").start();
	}

	public boolean stopVPN() {
		// Read once, as connect may replace it meanwhile.
		OpenVPNManagement management = mManagement;
		return management != null && management.stopVPN();
	}

	/** Called by a connection on each step; the steps of one that was replaced are dropped. */
	void updateState(OpenVPNThread from, int state) {
		synchronized (this) {
			// A stopped connection still reports 6 when its tunnel ends. Dropping it here keeps
			// that from overwriting the new connection's state.
			if (from != mManagement)
				return;
			// Reset on each connected step, so the elapsed time restarts with each connection.
			if (state == 5)
				startTime = new Date();
			mState = state;
		}
		// Connectors are told on the main thread. A copy of the list is iterated, so one may
		// unbind inside onUpdate.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (VPNConnector connector : new ArrayList<VPNConnector>(mConnectors))
					connector.onUpdate(OpenVpnService.this);
			}
		});
	}

	void addConnector(VPNConnector connector) {
		mConnectors.add(connector);
	}

	void removeConnector(VPNConnector connector) {
		mConnectors.remove(connector);
	}

	/** The bytes that the current connection has sent and received. */
	VPNConnector.Stats getStats() {
		VPNConnector.Stats stats = new VPNConnector.Stats();
		OpenVPNThread management = mManagement;
		if (management != null) {
			stats.txBytes = management.getSentBytes();
			stats.rxBytes = management.getReceivedBytes();
		}
		return stats;
	}

	public int getConnectionState() {
		return mState;
	}

	public String getConnectionStateName() {
		return STATE_NAMES[mState];
	}

	/**
	 * With rate, bytes counted over one stats interval as bits per second; else bytes.
	 */
	public static String humanReadableByteCount(long bytes, boolean rate) {
		// With a two-second interval, 250000 bytes are 250000 × 8 / 2 = 1000000 bit/s, shown as
		// "1.0 Mbit/s".
		double value = rate ? bytes * 8.0 / OpenVPNManagement.mBytecountInterval : bytes;
		int unit = rate ? 1000 : 1024;
		String[] names = rate ? new String[] {"bit/s", "kbit/s", "Mbit/s", "Gbit/s", "Tbit/s"}
				: new String[] {"B", "KB", "MB", "GB", "TB"};
		int exp = 0;
		// Stops at the last name, so very large values stay in TB or Tbit/s. For example, 1536
		// bytes give "1.5 KB".
		while (value >= unit && exp < names.length - 1) {
			value /= unit;
			exp++;
		}
		// Below the first step, values are shown whole: 1023 gives "1023 B".
		if (exp == 0)
			return String.format(Locale.US, "%d %s", Math.round(value), names[0]);
		return String.format(Locale.US, "%.1f %s", value, names[exp]);
	}

	/** The time since start, as h:mm:ss. */
	public static String formatElapsedTime(long start) {
		// Clamped at 0, so a start in the future shows 0:00:00. Hours don't wrap: 3723 s give
		// "1:02:03".
		long seconds = Math.max(0, (System.currentTimeMillis() - start) / 1000);
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
