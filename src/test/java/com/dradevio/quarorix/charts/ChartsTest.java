/*
 * Drives the chart screen end to end. Each test builds a user and a device through LabAccount,
 * keeps every uploaded reading in readings, logs in through SplashScreen and opens ChartActivity
 * from the main screen's charts button. Expected bar values are not written into the tests: mean
 * recomputes them from the same readings list, so assertBars compares the screen against the data
 * itself. Tag edits go through EditTagsActivity, whose intents travel both ways through a Parcel,
 * and intervals reads their effect back from the lab. fiveDays must run before logIn, because
 * logIn uploads only what readings already holds.
 */
package com.dradevio.quarorix.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.charts.tags.EditTagsActivity;
import com.dradevio.quarorix.connection.DataTagLoader;
import com.dradevio.quarorix.connection.DatapointLiveLoader;
import com.dradevio.quarorix.connection.DeviceDataStreamListener;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.requests.tags.UpdateTagsRequest;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.main.StompService;
import com.dradevio.quarorix.model.CarbonDioxide;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.model.Tag;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.notification.ReceivingService;
import com.dradevio.quarorix.startup.SplashScreen;
import com.dradevio.quarorix.view.AutoShowEditor;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.Interval;
import com.quarorix.liblabclient.domain.ListSensorData.SensorData;
import com.quarorix.liblabclient.domain.MapThresholds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceStandIn;
import standin.LabStandIn;

/**
 * Jobs C1..C5 (charts and tags) and the rules the bars rest on: a user logs in, the main screen's
 * charts button opens the chart of a device whose readings are on the lab stand-in.
 */
public class ChartsTest extends QuarorixStart {

    /**
     * Password of every account these tests create; lab() logs in with it too.
     */
    private static final String PASSWORD = "secret12";
    /**
     * One hour in milliseconds. c1 and c4 rely on a bar of the opening chart spanning exactly one
     * such hour.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Every reading uploaded for the device. mean recomputes expected bar values from this list,
     * so a reading must be added here as well as uploaded, which add does.
     */
    private final List<SensorData> readings = new ArrayList<>();
    private String email;
    private String uuid;
    private DeviceStandIn device;
    /**
     * The for-result request of the last editor opened by editor(). back() answers it, so each
     * back call must follow its own editor call.
     */
    private IntentForResult request;

