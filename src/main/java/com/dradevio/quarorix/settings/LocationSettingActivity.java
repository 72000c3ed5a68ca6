/*
 * Runs a screen where the user picks the location stored in a LocationData, either from the
 * Locations list or by typing a custom value. The LocationData and the danger flag come from the
 * intent extras, or from the saved state after the activity is recreated, and onSaveInstanceState
 * stores them again. Any selection writes the new string into the LocationData, sets it as the
 * result with code RC_LOCATION_CHANGED and finishes. The back button finishes without setting a
 * result.
 */
package com.dradevio.quarorix.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.Locations;
import com.dradevio.quarorix.view.AutoShowEditor;
import com.dradevio.quarorix.view.DangerousStyleableHelper;
import com.dradevio.quarorix.view.EditTextBackEventDangerous;
import com.dradevio.quarorix.view.RadioButtonDangerous;
import com.quarorix.liblabclient.domain.LocationData;

import java.util.ArrayList;

/**
 * Represent the radio group and add a submenu to update the location string to something custom.
 * Once a location is chosen the activity finishes with a result holding the updated LocationData object.
 */
public class LocationSettingActivity extends QuarorixActivity {

    /**
     * Key of the serializable LocationData that the caller must put in the starting intent;
     * onCreate reads it with no null check.
     */
    public static final String EXTRA_LOCATION_DATA = "LOCATION_DATA";
    public static final String EXTRA_LOCATION_DATA_RESULT = "LOCATION_DATA_RESULT";
    /**
     * Used as the result code passed to setResult, not as a request code.
     */
    public static final int RC_LOCATION_CHANGED = 1;

    private static final String TAG = "LocationSettingActivity";
    private static final String STATE_LOCATION_DATA = "LOCATION_DATA";
    private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";

    /**
     * Changed in place by onLocationChange and returned as the result; the saved state stores this
     * same object.
     */
    private LocationData locationData;
    private boolean isDangerous;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes first, so a recreated activity uses the values it saved instead of the
        // starting intent.
        if (savedInstanceState != null) {
            locationData = (LocationData) savedInstanceState.getSerializable(STATE_LOCATION_DATA);
            isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS, false);
        } else {
            locationData = (LocationData) getIntent().getExtras().getSerializable(EXTRA_LOCATION_DATA);
            // Reads the literal key "IS_DANGEROUS", which has the same value as
            // STATE_IS_DANGEROUS; the flag is false when the key is absent.
            isDangerous = getIntent().getExtras().getBoolean("IS_DANGEROUS", false);
        }

        // init UI
        setContentView(R.layout.activity_radio_group_setting);
        initBackButton();
        // Must run after setContentView, because it looks up the radio group in that layout.
        initLocationList();
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
    }

    private void initBackButton() {
        Button btnBack = (Button) findViewById(R.id.back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @SuppressLint("InflateParams")
    private void initLocationList() {
        // Locations is initialised with this activity before the list is read from it.
        Locations.init(this);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.settings_radio_group);
        String currentLocation = locationData.getLocation();
        ArrayList<String> locations = new ArrayList<>();

        for (int i = 0; i < Locations.getCount(); i++) {
            locations.add(Locations.get(i));
        }

        int counter = 0;
        for (String location : locations) {
            RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.settings_checkable_item, null);
            rb.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // update the text (try display name once else display raw location).
            String displayLocation = Locations.getLocationDisplay(location);
            if (displayLocation.isEmpty()) {
                displayLocation = location;
            }
            rb.setText(displayLocation);
            rb.setTag(location);
            // Ids are 0, 1, 2 and so on in list order; onCheckedChanged uses them to find the
            // tapped row.
            rb.setId(counter);
            // A case-insensitive match checks the row for the current location before the change
            // listener is attached.
            if (currentLocation.equalsIgnoreCase(location)) {
                rb.setChecked(true);
            }
            radioGroup.addView(rb);
            counter++;
        }

        final RadioButtonDangerous customRadioButton = (RadioButtonDangerous)
                getLayoutInflater().inflate(R.layout.settings_checkable_item, null);
        String customLocation = getString(R.string.other);
        // A non-default current location checks the custom row. Its label becomes that location,
        // unless the location is the literal "Other", in which case the R.string.other text stays.
        if (!Locations.isDefaultLocation(locationData)) {
            if (!currentLocation.equals("Other"))
                customLocation = currentLocation;
            customRadioButton.setChecked(true);
        }
        customRadioButton.setText(customLocation);
        EditTextBackEventDangerous editText = (EditTextBackEventDangerous)
                getLayoutInflater().inflate(R.layout.settings_edit_text_back_event, null);
        editText.setDangerous(isDangerous);
        // The custom button is handed to the AutoShowEditor, and only the editor is added to the
        // radio group, so the custom button is not a direct child of the group.
        final AutoShowEditor editor = new AutoShowEditor(this, null, customRadioButton, editText);
        customRadioButton.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        editText.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        editor.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!Locations.isDefaultLocation(locationData))
            editText.setText(currentLocation);

        // Non-empty text relabels and tags the custom row, checks it and finishes through
        // onLocationChange. Empty text only sets the custom check again.
        editor.setOnTextValidatedListener(new AutoShowEditor.OnTextValidatedListener() {
            @Override
            public void onTextValidation(View view, String text) {
                if (!text.isEmpty()) {
                    customRadioButton.setText(text);
                    customRadioButton.setTag(text);
                    customRadioButton.setChecked(true);
                    onLocationChange(text);
                } else {
                    // Uses the locationData field, which has not changed yet, because any earlier
                    // change would have finished the activity.
                    customRadioButton.setChecked(!Locations.isDefaultLocation(locationData));
                }
            }
        });

        editor.setOnEditorBackListener(new AutoShowEditor.OnEditorBackListener() {
            @Override
            public void onEditorBack(AutoShowEditor autoEditor, String text) {
                // Back cancels the edit and resets the custom check in the same way as empty
                // input, and the activity stays open.
                autoEditor.cancelEdit();
                customRadioButton.setChecked(!Locations.isDefaultLocation(locationData));
            }
        });

        radioGroup.addView(editor);

        // Attached after the initial checks, so the starting selection does not finish the
        // activity straight away.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                // For example, tapping the row with id 2 passes checkedId 2; that row's tag is
                // read and the activity finishes with it. A cleared selection finds no view and is
                // ignored.
                if (rb != null && rb.isChecked()) {
                    String location = (String) rb.getTag();
                    // remember the selected button
                    group.setTag(rb.getId());
                    onLocationChange(location);
                }
            }
        });
    }

    /**
     * Called for every selection; finishing right after setResult makes each choice final.
     */
    private void onLocationChange(String newLocation) {
        // update the selected location
        locationData.setLocation(newLocation);
        Intent result = new Intent();
        result.putExtra(EXTRA_LOCATION_DATA_RESULT, locationData);
        setResult(RC_LOCATION_CHANGED, result);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both fields are saved so onCreate can restore them instead of reading the intent again.
        outState.putSerializable(STATE_LOCATION_DATA, locationData);
        outState.putBoolean(STATE_IS_DANGEROUS, isDangerous);
    }
}
