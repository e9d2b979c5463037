package com.valtavo.center.core;

import android.util.Log;

import com.valtavo.center.VpnProfile;
import com.valtavo.center.tunnel.Tunnel;
import com.valtavo.center.webinterface.ServerInterface;

/**
 * One connection of a profile, run on a thread of its own. It tells the service each step, and
 * opens the panel's session once connected and closes it when the connected tunnel ends.
 */
class OpenVPNThread implements Runnable, OpenVPNManagement, Tunnel.Listener {

	private final OpenVpnService mService;
	private final VpnProfile mProfile;
	private final Tunnel mTunnel;
	/**
	 * Set on the connected step. Only then does run close the panel session when the tunnel ends.
	 */
	private boolean mConnected;

	OpenVPNThread(OpenVpnService service, VpnProfile profile) {
		mService = service;
		mProfile = profile;
		mTunnel = new Tunnel(profile.mName);
	}

	@Override
	public void run() {
		// An empty login when the profile has none stored.
		String username = mProfile.mPrefs.getString("javad_username", "");
		String password = mProfile.mPrefs.getString("javad_pass", "");
		try {
			mTunnel.run(username, password, this);
		} catch (Exception e) {
			Log.e("OpenVPNThread", "tunnel ended: " + e.getMessage());
		}
		// Reported however the tunnel ended. For a connection already replaced, updateState drops
		// it.
		mService.updateState(this, 6);
		if (mConnected)
			ServerInterface.offline(mService);
	}

	@Override
	public void onStep(int step) {
		mService.updateState(this, step);
		if (step == Tunnel.CONNECTED) {
			mConnected = true;
			ServerInterface.online(mService);
		}
	}

	long getSentBytes() {
		return mTunnel.getSentBytes();
	}

	long getReceivedBytes() {
		return mTunnel.getReceivedBytes();
	}

	/**
	 * resume and reconnect both start a new connection through the service, which stops this one.
	 */
	@Override
	public void pause() {
		stopVPN();
	}

	@Override
	public void resume() {
		mService.connect();
	}

	@Override
	public void reconnect() {
		mService.connect();
	}

	@Override
	public boolean stopVPN() {
		mTunnel.cancel();
		return true;
	}

	@Override
	public void prefChanged() {
		// the profile's login is read when a connection starts, so a change holds from the next one
	}
}
