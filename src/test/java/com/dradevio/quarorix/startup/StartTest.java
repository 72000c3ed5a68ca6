/*
 * Launches the splash with no stored account, saves the "start" screenshot and checks that the
 * login form, the e-mail field and the login button are visible.
 */
package com.dradevio.quarorix.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;

import org.junit.Test;

/** The start: the program shows the login form when no account is stored (target/screens/start.png). */
public class StartTest extends QuarorixStart {

    @Test
    public void start() {
        SplashScreen splash = launch(SplashScreen.class, null);
        show(splash, "start");
        // The layout's own visibility is checked directly, while isShown on its children also
        // requires every ancestor to be visible.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.relativeLayoutUser).getVisibility());
        assertTrue(splash.findViewById(R.id.editTextCreateUsername).isShown());
        assertTrue(splash.findViewById(R.id.loginButton).isShown());
    }
}
