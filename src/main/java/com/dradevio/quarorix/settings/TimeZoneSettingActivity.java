/*
 * Lists time zone IDs as radio buttons with the device's current zone preselected, and returns the
 * device data with the chosen zone as soon as one is tapped. The device data comes from the intent
 * extra or, after recreation, from saved state. The back button closes the screen without setting
 * a result.
 */
package com.dradevio.quarorix.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleableHelper;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.Arrays;
import java.util.TimeZone;

public class TimeZoneSettingActivity extends QuarorixActivity implements RadioGroup.OnCheckedChangeListener {


    public static final int RC_TIME_ZONE_CHANGED = 1;

    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_DEVICE_INFO_DATA_RESULT = "DEVICE_INFO_DATA_RESULT";

    private static final String TAG = TimeZoneSettingActivity.class.getSimpleName();

    private static final String STATE_DEVICE_INFO_DATA = EXTRA_DEVICE_INFO_DATA;
    private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";

    private DeviceInfoData deviceInfoData;


    private boolean isDangerous;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable(STATE_DEVICE_INFO_DATA);
            isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS);

        } else {
            deviceInfoData = (DeviceInfoData) getIntent().getExtras().getSerializable(EXTRA_DEVICE_INFO_DATA);
            isDangerous = getIntent().getExtras().getBoolean(STATE_IS_DANGEROUS, false);
        }


        setContentView(R.layout.activity_radio_group_setting);

        initBackButton();
        initTimeZoneList();
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
    }


    private void initBackButton() {
        Button backButton = (Button) findViewById(R.id.globalScreen_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the caller gets RESULT_CANCELED.
                finish();
            }
        });
    }

    private void initTimeZoneList() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.settings_radio_group);

        String[] ids = TimeZone.getAvailableIDs();
        // Sorting makes the list alphabetical, and the view IDs follow that order.
        Arrays.sort(ids);

        int id = 0;
        for (String timezone : ids) {
            // The length check keeps substring(0, 3) from failing on IDs shorter than three
            // characters; every ID starting with "Etc", such as "Etc/GMT+5", is skipped.
            if (timezone.length() > 2 && timezone.substring(0, 3).equals("Etc")) {
                continue;
            }


            // Only IDs with a slash, such as "Europe/Paris", are listed; an ID like "UTC" is left
            // out.
            if (timezone.contains("/")) {
                RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.settings_checkable_item, null);

                // The device data must carry a non-null time zone string for this comparison.
                if (deviceInfoData.getTimezone().equals(timezone)) {
                    radioButton.setChecked(true);
                }

                radioButton.setText(timezone);
                radioButton.setTag(timezone);
                // IDs count only the listed buttons, so they run from 0 to n-1 with no gaps.
                radioButton.setId(id);
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                radioGroup.addView(radioButton);

                id++;
            }
        }


        // Attached after the preselection, so the initial check does not at once return a result
        // and finish.
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // A negative ID means no button is checked.
        if (checkedId >= 0) {
            View radioButton = radioGroup.findViewById(checkedId);
            String selectedTimezone = (String) radioButton.getTag();

            // The device data is changed in place and returned under the result key, so a single
            // tap commits the choice and closes the screen.
            deviceInfoData.setTimezone(selectedTimezone);

            Intent data = new Intent();
            data.putExtra(EXTRA_DEVICE_INFO_DATA_RESULT, deviceInfoData);
            setResult(RC_TIME_ZONE_CHANGED, data);

            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_DEVICE_INFO_DATA, deviceInfoData);
        outState.putBoolean(STATE_IS_DANGEROUS, isDangerous);
    }

}
