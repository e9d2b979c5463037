/*
 * Drives whole connections through the connect screen, the permission screen and OpenVpnService
 * against a gateway socket on loopback, and checks the screen, the service's state and the panel's
 * sessions. connect fills the panel and preferences, opens the screen and clicks connect. It then
 * plays the system's part by granting consent and calling onStartCommand by hand, and waits until
 * the gateway has read the login. The gateway's answer line decides whether the tunnel reaches
 * state 5 or stays waiting in state 4; closing peer ends the tunnel from the gateway's side.
 * tearDown stops the tunnel, closes the gateway and clears the screen's cached list.
 */
package com.valtavo.center;

import static com.valtavo.center.TestSupport.context;
import static com.valtavo.center.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.valtavo.center.api.GrantPermissionsActivity;
import com.valtavo.center.core.OpenVpnService;
import com.valtavo.center.views.Spinner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends TestSupport {

    private ServerSocket gateway;
    /**
     * Set on the gateway thread and read on the test thread to drop the connection, hence
     * volatile.
     */
    private volatile Socket peer;
    /**
     * Hands the login that the gateway read to the test thread.
     */
    private final BlockingQueue<String> login = new LinkedBlockingQueue<>();
    private ServiceController<OpenVpnService> service;
    private ActivityController<Act_VPNCenter_Connect> screen;

    /** A gateway on loopback that reads the login and, if it answers, says so with a line. */
    private void startGateway(final boolean answers) throws Exception {
        // Port 0 takes any free port, which the server address then carries; a backlog of 1 is
        // enough for one client.
        gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket peer = gateway.accept()) {
                this.peer = peer;
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
                // The first two lines are username and password, joined as "sara secret".
                login.add(in.readLine() + " " + in.readLine());
                if (answers)
                    peer.getOutputStream().write("OK\n".getBytes("UTF-8"));
                // Reading until the client closes keeps the connection open for as long as the
                // tunnel runs.
                while (in.read() != -1) {
                }
            } catch (Exception e) {
                // the test closed the gateway
            }
        }).start();
    }

    /** Opens the connect screen on a server at the gateway and clicks connect. */
    private void connect(boolean answers) throws Exception {
        startGateway(answers);
        // The ids 11 and 21 are the ones sessionOpen looks for.
        panel.addServer("Local", "de", "127.0.0.1:" + gateway.getLocalPort(), 11, 21);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("username", "sara")
                .putString("password", "secret").putString("remaining", "30").putString("expire", "2024/04/20").commit();
        service = TestSupport.service();
        screen = ConnectScreenTest.open();
        // Cleared so that the next started service read below is the one the permission screen
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        screen.get().findViewById(R.id.progress).performClick();
        // the system's part: the permission screen, then the service that it starts
        Intent grant = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(GrantPermissionsActivity.class.getName(), grant.getComponent().getClassName());
        // Only create runs; there VpnService.prepare returns a consent intent, so the activity
        // waits for its result.
        GrantPermissionsActivity permission = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).create().get();
        Intent consent = shadowOf(permission).getNextStartedActivityForResult().intent;
        shadowOf(permission).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records a started service without running it, so onStartCommand is called
        // with the recorded intent, which carries the UUID.
        service.get().onStartCommand(start, 0, 1);
        // poll gives null after 10 seconds, which fails the check.
        assertEquals("sara secret", login.poll(10, TimeUnit.SECONDS));
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private boolean sessionOpen() {
        for (JSONObject session : panel.sessions())
            if (session.optBoolean("open") && session.optString("server_id").equals("11")
                    && session.optString("service_id").equals("21"))
                return true;
        return false;
    }

    @After
    public void tearDown() throws Exception {
        if (service == null)
            return;
        // Stops the tunnel so its thread ends; closing the gateway then ends the accept thread.
        service.get().stopVPN();
        gateway.close();
        // The screen's server list is a static cache; clearing it makes the next test load the
        // panel's list again.
        java.lang.reflect.Field services = Act_VPNCenter_Connect.class.getDeclaredField("services");
        services.setAccessible(true);
        services.set(null, null);
    }

    @Test
    public void connectShowsTheConnectedPanelAndOpensASession() throws Exception {
        connect(true);
        until(() -> text(R.id.txt_connection_Status).equals("CONNECTED"));
        until(this::sessionOpen);
        // Advancing the main looper's clock two seconds runs one byte-count tick of the connector.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.layout_connected).getVisibility());
        assertEquals("Local", text(R.id.txt_server));
        // The remaining days and the expiry come from the preferences set in connect.
        assertEquals("30 DAYS", text(R.id.txt_remaining_Time));
        assertEquals("2024/04/20", text(R.id.txt_expiration_date));
        // Under ten seconds have passed since the connection began.
        assertTrue(text(R.id.txt_connection_time).matches("0:00:0\\d"));
        // the login's 12 bytes, sent within one two-second tick
        assertEquals("48 bit/s / 12 B", text(R.id.txt_sent));
        // The gateway's "OK\n" is 3 bytes, and 3 × 8 / 2 s gives 12 bit/s; the sent side is the
        // same sum on 12 bytes.
        assertEquals("12 bit/s / 3 B", text(R.id.txt_Received));
    }

    @Test
    public void trafficAndTimeAreShownInTheirUnits() {
        assertEquals("1023 B", OpenVpnService.humanReadableByteCount(1023, false));
        // 1536 / 1024 is 1.5, shown with one decimal.
        assertEquals("1.5 KB", OpenVpnService.humanReadableByteCount(1536, false));
        // 2 << 20 is 2097152 bytes; divided by 1024 twice that gives 2.0.
        assertEquals("2.0 MB", OpenVpnService.humanReadableByteCount(2L << 20, false));
        // 250000 bytes in a two-second tick are 1000000 bit/s
        assertEquals("1.0 Mbit/s", OpenVpnService.humanReadableByteCount(250000, true));
        // 3723000 ms is 3723 s, that is 1 h, 2 min and 3 s.
        assertEquals("1:02:03", OpenVpnService.formatElapsedTime(System.currentTimeMillis() - 3723000));
    }

    @Test
    public void disconnectStopsTheTunnelAndClosesTheSession() throws Exception {
        connect(true);
        until(this::sessionOpen);
        // progressConnected is the disconnect button of the connected panel.
        screen.get().findViewById(R.id.progressConnected).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both are awaited together because the connection thread reports state 6 first and only
        // then closes the session.
        until(() -> service.get().getConnectionState() == 6 && !sessionOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.layout_disconnected).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.layout_connected).getVisibility());
        assertEquals("Connect", text(R.id.txt_connection));
    }

    @Test
    public void aGatewayThatNeverAnswersTimesOut() throws Exception {
        connect(false);
        // State 4 is the wait for the gateway's answer, which this gateway never sends.
        until(() -> service.get().getConnectionState() == 4);
        // Fifteen seconds of main-looper time run the screen's time-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(context().getString(R.string.connection_timout), ShadowToast.getTextOfLatestToast());
        until(() -> service.get().getConnectionState() == 6);
    }

    private void assertConnectStartsAnAttempt() {
        // Cleared so only an activity started by this click counts; a start shows the click began
        // a new attempt instead of being ignored.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.get().findViewById(R.id.progress).performClick();
        assertNotNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void anAttemptThatEndsBeforeTheTimeOutLeavesConnectUsable() throws Exception {
        connect(false);
        // Closing the socket ends the tunnel before any answer, well before the time-out.
        peer.close();
        until(() -> service.get().getConnectionState() == 6);
        // Running past the time-out afterwards must leave the connect button working.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertConnectStartsAnAttempt();
    }

    @Test
    public void aTunnelThatDropsAfterTheTimeOutLeavesConnectUsable() throws Exception {
        connect(true);
        until(() -> text(R.id.txt_connection_Status).equals("CONNECTED"));
        // Here the time-out passes while connected, and the tunnel drops only afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        peer.close();
        until(() -> text(R.id.txt_connection).equals("Connect"));
        assertConnectStartsAnAttempt();
    }

    @Test
    public void backWhileConnectedLeavesTheTunnelUpAndTheListCached() throws Exception {
        connect(true);
        until(() -> text(R.id.txt_connection_Status).equals("CONNECTED"));
        // Added after the list was loaded, so only a reload would show it.
        panel.addServer("Other", "fi", "127.0.0.1:1", 12, 22);
        screen.recreate();
        Spinner spinner = screen.get().findViewById(R.id.spnr_country);
        // Still one server: the recreated screen uses the cached list.
        assertEquals(1, spinner.getAdapter().getCount());

        until(() -> text(R.id.txt_connection_Status).equals("CONNECTED"));
        screen.get().onBackPressed();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Act_Login.class.getName(), next.getComponent().getClassName());
        // With exit set the login screen finishes at once, while the tunnel stays connected in
        // state 5.
        assertTrue(next.getBooleanExtra("exit", false));
        assertEquals(5, service.get().getConnectionState());
    }
}
