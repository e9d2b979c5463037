package com.valtavo.center.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Binds to OpenVpnService and calls onUpdate on the UI thread: on binding, on each change of state
 * and, when ticks are on, every OpenVPNManagement.mBytecountInterval seconds with new byte counts.
 */
public abstract class VPNConnector {

	public static class Stats {
		public long txBytes;
		public long rxBytes;
	}

	public OpenVpnService service;
	public Stats newStats = new Stats();
	/**
	 * deltaStats holds the bytes of the last tick; newStats holds the totals at that tick.
	 */
	public Stats deltaStats = new Stats();

	private final Context mContext;
	private final boolean mTicks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((OpenVpnService.LocalBinder) binder).getService();
			service.addConnector(VPNConnector.this);
			// The totals at binding are the baseline, so the first tick counts only bytes since
			// then.
			newStats = service.getStats();
			onUpdate(service);
			if (mTicks)
				mHandler.postDelayed(mTick, OpenVPNManagement.mBytecountInterval * 1000);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service is gone, so the ticks stop.
			mHandler.removeCallbacks(mTick);
			service = null;
		}
	};

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (service == null)
				return;
			Stats stats = service.getStats();
			deltaStats = new Stats();
			// A new connection whose counts are below the last totals gives a negative delta.
			deltaStats.txBytes = stats.txBytes - newStats.txBytes;
			deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
			newStats = stats;
			onUpdate(service);
			mHandler.postDelayed(this, OpenVPNManagement.mBytecountInterval * 1000);
		}
	};

	public VPNConnector(Context context, boolean ticks) {
		mContext = context;
		mTicks = ticks;
		// BIND_AUTO_CREATE creates the service if it isn't running; onServiceConnected comes later
		// on the main thread.
		context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/** Stops the updates; service stays set, so the last state can still be read. */
	public void unbind() {
		// Removed first, so no tick runs after unbinding.
		mHandler.removeCallbacks(mTick);
		if (service != null)
			service.removeConnector(this);
		mContext.unbindService(mConnection);
	}

	public abstract void onUpdate(OpenVpnService service);
}
