/*
 * Checks the outdoor tab on each device page of the main screen. Device places are set on the lab
 * and outdoor readings are registered by city and coordinates. Per the assertions, a French or
 * Spanish device shows the indoor/outdoor switch and a Nigerian one keeps it invisible. The
 * outdoor view shows the city and the reading inverted to the app's scale, 100 minus the reading.
 * The first test also moves a device, then detaches and reattaches its fragment so the page is
 * rebuilt and asks for the place again.
 */
package com.dradevio.quarorix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.startup.SplashScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.BreezoMeterStandIn;

/** Job B5: the outdoor tab, from the device's place on the lab and BreezoMeter's index there. */
public class OutdoorTest extends MainScreenStart {

    @Test
    public void b5OutdoorTabForAllowedCountryOnly() {
        account();
        kitchen.locate("Lyon", "FR", 45.7640, 4.8357);
        bedroom.locate("Lagos", "NG", 6.5244, 3.3792);
        // Both readings are registered up front; the Paris one is only used after the kitchen is
        // moved.
        BreezoMeterStandIn.reading("Lyon", 45.7578, 4.8320, 72);
        BreezoMeterStandIn.reading("Paris", 48.8566, 2.3522, 35);
        // Makes the kitchen the active device, so the current page is the Lyon one and the other
        // pager index holds Lagos.
        Preferences.setPreference(RuntimeEnvironment.getApplication(), Preferences.ACTIVE_QUARORIX_UUID, KITCHEN);
        MainActivity main = follow(launch(SplashScreen.class, null));
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        FoobotsPagerAdapter pages = (FoobotsPagerAdapter) pager.getAdapter();
        // With two pages, 1 - getCurrentItem() is the other index: 0 gives 1, and 1 gives 0.
        View lyon = page(main).getView(), lagos = ((QuarorixFragment) pages.getItem(1 - pager.getCurrentItem())).getView();
        // INVISIBLE exactly, not GONE, is what the page sets for this country.
        assertEquals(View.INVISIBLE, lagos.findViewById(R.id.indoor_outdoor_radio_group).getVisibility());
        assertTrue(lyon.findViewById(R.id.indoor_outdoor_radio_group).isShown());

        lyon.findViewById(R.id.outdoor_tab).performClick();
        settle();
        String texts = show(main, "b5_outdoor");
        assertTrue(lyon.findViewById(R.id.outdoor_city_text_view).isShown());
        assertEquals("Lyon", ((TextView) lyon.findViewById(R.id.outdoor_city_text_view)).getText().toString());
        // BreezoMeter's 72 (100 best) is shown as 28 on the app's scale (100 worst)
        assertEquals("28", index(lyon.findViewById(R.id.outdoor_rounded_gauge)));
        // texts is what show returns, and it doubles as the failure message when the attribution
        // line is missing.
        assertTrue(texts, texts.contains("Powered by BreezoMeter"));
        // The charts button is hidden while the outdoor tab is shown.
        assertFalse(main.findViewById(R.id.charts_button).isShown());

        // the kitchen is moved to Paris; its page is rebuilt, as the pager rebuilds a page that
        // it had let go, and asks again where the device is
        kitchen.locate("Paris", "FR", 48.8566, 2.3522);
        QuarorixFragment page = page(main);
        FragmentManager fragments = main.getSupportFragmentManager();
        // commitNow runs both transactions at once, so the view is rebuilt before settle; the old
        // lyon view is stale afterwards, hence page.getView() again.
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        settle();
        View paris = page.getView();
        paris.findViewById(R.id.outdoor_tab).performClick();
        settle();
        show(main, "b5_outdoor_moved");
        assertEquals("Paris", ((TextView) paris.findViewById(R.id.outdoor_city_text_view)).getText().toString());
        // Paris reads 35, shown as 100 - 35 = 65.
        assertEquals("65", index(paris.findViewById(R.id.outdoor_rounded_gauge)));
    }

    @Test
    public void b5OutdoorTabInSpain() {
        account();
        kitchen.locate("Madrid", "ES", 40.4168, -3.7038);
        bedroom.locate("Madrid", "ES", 40.4168, -3.7038);
        BreezoMeterStandIn.reading("Madrid", 40.4168, -3.7038, 60);
        // No active device is set; both devices are in Madrid, so whichever page comes first will
        // do.
        View madrid = page(follow(launch(SplashScreen.class, null))).getView();
        assertTrue(madrid.findViewById(R.id.indoor_outdoor_radio_group).isShown());
        madrid.findViewById(R.id.outdoor_tab).performClick();
        settle();
        assertEquals("Madrid", ((TextView) madrid.findViewById(R.id.outdoor_city_text_view)).getText().toString());
        // Madrid reads 60, shown as 100 - 60 = 40.
        assertEquals("40", index(madrid.findViewById(R.id.outdoor_rounded_gauge)));
    }
}
