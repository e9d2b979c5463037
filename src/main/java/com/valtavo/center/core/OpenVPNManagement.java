/*
 * Declares pause, resume, reconnect, stop and preference-change controls for a VPN connection,
 * with pause reasons.
 */
package com.valtavo.center.core;

public interface OpenVPNManagement {

	public enum pauseReason {
		noNetwork,
		userPause,
		screenOff
	}
	public void pause();
	public void resume();
	public void reconnect();
	public boolean stopVPN();
	public void prefChanged();

	int mBytecountInterval=2;
}
