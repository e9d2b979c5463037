/*
 * Sits between the connect screen and OpenVpnService: it reads the profile's UUID from its intent
 * and gets the user's consent through VpnService.prepare when needed. On consent it starts the
 * service with that UUID; either way it returns the result code to its caller and finishes.
 */
package com.valtavo.center.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import com.valtavo.center.core.OpenVpnService;

/**
 * Asks for the user's VPN consent when the system wants it, then starts the service with the
 * profile's UUID.
 */
public class GrantPermissionsActivity extends Activity {

    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        // Without a UUID there is nothing to start, so it ends with no result set.
        if (mUUID == null) {
            finish();
            return;
        }
        Intent consent = VpnService.prepare(this);
        // prepare returns null when consent is already given; then the result path runs at once as
        // if granted.
        if (consent != null)
            startActivityForResult(consent, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        setResult(result);
        if (result == RESULT_OK) {
            Intent intent = new Intent(getBaseContext(), OpenVpnService.class);
            intent.putExtra("com.valtavo.center.UUID", mUUID);
            startService(intent);
        } else {
            Log.e("GrantPermissions", "VPN consent refused");
        }
        finish();
    }
}
