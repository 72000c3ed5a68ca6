/*
 * Drives the settings screens end to end with Robolectric. main() prepares an account whose single
 * device has a time zone, a room and a reading, then follows the splash screen to the main screen.
 * Helpers open each screen from the intent the previous one started, pass intents and results
 * through a Parcel, and done() hands a finished screen's result back to its caller. Each test
 * changes settings through the views, then reads them back with the User or Device library clients
 * built from the account's credentials. Many tests also reopen the screens to check that the
 * stored values are shown again.
 */
package com.dradevio.quarorix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.requests.settings.EditUserRequest;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.setup.SetupActivityOne;
import com.dradevio.quarorix.startup.SplashScreen;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceStandIn;

/** D1..D6: the settings, from the main screen's settings button, against the lab stand-in. */
public class SettingsTest extends QuarorixStart {

    /**
     * Device id shared by main(), which registers the device, and device(), which builds the
     * library client for it.
     */
    private static final String UUID = "uuid-1";
    /**
     * Set by main(); every test calls main() first, so device() and the credential checks read
     * this account.
     */
    private LabAccount account;

    /** Ann's device as the set-up leaves it (time zone, room, 8 days in use, a reading); the main screen. */
    private MainActivity main() {
        // The stored login is what lets the splash screen lead straight on, as follow() below
        // returns a MainActivity.
        account = LabAccount.create("ann@example.com", "secret1", true).storeLogin();
        DeviceStandIn device = account.device(UUID, "AABBCCDDEEFF", "Kitchen");
        Device lab = device();
        DeviceInfoData info = lab.GetInfo();
        info.setTimezone("America/New_York");
        // 8 × 86,400 s is 691,200 s, eight days counted in seconds.
        info.setInitUsagePeriod(8 * 86400L);
        lab.SetInfo(info);
        lab.SetLocation(new LocationData("kitchen"));
        // Milliseconds divided by 1000 give seconds, so the reading is dated one minute before
        // now.
        device.upload(DeviceStandIn.reading(System.currentTimeMillis() / 1000 - 60, 10, 20, 40, 600, 200, 20));
        // follow() is given the splash screen and returns the screen it leads to, here the main
        // screen.
        return follow(launch(SplashScreen.class, null));
    }

    private Device device() {
        // A new client on each call, logged in with the account's credentials, so checks go
        // through the library and not through the app's screens.
        Device lab = Device.Build(UUID, account.email, account.password);
        lab.SetEnvironment(Environment.PROD);
        return lab;
    }

    private static User user(String email, String password) {
        // Credentials come in as parameters rather than from the account, so d3 can log in with a
        // changed email and password.
        User lab = User.Build(email, email, password);
        lab.SetEnvironment(Environment.PROD);
        return lab;
    }

    // ---- the host's part of Android between screens: intents and results travel in a Parcel ----

    private static Intent parcelled(Intent intent) {
        // Null passes through, as for a screen that set a result code but no result data.
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        // Writing and reading back through a Parcel copies the extras, so the receiving screen
        // never shares objects with the sender, and an extra that cannot be parcelled throws here
        // as it would between real screens.
        intent.writeToParcel(parcel, 0);
        // Rewinds before reading; otherwise createFromParcel would start at the end of the written
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Returns the Parcel to Android's pool once the copy exists.
        parcel.recycle();
        return copy;
    }

    /** The screen that the activity started last, created as Android does. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start(Activity from) {
        // getNextStartedActivity() removes the intent it returns, so each started screen is built
        // once; if nothing was started, next is null and getComponent() throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component; T only fixes the type that the caller
            // receives.
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and becoming
            // visible, using the parcelled copy of the intent.
            ActivityController<T> screen = Robolectric.buildActivity(type, parcelled(next)).setup();
            settle();
            return screen;
        } catch (ClassNotFoundException e) {
            // A component that names an unknown class ends the test with an error.
            throw new AssertionError(e);
        }
    }

    private static <T extends Activity> T open(Activity from) {
        // T is given explicitly because nothing in start(from) alone fixes it before get() is
        // called.
        return SettingsTest.<T>start(from).get();
    }

    /** The main screen's settings button. */
    private static ActivityController<SettingsActivity> settings(MainActivity main) {
        // The click queues the settings intent on the main screen, and start() then consumes it.
        main.findViewById(R.id.settings_button).performClick();
        return start(main);
    }

