package com.valtavo.center;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valtavo.center.core.OpenVpnService;
import com.valtavo.center.stub.Panel;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the tests share: the panel stand-in, a closed port and waiting on the UI thread. */
public abstract class TestSupport {

    /** The panel stand-in of each test, with url0 pointed at it. */
    protected Panel panel;

    @Before
    public void startPanel() throws IOException {
        // Each test gets its own panel on a new port, with url0 pointed at it.
        panel = panel();
    }

    @After
    public void stopPanel() {
        // Stopping frees the port for the next test.
        panel.stop();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the panel stand-in and points url0 at it. */
    public static Panel panel() throws IOException {
        Panel panel = new Panel();
        // url0 is the first base url the calls try.
        setBaseUrl(panel.url());
        return panel;
    }

    public static void setBaseUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("url0", url).commit();
    }

    public static String closedUrl() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on leaving, so the url
        // points at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Does the system's part for bindService: the screen's connector binds to this service. */
    public static ServiceController<OpenVpnService> service() {
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class).create();
        // Robolectric hands this binder to any bindService call for OpenVpnService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), OpenVpnService.class), service.get().onBind(new Intent()));
        return service;
    }

    /** Runs the UI thread's queue until the condition holds; fails after 20 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Robolectric's main looper does not run by itself. Tasks posted from background
            // threads run only when idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            try {
                // The short sleep gives background threads time to finish their work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
