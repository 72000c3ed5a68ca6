/*
 * Drives the splash login form under Robolectric. logIn types the e-mail and password and taps the
 * button, and the tests then either follow the activities that get started (login-ok, tutorial,
 * main) or read toasts and dialogs. Accounts and devices are set up through LabAccount and checked
 * afterwards through LabStandIn, and stored preferences are read back after logging in. One test
 * calls GetUserInfoRequest directly. The last test swipes a gesture on the splash to cycle the
 * client environment and then resets the environment to PROD.
 */
package com.dradevio.quarorix.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.requests.user.GetUserInfoRequest;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.tutorial.TutorialActivity;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.UserData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.LabStandIn;

/** A2 log in and its error paths, A3 stay logged in, A6 forgotten password, A8 environment switch. */
public class LoginTest extends QuarorixStart {

    /** The start, then the e-mail and password typed and the log-in (or sign-up) button tapped. */
    public static SplashScreen logIn(SplashScreen splash, String email, String password) {
        ((TextView) splash.findViewById(R.id.editTextCreateUsername)).setText(email);
        ((TextView) splash.findViewById(R.id.editTextCreatePassword)).setText(password);
        // The same splash is returned after the tap, so callers can pass it to follow to reach
        // whatever activity the log-in started.
        splash.findViewById(R.id.loginButton).performClick();
        // Settling runs the queued work of the tap, such as the request and any activity start,
        // before the caller inspects the screen.
        settle();
        return splash;
    }

    @Test
    public void logInShowsTutorialThenMain() {
        LabAccount account = LabAccount.create("ann@example.com", "secret1", true);
        account.device("a2a2a2a2", "A2:A2:A2:A2:A2:A2", "Kitchen");
        // The first follow yields LoginOkActivity, and following that activity yields the
        // tutorial, so a fresh log-in passes through both before main.
        LoginOkActivity ok = follow(logIn(launch(SplashScreen.class, null), account.email, account.password));
        TutorialActivity tutorial = follow(ok);
        ((ViewPager) tutorial.findViewById(R.id.tutorial_view_pager)).setCurrentItem(2);
        settle();
        show(tutorial, "a2-tutorial");
        ViewGroup dots = tutorial.findViewById(R.id.dot_container);
        // The tutorial has 8 dots, and after setCurrentItem(2) the third dot (index 2) must be the
        // selected one, so the dots track the pager's zero-based page.
        assertEquals(8, dots.getChildCount());
        assertTrue(dots.getChildAt(2).isSelected());
        tutorial.findViewById(R.id.tutorial_skip_button).performClick();
        MainActivity main = follow(tutorial);
        show(main, "a2-main");
        SharedPreferences prefs = Preferences.getInstance(main);
        // A successful log-in stores the credentials under the keys "username" and "PASSWORD", and
        // these key names must match what the app writes.
        assertEquals(account.email, prefs.getString("username", null));
        assertEquals(account.password, prefs.getString("PASSWORD", null));
    }