    /** A finished screen's result reaches the screen that started it. */
    private static void done(Activity screen, Activity caller) {
        // Runs pending work first, so that a finish() triggered by the last action has happened
        // before isFinishing() is checked.
        settle();
        assertTrue(screen.isFinishing());
        // The request intent is the screen's own starting intent, and the result data is parcelled
        // like any intent that crosses screens.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                parcelled(shadowOf(screen).getResultIntent()));
        // Settles again so that work started by the caller's result handling runs before the next
        // assertion.
        settle();
    }

    private static void back(Activity screen, Activity caller) {
        // Back is what makes the notification and device screens store their values in d4 and d5;
        // done() fails if back left the screen open, for example behind a confirmation dialog.
        screen.onBackPressed();
        done(screen, caller);
    }

    /** Taps the settings list's group (expands or collapses it). */
    private static void tapGroup(SettingsActivity settings, int group) {
        ExpandableListView list = settings.findViewById(R.id.settings_expandable_list_view);
        // The group index becomes a flat list position, which counts expanded children: with group
        // 0 expanded and its one child row shown, group 4 sits at flat position 5.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // getChildAt() indexes only the visible rows, so the first visible position is subtracted;
        // the click then goes through the list's item-click path, as a tap would.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
        settle();
    }

    private static View tagged(Activity screen, Object tag) {
        // Searches the whole window for the view carrying this tag, such as a language code or a
        // TemperatureUnit constant.
        return screen.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A finger drags the range bar's thumb from one hour to another. */
    private static void drag(View bar, double from, double to) {
        // The bar's private padding field, read by reflection, is the inset at each end that the
        // mapping below leaves out.
        float pad = ReflectionHelpers.getField(bar, "padding");
        float y = bar.getHeight() / 2f;
        // Hours map linearly onto the width between the insets: with width 500 and padding 20,
        // hour 8 lies at 20 + 8/24 × 460 ≈ 173.3.
        float x0 = (float) (pad + from / 24 * (bar.getWidth() - 2 * pad));
        float x1 = (float) (pad + to / 24 * (bar.getWidth() - 2 * pad));
        long t = SystemClock.uptimeMillis();
        // Down, move and up, 50 ms apart and at the bar's vertical middle, make one drag from x0
        // to x1.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        settle();
    }

    // ---- the jobs ----

    @Test
    public void d1ListsTheGroupsWhichExpandAndCollapse() {
        // Group 0 is expanded before the texts are read, so its child's lines follow the first
        // header.
        SettingsActivity settings = settings(main()).get();
        tapGroup(settings, 0);
        String texts = show(settings, "d1-settings");
        // The order of the headers gives the group indices used by the tests: 2 language, 3
        // temperature unit, 4 account, 6 legal.
        assertTrue(texts, texts.startsWith("Log out\nKitchen\nCurrent Quarorix\nSettings\nNotifications\n"
                + "Connected devices\nAdd a Quarorix\nLanguage: English\nTemperature unit\nMy account\nHelp\nLegal\n"));
        ExpandableListView list = settings.findViewById(R.id.settings_expandable_list_view);
        // Seven group rows plus the one child row of the expanded group 0; collapsing it leaves
        // seven.
        assertEquals(8, list.getCount());
        tapGroup(settings, 0);
        assertEquals(7, list.getCount());
        // Group 6 is Legal; expanding it must make its information row visible.
        tapGroup(settings, 6);
        assertTrue(settings.findViewById(R.id.settings_legal_information).isShown());
    }

    @Test
    public void d2LanguageAndTemperatureUnitAreStoredAndUsed() {
        MainActivity main = main();
        ActivityController<SettingsActivity> screen = settings(main);
        // Choosing the language tagged "fr" recreates the screen, so the controller is asked for
        // the new instance rather than reusing the old one.
        tapGroup(screen.get(), 2);
        tagged(screen.get(), "fr").performClick();
        settle();
        SettingsActivity settings = screen.get(); // recreated in French
        tapGroup(settings, 3);
        // Unit buttons are tagged with the enum constant rather than with text, so the tap works
        // in any language.
        tagged(settings, TemperatureUnit.FAHRENHEIT).performClick();
        assertTrue(((CompoundButton) tagged(settings, TemperatureUnit.FAHRENHEIT)).isChecked());
        // Ends any drawable state transitions, so the toggles are drawn in their final checked
        // state when show() reads the screen.
        settings.getWindow().getDecorView().jumpDrawablesToCurrentState();
        String texts = show(settings, "d2-settings");
        assertTrue(texts, texts.contains("Langue : Français\nUnité de température\nCelsius\nFahrenheit\nMon compte\n"));
        back(settings, main);
        // The main screen shows the temperature in Fahrenheit with a French decimal comma, so both
        // choices reached it once the result came back.
        assertTrue(show(main, "d2-main").contains("68,0 °F"));
        User lab = user(account.email, account.password);
        // In the account, the library reports the accept-language as "fr" and the temperature
        // attribute as "Fahrenheit".
        assertEquals("fr", lab.Get().getAcceptLanguage());
        List<Attribute> held = lab.GetUserAttributes();
        assertTrue(held.stream().anyMatch(a -> a.getName().equals("temperature") && a.getCurrentValue().equals("Fahrenheit")));
    }

    /** The session's temperature attribute takes each new unit in place. */
    @Test
    public void d2SessionTemperatureUnitChangesInPlace() {
        // requestService is private in the main screen, so it is read by reflection after main()
        // has logged in.
        RequestService service = ReflectionHelpers.getField(main(), "requestService");
        // Setting Celsius and then Fahrenheit checks that each call replaces the unit the session
        // reports.
        for (TemperatureUnit unit : new TemperatureUnit[] {TemperatureUnit.CELSIUS, TemperatureUnit.FAHRENHEIT}) {
            service.setTemperatureAttribute(unit, account.id);
            assertEquals(unit, service.getTemperatureUnit());
        }
        // The session keeps its attribute list under USER_ATTRIBUTES; exactly one temperature
        // entry after two calls shows that the existing attribute was updated and no second one
        // was added.
        List<Attribute> held = (List<Attribute>) service.getUserData().getSerializable("USER_ATTRIBUTES");
        assertEquals(1, held.stream().filter(a -> a.getName().equals("temperature")).count());
    }

    @Test
    public void d3EmailAndPasswordAreCheckedThenStored() {
        MainActivity main = main();
        SettingsActivity settings = settings(main).get();
        tapGroup(settings, 4);
        // "bob@example" has no top-level domain and is expected to be refused.
        type(settings, R.id.settings_account_email_edit_text, "bob@example");
        settings.onBackPressed();
        // Back asks for confirmation of the change; the positive button confirms it and starts the
        // check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This email is not valid.", shadowOf(error).getMessage().toString());
        // Dismissing the error still closes the screen.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(settings.isFinishing());
        // The old credentials still log in and still carry the old email.
        assertEquals("ann@example.com", user(account.email, account.password).Get().getUsername());
        back(settings(main).get(), main); // the refused e-mail is forgotten: nothing to confirm

        settings = settings(main).get();
        tapGroup(settings, 4);
        assertEquals("ann@example.com", text(settings, R.id.settings_account_email_edit_text));
        type(settings, R.id.settings_account_email_edit_text, "bob@example.com");
        type(settings, R.id.settings_account_password_edit_text, "secret22");
        settings.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(settings.isFinishing());
        // A client built with the new email and password logs in, which shows that both were
        // stored together.
        assertEquals("bob@example.com", user("bob@example.com", "secret22").Get().getUsername());

        // the app goes on with the new credentials: the settings load, and a new start logs in
        settings = settings(main).get();
        // Expanding group 0 first moves group 4 down a row, which tapGroup() absorbs through the
        // flat position.
        tapGroup(settings, 0);
        tapGroup(settings, 4);
        assertEquals("bob@example.com", text(settings, R.id.settings_account_email_edit_text));
        settings.findViewById(R.id.settings_quarorix_settings).performClick();
        assertEquals("Kitchen", text(open(settings), R.id.settings_quarorix_name_edit_text));
        show(follow(launch(SplashScreen.class, null)), "d3-main");
    }

    @Test
    public void d3EmailAndPasswordRules() throws Exception {
        // Collects "sent" on success, or the first failure argument, an error string resource id,
        // so the kind and order of each outcome can be compared.
        List<Object> errors = new ArrayList<>();
        Request.RequestListener listener = new Request.RequestListener() {
            @Override
            public void onSuccess(Object... result) {
                errors.add("sent");
            }

            @Override
            public void onFailure(Object... result) {
                errors.add(result[0]);
            }
        };
        // Cases in order: empty email, blank email, email without a domain, empty password, a
        // 5-character password and a 21-character password; the email cases use a valid password.
        for (String[] input : new String[][] {{"", "secret22"}, {" ", "secret22"}, {"bob@", "secret22"},
                {"bob@example.com", ""}, {"bob@example.com", "12345"}, {"bob@example.com", "123456789012345678901"}}) {
            new EditUserRequest(input[0], input[1], listener).execute();
        }
        // A blank email counts as missing, not invalid, and passwords of 5 and 21 characters are
        // both refused while the 8-character one is accepted in d3; no "sent" entry means none of
        // the six requests got through.
        assertEquals(List.of(R.string.error_email_missing, R.string.error_email_missing, R.string.error_email_invalid,
                R.string.error_password_missing, R.string.error_password_invalid, R.string.error_password_invalid), errors);
    }

    /** A new unit is stored together with a password change, whether the user keeps the password or not. */
    @Test
    public void d2d3UnitIsStoredWhateverTheAnswerOnCredentials() {
        MainActivity main = main();
        // Fahrenheit is paired with "No" and Celsius with "Yes", so each answer is tried once.
        for (TemperatureUnit unit : new TemperatureUnit[] {TemperatureUnit.FAHRENHEIT, TemperatureUnit.CELSIUS}) {
            SettingsActivity settings = settings(main).get();
            tapGroup(settings, 3);
            tagged(settings, unit).performClick();
            tapGroup(settings, 4);
            type(settings, R.id.settings_account_password_edit_text, "secret22");
            settings.onBackPressed();
            // first "No" (the password stays), then "Yes" (it changes)
            int answer = unit == TemperatureUnit.FAHRENHEIT ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
            done(settings, main);
            // The password to log in with depends on the answer: unchanged after "No", "secret22"
            // after "Yes".
            String password = unit == TemperatureUnit.FAHRENHEIT ? account.password : "secret22";
            assertTrue(user(account.email, password).GetUserAttributes().stream().anyMatch(a -> a.getName().equals("temperature")
                    && a.getCurrentValue().equals(unit == TemperatureUnit.FAHRENHEIT ? "Fahrenheit" : "Celsius")));
        }
    }

    @Test
    public void d4NotificationFlagsAreStoredAndShownAgain() {
        MainActivity main = main();
        SettingsActivity settings = settings(main).get();
        tapGroup(settings, 0);
        // Group 0 holds the device's items, so it must be expanded before the notifications item
        // can be clicked.
        settings.findViewById(R.id.settings_quarorix_notifications).performClick();
        NotificationsSettingsActivity flags = open(settings);
        // VOC starts off; tapping VOC and CO2 turns both on.
        assertFalse(((CompoundButton) flags.findViewById(R.id.voc_toggle_button)).isChecked());
        flags.findViewById(R.id.voc_toggle_button).performClick();
        flags.findViewById(R.id.co2_toggle_button).performClick();
        back(flags, settings);
        // Map equality means the account holds exactly these two flags, both true, once back has
        // closed the notifications screen.
        assertEquals(Map.of("vocflag", true, "co2flag", true), user(account.email, account.password).GetNotificationsFlags());

        // Reopening builds new screens, so the checked toggles below come from what was stored.
        back(settings, main);
        settings = settings(main).get();
        tapGroup(settings, 0);
        settings.findViewById(R.id.settings_quarorix_notifications).performClick();
        flags = open(settings);
        show(flags, "d4-notifications");
        assertTrue(((CompoundButton) flags.findViewById(R.id.voc_toggle_button)).isChecked());
        assertTrue(((CompoundButton) flags.findViewById(R.id.co2_toggle_button)).isChecked());
        assertFalse(((CompoundButton) flags.findViewById(R.id.particles_toggle_button)).isChecked());
    }

    @Test
    public void d5DeviceSettingsAreStoredAndShownAgain() {
        MainActivity main = main();
        SettingsActivity settings = settings(main).get();
        tapGroup(settings, 0);
        settings.findViewById(R.id.settings_quarorix_settings).performClick();
        QuarorixSettingsActivity device = open(settings);
        type(device, R.id.settings_quarorix_name_edit_text, "Office box");
        device.findViewById(R.id.settings_quarorix_time_zone_item).performClick();
        TimeZoneSettingActivity zones = open(device);
        // Zones and rooms are picked by tag, a time zone id or a lowercase room key; the room is
        // then shown capitalised.
        tagged(zones, "Europe/Paris").performClick();
        done(zones, device);
        device.findViewById(R.id.settings_quarorix_location_item).performClick();
        LocationSettingActivity rooms = open(device);
        tagged(rooms, "bedroom").performClick();
        done(rooms, device);
        assertEquals("Bedroom", text(device, R.id.settings_quarorix_location_value));
        device.findViewById(R.id.settings_quarorix_location_item).performClick();
        rooms = open(device);
        // The "Other" entry is the last child of the row that holds the tagged rooms; its first
        // child is clicked and then used as a text field.
        ViewGroup other = (ViewGroup) tagged(rooms, "kitchen").getParent();
        ((ViewGroup) other.getChildAt(other.getChildCount() - 1)).getChildAt(0).performClick(); // "Other"
        EditText typed = (EditText) ((ViewGroup) other.getChildAt(other.getChildCount() - 1)).getChildAt(0);
        typed.setText("Attic");
        // Done on the keyboard commits the typed room, after which the screen has finished for
        // done().
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        done(rooms, device);
        ((SeekBar) device.findViewById(R.id.settings_quarorix_led_intensity_seek_bar)).setProgress(40);
        // The timer is switched on after the intensity is set to 40, and the schedule below
        // carries that same brightness.
        device.findViewById(R.id.led_timer_toggle_button).performClick();
        View bar = ((ViewGroup) device.findViewById(R.id.led_timer_double_seek_bar_container)).getChildAt(0);
        // The first drag moves the start thumb from 7 to 8 o'clock, the second moves the end thumb
        // from 22 to 24.
        drag(bar, 7, 8);
        drag(bar, 22, 24);
        String texts = show(device, "d5-device");
        assertTrue(texts, texts.contains("Office box\nAttic\nEurope/Paris\nON\n08:00\n24:00\n"));
        back(device, settings);
        Device lab = device();
        assertEquals("Office box", lab.GetInfo().getName());
        assertEquals("Europe/Paris", lab.GetInfo().getTimezone());
        assertEquals("Attic", lab.GetLocation().getLocation());
        assertEquals(40, lab.GetUnconditionalBrightness().getBrightness());
        BrightnessSchedulerData timer = lab.GetBrightnessScheduler();
        // The lab stores the end of the day as "23:59" while the screen shows 24:00, and the
        // schedule takes the LED intensity and the device's new time zone.
        assertEquals(List.of(true, 40, "08:00", "23:59", "Europe/Paris"),
                List.of(timer.getActive(), timer.getBrightness(), timer.getStart(), timer.getEnd(), timer.getTimezone()));

        back(settings, main);
        settings = settings(main).get();
        tapGroup(settings, 0);
        settings.findViewById(R.id.settings_quarorix_settings).performClick();
        device = open(settings);
        texts = show(device, "d5-device-again");
        assertTrue(texts, texts.contains("Office box\nAttic\nEurope/Paris\nON\n08:00\n24:00\n"));
        assertEquals(40, ((SeekBar) device.findViewById(R.id.settings_quarorix_led_intensity_seek_bar)).getProgress());
        // The Wi-Fi item starts set-up step One in Wi-Fi mode rather than in device set-up mode.
        device.findViewById(R.id.settings_quarorix_change_wifi_item).performClick();
        SetupActivityOne wifi = open(device);
        show(wifi, "d5-wifi");
        assertEquals("SETUP_MODE_WIFI", wifi.getIntent().getStringExtra("SETUP_MODE"));
        // Switching the timer off and going back stores it as inactive, with the same start and
        // end.
        device.findViewById(R.id.led_timer_toggle_button).performClick();
        back(device, settings);
        timer = device().GetBrightnessScheduler();
        assertEquals(List.of(false, "08:00", "23:59"), List.of(timer.getActive(), timer.getStart(), timer.getEnd()));
    }

    @Test
    public void d6AppInformation() {
        SettingsActivity settings = settings(main()).get();
        tapGroup(settings, 6);
        settings.findViewById(R.id.settings_legal_information).performClick();
        String texts = show(open(settings), "d6-information");
        // The expected text uses the current year, so the check holds in any year the test runs.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Quarorix\nVersion 1.0.1\n", texts);
    }
}
