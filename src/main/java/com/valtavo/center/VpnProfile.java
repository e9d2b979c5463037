package com.valtavo.center;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A connection profile: its name is the server's address, and it keeps the login that the tunnel
 * sends in preferences of its own.
 */
public class VpnProfile {

    public final String mName;
    public final SharedPreferences mPrefs;
    /**
     * A new random UUID for each profile, so each gets a preferences file of its own, named from
     * it.
     */
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(Context context, String name) {
        mName = name;
        mPrefs = context.getSharedPreferences("profile_" + mUuid, Context.MODE_PRIVATE);
    }

    public UUID getUUID() {
        return mUuid;
    }
}