    @Test
    public void wrongPasswordAndEmptyEmailShowTheirErrors() {
        LabAccount account = LabAccount.create("bob@example.com", "secret1", true);
        // The empty e-mail case runs first on a fresh splash, so the null-dialog check cannot pick
        // up a dialog left over from an earlier log-in.
        SplashScreen splash = logIn(launch(SplashScreen.class, null), "", "secret1");
        assertEquals(splash.getString(R.string.username_or_password_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no log-in dialog: nothing sent
        logIn(splash, account.email, "wrong12");
        show(splash, "a2-wrong-password");
        assertEquals(splash.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // A failed log-in leaves the splash open, so the user can retry.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void storedAccountLogsInBySelf() {
        // storeLogin saves the credentials, so the splash logs in by itself and follow lands
        // directly on MainActivity without the form or the tutorial.
        LabAccount account = LabAccount.create("cid@example.com", "secret1", true).storeLogin();
        account.device("a3a3a3a3", "A3:A3:A3:A3:A3:A3", "Bedroom");
        MainActivity main = follow(launch(SplashScreen.class, null));
        show(main, "a3-main");
        assertTrue(main.findViewById(R.id.settings_button).isShown());
    }

    @Test
    public void forgottenPasswordReachesTheLab() {
        LabAccount account = LabAccount.create("dee@example.com", "secret1", true);
        SplashScreen splash = launch(SplashScreen.class, null);
        splash.findViewById(R.id.passwordForgottenButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.editTextDialog)).setText(account.email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must be a new dialog and must be showing, which shows the positive
        // button sent the request and got a reply.
        assertTrue(confirmation != dialog && confirmation.isShowing());
        // LabStandIn.forgotten gives the time in milliseconds of the account's last reset request.
        // A value under 10 seconds old means this test caused it, while 0 (as checked in the next
        // test) means no request was recorded.
        assertTrue(System.currentTimeMillis() - LabStandIn.forgotten(account.email) < 10_000);
        show(splash, "a6-splash");
    }

    /** Fetching the account's data asks for no password reset. */
    @Test
    public void userInfoAsksForNoPasswordReset() throws Exception {
        LabAccount account = LabAccount.create("fay@example.com", "secret1", true);
        List<Object> got = new ArrayList<>();
        // The listener records either the username on success or the first failure value, so a
        // mismatch in the assertion shows which path ran.
        new GetUserInfoRequest(account.email, account.password, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... result) {
                got.add(((UserData) result[0]).getUsername());
            }

            @Override
            public void onFailure(Object... result) {
                got.add(result[0]);
            }
        }).execute();
        // The assertion follows execute immediately, so it relies on the listener having been
        // called by the time execute returns.
        assertEquals(List.of(account.email), got);
        assertEquals(0, LabStandIn.forgotten(account.email));
    }

    /**
     * Sends down, move and up events 20 ms apart, starting at (360, 250), moving halfway and
     * ending at the full offset; for example, dx 200 and dy 0 end at (560, 250).
     */
    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 250, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 360 + dx / 2, 250 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 360 + dx, 250 + dy, 0));
    }

    @Test
    public void konamiCyclesEnvironmentsAndLogInStoresIt() {
        LabAccount account = LabAccount.create("eve@example.com", "secret1", true);
        ClientFactory.setEnvironment(Environment.PROD); // as installed: no choice stored yet
        SplashScreen splash = launch(SplashScreen.class, null);
        View screen = splash.findViewById(R.id.relativeLayoutFullScreen);
        View button = splash.findViewById(R.id.loginButton);
        // Index 0 is the state before any gesture, and each later entry is the environment and
        // button background expected after one more gesture, so the cycle runs PROD, UAT, TEST and
        // back to PROD.
        String[] names = {"PROD", "UAT", "TEST", "PROD", "UAT"};
        int[] backgrounds = {R.drawable.button_orange, R.drawable.button_red, R.drawable.button_cyan,
                R.drawable.button_orange, R.drawable.button_red};
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                // Direction codes map to swipes as follows: 0 gives dx -200, 1 gives dx +200, 2
                // gives dy -200 and 3 gives dy +200. The sequence is therefore up, up, down, down,
                // left, right, left, right.
                for (int direction : new int[] {2, 2, 3, 3, 0, 1, 0, 1}) {
                    int d = direction < 2 ? 200 * (2 * direction - 1) : 0;
                    swipe(screen, d, direction >= 2 ? 200 * (2 * direction - 5) : 0);
                }
                // Settling once after the whole gesture lets the switch take effect before the
                // environment and background are checked.
                settle();
            }
            assertEquals(names[i], ClientFactory.getEnvironment().name());
            assertEquals(backgrounds[i], shadowOf(button.getBackground()).getCreatedFromResId());
        }
        show(splash, "a8-uat");
        logIn(splash, account.email, account.password);
        // Logging in after the switch stores the chosen environment's name under "ENVIRONMENT".
        assertEquals("UAT", Preferences.getInstance(splash).getString("ENVIRONMENT", null));
        ClientFactory.setEnvironment(Environment.PROD); // the next test starts as installed
    }
}
