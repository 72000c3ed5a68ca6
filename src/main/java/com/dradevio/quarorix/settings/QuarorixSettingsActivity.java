/*
 * Runs the settings screen for one device. It loads device info, location, brightness and
 * brightness-schedule data, fills the name, location, time zone, LED intensity, LED timer, Wi‑Fi,
 * MAC and firmware sections from them, and lets the user change them in place or through child
 * activities for location, time zone and Wi‑Fi. Edits go into the activity's own fields, which are
 * saved and restored across recreation. On back, each data set is compared with the object read
 * from the launching intent, and the result code is a bit mask of what differs, with the changed
 * data attached as extras.
 */
package com.dradevio.quarorix.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.model.BirghtnessDataHelper;
import com.dradevio.quarorix.model.BirghtnessSchedulerDataHelper;
import com.dradevio.quarorix.model.DeviceInfoDataHelper;
import com.dradevio.quarorix.model.LocationDataHelper;
import com.dradevio.quarorix.model.Locations;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.setup.SetupActivityOne;
import com.dradevio.quarorix.view.DangerousStyleableHelper;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;

import java.util.ArrayList;
import java.util.Locale;

public class QuarorixSettingsActivity extends QuarorixActivity {
    private static final String TAG = "QuarorixSettingsActivity";
    private static final String STATE_USER_AUTH = "USER_AUTH";
    private static final String STATE_USER_ATTRIBUTES = "USER_ATTRIBUTES";
    private static final String STATE_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    private static final String STATE_LOCATION_DATA = "DEVICE_LOCATION_DATA";
    private static final String STATE_BRIGHTNESS_DATA = "BRIGHTNESS_DATA";
    private static final String STATE_BRIGHTNESS_SCHEDULER_DATA = "BRIGHTNESS_SCHEDULER_DATA";
    private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";
    /**
     * Request codes for the location and time zone child activities; the Wi‑Fi setup uses
     * RC_SOMETHING_CHANGED as its request code.
     */
    private static final int RC_EDIT_TIME_ZONE = 2;
    private static final int RC_EDIT_LOCATION = 4;

    public static final String EXTRA_USER_ATTRIBUTES = "USER_ATTRIBUTES";
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_LOCATION_DATA = "DEVICE_LOCATION_DATA";
    public static final String EXTRA_BRIGHTNESS_DATA = "BRIGHTNESS_DATA";
    public static final String EXTRA_BRIGHTNESS_SCHEDULER_DATA = "BRIGHTNESS_SCHEDULER_DATA";
    public static final String EXTRA_DEVICE_UUID = "DEVICE_UUID";

    /**
     * Result bits ORed together in onBackPressed. For example, a new name plus a new brightness
     * gives 1 | 8 | 32 = 41. Bit 1 is set whenever any of the data bits is.
     */
    public static final int RC_SOMETHING_CHANGED = 1;
    public static final int RC_DEVICE_INFO_DATA_CHANGED = 8;
    public static final int RC_LOCATION_DATA_CHANGED = 16;
    public static final int RC_BRIGHTNESS_DATA_CHANGED = 32;
    public static final int RC_BRIGHTNESS_SCHEDULER_DATA_CHANGED = 64;
    public static final int RC_TEMPERATURE_UNIT_CHANGED = 2;

    /**
     * Working copies of the device data, loaded before any section is built; the setup methods
     * read most of them without null checks, so the intent or saved state must supply them.
     */
    private UserAuthentication userAuth;
    private ArrayList<Attribute> userAttributes;
    private DeviceInfoData deviceInfoData;
    private LocationData locationData;
    private BrightnessSchedulerData brightnessSchedulerData;
    private BrightnessData brightnessData;
    private boolean isDangerous;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so the values written by
        // onSaveInstanceState take precedence over the intent.
        if (savedInstanceState != null) {
            restoreData(savedInstanceState);
        } else {
            initData();
        }
        // The layout is set only after the data is loaded because every init method below reads
        // both views and data.
        setContentView(R.layout.activity_quarorix_settings);
        initBackButton();
        initNameSection();
        initLocationSection();
        initTimeZoneSection();
        initLedIntensitySection();
        initLedTimerSection();
        initWifiSection();
        initMacAddrSection();
        initFirmwareSection();

