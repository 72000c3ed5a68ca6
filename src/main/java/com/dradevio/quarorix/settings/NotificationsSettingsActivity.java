/*
 * Lets the user switch a fixed set of notification flags on and off, each tied to its own toggle
 * button, plus a master toggle that mirrors them all and can drive them all. The flag map comes
 * from the launching intent, or from saved state after recreation. The shared checked-change
 * listener edits the map in place, and the map is saved again across recreation. On back, the
 * edited map is compared with the one in the launching intent and returned as the result only when
 * they differ.
 */
package com.dradevio.quarorix.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleableHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationsSettingsActivity extends QuarorixActivity implements CompoundButton.OnCheckedChangeListener {


    /**
     * Its value 1 equals Activity.RESULT_FIRST_USER, so callers must test for this constant rather
     * than RESULT_OK.
     */
    public static final int RC_NOTIFICATIONS_FLAGS_CHANGED = 1;

    public static final String EXTRA_NOTIFICATIONS_FLAGS = "NOTIFICATIONS_FLAGS";

    private static final String TAG = NotificationsSettingsActivity.class.getSimpleName();

    /**
     * Saved state reuses the intent extra key; STATE_IS_DANGEROUS likewise serves as both intent
     * extra key and state key (see initData).
     */
    private static final String STATE_NOTIFICATIONS_FLAGS = EXTRA_NOTIFICATIONS_FLAGS;
    private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";


    private boolean isDangerous;

    private HashMap<String, Boolean> notificationsFlags;

    private List<NotificationFlagEditor> notificationFlagEditors;
    private PreCheckToggleButton allNotificationsToggleButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications_settings);

        // Data is loaded before the toggles are built, because their initial checked states are
        // read from notificationsFlags.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        initBackButton();
        initNotificationsToggleButtons();
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
    }


    private void initData() {
        Bundle args = getIntent().getExtras();

        // The launching intent must carry the flag map under this key; the map is then edited in
        // place by onCheckedChanged.
        notificationsFlags = (HashMap<String, Boolean>) args.getSerializable(EXTRA_NOTIFICATIONS_FLAGS);

        isDangerous = args.getBoolean(STATE_IS_DANGEROUS, false);
    }

    private void restoreData(Bundle savedInstanceState) {
        notificationsFlags = (HashMap<String, Boolean>) savedInstanceState.getSerializable(STATE_NOTIFICATIONS_FLAGS);

        isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS, false);
    }


    private void initBackButton() {
        Button backButton = (Button) findViewById(R.id.globalScreen_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    private void initNotificationsToggleButtons() {
        notificationFlagEditors = new ArrayList<NotificationFlagEditor>();
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.pollution_event_toggle_button, "poleventflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.pollution_peak_toggle_button, "poluflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.voc_toggle_button, "vocflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.co2_toggle_button, "co2flag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.particles_toggle_button, "pmflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.temperature_peak_toggle_button, "tmpflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.humidity_toggle_button, "humflag"));

        for (NotificationFlagEditor editor : notificationFlagEditors) {
            // Each of these layout views must be a PreCheckToggleButton. The editor keeps a
            // reference so the master toggle can drive it, and the tag lets the shared listener
            // find the editor. The state is set before the listener is attached, so initial values
            // are not written back.
            PreCheckToggleButton toggleButton = (PreCheckToggleButton) findViewById(editor.getToggleButtonId());
            editor.setToggleButton(toggleButton);
            toggleButton.setChecked(editor.getFlagValue(notificationsFlags));

            toggleButton.setTag(editor);
            toggleButton.setOnCheckedChangeListener(this);
        }

        allNotificationsToggleButton = (PreCheckToggleButton) findViewById(R.id.all_notifs_toggle_button);
        // The master toggle starts checked only when every listed flag reads true.
        allNotificationsToggleButton.setChecked(areAllNotificationsEnabled());
        allNotificationsToggleButton.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_NOTIFICATIONS_FLAGS, notificationsFlags);
        outState.putBoolean(STATE_IS_DANGEROUS, isDangerous);
    }






    // ------------------------------------------------------------------------
    // Notifications toggle buttons listener
    // ------------------------------------------------------------------------

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();

        // Individual toggle: store the value, then resync the master. Master turned on: check
        // every toggle. Master turned off: uncheck them only if all were on. Trace: the user
        // unchecks "vocflag", so the master is set unchecked. Its callback then sees isChecked
        // false and areAllNotificationsEnabled() false, so the other toggles stay as they are.
        if (tag instanceof NotificationFlagEditor) {
            NotificationFlagEditor editor = (NotificationFlagEditor) tag;
            notificationsFlags.put(editor.getFlag(), isChecked);

            allNotificationsToggleButton.setChecked(areAllNotificationsEnabled());

        } else if ((!isChecked && areAllNotificationsEnabled()) || isChecked) {

            for (NotificationFlagEditor editor : notificationFlagEditors) {
                editor.getToggleButton().setChecked(isChecked);
            }
        }
    }

    private boolean areAllNotificationsEnabled() {
        boolean areAllNotificationsEnabled = true;

        for (NotificationFlagEditor editor : notificationFlagEditors) {
            // AND over all seven editors' values; one false flag makes the result false.
            areAllNotificationsEnabled &= editor.getFlagValue(notificationsFlags);
        }

        return areAllNotificationsEnabled;
    }



    @Override
    public void onBackPressed() {
        // With no change, no result is set, so the caller gets the default RESULT_CANCELED.
        if (somethingChanged()) {

            Intent data = new Intent();
            data.putExtra(EXTRA_NOTIFICATIONS_FLAGS, notificationsFlags);
            setResult(RC_NOTIFICATIONS_FLAGS_CHANGED, data);
        }

        super.onBackPressed();
    }

    private boolean somethingChanged() {
        // The baseline is the map in the launching intent, compared entry by entry by
        // HashMap.equals.
        HashMap<String, Boolean> originalNotificationsFlags = (HashMap<String, Boolean>) getIntent().getSerializableExtra(EXTRA_NOTIFICATIONS_FLAGS);

        return !notificationsFlags.equals(originalNotificationsFlags);
    }



}
