package com.valtavo.center;

import static com.valtavo.center.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valtavo.center.networkstatus.NetworkConnectionHelper;
import com.valtavo.center.networkstatus.NetworkStatus;
import com.valtavo.center.webinterface.ServerInterface;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PanelCallsTest extends TestSupport {

    @Test
    public void aGiftIsHandedOutOnlyForItsDeviceCode() throws Exception {
        assertEquals(Arrays.asList("0"), ServerInterface.getGift(context(), "device-1"));
        panel.addGift("device-1", "gift_user", "gift_pass", "7");
        assertEquals(Arrays.asList("1", "gift_user", "gift_pass", "7"), ServerInterface.getGift(context(), "device-1"));
        assertEquals(Arrays.asList("0"), ServerInterface.getGift(context(), "device-2"));
    }

    @Test
    public void thePasswordChangesOnlyWithTheSavedPassword() throws Exception {
        panel.addAccount("sara", "secret", "1", 30, "1403/01/01", "1403/02/01");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("password", "wrong").commit();
        assertEquals("error", ServerInterface.changePassword(context(), "sara", "fresh"));
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("password", "secret").commit();
        assertEquals("ok", ServerInterface.changePassword(context(), "sara", "fresh"));
        assertEquals("-1", ServerInterface.login(context(), "sara", "secret"));
        assertEquals("1", ServerInterface.login(context(), "sara", "fresh"));

        // With nothing listening, changePassword gives null, which keeps an unreachable panel
        // apart from a refusal.
        TestSupport.setBaseUrl(TestSupport.closedUrl());
        assertNull(ServerInterface.changePassword(context(), "sara", "other"));
    }

    @Test
    public void callsFallBackToTheNextBaseUrlAndGetDataStoresThePanelsList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("url0", TestSupport.closedUrl())
                .putString("url1", panel.url()).commit();
        assertEquals(panel.url() + "pay", ServerInterface.getData(context()));
        assertEquals(panel.url().replaceAll("/$", ""),
                PreferenceManager.getDefaultSharedPreferences(context()).getString("url0", ""));
    }

    @Test
    public void theNetworkHelperReadsTheNetworkAndTestsTheServer() throws Exception {
        NetworkConnectionHelper helper = new NetworkConnectionHelper(context(), 2000);
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager decides what the helper reads: Wi-Fi maps to WIFI, mobile
        // to MOBILE, and no active network to OFF and not connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkStatus.WIFI, helper.getConnectedState());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkStatus.MOBILE, helper.getConnectedState());
        assertTrue(helper.isNetworkConnected());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(NetworkStatus.OFF, helper.getConnectedState());
        assertFalse(helper.isNetworkConnected());

        assertTrue(helper.testConnectionToServer(panel.url()));
        assertFalse(helper.testConnectionToServer(TestSupport.closedUrl()));

        // Each callback records a label, and the second also checks whether it runs on the main
        // looper, so the assertion proves the not-connected path ran and was handed to the UI
        // thread.
        Activity activity = Robolectric.buildActivity(FragActivity.class).setup().get();
        AtomicReference<String> ran = new AtomicReference<>();
        helper.selectOperationOnBeingConnectedToServer(activity, false, TestSupport.closedUrl(), () -> {
            ran.set("connected");
            return null;
        }, () -> {
            ran.set(Looper.myLooper() == Looper.getMainLooper() ? "not connected, on the UI thread" : "off the UI thread");
            return null;
        });
        // until() keeps running the UI queue, so a callback queued there gets to run before the
        // check.
        TestSupport.until(() -> ran.get() != null);
        assertEquals("not connected, on the UI thread", ran.get());
    }
}