        // Runs after all sections are set up, so the range seek bar that the timer section adds at
        // runtime already exists when the style is applied.
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
    }

    private void initData() {
        // The STATE_ keys used here hold the same strings as the matching EXTRA_ keys (both
        // location keys are "DEVICE_LOCATION_DATA"), so the launching intent's extras are what get
        // read. With no extras every field stays null and isDangerous stays false.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (userAuth == null)
                userAuth = (UserAuthentication) extra.getSerializable(STATE_USER_AUTH);
            if (userAttributes == null)
                userAttributes = (ArrayList<Attribute>) extra.getSerializable(STATE_USER_ATTRIBUTES);
            if (deviceInfoData == null)
                deviceInfoData = (DeviceInfoData) extra.getSerializable(STATE_DEVICE_INFO_DATA);
            if (locationData == null)
                locationData = (LocationData) extra.getSerializable(STATE_LOCATION_DATA);
            if (brightnessData == null)
                brightnessData = (BrightnessData) extra.getSerializable(STATE_BRIGHTNESS_DATA);
            if (brightnessSchedulerData == null)
                brightnessSchedulerData = (BrightnessSchedulerData) extra.getSerializable(STATE_BRIGHTNESS_SCHEDULER_DATA);
            isDangerous = extra.getBoolean(STATE_IS_DANGEROUS);
        }
    }

    private void restoreData(Bundle savedInstanceState) {
        userAuth = (UserAuthentication) savedInstanceState.getSerializable(STATE_USER_AUTH);
        userAttributes = (ArrayList<Attribute>) savedInstanceState.getSerializable(STATE_USER_ATTRIBUTES);
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable(STATE_DEVICE_INFO_DATA);
        locationData = (LocationData) savedInstanceState.getSerializable(STATE_LOCATION_DATA);
        brightnessData = (BrightnessData) savedInstanceState.getSerializable(STATE_BRIGHTNESS_DATA);
        brightnessSchedulerData = (BrightnessSchedulerData) savedInstanceState.getSerializable(STATE_BRIGHTNESS_SCHEDULER_DATA);
        isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS, false);
    }

    private void initBackButton() {
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initNameSection() {
        EditText nameEditText = (EditText) findViewById(R.id.settings_quarorix_name_edit_text);
        // The typed name is not stored in deviceInfoData; getEditedName reads it from this field
        // when the result is built.
        nameEditText.setText(deviceInfoData.getName());
    }

    private void initLocationSection() {
        updateLocationSection();
        findViewById(R.id.settings_quarorix_location_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLocation();
            }
        });
    }

    /**
     * Called at setup and again after a location result, so it re-reads locationData each time.
     */
    private void updateLocationSection() {
        TextView locationValueTextView = (TextView) findViewById(R.id.settings_quarorix_location_value);
        Locations.init(this);

        // The literal "Other" display value is replaced by the localized other string; any other
        // value is shown as returned.
        if (Locations.getLocationDisplay(locationData.getLocation()).equals("Other")) {
            locationValueTextView.setText(getResources().getString(R.string.other));
        } else {
            locationValueTextView.setText(Locations.getLocationDisplay(locationData.getLocation()));
        }

    }

    private void initTimeZoneSection() {
        updateTimeZoneSection();
        findViewById(R.id.settings_quarorix_time_zone_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTimeZone();
            }
        });
    }

    private void updateTimeZoneSection() {
        TextView timeZoneTextView = (TextView) findViewById(R.id.settings_quarorix_time_zone_value);
        timeZoneTextView.setText(deviceInfoData.getTimezone());
    }

    private void initLedIntensitySection() {
        final SeekBar seekBar = (SeekBar) findViewById(R.id.settings_quarorix_led_intensity_seek_bar);
        // With the schedule active, the bar starts at the schedule's brightness, otherwise at the
        // plain brightness.
        int initialProgress = brightnessSchedulerData.getActive() ? brightnessSchedulerData.getBrightness() : brightnessData.getBrightness();
        seekBar.setProgress(initialProgress);
        // The listener is attached after setProgress, so setting the initial value writes nothing
        // into either data object.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change writes the same value into both objects, whichever one the bar
                // started from.
                brightnessData.setBrightness(progress);
                brightnessSchedulerData.setBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initLedTimerSection() {
        final RangeSeekBar<Double> doubleSeekBar;
        LinearLayout ledDoubleSeekBarLinearLayout = (LinearLayout) findViewById(R.id.led_timer_double_seek_bar_container);
        // An empty container gets a new bar spanning 0 to 24 hours; a bar already present as its
        // first child is reused, so this method never adds a second one.
        if (ledDoubleSeekBarLinearLayout.getChildCount() == 0) {
            // Create the Range Seek Bar for the first time
            doubleSeekBar = new RangeSeekBar<Double>(0.0, 24.0, this);
            ledDoubleSeekBarLinearLayout.addView(doubleSeekBar);
        } else {
            // Reuse the existing Range Seek Bar
            doubleSeekBar = (RangeSeekBar<Double>) ledDoubleSeekBarLinearLayout.getChildAt(0);
        }
        final TextView textStart = (TextView) findViewById(R.id.led_intensity_double_slider_start_label);
        final TextView textEnd = (TextView) findViewById(R.id.led_intensity_double_slider_end_label);

        final PreCheckToggleButton toggleButton = (PreCheckToggleButton) findViewById(R.id.led_timer_toggle_button);

        // The schedule's time zone is made to match the device's; the empty branch covers a match
        // or missing data.
        if (brightnessSchedulerData == null || deviceInfoData == null || brightnessSchedulerData.getTimezone().equals(deviceInfoData.getTimezone())) {
        } else {
            brightnessSchedulerData.setTimezone(deviceInfoData.getTimezone());
        }

        // Start and end are expected as "HH:MM", with the hour in characters 0 to 1 and the
        // minutes in 3 to 4. For example, "07:30" gives 7 + 30/60 = 7.5, and a shorter or
        // non-numeric string throws.
        String start_hour_str = brightnessSchedulerData.getStart().substring(0, 2);
        String start_minute_str = brightnessSchedulerData.getStart().substring(3, 5);
        double start = Double.parseDouble(start_hour_str) + Double.parseDouble(start_minute_str) / 60.0;
        String end_hour_str = brightnessSchedulerData.getEnd().substring(0, 2);
        String end_minute_str = brightnessSchedulerData.getEnd().substring(3, 5);
        double end = Double.parseDouble(end_hour_str) + Double.parseDouble(end_minute_str) / 60.0;
        if (Double.parseDouble(start_hour_str) == 23.0 && Double.parseDouble(start_minute_str) >= 59.0) {
            start = 24.0; // "23:59" is how formatLEDHour stores 24:00
        }
        if (Double.parseDouble(end_hour_str) == 23.0 && Double.parseDouble(end_minute_str) >= 59.0) {
            end = 24.0; // "23:59" is how formatLEDHour stores 24:00
        }
        // The change listener is attached only below, so setting the initial selection here cannot
        // reach it or rewrite the stored start and end.
        doubleSeekBar.setSelectedMinValue(start);
        doubleSeekBar.setSelectedMaxValue(end);
        textStart.setText(formatDisplayedHour(start));
        textEnd.setText(formatDisplayedHour(end));

        // Each change redraws both labels and stores both ends through formatLEDHour, so a maximum
        // at 24.0 is saved as "23:59" while the label shows "24:00".
        doubleSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, final Double minValue, final Double maxValue) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textStart.setText(formatDisplayedHour(minValue));
                        textEnd.setText(formatDisplayedHour(maxValue));
                        brightnessSchedulerData.setStart(formatLEDHour(minValue));
                        brightnessSchedulerData.setEnd(formatLEDHour(maxValue));
                    }
                });
            }
        });


        // Any drag event is handled the same way from the bar's current selection, and true is
        // returned for every event.
        doubleSeekBar.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textStart.setText(formatDisplayedHour(doubleSeekBar.getSelectedMinValue()));
                        textEnd.setText(formatDisplayedHour(doubleSeekBar.getSelectedMaxValue()));
                        brightnessSchedulerData.setStart(formatLEDHour(doubleSeekBar.getSelectedMinValue()));
                        brightnessSchedulerData.setEnd(formatLEDHour(doubleSeekBar.getSelectedMaxValue()));
                    }
                });
                return true;
            }
        });

        // The toggle, the bar's enabled state and the label visibility all start from the
        // schedule's active flag; INVISIBLE keeps the labels' space in the layout.
        boolean active = brightnessSchedulerData.getActive();
        toggleButton.setChecked(active);
        doubleSeekBar.setEnabled(active);
        final int visibility = active ? View.VISIBLE : View.INVISIBLE;
        textStart.setVisibility(visibility);
        textEnd.setVisibility(visibility);
        // Toggling is stored in the schedule data right away, and the bar and labels follow it
        // just as at setup.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                doubleSeekBar.setEnabled(isChecked);
                brightnessSchedulerData.setActive(isChecked);
                int newVisibility = isChecked ? View.VISIBLE : View.INVISIBLE;
                textStart.setVisibility(newVisibility);
                textEnd.setVisibility(newVisibility);
            }
        });
    }

    /**
     * For example, 23.995 rounds to 1440 minutes and is stored as "23:59", while 23.5 gives 1410
     * minutes and "23:30".
     */
    private static String formatLEDHour(final Double hour) {
        // Values that round to 24:00 or above are stored as "23:59", and the parsing above reads
        // "23:59" back as 24.0. All other values use the displayed format.
        return Math.round(hour * 60.0) >= 24 * 60 ? "23:59" : formatDisplayedHour(hour);
    }

    private static String formatDisplayedHour(final Double hour) {
        // For example, 7.5 gives hours 7 and minutes 30, shown as "07:30". 24.0 shows as "24:00".
        // The hour is rounded to whole minutes first, so 7.999 shows as "08:00", not "07:60".
        final double rounded = Math.round(hour * 60.0) / 60.0;
        // The remainder after the whole hour becomes minutes, so 7.5 gives 30. For 445 minutes,
        // 7.41666… gives about 25 with a tiny floating error, which the zero-decimal format below
        // still prints as 25.
        final double minutes_part = (rounded % 1.0) * 60.0;
        final double hours_part = Math.floor(rounded);
        // Each part is printed with no decimals and zero-padded to two digits, so 7 and 5 give
        // "07:05"; the English locale keeps ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, "%1$,02.0f:%2$,02.0f", hours_part, minutes_part);
    }

    private void initWifiSection() {
        View wifiItem = findViewById(R.id.settings_quarorix_change_wifi_item);
        wifiItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWifiCredentials();
            }
        });
    }

    private void initMacAddrSection() {
        TextView macAddrTextView = (TextView) findViewById(R.id.settings_quarorix_mac_addr_value);
        // Without a MAC the label keeps its layout text.
        if (deviceInfoData != null && deviceInfoData.getMac() != null) {
            macAddrTextView.setText(Utils.formatMacAddr(deviceInfoData.getMac()));
        }
    }

    private void initFirmwareSection() {
        TextView firmwareTextView = (TextView) findViewById(R.id.settings_quarorix_firmware_value);
        String fw = deviceInfoData.getFirmware();
        String mcuFW = deviceInfoData.getMcuFirmware();
        // Missing parts show as "N/A", so firmware "1.2" with no MCU firmware gives "1.2#N/A".
        firmwareTextView.setText((fw == null ? "N/A" : fw) + "#" + (mcuFW == null ? "N/A" : mcuFW));
    }

    private void editLocation() {
        Log.v(TAG, "Edit location");
        Intent intent = new Intent(this, LocationSettingActivity.class);
        // Sent under the literal key "LOCATION_DATA"; the edited value comes back as
        // "LOCATION_DATA_RESULT" in onActivityResult.
        intent.putExtra("LOCATION_DATA", locationData);
        intent.putExtra("IS_DANGEROUS", isDangerous);
        startActivityForResult(intent, RC_EDIT_LOCATION);
    }

    private void editTimeZone() {
        Log.v(TAG, "Edit time zone");
        Intent intent = new Intent(this, TimeZoneSettingActivity.class);
        // The time zone screen gets the current device data; its answer under
        // "DEVICE_INFO_DATA_RESULT" replaces deviceInfoData.
        intent.putExtra(EXTRA_DEVICE_INFO_DATA, deviceInfoData);
        intent.putExtra("IS_DANGEROUS", isDangerous);
        startActivityForResult(intent, RC_EDIT_TIME_ZONE);
    }

    private void updateWifiCredentials() {
        Log.v(TAG, "Update wifi credentials");
        // Reuses the setup flow in its Wi‑Fi mode with the user and device data. A result code of
        // 1 only leads to a toast in onActivityResult, and no data here changes.
        Intent intent = new Intent(this, SetupActivityOne.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", "SETUP_MODE_WIFI");
        startActivityForResult(intent, RC_SOMETHING_CHANGED);
    }

    /**
     * Back finishes through this method instead of the default, so the result is always set. A
     * result code of 0, the same value as RESULT_CANCELED, means nothing differed and the intent
     * carries no extras.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        int resultCode = 0;
        if (somethingHasChanged()) {
            resultCode |= RC_SOMETHING_CHANGED;
            // The device UUID is attached only alongside at least one changed data set.
            data.putExtra(EXTRA_DEVICE_UUID, deviceInfoData.getUuid());
        }
        if (deviceInfoDataHasChanged()) {
            resultCode |= RC_DEVICE_INFO_DATA_CHANGED;
            // The attached device data is what getEditedDeviceInfoData returns, carrying the typed
            // name.
            data.putExtra(EXTRA_DEVICE_INFO_DATA, getEditedDeviceInfoData());
        }
        if (locationDataHasChanged()) {
            resultCode |= RC_LOCATION_DATA_CHANGED;
            data.putExtra(EXTRA_LOCATION_DATA, locationData);
        }
        if (brightnessDataHasChanged()) {
            resultCode |= RC_BRIGHTNESS_DATA_CHANGED;
            data.putExtra(EXTRA_BRIGHTNESS_DATA, brightnessData);
        }
        if (brightnessSchedulerDataHasChanged()) {
            resultCode |= RC_BRIGHTNESS_SCHEDULER_DATA_CHANGED;
            data.putExtra(EXTRA_BRIGHTNESS_SCHEDULER_DATA, brightnessSchedulerData);
        }

        setResult(resultCode, data);
        finish();
    }

    /**
     * Each check is recomputed here and again in onBackPressed, so every comparison can run twice;
     * the || stops at the first difference.
     */
    private boolean somethingHasChanged() {
        return deviceInfoDataHasChanged() || locationDataHasChanged() || brightnessDataHasChanged() || brightnessSchedulerDataHasChanged();
    }

    public DeviceInfoData getEditedDeviceInfoData() {
        // The typed name is set on the object returned by DeviceInfoDataHelper.clone, and that
        // object is what gets compared and returned.
        DeviceInfoData editedDeviceInfoData = DeviceInfoDataHelper.clone(deviceInfoData);
        editedDeviceInfoData.setName(getEditedName());
        return editedDeviceInfoData;
    }

    public String getEditedName() {
        EditText nameEditText = (EditText) findViewById(R.id.settings_quarorix_name_edit_text);
        String name = nameEditText.getText().toString();
        // An empty field falls back to the stored name, so clearing it does not count as a rename;
        // a name of only spaces is kept as typed.
        if (name.isEmpty()) {
            name = deviceInfoData.getName();
        }
        return name;
    }

    private boolean deviceInfoDataHasChanged() {
        // The baseline is always the launching intent's extra, even after recreation, so edits
        // made before a recreation still count against the original data.
        DeviceInfoData oldDeviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra(EXTRA_DEVICE_INFO_DATA);
        DeviceInfoData editedDeviceInfoData = getEditedDeviceInfoData();
        return !DeviceInfoDataHelper.equals(oldDeviceInfoData, editedDeviceInfoData);
    }

    private boolean locationDataHasChanged() {
        LocationData oldLocationData = (LocationData) getIntent().getSerializableExtra(EXTRA_LOCATION_DATA);
        return !LocationDataHelper.equals(oldLocationData, locationData);
    }

    private boolean brightnessDataHasChanged() {
        BrightnessData oldBrightnessData = (BrightnessData) getIntent().getSerializableExtra(EXTRA_BRIGHTNESS_DATA);
        return !BirghtnessDataHelper.equals(oldBrightnessData, brightnessData);
    }

    /**
     * The time zone sync done at setup and after a time zone result also feeds this comparison.
     */
    private boolean brightnessSchedulerDataHasChanged() {
        BrightnessSchedulerData oldBrightnessSchedulerData = (BrightnessSchedulerData) getIntent().getSerializableExtra(EXTRA_BRIGHTNESS_SCHEDULER_DATA);
        return !BirghtnessSchedulerDataHelper.equals(oldBrightnessSchedulerData, brightnessSchedulerData);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under the STATE_ keys that restoreData reads; the typed name is not part of this,
        // since it lives only in its EditText.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(STATE_USER_AUTH, userAuth);
        savedInstanceState.putSerializable(STATE_USER_ATTRIBUTES, userAttributes);
        savedInstanceState.putSerializable(STATE_DEVICE_INFO_DATA, deviceInfoData);
        savedInstanceState.putSerializable(STATE_LOCATION_DATA, locationData);
        savedInstanceState.putSerializable(STATE_BRIGHTNESS_DATA, brightnessData);
        savedInstanceState.putSerializable(STATE_BRIGHTNESS_SCHEDULER_DATA, brightnessSchedulerData);
        savedInstanceState.putBoolean(STATE_IS_DANGEROUS, isDangerous);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A changed time zone replaces deviceInfoData and is copied into the schedule data so both
        // stay on the same zone. A changed location replaces locationData, and a Wi‑Fi result of 1
        // only shows a toast. Any other pair of request and result codes is ignored.
        if (requestCode == RC_EDIT_TIME_ZONE && resultCode == TimeZoneSettingActivity.RC_TIME_ZONE_CHANGED) {
            deviceInfoData = (DeviceInfoData) data.getSerializableExtra("DEVICE_INFO_DATA_RESULT");
            brightnessSchedulerData.setTimezone(deviceInfoData.getTimezone());
            updateTimeZoneSection();
        } else if (requestCode == RC_EDIT_LOCATION && resultCode == LocationSettingActivity.RC_LOCATION_CHANGED) {
            locationData = (LocationData) data.getSerializableExtra("LOCATION_DATA_RESULT");
            updateLocationSection();
        } else if (requestCode == RC_SOMETHING_CHANGED && resultCode == 1) {
            Toast.makeText(this, getString(R.string.wifi_updated), Toast.LENGTH_LONG).show();
        }
    }
}
