package com.dradevio.quarorix.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The program starts, as QuarorixStart starts it, to the login form when no account is stored. */
@RunWith(QuarorixStart.Host.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends QuarorixStart {

    @Test
    @Override
    public void start() {
        SplashScreen splash = launch(SplashScreen.class, null);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.relativeLayoutUser).getVisibility());
        assertTrue(splash.findViewById(R.id.editTextCreateUsername).isShown());
        assertTrue(splash.findViewById(R.id.loginButton).isShown());
    }
}
