/*
 * Keeps profiles in memory by UUID string, so a profile created for a connection can be found
 * again from the UUID in the service's intent; entries last only as long as the process.
 */
package com.valtavo.center.core;

import com.valtavo.center.Application;
import com.valtavo.center.VpnProfile;

import java.util.HashMap;

public class ProfileManager {

	private static final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

	public static synchronized VpnProfile create(String name) {
		VpnProfile profile = new VpnProfile(Application.getContext(), name);
		profiles.put(profile.getUUID().toString(), profile);
		return profile;
	}

	public static synchronized VpnProfile get(String uuid) {
		return profiles.get(uuid);
	}
}
