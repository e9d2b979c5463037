/*
 * Robolectric tests of the connect screen against the panel object from TestSupport. They cover
 * the server list filling the spinner and the chosen server being saved to the default
 * preferences, a toast for an empty list, the account-days label, the panel's message dialog and
 * its opt-out, and back opening the login screen. Each test opens the screen through open, which
 * waits for the list, and destroys the screen itself. Static state on the screen and on
 * Application is reset first because it lasts across tests in the same process.
 */
package com.valtavo.center;

import static com.valtavo.center.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtavo.center.views.Spinner;
import com.valtavo.center.webinterface.ServerInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest extends TestSupport {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Called for its side effect only; the returned controller is not kept here.
        TestSupport.service();
        prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // Both fields are static and outlive a test, so each test starts with no message and
        // message_showed false.
        Application.message = null;
        Act_VPNCenter_Connect.message_showed = false;
    }

    /** Opens the screen and waits until its server list is in the spinner; the caller destroys it. */
    static ActivityController<Act_VPNCenter_Connect> open() {
        ActivityController<Act_VPNCenter_Connect> screen = Robolectric.buildActivity(Act_VPNCenter_Connect.class).setup();
        Spinner spinner = screen.get().findViewById(R.id.spnr_country);
        // The adapter is set only after setup returns, so this waits until it is there.
        TestSupport.until(() -> spinner.getAdapter() != null);
        return screen;
    }

    private static int messageDialogs() {
        int count = 0;
        // Shown dialogs pile up over the whole test, so the count is cumulative; only those with a
        // WebView, the message dialogs, are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.webView) != null)
                count++;
        return count;
    }

    @Test
    public void theServerListFillsTheSpinnerAndTheChosenServerIsSaved() throws Exception {
        panel.addServer("Frankfurt", "de", "10.0.0.1", 11, 21);
        panel.addServer("Helsinki", "fi", "10.0.0.2", 12, 22);
        ActivityController<Act_VPNCenter_Connect> screen = open();
        Spinner spinner = screen.get().findViewById(R.id.spnr_country);
        assertEquals(2, spinner.getAdapter().getCount());
        // Opening selects the first server, which is saved at once, with its ids as strings.
        assertEquals("Frankfurt", prefs.getString("serverName", ""));
        assertEquals("11", prefs.getString("server_id", ""));
        assertEquals("21", prefs.getString("service_id", ""));

        spinner.setSelection(1);
        assertEquals("Helsinki", prefs.getString("serverName", ""));
        assertEquals("12", prefs.getString("server_id", ""));
        assertEquals("22", prefs.getString("service_id", ""));

        // picking the item that is already selected writes it again
        prefs.edit().putString("serverName", "").commit();
        // Blanking the name first makes the check fail unless selecting the same position runs the
        // listener again, which the app's Spinner does by calling it directly.
        spinner.setSelection(1);
        assertEquals("Helsinki", prefs.getString("serverName", ""));
        screen.pause().stop().destroy();
    }

    @Test
    public void anEmptyServerListIsSaid() {
        ActivityController<Act_VPNCenter_Connect> screen = open();
        // No server was added, so the list is empty.
        assertEquals(context().getString(R.string.no_services_now_try_later), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    @Test
    public void theAccountDaysShowWithTheirLabelAndWelcomeAlone() {
        prefs.edit().putString("remaining", "30").commit();
        ActivityController<Act_VPNCenter_Connect> screen = open();
        // A number gets " DAYS" appended and remaining_tv is shown; WELCOME is shown as is, with
        // remaining_tv gone.
        assertEquals("30 DAYS", ((TextView) screen.get().findViewById(R.id.txt_remaining_dc)).getText().toString());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.remaining_tv).getVisibility());
        screen.pause().stop().destroy();

        prefs.edit().putString("remaining", "WELCOME").commit();
        screen = open();
        assertEquals("WELCOME", ((TextView) screen.get().findViewById(R.id.txt_remaining_dc)).getText().toString());
        assertEquals(View.GONE, screen.get().findViewById(R.id.remaining_tv).getVisibility());
        screen.pause().stop().destroy();
    }

    @Test
    public void thePanelMessageShowsOnceUntilItChanges() {
        String message = "<p>Servers in Frankfurt are down for upkeep tonight; use Helsinki instead.</p>";
        panel.setMessage(message);
        ServerInterface.getData(context());
        ActivityController<Act_VPNCenter_Connect> screen = open();
        assertEquals(1, messageDialogs());
        Dialog dialog = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        // The WebView loaded the message's HTML unchanged.
        assertEquals(message, shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadData().data);
        dialog.findViewById(R.id.txt_dont_show).performClick();
        dialog.findViewById(R.id.btn_close).performClick();
        // Ticking dont-show and then closing stores the opt-out.
        assertTrue(prefs.getBoolean("dont_show_message", false));
        screen.pause().stop().destroy();

        // a new run of the app: the same message stays hidden
        Act_VPNCenter_Connect.message_showed = false;
        ServerInterface.getData(context());
        screen = open();
        // Still one dialog: the unchanged message added none.
        assertEquals(1, messageDialogs());
        screen.pause().stop().destroy();

        // a changed message shows again and clears the opt-out
        panel.setMessage("<p>Helsinki is back.</p>");
        ServerInterface.getData(context());
        screen = open();
        // One from the first open plus one new; the second open added none.
        assertEquals(2, messageDialogs());
        // Defaulting to true proves the value was written as false, not just absent.
        assertFalse(prefs.getBoolean("dont_show_message", true));
        screen.pause().stop().destroy();
    }

    @Test
    public void backWithNoTunnelOpensLogin() {
        ActivityController<Act_VPNCenter_Connect> screen = open();
        screen.get().onBackPressed();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Act_Login.class.getName(), next.getComponent().getClassName());
        // Without the exit extra the login screen stays open instead of finishing.
        assertFalse(next.getBooleanExtra("exit", false));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }
}
