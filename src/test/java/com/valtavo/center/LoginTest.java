package com.valtavo.center;

import static com.valtavo.center.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.valtavo.center.tools.JalaliCalendar;
import com.valtavo.center.webinterface.ServerInterface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

    /**
     * setup() takes the screen through create, start and resume before the fields are filled.
     * After the click, until() keeps running the UI queue and takes an enabled login button as the
     * sign that the attempt has ended, so the assertions see its outcome; it fails the test after
     * 20 seconds.
     */
    private Act_Login login(String username, String password) {
        Act_Login activity = Robolectric.buildActivity(Act_Login.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        TestSupport.until(() -> activity.findViewById(R.id.btn_login).isEnabled());
        return activity;
    }

    @Test
    public void anAccountThePanelDoesNotKnowIsRefused() {
        Act_Login activity = login("nobody", "secret");
        assertEquals(context().getString(R.string.account_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context()).getString("username", null));
    }

    @Test
    public void anAddedAccountLogsInAndOpensTheConnectScreen() throws Exception {
        // Expiry traced: 1403/01/01 is 2024/03/20, and Farvardin's 31 days put 1403/02/01 on
        // 2024/04/20, the expected expire value; count 30 is expected back as the string under
        // remaining.
        panel.addAccount("sara", "secret", "1", 30, "1403/01/01", "1403/02/01");
        Act_Login activity = login("sara", "secret");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Act_VPNCenter_Connect.class.getName(), next.getComponent().getClassName());
        // The login screen must finish itself once it has started the connect screen.
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        assertEquals("sara", prefs.getString("username", ""));
        assertEquals("secret", prefs.getString("password", ""));
        assertEquals("30", prefs.getString("remaining", ""));
        assertEquals("2024/04/20", prefs.getString("expire", ""));
    }

    @Test
    public void anUnreachablePanelIsSaid() throws Exception {
        // closedUrl binds a free port and closes it again, so url0 points at a port with nothing
        // listening.
        TestSupport.setBaseUrl(TestSupport.closedUrl());
        Act_Login activity = login("sara", "secret");
        assertEquals(context().getString(R.string.server_unreachable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withNoStoredBaseUrlTheFixedHostsAreAskedOverHttps() {
        TestSupport.setBaseUrl("");
        assertNull(ServerInterface.login(context(), "sara", "secret"));
        List<LogItem> asked = ShadowLog.getLogsForTag("login url");
        assertEquals(3, asked.size());
        for (LogItem url : asked)
            assertTrue(url.msg, url.msg.startsWith(" https://"));
    }

    @Test
    public void theExitExtraFinishesAtOnce() {
        // Only create() runs, so the screen must finish from onCreate alone.
        Intent intent = new Intent(context(), Act_Login.class).putExtra("exit", true);
        assertTrue(Robolectric.buildActivity(Act_Login.class, intent).create().get().isFinishing());
    }

    @Test
    public void jalaliDatesFollowTheLeapYears() {
        // 1399 and 1403 both have a 30th of Esfand, and the day after each is 1 Farvardin of the
        // next year, one Gregorian day later.
        assertEquals("2024/01/11", JalaliCalendar.getGregorianDate("1402/10/21"));
        assertEquals("2021/03/20", JalaliCalendar.getGregorianDate("1399/12/30"));
        assertEquals("2021/03/21", JalaliCalendar.getGregorianDate("1400/01/01"));
        assertEquals("2024/03/20", JalaliCalendar.getGregorianDate("1403/01/01"));
        assertEquals("2025/03/20", JalaliCalendar.getGregorianDate("1403/12/30"));
        assertEquals("2025/03/21", JalaliCalendar.getGregorianDate("1404/01/01"));
    }
}
