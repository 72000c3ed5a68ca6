/*
 * Shows an AlertDialog that lists the known locations from Locations as radio buttons, followed by
 * an editable entry for a custom location. onCreate builds the radio group, puts it into the
 * inflated dialog layout, adds an AutoShowEditor that wraps the custom button and a text field,
 * and only then calls the superclass. Picking a listed location, or confirming non-empty custom
 * text, reports the string through notifyOnLocationChangeListener. That call also passes this
 * dialog, so the receiver can dismiss it. A listener must be set before the user selects for the
 * choice to be reported.
 */
package com.dradevio.quarorix.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.model.Locations;
import com.dradevio.quarorix.view.AutoShowEditor;
import com.dradevio.quarorix.view.EditTextBackEvent;
import com.quarorix.liblabclient.domain.LocationData;

import java.util.ArrayList;

/**
 * Create the radio group and add a submenu to update the location string to something custom.
 * The OnLocationChangeListener provides a LocationDialog object to allow you to dismiss the dialog.
 *
 * @see {@link android.app.AlertDialog}
 */
public class LocationDialog extends AlertDialog {

    /**
     * Optional; while it is null, selections are not reported.
     */
    private OnLocationChangeListener onLocationChangeListener;

    public LocationDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The current location decides which listed button starts checked, and whether the custom
        // entry starts checked with its text filled in.
        LocationData locationData = Locations.getCurrentLocation();
        final String currentLocation = locationData.getLocation();
        ArrayList<String> locations = new ArrayList<String>();
        RadioGroup radioGroup = new RadioGroup(getContext());
        radioGroup.setOrientation(LinearLayout.VERTICAL);

        // Copies the locations into a list by index, 0 up to getCount minus 1, before the buttons
        // are built.
        for (int i = 0; i < Locations.getCount(); i++) {
            locations.add(Locations.get(i));
        }

        RadioButton rb;
        for (String location : locations) {
            rb = new RadioButton(getContext());
            String display_location = Locations.getLocationDisplay(location);
            // When there is no display name, the raw location string is shown instead.
            if (display_location.isEmpty()) {
                display_location = location;
            }
            // On API level 16 and lower, the label gets a run of leading spaces; newer versions
            // show the text unchanged. The custom entry and its edited text follow the same rule.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                rb.setText("                  " + display_location);
            } else {
                rb.setText(display_location);
            }
            rb.setTextColor(Color.WHITE);
            rb.setHighlightColor(Color.WHITE);
            rb.setButtonDrawable(R.drawable.radiobutton_layout);
            rb.setPadding(0, 30, 0, 30);
            // The tag keeps the raw location string, which is what gets reported, while the
            // visible text may be the display name.
            rb.setTag(location);
            rb.setId(Utils.generateViewId(radioGroup));
            // The match ignores case. The checked button's id is also stored as the group's tag,
            // which is the same tag the change listener updates later.
            if (currentLocation.equalsIgnoreCase(location)) {
                radioGroup.setTag(rb.getId());
                rb.setChecked(true);
            }
            radioGroup.addView(rb);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.settings_radio_dialog_scrollable, null);
        setView(dialogView);

        LinearLayout radioDialog = (LinearLayout) dialogView.findViewById(R.id.settings_radio_dialog);
        // Any children the layout already declares in this container are removed, so the container
        // holds only the radio group followed by the editor.
        radioDialog.removeAllViews();
        radioDialog.addView(radioGroup);

        final RadioButton rbCustom = new RadioButton(getContext());
        String customTextLocation = getContext().getString(R.string.other);
        // A current location that Locations does not count as a default is shown as the custom
        // entry: it starts checked and is labelled with that location instead of R.string.other.
        if (!Locations.isDefaultLocation(locationData)) {
            rbCustom.setChecked(true);
            customTextLocation = currentLocation;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            rbCustom.setText("                  " + customTextLocation);
        } else {
            rbCustom.setText(customTextLocation);
        }
        rbCustom.setTextColor(Color.WHITE);
        rbCustom.setHighlightColor(Color.WHITE);
        rbCustom.setButtonDrawable(R.drawable.radiobutton_layout);
        rbCustom.setPadding(0, 30, 0, 30);

        EditTextBackEvent editText = (EditTextBackEvent) inflater.inflate(R.layout.settings_edit_text_back_event, null);
        // rbCustom is never added to radioGroup. It is handed to the AutoShowEditor, and the
        // editor is what gets added to the container after the group.
        final AutoShowEditor editor = new AutoShowEditor(getContext(), null, rbCustom, editText);
        if (!Locations.isDefaultLocation(locationData))
            editText.setText(currentLocation);

        editor.setOnTextValidatedListener(new AutoShowEditor.OnTextValidatedListener() {
            @Override
            public void onTextValidation(View view, String text) {
                // Non-empty text becomes the custom label and tag, checks the custom button and is
                // reported. Empty text reports nothing and only sets the custom check again.
                if (!text.isEmpty()) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        rbCustom.setText("                  " + text);
                    } else {
                        rbCustom.setText(text);
                    }
                    rbCustom.setTag(text);
                    rbCustom.setChecked(true);
                    notifyOnLocationChangeListener(text);
                } else {
                    // Reads Locations.getCurrentLocation again instead of using locationData from
                    // creation, so the check matches whatever location is stored now.
                    rbCustom.setChecked(!Locations.isDefaultLocation(Locations.getCurrentLocation()));
                }
            }
        });

        editor.setOnEditorBackListener(new AutoShowEditor.OnEditorBackListener() {
            @Override
            public void onEditorBack(AutoShowEditor autoEditor, String text) {
                // Back cancels the edit and resets the custom check in the same way as empty
                // input, without reporting.
                autoEditor.cancelEdit();
                rbCustom.setChecked(!Locations.isDefaultLocation(Locations.getCurrentLocation()));
            }
        });

        radioDialog.addView(editor);

        // Attached only after the initial checks, so setting the starting selection does not
        // report a change.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                // A cleared selection has an id that finds no view; only a button that is now
                // checked is reported, with its tag as the location.
                if (rb != null && rb.isChecked()) {
                    String location = (String) rb.getTag();
                    // remember the selected button
                    group.setTag(rb.getId());
                    notifyOnLocationChangeListener(location);
                }
            }
        });
        // setView was called earlier in this method, so the dialog is created with the built
        // layout already set.
        super.onCreate(savedInstanceState);
    }

    /**
     * Public, so other code can report a location too. The listener gets this dialog as its first
     * argument.
     */
    public void notifyOnLocationChangeListener(String location) {
        if (onLocationChangeListener != null)
            onLocationChangeListener.onLocationChange(this, location);
    }

    /**
     * Set the OnLocationChangeListener that gets notified every time that a new location is selected.
     */
    public void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        this.onLocationChangeListener = onLocationChangeListener;
    }

    public interface OnLocationChangeListener {
        /**
         * Notify that a new location was selected in the dialog.
         *
         * @param locationDialog the locationDialog the location changed in.
         * @param location       the new location requested from the user.
         */
        public void onLocationChange(LocationDialog locationDialog, String location);
    }
}