    @Test
    public void c1BarsOfTheChosenMeasure() {
        fiveDays();
        ChartActivity chart = openChart("c1");
        shot(chart, "c1-chart");
        assertEquals("Global index", text(chart.findViewById(R.id.selectedMeasureText)));
        assertBars(chart, r -> r.allpollu, "50");
        View page = chart.getPagerAdapter().getCurrentFragment().getView();
        assertTrue(page.findViewById(R.id.imageViewLine).isShown());
        // a bar labelled with a time holds the readings of the hour from that time on
        Pattern time = Pattern.compile("(\\d{1,2}):(\\d\\d) -$");
        int labelled = 0;
        for (int row = 0; row < list(chart).getChildCount(); row++) {
            Matcher m = time.matcher(label(chart, row));
            if (m.find()) {
                Calendar at = Calendar.getInstance();
                at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
                at.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));
                at.set(Calendar.SECOND, 0);
                at.set(Calendar.MILLISECOND, 0);
                // A label carries only the time of day, so a time later than now belongs to
                // yesterday. For example, at 02:30 a label of 23:00 means yesterday at 23:00.
                if (at.getTimeInMillis() > System.currentTimeMillis()) {
                    at.add(Calendar.DAY_OF_MONTH, -1);
                }
                assertEquals(mean(r -> r.allpollu, at.getTimeInMillis(), HOUR), value(chart, row));
                labelled++;
            }
        }
        // Makes sure that time labels were actually found and checked, so the loop cannot pass by
        // matching nothing.
        assertTrue(labelled >= 4);
    }

    @Test
    public void c2OtherMeasureAndPeriod() {
        fiveDays();
        ChartActivity chart = openChart("c2");
        // Tapping the selected measure opens the measure menu; settle lets the menu appear before
        // CO2 is picked.
        chart.findViewById(R.id.selectedMeasureText).performClick();
        settle();
        chart.findViewById(R.id.carbonDioxideItem).performClick();
        settle();
        assertEquals("CO2", text(chart.findViewById(R.id.selectedMeasureText)));
        assertBars(chart, r -> r.co2, "1300");
        // A left swipe moves the pager to the next measure page, humidity, whose threshold label
        // reads 60.
        swipeLeft(chart);
        assertEquals("Humidity", text(chart.findViewById(R.id.selectedMeasureText)));
        assertBars(chart, r -> r.hum, "60");
        // Each of these periods reloads the bars with its own step, while the threshold label
        // stays the same.
        for (int period : new int[] {R.id.minutesPeriodButton, R.id.daysPeriodButton, R.id.weeksPeriodButton}) {
            chart.findViewById(period).performClick();
            settle();
            assertBars(chart, r -> r.hum, "60");
        }
        shot(chart, "c2-humidity-weeks");
    }

    @Test
    public void c3HelpOpensAndCloses() {
        fiveDays();
        ChartActivity chart = openChart("c3");
        chart.findViewById(R.id.displayHelpPopup).performClick();
        // The help button starts ChartInfoActivity, which follow creates from the chart's last
        // started intent.
        ChartInfoActivity help = follow(chart);
        shot(help, "c3-help");
        assertTrue(help.findViewById(R.id.legendDescriptionLayout).isShown());
        help.findViewById(R.id.closeChartInfoButton).performClick();
        // Closing finishes only the help screen; the chart below it stays open.
        assertTrue(help.isFinishing());
        assertFalse(chart.isFinishing());
    }

    @Test
    public void c4TagABar() {
        fiveDays();
        ChartActivity chart = openChart("c4");
        // Bar 2 covers the hour two steps before the chart's start time, in seconds. With a start
        // of 14:00 it runs from 12:00 to 13:00, so its interval reads tag@(12:00 in epoch
        // seconds)/3600.
        long start = (chart.getStartTime().getTimeInMillis() - 2 * HOUR) / 1000;
        EditTagsActivity editor = tapBar(chart, 2);
        shot(editor, "c4-editor");
        assertEquals("From " + date(editor, start) + " - to " + date(editor, start + 3600),
                text(editor.findViewById(R.id.textViewTagsEditDate)).replace('\u00A0', ' '));
        // Tapping a tag row ends the editor at once, so each edit below reopens the editor by
        // tapping the bar again.
        tagRow(editor, "Cooking").performClick();
        back(chart, editor);
        assertEquals(List.of("Cooking@" + start + "/3600"), intervals());
        // Only bar 2 gets the tag. Its neighbours 1 and 3 must stay untagged, which shows that the
        // interval does not reach into the hour before or after.
        assertTrue(bar(chart, 2).hasTags() && bar(chart, 2).areTagsSynchronized());
        assertFalse(bar(chart, 1).hasTags() || bar(chart, 3).hasTags());

        editor = tapBar(chart, 2);
        assertTrue(tagRow(editor, "Cooking").isChecked());
        AutoShowEditor other = (AutoShowEditor) tagRow(editor, "Other").getParent();
        // The Other row is an AutoShowEditor: a click on its passive view shows the text field,
        // and the done action commits the typed text as a new tag.
        other.getPassiveView().performClick();
        other.getTextEditor().setText("Window open");
        other.getTextEditor().onEditorAction(EditorInfo.IME_ACTION_DONE);
        back(chart, editor);
        // Both tags lie on the same hour; intervals sorts them, which puts Cooking first.
        assertEquals(List.of("Cooking@" + start + "/3600", "Window open@" + start + "/3600"), intervals());

        editor = tapBar(chart, 2);
        shot(editor, "c4-editor-two-tags");
        // Unticking Cooking deletes only its interval, and the typed tag keeps the bar tagged.
        tagRow(editor, "Cooking").performClick();
        back(chart, editor);
        assertEquals(List.of("Window open@" + start + "/3600"), intervals());
        assertTrue(bar(chart, 2).hasTags());
        shot(chart, "c4-chart-tagged");

        // Removing the last tag must clear both the lab's intervals and the bar's tag mark.
        editor = tapBar(chart, 2);
        tagRow(editor, "Window open").performClick();
        back(chart, editor);
        assertEquals(List.of(), intervals());
        assertFalse(bar(chart, 2).hasTags());
        shot(chart, "c4-chart");
    }

    @Test
    public void c5LabelAPollutionEvent() {
        fiveDays();
        MainActivity main = logIn("c5");
        // The event spans 90 minutes and ends half an hour ago, in seconds. The Cooking interval,
        // from start+600 for 1200 s, lies inside it, so the editor opens with Cooking ticked.
        long end = System.currentTimeMillis() / 1000 - 1800;
        long start = end - 5400;
        lab().CreateInterval(new Date((start + 600) * 1000), 1200, "Cooking");
        Bundle push = new Bundle();
        push.putString("message", "Pollution in Kitchen");
        // The payload is JSON whose poleventflag field is itself a JSON string holding startTime
        // and endTime, which is why the escapes are doubled.
        push.putString("payload", "{\"username\":\"" + email + "\",\"uuid\":\"" + uuid
                + "\",\"poleventflag\":\"{\\\"startTime\\\":" + start + ",\\\"endTime\\\":" + end + "}\"}");
        ReceivingService.createNotification(push, main);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent of the first posted notification is what a tap would start. Launching
        // MainActivity with it makes the main screen start the chart.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ChartActivity chart = follow(launch(MainActivity.class, tap));
        frame(chart);
        // The chart opened from the notification starts the tag editor for the event by itself, so
        // no bar is tapped here.
        EditTagsActivity editor = editor(chart);
        shot(editor, "c5-editor");
        assertEquals("From " + date(editor, start) + " - to " + date(editor, end),
                text(editor.findViewById(R.id.textViewTagsEditDate)).replace('\u00A0', ' '));
        assertTrue(tagRow(editor, "Cooking").isChecked());
        // Choosing None replaces the whole event: the overlapping Cooking interval is gone, and
        // one None interval of end minus start, 5400 s, remains.
        tagRow(editor, "None").performClick();
        back(chart, editor);
        assertEquals(List.of("None@" + start + "/5400"), intervals());
        shot(chart, "c5-chart");
    }

    /** The first bar is the current slot of the period; each bar holds the mean of its step; 50 exceeds, 49 not. */
    @Test
    public void barRules() {
        // This user gets no fiveDays readings, so every bar comes only from the readings that add
        // uploads below.
        ChartActivity chart = openChart("rules");
        int[] buttons = {R.id.minutesPeriodButton, R.id.hoursPeriodButton, R.id.daysPeriodButton, R.id.weeksPeriodButton};
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        Calendar day = (Calendar) hour.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        long now = System.currentTimeMillis();
        // Start of the current slot for minutes, hours, days and weeks, in milliseconds. Minutes
        // round down to five minutes, so 14:07:31 gives 14:05:00.
        long[] slots = {now - now % 300_000, hour.getTimeInMillis(), day.getTimeInMillis(), weekStart().getTimeInMillis()};
        for (int p = 0; p < 4; p++) {
            long first = slots[p] / 1000;
            // One reading lies just inside the current slot with a global index of 50+p, and one
            // lies just before it with 49-p. The offsets p keep readings of different periods from
            // sharing a second when slots coincide, as the minute and hour slots do in the first
            // five minutes of an hour.
            add(DeviceStandIn.reading(first + p, 1, 20, 40, 600, 100, 50 + p), DeviceStandIn.reading(first - 1 - p, 1, 20, 40, 600, 100, 49 - p));
            chart.findViewById(buttons[p]).performClick();
            settle();
            // The chart's first bar must start at the current slot of the chosen period.
            assertEquals(slots[p], chart.getStartTime().getTimeInMillis());
            // the window of 30 bars (and 10 more) reaches back 30 (40) steps, days and weeks too
            BarChartView bars = chart.getPagerAdapter().getCurrentFragment().getBarChartview();
            long step = chart.getDuration().getSampling() * 1000L;
            // For hours with a slot of 14:00, thirty steps back is 08:00 the day before, and forty
            // steps back is 22:00 two days before.
            assertEquals(slots[p] - 30 * step, bars.getVisibleStartDate(30).getTimeInMillis());
            assertEquals(slots[p] - 40 * step, bars.getVisibleEndDate(30, 10).getTimeInMillis());
            // Readings of earlier periods stay in readings and on the lab, so each period's bars
            // average all of them; mean includes them too.
            assertBars(chart, r -> r.allpollu, "50");
            // In the five-minute period the two readings fall in separate bars. 50 reaches the
            // threshold of 50 and shows as exceeding; 49 does not.
            if (p == 0) {
                assertEquals("50", value(chart, 0));
                assertTrue(bar(chart, 0).isExceed());
                assertEquals("49", value(chart, 1));
                assertFalse(bar(chart, 1).isExceed());
            }
            // Day and week bars are labelled with the short date of their slot instead of a time.
            if (p >= 2) {
                Calendar slot = Calendar.getInstance();
                slot.setTimeInMillis(slots[p]);
                assertEquals(Utils.formatShortDate(chart, slot) + " -", label(chart, 0));
            }
        }
        shot(chart, "rules-weeks");
    }

    /** With the lab out of reach, the chart's loaders report it, each on the main thread. */
    @Test
    public void loadersReportTheLabOutOfReach() throws Exception {
        ChartActivity chart = openChart("reach");
        // Stopping the lab after the chart has opened makes every call below fail.
        LabStandIn.stop();
        List<String> calls = new ArrayList<>();
        // The loader uses the chart's own RequestService, read from its private field.
        new DataTagLoader(uuid, chart.getStartTime(), chart.getStartTime(), 3600, ReflectionHelpers.getField(chart, "requestService"),
                new DataTagLoader.OnDataTagLoadedListener() {
                    @Override
                    public void onDatapointsLoaded(List<Datapoint> datapoints) {
                        calls.add("datapoints");
                    }

                    @Override
                    public void onTagsLoaded(List<Tag> tags) {
                        calls.add("tags");
                    }

                    @Override
                    public void onDataTagLoaded(List<Datapoint> datapoints, List<Tag> tags) {
                        calls.add("both");
                    }

                    @Override
                    public void onDataTagError(String message, int code) {
                        calls.add("error " + code + onMain());
                    }
                }).execute();
        settle();
        new DatapointLiveLoader().load(uuid, null, new DatapointLiveLoader.Receiver() {
            @Override
            public void loaded(Datapoint datapoint) {
                calls.add("live");
            }

            @Override
            public void failed() {
                calls.add("live failed" + onMain());
            }
        });
        settle();
        // Exactly these calls, in this order: the tag loader reports two errors, codes 0 and 1,
        // and no data, then the live loader fails. Each call ran on the main looper.
        assertEquals(List.of("error 0 on main", "error 1 on main", "live failed on main"), calls);
    }

    /** Updating tags deletes those given for deletion. */
    @Test
    public void updateTagsDeletesTheGivenOnes() throws Exception {
        MainActivity main = logIn("update");
        Interval cooking = lab().CreateInterval(new Date(System.currentTimeMillis() - HOUR), 3600, "Cooking");
        DeviceInfoData info = new DeviceInfoData();
        info.setUuid(uuid);
        // Cooking's tag goes in the list given for deletion; its interval must be gone from the
        // lab once execute returns.
        UpdateTagsRequest update = new UpdateTagsRequest(info, new ArrayList<>(), List.of(new Tag(cooking)), null);
        RequestService service = ReflectionHelpers.getField(main, "requestService");
        // The request takes the credentials that the logged-in main screen's RequestService keeps
        // under USER_AUTH.
        update.setCredentials((UserAuthentication) service.getUserData().getSerializable("USER_AUTH"));
        update.execute();
        assertEquals(List.of(), intervals());
    }

    private static String onMain() {
        // Suffix that records whether a callback ran on the main looper; it is appended to each
        // recorded call.
        return Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere";
    }

    /** A chart page that Android builds again from its saved state keeps its threshold. */
    @Test
    public void pageBuiltAgainFromSavedStateKeepsItsThreshold() {
        ChartActivity chart = openChart("saved");
        FragmentManager fragments = chart.getSupportFragmentManager();
        ChartFragment shown = chart.getPagerAdapter().getCurrentFragment();
        // A fresh fragment is built from the shown page's threshold map, as Android would recreate
        // it, and is then given the shown page's saved state.
        ChartFragment again = ChartFragment.newInstance(false, (MapThresholds) shown.getArguments().getSerializable("mapThresholds"));
        again.setMeasureType(MeasureType.CO2);
        again.setInitialSavedState(fragments.saveFragmentInstanceState(shown));
        fragments.beginTransaction().add(again, null).commitNow();
        // 1300 is the CO2 threshold, as c2 shows. The rebuilt page must show it with only its
        // saved state to go on.
        assertEquals("1300", text(again.getView().findViewById(R.id.thresholdLabelValue)));
    }

    /** A closed chart lets go of the device stream that it holds. */
    @Test
    public void closedChartLetsItsStreamGo() {
        MainActivity main = logIn("closed");
        RequestService service = ReflectionHelpers.getField(main, "requestService");
        StompService.DeviceListener stream = service.getListener(uuid);
        // the main screen lets its stream go (as on a lost service connection): the chart holds the next
        List<DeviceDataStreamListener> held = ReflectionHelpers.getField(stream, "listeners");
        // The main screen's listener, the first one held, is removed so that afterwards the
        // stream's listeners can only be the chart's.
        service.unregisterDeviceDataStream(stream.getDeviceInfoData(), held.get(0));
        settle();
        // Built through a controller that the test keeps, so its lifecycle can be run through to
        // destroy below.
        ActivityController<ChartActivity> chart = chart(main);
        DeviceDataStreamListener charts = ReflectionHelpers.getField(chart.get(), "mDeviceDataStreamListener");
        assertEquals(List.of(charts), ReflectionHelpers.getField(service.getListener(uuid), "listeners"));
        chart.pause().stop().destroy();
        // Once its last listener leaves, the service holds no stream for the device at all.
        assertNull(service.getListener(uuid));
    }

    /** The tag editor opened with no device data still removes a tag and takes a typed one. */
    @Test
    public void tagEditorWithoutDeviceData() {
        // Top of the current hour minus two hours, so the tag's whole hour lies in the past.
        Date start = new Date(System.currentTimeMillis() / HOUR * HOUR - 2 * HOUR);
        EditTagsActivity editor = launch(EditTagsActivity.class, tags(start, new Tag("Cooking", 7, "x", start, 3600)));
        tagRow(editor, "Cooking").performClick();
        // Unticking the only tag finishes the editor with an empty tag list as its result.
        assertTrue(editor.isFinishing());
        assertEquals(List.of(), shadowOf(editor).getResultIntent().getSerializableExtra(EditTagsActivity.EXTRA_TAGS_LIST));

        editor = launch(EditTagsActivity.class, tags(start));
        AutoShowEditor other = (AutoShowEditor) tagRow(editor, "Other").getParent();
        other.getPassiveView().performClick();
        other.getTextEditor().setText("Window open");
        other.getTextEditor().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(editor.isFinishing());
        List<Tag> typed = (List<Tag>) shadowOf(editor).getResultIntent().getSerializableExtra(EditTagsActivity.EXTRA_TAGS_LIST);
        assertEquals("Window open", typed.get(0).getDescription());
        // The typed tag starts at the start time given in the intent.
        assertEquals(start, typed.get(0).getStart());
    }

    /** Sensors holding equal readings are equal, whichever number objects hold them. */
    @Test
    public void sensorsWithEqualReadingsAreEqual() {
        assertTrue(new CarbonDioxide(1300).equals(new CarbonDioxide(1300)));
        // Default-constructed sensors must also compare equal.
        assertTrue(new CarbonDioxide().equals(new CarbonDioxide()));
        assertFalse(new CarbonDioxide(1300).equals(new CarbonDioxide(600)));
    }

    // ---- the user's side ----------------------------------------------------------------------

    /** Readings every ten minutes over the last five days, each sensor varying. */
    private void fiveDays() {
        // Now, in seconds. The newest reading is at now - 30 s and each one after it is 600 s
        // older, so the 720 readings span exactly five days.
        long now = System.currentTimeMillis() / 1000;
        for (int j = 0; j < 720; j++) {
            // Each sensor cycles with its own modulus, so neighbouring bars differ. For j = 0 the
            // values are 5, 20, 30, 600, 100 and 30, and j % 10 / 2f steps the second value from
            // 20 to 24.5 by halves.
            readings.add(DeviceStandIn.reading(now - 30 - 600L * j, 5 + j % 30, 20 + j % 10 / 2f,
                    30 + j * 3 % 50, 600 + j * 13 % 900, 100 + j * 11 % 400, 30 + j * 7 % 45));
        }
    }

    private void add(SensorData... more) {
        // The readings are kept in readings as well as uploaded, so expected means include them.
        // This needs logIn first, since device is set there.
        readings.addAll(List.of(more));
        device.upload(more);
    }

    /** A new user with one device holding the readings, logged in: the main screen. */
    private MainActivity logIn(String user) {
        // The email and device uuid come from the test's user name, so every test has its own
        // account and device on the lab.
        email = user + "@example.com";
        uuid = user + "0000d0d0";
        LabAccount account = LabAccount.create(email, PASSWORD, true);
        device = account.device(uuid, "aa:bb:cc:dd:ee:ff", "Kitchen");
        // Only readings made before this call are uploaded, and an empty list uploads nothing.
        if (!readings.isEmpty()) {
            device.upload(readings.toArray(new SensorData[0]));
        }
        // With stored credentials, SplashScreen logs in by itself and starts the main screen,
        // which follow returns.
        account.storeLogin();
        return follow(launch(SplashScreen.class, null));
    }

    /** The main screen's charts button; the first frame puts the measure menu above the top edge. */
    private ChartActivity openChart(String user) {
        MainActivity main = logIn(user);
        main.findViewById(R.id.charts_button).performClick();
        ChartActivity chart = follow(main);
        frame(chart);
        return chart;
    }

    /** The main screen's charts button, the chart kept to be closed by the test. */
    private static ActivityController<ChartActivity> chart(MainActivity main) {
        main.findViewById(R.id.charts_button).performClick();
        ActivityController<ChartActivity> chart = Robolectric.buildActivity(ChartActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        settle();
        return chart;
    }

    /** The tag editor's intent for one hour from start, with no device data. */
    private static Intent tags(Date start, Tag... tags) {
        return new Intent(RuntimeEnvironment.getApplication(), EditTagsActivity.class)
                .putExtra(EditTagsActivity.EXTRA_TAGS_LIST, new ArrayList<>(List.of(tags)))
                .putExtra(EditTagsActivity.EXTRA_TAG_START, start)
                .putExtra(EditTagsActivity.EXTRA_TAG_DURATION, 3600)
                .putExtra(EditTagsActivity.EXTRA_TAG_IS_CURRENTLY_DANGEROUS, false)
                .putExtra(EditTagsActivity.EXTRA_TAG_FROM_EVENT, false);
    }

    /** Draws a frame, as the device does all along (the host draws none by itself): view scrolls advance. */
    private static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private EditTagsActivity tapBar(ChartActivity chart, int row) {
        // The row's view, position and id are all given as row, as a tap on a bar delivers them.
        list(chart).performItemClick(list(chart).getChildAt(row), row, row);
        return editor(chart);
    }

    /** The tag editor that the chart started, given its intent as Android does: through a Parcel. */
    private EditTagsActivity editor(ChartActivity chart) {
        // Stored for back(), which must answer this very request.
        request = shadowOf(chart).getNextStartedActivityForResult();
        return launch(EditTagsActivity.class, parceled(request.intent));
    }

    /** The editor's result, through a Parcel, back to the chart. */
    private void back(ChartActivity chart, EditTagsActivity editor) {
        assertTrue(editor.isFinishing());
        // The result goes back to the chart under the request's intent, copied through a Parcel
        // just like the request.
        shadowOf(chart).receiveResult(request.intent, shadowOf(editor).getResultCode(),
                parceled(shadowOf(editor).getResultIntent()));
        // settle lets the chart store the tags on the lab and redraw before the test reads either.
        settle();
    }

    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from its start; the copy holds only
        // what survives parceling.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static void swipeLeft(ChartActivity chart) {
        frame(chart);
        View pager = chart.findViewById(R.id.chartViewPager);
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Drags from x 600 to 100 in ten 50 px moves 10 ms apart, then lifts at 110 ms. This is a
        // fast leftward fling that turns to the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 600 - 50 * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, y, 0));
        settle();
        // settle lets the page scroll run, and the frame afterwards advances it to its end.
        frame(chart);
    }

    private static void shot(Activity activity, String name) {
        // State drawables jump to their final look, so the PNG shows no half-done transition.
        activity.getWindow().getDecorView().jumpDrawablesToCurrentState();
        show(activity, name);
    }

    // ---- what the screen shows and the stand-in holds -----------------------------------------

    /** Each bar shown, newest first, holds the mean of the readings in its step, exceeding from the threshold on. */
    private void assertBars(ChartActivity chart, Function<SensorData, Float> sensor, String threshold) {
        View page = chart.getPagerAdapter().getCurrentFragment().getView();
        assertEquals(threshold, text(page.findViewById(R.id.thresholdLabelValue)));
        // Sampling is in seconds, while readings and bars are compared in milliseconds.
        long step = chart.getDuration().getSampling() * 1000L;
        ListView list = list(chart);
        // The list must be at its top, so row n is the nth newest bar.
        assertEquals(0, list.getFirstVisiblePosition());
        assertTrue(list.getChildCount() > 10);
        for (int row = 0; row < list.getChildCount(); row++) {
            // Row n holds the window from start - n·step up to, but not including, start - n·step
            // + step. With hourly steps and a start of 14:00, row 2 averages readings from 12:00
            // up to 13:00.
            String expected = mean(sensor, chart.getStartTime().getTimeInMillis() - row * step, step);
            assertEquals("bar " + row, expected, value(chart, row));
            // An empty bar shows no value and is not checked for exceeding. Otherwise a bar
            // exceeds exactly when its mean is at least the threshold.
            if (!expected.isEmpty()) {
                assertEquals(Integer.parseInt(expected) >= Integer.parseInt(threshold), bar(chart, row).isExceed());
            }
        }
    }

    private String mean(Function<SensorData, Float> sensor, long from, long step) {
        double sum = 0;
        int n = 0;
        for (SensorData r : readings) {
            // A half-open window in milliseconds: a reading exactly at from + step belongs to the
            // next bar.
            if (r.time * 1000 >= from && r.time * 1000 < from + step) {
                sum += sensor.apply(r);
                n++;
            }
        }
        // The mean is truncated, not rounded: 50 and 51 give 50.5, shown as 50. A bar with no
        // readings gives an empty string.
        return n == 0 ? "" : String.valueOf((int) (sum / n));
    }

    private static Calendar weekStart() {
        Calendar week = Calendar.getInstance();
        week.set(Calendar.HOUR_OF_DAY, 0);
        week.set(Calendar.MINUTE, 0);
        week.set(Calendar.SECOND, 0);
        week.set(Calendar.MILLISECOND, 0);
        // Moves to the first day of the current week under the default locale's week, keeping
        // midnight.
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        return week;
    }

    private static ListView list(ChartActivity chart) {
        return chart.getPagerAdapter().getCurrentFragment().getListView();
    }

    private static BarItem bar(ChartActivity chart, int row) {
        // A row's first child wraps the BarItem. The bar's first child shows the value, and the
        // row's second child shows the time label.
        return (BarItem) ((ViewGroup) list(chart).getChildAt(row)).getChildAt(0);
    }

    private static String value(ChartActivity chart, int row) {
        return text(bar(chart, row).getChildAt(0));
    }

    private static String label(ChartActivity chart, int row) {
        return text(((ViewGroup) list(chart).getChildAt(row)).getChildAt(1));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String date(Context context, long seconds) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(seconds * 1000);
        // Converts seconds to milliseconds and formats them as the editor formats its From and To
        // dates.
        return Utils.formatFullDateNumeric(context, at);
    }

    private static CompoundButton tagRow(EditTagsActivity editor, String text) {
        ListView rows = editor.findViewById(R.id.tagsList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // AutoShowEditor rows are matched through their passive view, the tappable part.
            row = row instanceof AutoShowEditor ? ((AutoShowEditor) row).getPassiveView() : row;
            if (text(row).equals(text)) {
                return (CompoundButton) row;
            }
        }
        throw new AssertionError("No tag row " + text);
    }

    private Device lab() {
        Device lab = Device.Build(uuid, email, PASSWORD);
        // The device's lab client under the test user's credentials, reached the same way
        // LabAccount reaches the lab.
        lab.SetEnvironment(Environment.PROD);
        return lab;
    }

    /** The intervals that the stand-in holds for the device, as tag@start/duration. */
    private List<String> intervals() {
        List<String> held = new ArrayList<>();
        // From the epoch to a day ahead covers every interval that a test creates.
        for (Interval i : lab().GetIntervals(new Date(0), new Date(System.currentTimeMillis() + 86400_000L))) {
            held.add(i.getTag() + "@" + i.getStart().getTime() / 1000 + "/" + i.getDuration());
        }
        // Sorted, so expected lists are written in alphabetical order instead of the lab's order.
        Collections.sort(held);
        return held;
    }
}
