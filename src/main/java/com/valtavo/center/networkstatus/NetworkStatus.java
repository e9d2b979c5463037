/*
 * Kinds of active network connection; OFF means none is connected.
 */
package com.valtavo.center.networkstatus;

public enum NetworkStatus { 
	OFF, 
	WIFI, 
	MOBILE, 
	WIMAX, 
	BLUETOOTH, 
	ETHERNET
}
