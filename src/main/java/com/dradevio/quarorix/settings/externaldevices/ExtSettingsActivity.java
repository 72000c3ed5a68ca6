/*
 * Lets the user link one device's thermostats from an external vendor, picked by the extDevice
 * string "Nest" or "LP", and choose which sensor thresholds trigger them. onCreate binds to
 * RequestService. Once the service reports authentication, the intent and service extras are read
 * and asynchronous requests are queued for the vendor's thermostats (plus structures for "Nest"),
 * the backend's association entries and the notification thresholds. Each response handler stores
 * its result in a field, and whichever arrives last builds the thermostat toggles and threshold
 * editors; thermostats the backend lacks are registered in the background. Toggles and seek bars
 * only edit the cached ExternalDeviceInfo and NotificationThreshold objects, and nothing is sent
 * until back is pressed, which saves both and finishes.
 */
package com.dradevio.quarorix.settings.externaldevices;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.AddLuxGEOThermostatRequest;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.GetExtLuxGeoDevicesRequest;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.GetLuxGEODevicesRequest;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.GetLuxGeoNotificationThresholdsRequest;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.LuxGEOLogoutRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.AddNestThermostatRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.GetExtNestDevicesRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.GetNestDevicesRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.GetNestNotificationThresholdsRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.GetNestStructuresRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.NestLogoutRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.UpdateExtDeviceAssociationRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.UpdateExtDevicesAccessTokenRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.UpdateNotificationThresholdsRequest;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.model.Locations;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.dradevio.quarorix.settings.externaldevices.model.Structure;
import com.dradevio.quarorix.settings.externaldevices.model.Thermostat;
import com.dradevio.quarorix.settings.externaldevices.model.ThermostatList;
import com.dradevio.quarorix.settings.externaldevices.model.ThermostatsContainer;
import com.dradevio.quarorix.view.DangerousStyleableHelper;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings screen for one vendor's thermostats ("Nest" or "LP") linked to one Quarorix: loads
 * thermostats, backend associations and thresholds, lets the user toggle links and sensor
 * triggers, and saves on back.
 */
public class ExtSettingsActivity extends QuarorixActivity {

    private static final String TAG = "ExtSettingsActivity";

    /**
     * Intent extra keys the caller supplies; initData reads all four plus "IS_DANGEROUS". The
     * thermostat list and editors only appear when extDevice is "Nest" or "LP".
     */
    public static final String EXT_DEVICE = "EXT_DEVICE";
    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_LOCATION_DATA = "LOCATION_DATA";

    /**
     * addingThermostats is set when addMissingThermostats queues at least one add request, and
     * addingThermostatsDone is set once every one of them has answered; together they decide in
     * isAllSetToSave whether back may save.
     */
    private boolean addingThermostats = false, addingThermostatsDone = false;
    /**
     * Passed to DangerousStyleableHelper after authentication and again when the trigger view is
     * built, so views created later get the same style.
     */
    private boolean isDangerous;
    private String extDevice;

    private UserAuthentication userAuth;
    private AccessToken accessToken;
    private LocationData locationData;
    private DeviceInfoData deviceInfoData;

    /**
     * Results of the asynchronous loads; each stays null until its response arrives, and the
     * readiness checks test exactly these nulls. structures and thermostats are only filled for
     * "Nest", and thermostatsList only for "LP".
     */
    private Map<String, Structure> structures;
    private Collection<Thermostat> thermostats;
    private Collection<ThermostatList> thermostatsList;
    /**
     * Backend entries for this device; toggles mutate them in place and updateDeviceAssociations
     * sends them on save.
     */
    private List<ExternalDeviceInfo> externalDevices;
    /**
     * Backend thresholds, extended by addMissingThresholds and edited by the seek bars, then sent
     * whole by updateNotificationThresholds.
     */
    private List<NotificationThreshold> notificationThresholds;

    private RequestService requestService;

    /**
     * Per-threshold widgets and format strings keyed by the model enum. The fully qualified name
     * is needed because the simple name NotificationThreshold refers to the imported backend
     * class. initTriggerEditors fills these maps, so they stay null until the trigger view is
     * built.
     */
    private Map<com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold, SeekBar> triggerSeekBars;
    private Map<com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold, String> triggerValueFormat;
    private Map<com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold, TextView> triggerTextViews;
    private Map<com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold, ToggleButton> triggerToggleButton;

    /**
     * Binding is asynchronous: requestService stays null until onServiceConnected, and loading
     * waits for the listener's onAuthenticated rather than starting here.
     */
    private ServiceConnection requestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            RequestService.LocalBinder binder = (RequestService.LocalBinder) iBinder;
            requestService = binder.getService();
            requestService.startListening(requestServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference lets onDestroy skip stopListening once the service has gone.
            requestService = null;
        }
    };

    /**
     * Only onAuthenticated does work; the other callbacks just log.
     */
    private RequestServiceListener requestServiceListener = new RequestServiceListener() {
        @Override
        public void onNetworkConnectionBack() {
            Log.i(TAG, "Network connection back");
        }

        @Override
        public void onNetworkConnectionLost() {
            Log.w(TAG, "Network connection lost");
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG, "Unauthorized !");
        }

        @Override
        public void onAuthenticated() {
            // The work is posted to the UI thread because it touches views. initData must run
            // first because initExtData and initQuarorixInformationView read the extDevice,
            // accessToken, deviceInfoData and locationData fields it sets.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initData();
                    initExtData();
                    initQuarorixInformationView();
                    DangerousStyleableHelper.updateActivityDangerousStyle(ExtSettingsActivity.this, isDangerous);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ext_settings);

        // These only wire click listeners, so they can run before the service is bound; anything
        // that needs loaded data waits for onAuthenticated.
        initView();
        initLogoutButton();

        // bind to the request service. Once it is authenticated, initData will be launched
        Intent intent = new Intent(this, RequestService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy releases this
        // binding.
        bindService(intent, requestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reads every input of the screen: the device, its location, the vendor token and the vendor
     * name from the intent, and the signed-in user from the service's user data.
     */
    private void initData() {
        Bundle intentExtras = getIntent().getExtras();
        Bundle requestServiceExtras = requestService.getUserData();
        // A missing flag means the normal style.
        isDangerous = intentExtras.getBoolean("IS_DANGEROUS", false);
        userAuth = (UserAuthentication) requestServiceExtras.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) intentExtras.getSerializable(EXTRA_DEVICE_INFO_DATA);
        locationData = (LocationData) intentExtras.getSerializable(EXTRA_LOCATION_DATA);
        accessToken = (AccessToken) intentExtras.getSerializable(EXTRA_ACCESS_TOKEN);
        extDevice = intentExtras.getString(EXT_DEVICE);

        TextView description = (TextView) findViewById(R.id.textViewDescription);
        // Only the two known vendors get an explanation text; any other value leaves the layout's
        // default text.
        if (extDevice.equals("Nest")) {
            description.setText(R.string.nest_quarorix_trigger_explanation);
        } else if (extDevice.equals("LP")) {
            description.setText(R.string.luxgeo_quarorix_trigger_explanation);
        }
    }

    private void initView() {
        Button buttonBack = (Button) findViewById(R.id.buttonTitleBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });

        Button btnBack = (Button) findViewById(R.id.buttonTitleBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    /**
     * Fills the header with the device name and its location text. It needs deviceInfoData and
     * locationData, so it runs after initData.
     */
    private void initQuarorixInformationView() {
        TextView name = (TextView) findViewById(R.id.quarorix_name_text_view);
        name.setText(deviceInfoData.getName());

        TextView location = (TextView) findViewById(R.id.quarorix_location_text_view);
        Locations.init(this);
        location.setText(Locations.getLocationDisplay(locationData.getLocation()));
    }

    /**
     * Clears the cached vendor token, queues the vendor logout request and finishes without going
     * through onBack, so unsaved edits are dropped.
     */
    private void initLogoutButton() {
        Button logout = (Button) findViewById(R.id.logout_button);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                finish();
            }
        });
    }

    /**
     * Builds one editor per model enum constant, finding its seek bar, value label, toggle and
     * format string through TriggerEditorModel. A seek bar runs from 0 to getLength() and stands
     * for minimum plus progress. For example, with a minimum of 10, progress 5 means a threshold
     * of 15. Listeners are attached before initTriggersView calls updateTriggerValues(false), so
     * that first pass also writes the loaded state back through these listeners.
     */
    private void initTriggerEditors() {
        triggerSeekBars = new HashMap<>();
        triggerValueFormat = new HashMap<>();
        triggerTextViews = new HashMap<>();
        triggerToggleButton = new HashMap<>();

        for (final com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold notificationThreshold : com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold.values()) {
            // TriggerEditorModel supplies the widget ids and format resource for this constant.
            TriggerEditorModel triggerEditorModel = TriggerEditorModel.getForNotificationThreshold(notificationThreshold);
            SeekBar seekBar = (SeekBar) findViewById(triggerEditorModel.seekBarId);
            TextView textView = (TextView) findViewById(triggerEditorModel.textViewId);
            ToggleButton toggleButton = (ToggleButton) findViewById(triggerEditorModel.toggleButtonId);
            String valueFormat = getString(triggerEditorModel.valueFormat);

            // The bar covers getLength() steps above the minimum; the listener below adds minimum
            // back.
            seekBar.setMax(notificationThreshold.getLength());

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 stores the minimum itself, and the top of the bar stores minimum
                    // plus getLength().
                    setThresholdValue(notificationThreshold, progress + notificationThreshold.minimum);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // A toggle adds or removes this threshold's key in the cached sensorsTrigger strings;
            // it is not sent until save.
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSensorTriggerActiveChange(notificationThreshold, isChecked);
                }
            });

            triggerSeekBars.put(notificationThreshold, seekBar);
            triggerValueFormat.put(notificationThreshold, valueFormat);
            triggerTextViews.put(notificationThreshold, textView);
            triggerToggleButton.put(notificationThreshold, toggleButton);
        }
    }

    private void onSensorTriggerActiveChange(com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold notificationThreshold, boolean active) {
        // Applies to every backend entry for this Quarorix and vendor, not just the first.
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                if (active) {
                    addExternalDeviceTrigger(externalDeviceInfo, notificationThreshold);
                } else {
                    removeExternalDeviceTrigger(externalDeviceInfo, notificationThreshold);
                }
            }
        }
    }

    /**
     * Adds the key only when it is absent, so toggling on repeatedly never duplicates it. Removal
     * below likewise rewrites the string only when the key is present.
     */
    private void addExternalDeviceTrigger(ExternalDeviceInfo externalDeviceInfo, com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold notificationThreshold) {
        Log.i(TAG, "Add trigger " + notificationThreshold.key);

        List<String> triggers = extractExternalDeviceTriggers(externalDeviceInfo);
        if (!triggers.contains(notificationThreshold.key)) {
            triggers.add(notificationThreshold.key);
            setExternalDeviceTrigger(externalDeviceInfo, triggers);
        }
    }

    private void removeExternalDeviceTrigger(ExternalDeviceInfo externalDeviceInfo, com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold notificationThreshold) {
        Log.i(TAG, "Remove trigger " + notificationThreshold.key);

        List<String> triggers = extractExternalDeviceTriggers(externalDeviceInfo);
        if (triggers.contains(notificationThreshold.key)) {
            triggers.remove(notificationThreshold.key);
            setExternalDeviceTrigger(externalDeviceInfo, triggers);
        }
    }

    /**
     * Joins the keys with ", " after each one, so [a, b] becomes "a, b, " and an empty list
     * becomes the empty string. extractExternalDeviceTriggers splits on commas and drops blank
     * pieces, so the trailing separator reads back cleanly. The result is written to every cached
     * entry whose vendor equals extDevice, whatever its internalUuid; updatedExtInfo only appears
     * in the log line.
     */
    private void setExternalDeviceTrigger(ExternalDeviceInfo updatedExtInfo, List<String> triggers) {
        StringBuilder sb = new StringBuilder();
        for (String trigger : triggers) {
            sb.append(trigger);
            sb.append(", ");
        }
        for (int i = 0; i < externalDevices.size(); i++) {
            if (externalDevices.get(i).extDev.vendor.equals(extDevice)) {
                externalDevices.get(i).sensorsTrigger = sb.toString();
            }
        }
        Log.d(TAG, "Set triggers \"" + sb.toString() + "\" to extDevice " + updatedExtInfo.internalUuid); // TODO: remove debug trace
    }

    /**
     * Returns a new list that callers may add to or remove from. A null string gives an empty
     * list. For example, "a, b, " splits into "a", " b" and " ", which become [a, b] after
     * trimming and dropping the blank piece.
     */
    private List<String> extractExternalDeviceTriggers(ExternalDeviceInfo externalDeviceInfo) {
        List<String> triggers = new ArrayList<String>();
        if (externalDeviceInfo.sensorsTrigger == null) {
            return triggers;
        }
        String[] split = externalDeviceInfo.sensorsTrigger.split(",");
        for (int i = 0; i < split.length; i ++) {
            if (!split[i].trim().isEmpty()) {
                triggers.add(split[i].trim());
            }
        }

        return triggers;
    }

    /**
     * The first entry for this Quarorix and vendor decides; with no entry the trigger reads as
     * inactive.
     */
    private boolean isNotificationThresholdActive(com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold notificationThreshold) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                return externalDeviceHasTrigger(externalDeviceInfo, notificationThreshold);
            }
        }

        return false;
    }

    /**
     * Tests the raw stored string with contains instead of the parsed list. A null string reads as
     * inactive, and the key matches wherever its text appears in the string.
     */
    private boolean externalDeviceHasTrigger(ExternalDeviceInfo externalDeviceInfo, com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold notificationThreshold) {
        return externalDeviceInfo.sensorsTrigger != null && externalDeviceInfo.sensorsTrigger.contains(notificationThreshold.key);
    }

    /**
     * Called on every seek bar change. It finds the first backend threshold whose sensor is the
     * enum key and whose product is "nest_thermostat" for "Nest" or "luxgeo" for "LP". It
     * overwrites that entry's high value and refreshes the labels with updateTriggerValues(true),
     * which leaves the seek bars alone so the bar being dragged is not moved. If no entry matches,
     * nothing changes; addMissingThresholds makes sure each key has one.
     */
    private void setThresholdValue(com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold notificationThreshold, int value) {
        // Changes that come before the thresholds have loaded are ignored.
        if (notificationThresholds == null) {
            return;
        }

        for (NotificationThreshold threshold : notificationThresholds) {
            if (extDevice.equals("Nest")) {
                if (threshold.getSensor().equals(notificationThreshold.key) &&
                        threshold.getProduct().equals("nest_thermostat")) {
                    threshold.high = (float) value;
                    updateTriggerValues(true);
                    return;
                }
            } else if (extDevice.equals("LP")) {
                if (threshold.getSensor().equals(notificationThreshold.key) &&
                        threshold.getProduct().equals("luxgeo")) {
                    threshold.high = (float) value;
                    updateTriggerValues(true);
                    return;
                }
            }
        }
    }

    /**
     * Runs once the readiness check passes. It hides the loader, builds the thermostat rows and
     * threshold editors, fills the editors from the loaded data and then shows the section. The
     * editors must exist before updateTriggerValues, which looks up widgets in the maps that
     * initTriggerEditors fills.
     */
    private void initTriggersView() {
        findViewById(R.id.ext_settings_loader).setVisibility(View.GONE);
        initThermostatsList();
        initTriggerEditors();
        updateTriggerValues(false);
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
        findViewById(R.id.triggers_view).setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the rows from scratch each time through removeAllViews. Each row shows a name and a
     * location, and its toggle starts from isThermostatLinkActive. The change listener is attached
     * after setChecked, so the initial state does not write back into externalDevices.
     */
    private void initThermostatsList() {
        LinearLayout thermostatsList = (LinearLayout) findViewById(R.id.thermostats_list);
        thermostatsList.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();

        if (extDevice.equals("Nest")) {
            for (final Thermostat thermostat : thermostats) {
                if (!thermostat.hasFan()) {
                    // do not display a thermostat without fan
                    continue;
                }

                View v = layoutInflater.inflate(R.layout.view_thermostat_item, null);

                TextView thermostatName = (TextView) v.findViewById(R.id.thermostat_name_text_view);
                TextView thermostatLocation = (TextView) v.findViewById(R.id.thermostat_structure_text_view);
                ToggleButton thermostatActive = (ToggleButton) v.findViewById(R.id.thermostat_trigger_toggle_button);

                thermostatName.setText(thermostat.getName());
                thermostatLocation.setText(getStructureNameForThermostat(thermostat));
                // The tag keeps the model object on its toggle.
                thermostatActive.setTag(thermostat);
                thermostatActive.setChecked(isThermostatLinkActive(thermostat));
                thermostatActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setThermostatLinkActive(thermostat, isChecked);
                    }
                });

                thermostatsList.addView(v);
            }
        } else if (extDevice.equals("LP")) {
            for (final ThermostatList thermostatItem : this.thermostatsList) {
                if (thermostatItem.locationId().isEmpty()) {
                    // do not display a thermostat without a location id
                    continue;
                }

                View v = layoutInflater.inflate(R.layout.view_thermostat_item, null);

                TextView thermostatName = (TextView) v.findViewById(R.id.thermostat_name_text_view);
                TextView thermostatLocation = (TextView) v.findViewById(R.id.thermostat_structure_text_view);
                ToggleButton thermostatActive = (ToggleButton) v.findViewById(R.id.thermostat_trigger_toggle_button);

                thermostatName.setText(thermostatItem.getName());
                thermostatLocation.setText(thermostatItem.getLocationName());
                thermostatActive.setTag(thermostatItem);
                thermostatActive.setChecked(isThermostatLinkActive(thermostatItem));
                thermostatActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setThermostatLinkActive(thermostatItem, isChecked);
                    }
                });

                thermostatsList.addView(v);
            }
        }

        // If every thermostat was filtered out, or none came back, a vendor-specific placeholder
        // fills the empty list.
        if (thermostatsList.getChildCount() == 0) {
            if (extDevice.equals("Nest")) {
                thermostatsList.addView(layoutInflater.inflate(R.layout.view_no_nest_equipped_thermostats, null));
            } if (extDevice.equals("LP")) {
                thermostatsList.addView(layoutInflater.inflate(R.layout.view_no_luxgeo_equipped_thermostats, null));
            }
        }
    }

    /**
     * Sets activeLink on every cached entry for this device, vendor and thermostat id, with the
     * device id as the match key; only save sends the change to the backend. A thermostat with no
     * cached entry changes nothing.
     */
    private void setThermostatLinkActive(Thermostat thermostat, boolean active) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                    externalDeviceInfo.extDev.getUuid().equals(thermostat.getDeviceId()) &&
                    externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                externalDeviceInfo.activeLink = active;
            }
        }
    }

    /**
     * Same as the Nest overload, but matches the list item's getUuid against the entry's external
     * uuid.
     */
    private void setThermostatLinkActive(ThermostatList thermostatList, boolean active) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                    externalDeviceInfo.extDev.getUuid().equals(thermostatList.getUuid()) &&
                    externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                externalDeviceInfo.activeLink = active;
            }
        }
    }

    /**
     * For each enum constant, the shown value starts at defaultValue and is replaced by the high
     * value of every backend threshold with the vendor's product and the same sensor. The last
     * match in the list therefore wins, and a null high keeps the previous value. The toggle
     * follows isNotificationThresholdActive, and the label applies the editor's format string to
     * the integer. Seek bars move only when fromSeekBar is false: a stored 15 with a minimum of 10
     * puts the thumb at 5.
     */
    private void updateTriggerValues(boolean fromSeekBar) {
        for (com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold notificationThreshold : com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold.values()) {
            int thresholdValue = notificationThreshold.defaultValue;
            for (NotificationThreshold threshold : notificationThresholds) {
                // With a vendor other than "Nest" or "LP", no product filter applies and every
                // threshold is considered.
                if (extDevice.equals("Nest")) {
                    if (!threshold.getProduct().equals("nest_thermostat")) {
                        continue;
                    }
                } else if (extDevice.equals("LP")) {
                    if (!threshold.getProduct().equals("luxgeo")) {
                        continue;
                    }
                }

                if (threshold.sensor.equals(notificationThreshold.key)) {
                    if (threshold.getHigh() != null) {
                        // intValue truncates, so a stored 15.7 shows and positions as 15.
                        thresholdValue = threshold.getHigh().intValue();
                    }
                }
            }

            boolean activeTrigger = isNotificationThresholdActive(notificationThreshold);
            triggerToggleButton.get(notificationThreshold).setChecked(activeTrigger);
            triggerTextViews.get(notificationThreshold).setText(String.format(triggerValueFormat.get(notificationThreshold), thresholdValue));
            if (!fromSeekBar) {
                triggerSeekBars.get(notificationThreshold).setProgress(thresholdValue - notificationThreshold.minimum);
            }
        }
    }

    /**
     * The first matching entry decides. setThermostatLinkActive writes every match, so after any
     * toggle the matches agree.
     */
    private boolean isThermostatLinkActive(Thermostat thermostat) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                    externalDeviceInfo.extDev.getUuid().equals(thermostat.getDeviceId()) &&
                    externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                return externalDeviceInfo.activeLink;
            }
        }

        // thermostat is active by default
        return true;
    }

    private boolean isThermostatLinkActive(ThermostatList thermostatList) {
        for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                    externalDeviceInfo.extDev.getUuid().equals(thermostatList.getUuid()) &&
                    externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                return externalDeviceInfo.activeLink;
            }
        }

        // thermostat is active by default
        return true;
    }

    /**
     * Looks the structure up by the thermostat's structure id; an unknown id gives an empty
     * location label.
     */
    private String getStructureNameForThermostat(Thermostat thermostat) {
        Structure structure = structures.get(thermostat.getStructureId());
        return structure != null ? structure.getName() : "";
    }

    /**
     * Queues all loads at once, and their responses may arrive in any order; that is why each
     * handler stores its result and then checks readiness. Structures are only fetched for "Nest".
     * The token update does not take part in readiness and is only logged.
     */
    private void initExtData() {
        if (extDevice.equals("Nest")) retrieveExtStructures();
        retrieveExtDevices();
        retrieveExternalDevices();
        retrieveNotificationThresholds();
        updateExternalDevicesAccessToken();
    }

    private void retrieveExtStructures() {
        requestService.addRequestToQueue(new GetNestStructuresRequest(accessToken, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... results) {
                final Map<String, Structure> structures = (Map<String, Structure>) results[0];
                Log.i(TAG, "Thermostats retrieved from Nest : " + structures);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStructuresRetrieved(structures);
                    }
                });
            }

            @Override
            public void onFailure(Object... failures) {
                // A failure here also runs logout, which clears the cached token and queues the
                // vendor logout, before the dialog finishes the screen.
                Log.e(TAG, "Error retrieving structures from Nest : " + failures[0]);
                logout();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorAndExit(R.string.nest_retrieve_nest_structure_error);
                    }
                });
            }
        }));
    }

    private void retrieveExtDevices() {
        if (extDevice.equals("Nest")) {
            requestService.addRequestToQueue(new GetNestDevicesRequest(accessToken, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... results) {
                    final ThermostatsContainer thermostatContainer = (ThermostatsContainer) results[0];
                    Log.i(TAG, "Thermostats retrieved from Nest: " + thermostatContainer);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onThermostatsRetrieved(thermostatContainer);
                        }
                    });
                }

                @Override
                public void onFailure(Object... failures) {
                    Log.e(TAG, "Error retrieving devices from Nest : " + failures[0]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_nest_devices_error);
                        }
                    });
                }
            }));
        } else if (extDevice.equals("LP")) {
            Map<String, String> headers = new HashMap<String, String>();
            // This request carries a header named "auth" that holds "Bearer " plus the token
            // cached in preferences under LUXGEO_ACCESS_TOKEN, in addition to the accessToken
            // argument.
            String token = "Bearer " + Preferences.getPreference(this, "LUXGEO_ACCESS_TOKEN");
            headers.put("auth", token);
            requestService.addRequestToQueue(new GetLuxGEODevicesRequest(accessToken, headers, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... results) {
                    final List<ThermostatList> thermostats = (List<ThermostatList>) results[0];
                    Log.i(TAG, "Thermostats retrieved from LuxGEO: " + thermostats);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onThermostatsRetrieved(thermostats);
                        }
                    });
                }

                @Override
                public void onFailure(Object... failures) {
                    Exception exception = (Exception) failures[0];
                    Log.e(TAG, "Ext devices retrieval failed: " + exception.toString());
                    // The failure is classified by the exception's text. "error 401:" shows the
                    // timeout dialog, which logs out on OK. Text containing "length=0" is treated
                    // as an empty answer. Anything else ends the screen with an error.
                    if (exception.toString().contains("error 401:")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTimeOutError(R.string.luxgeo_timeout_error);
                            }
                        });
                    } else if (!exception.toString().contains("length=0")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorAndExit(R.string.luxgeo_retrieve_luxgeo_devices_error);
                            }
                        });
                    } else {
                        // An empty answer lists no thermostats.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onThermostatsRetrieved(new ArrayList<ThermostatList>());
                            }
                        });
                    }
                }
            }));
        }

    }

    /**
     * Loads the backend's external-device entries for this device through the vendor's request
     * class. Both branches feed onExternalDevicesRetrieved, and a failure in either shows the same
     * error text and closes the screen.
     */
    private void retrieveExternalDevices() {
        if (extDevice.equals("Nest")) {
            requestService.addRequestToQueue(new GetExtNestDevicesRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... results) {
                    final List<ExternalDeviceInfo> externalDevices = (List<ExternalDeviceInfo>) results[0];
                    Log.i(TAG, "External devices retrieved from backend: " + externalDevices);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onExternalDevicesRetrieved(externalDevices);
                        }
                    });
                }

                @Override
                public void onFailure(Object... failures) {
                    Exception e = (Exception) failures[0];
                    Log.e(TAG, "External devices retrieval failed: " + e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_external_devices_error);
                        }
                    });
                }
            }));
        } else if (extDevice.equals("LP")) {
            requestService.addRequestToQueue(new GetExtLuxGeoDevicesRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... results) {
                    final List<ExternalDeviceInfo> externalDevices = (List<ExternalDeviceInfo>) results[0];
                    Log.i(TAG, "External devices retrieved from backend: " + externalDevices);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onExternalDevicesRetrieved(externalDevices);
                        }
                    });
                }

                @Override
                public void onFailure(Object... failures) {
                    Exception e = (Exception) failures[0];
                    Log.e(TAG, "External devices retrieval failed: " + e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_external_devices_error);
                        }
                    });
                }
            }));
        }
    }

    /**
     * Loads this device's notification thresholds through the vendor's request class. Both
     * branches feed onNotificationThresholdsRetrieved, and a failure in either shows the same
     * error and closes the screen.
     */
    private void retrieveNotificationThresholds() {
        if (extDevice.equals("Nest")) {
            requestService.addRequestToQueue(new GetNestNotificationThresholdsRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... results) {
                    final List<NotificationThreshold> notificationThresholds = (List<NotificationThreshold>) results[0];
                    Log.i(TAG, "Notification thresholds retrieved from backend: " + notificationThresholds);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotificationThresholdsRetrieved(notificationThresholds);
                        }
                    });
                }

                @Override
                public void onFailure(Object... failures) {
                    Exception e = (Exception) failures[0];
                    Log.e(TAG, "Notification thresholds retrieval failed: " + e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_notification_thresholds_error);
                        }
                    });
                }
            }));
        } else if (extDevice.equals("LP")) {
            requestService.addRequestToQueue(new GetLuxGeoNotificationThresholdsRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... results) {
                    final List<NotificationThreshold> notificationThresholds = (List<NotificationThreshold>) results[0];
                    Log.i(TAG, "Notification thresholds retrieved from backend: " + notificationThresholds);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotificationThresholdsRetrieved(notificationThresholds);
                        }
                    });
                }

                @Override
                public void onFailure(Object... failures) {
                    Exception e = (Exception) failures[0];
                    Log.e(TAG, "Notification thresholds retrieval failed: " + e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAndExit(R.string.nest_retrieve_notification_thresholds_error);
                        }
                    });
                }
            }));
        }
    }

    /**
     * Sends the current vendor token to the backend for this device; the outcome is only logged
     * and nothing waits on it.
     */
    private void updateExternalDevicesAccessToken() {
        requestService.addRequestToQueue(new UpdateExtDevicesAccessTokenRequest(deviceInfoData.getUuid(), accessToken, extDevice, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... results) {
                Log.i(TAG, "Access token updated on backend.");
            }

            @Override
            public void onFailure(Object... failures) {
                Log.e(TAG, "Access token update failed");
            }
        }));
    }

    /**
     * Stores the structure map, which only "Nest" needs for its location labels, then builds the
     * view if this was the last missing load.
     */
    private void onStructuresRetrieved(Map<String, Structure> structures) {
        this.structures = structures;
        if (isAllSetToInitTriggersView()) {
            initTriggersView();
        }
    }

    /**
     * Keeps the map's values view as the thermostat collection. If the container has no map,
     * nothing is stored and both checks are skipped, so the loader stays visible. Newly registered
     * thermostats have no cached entry, so their rows start active through the default in
     * isThermostatLinkActive.
     */
    private void onThermostatsRetrieved(ThermostatsContainer thermostatsContainer) {
        HashMap<String, Thermostat> devices = thermostatsContainer.getThermostats();
        if (devices != null) {
            this.thermostats = devices.values();
            if (isAllSetToAddMissingThermostats()) {
                addMissingThermostats();
            }
            if (isAllSetToInitTriggersView()) {
                initTriggersView();
            }
        }
    }

    private void onThermostatsRetrieved(List<ThermostatList> devices) {
        if (devices != null) {
            this.thermostatsList = devices;
            if (isAllSetToAddMissingThermostats()) {
                addMissingThermostats();
            }
            if (isAllSetToInitTriggersView()) {
                initTriggersView();
            }
        }
    }

    /**
     * Whichever of the thermostat list and these backend entries arrives second triggers
     * addMissingThermostats, so it runs once per load. Thermostat registration is queued before
     * the view is built.
     */
    private void onExternalDevicesRetrieved(List<ExternalDeviceInfo> externalDevices) {
        this.externalDevices = externalDevices;
        if (isAllSetToAddMissingThermostats()) {
            addMissingThermostats();
        }
        if (isAllSetToInitTriggersView()) {
            initTriggersView();
        }
    }

    /**
     * addMissingThresholds runs before the readiness check, so every enum key has an editable
     * entry by the time the editors are built.
     */
    private void onNotificationThresholdsRetrieved(List<NotificationThreshold> notificationThresholds) {
        this.notificationThresholds = notificationThresholds;
        addMissingThresholds();
        if (isAllSetToInitTriggersView()) {
            initTriggersView();
        }
    }

    /**
     * For each enum constant that has no threshold with the vendor's product and that sensor,
     * appends a new entry for that product and key, with 0f and the key's default value as its
     * numeric arguments. The list from the response is extended in place and later sent whole. A
     * vendor other than "Nest" or "LP" adds nothing.
     */
    private void addMissingThresholds() {
        for (com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold threshold : com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold.values()) {
            boolean containsThresholds = false;
            for (NotificationThreshold notificationThreshold : notificationThresholds) {
                if (extDevice.equals("Nest")) {
                    if (!notificationThreshold.getProduct().equals("nest_thermostat")) {
                        continue;
                    }
                } else if (extDevice.equals("LP")) {
                    if (!notificationThreshold.getProduct().equals("luxgeo")) {
                        continue;
                    }
                }

                if (notificationThreshold.sensor.equals(threshold.key)) {
                    containsThresholds = true;
                    break;
                }
            }
            if (!containsThresholds) {
                if (extDevice.equals("Nest")) {
                    notificationThresholds.add(new NotificationThreshold(
                            "nest_thermostat",
                            threshold.key,
                            0f,
                            (float) threshold.defaultValue));
                } else if (extDevice.equals("LP")) {
                    notificationThresholds.add(new NotificationThreshold(
                            "luxgeo",
                            threshold.key,
                            0f,
                            (float) threshold.defaultValue));
                }
            }
        }
    }

    /**
     * Registration needs the backend entries plus whichever vendor list applies; structures are
     * not required.
     */
    private boolean isAllSetToAddMissingThermostats() {
        return externalDevices != null && (thermostats != null || thermostatsList != null);
    }

    /**
     * "Nest" waits for four loads and "LP" for three, since "LP" fetches no structures. Any other
     * vendor never builds the view.
     */
    private boolean isAllSetToInitTriggersView() {
        if (extDevice.equals("Nest")) {
            return thermostats != null && structures != null && externalDevices != null && notificationThresholds != null;
        } else if (extDevice.equals("LP")) {
            return thermostatsList != null && externalDevices != null && notificationThresholds != null;
        }
        return false;
    }

    /**
     * Builds one add request for each vendor thermostat with no backend entry for this device,
     * thermostat id and vendor. The requests are queued only after the list is complete, so each
     * listener's isAllDone sees the full set. Success and failure both count as finished, and when
     * every request reports done, onMissingThermostatsAdded allows saving. Unlike the rows shown,
     * Nest thermostats without a fan and LP items without a location id are registered too.
     */
    private void addMissingThermostats() {
        List<AddNestThermostatRequest> addThermostatRequests = new ArrayList<AddNestThermostatRequest>();
        List<AddLuxGEOThermostatRequest> addLuxGEOThermostatRequests = new ArrayList<AddLuxGEOThermostatRequest>();
        if (extDevice.equals("Nest")) {
            for (final Thermostat thermostat : thermostats) {
                boolean alreadyAdded = false;
                for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
                    if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                            thermostat.getDeviceId().equals(externalDeviceInfo.extDev.getUuid()) &&
                            externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                        alreadyAdded = true;
                        break;
                    }
                }

                if (!alreadyAdded) {
                    addThermostatRequests.add(new AddNestThermostatRequest(deviceInfoData.getUuid(), thermostat, accessToken, new Request.RequestListener() {
                        @Override
                        public void onSuccess(Object... results) {
                            Log.i(TAG, "Thermostat \"" + thermostat.getDeviceId() + "\" has been successfully added to backend.");
                            if (isAllDone()) {
                                onMissingThermostatsAdded();
                            }
                        }

                        @Override
                        public void onFailure(Object... failures) {
                            Exception e = (Exception) failures[0];
                            Log.e(TAG, "Adding thermostat \"" + thermostat.getDeviceId() + "\" to backend failed: " + e);
                            e.printStackTrace();
                            if (isAllDone()) {
                                onMissingThermostatsAdded();
                            }
                        }

                        // True only when every request in the enclosing list reports isDone; the
                        // anonymous listener reads the list captured from the method.
                        private boolean isAllDone() {
                            for (AddNestThermostatRequest request : addThermostatRequests) {
                                if (!request.isDone()) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }));
                }
            }

            // An empty request list leaves addingThermostats false, so saving is not blocked.
            addingThermostats = !addThermostatRequests.isEmpty();
            for (AddNestThermostatRequest request : addThermostatRequests) {
                requestService.addRequestToQueue(request);
            }
        } else if (extDevice.equals("LP")) {
            for (final ThermostatList thermostatItem : thermostatsList) {
                boolean alreadyAdded = false;
                for (ExternalDeviceInfo externalDeviceInfo : externalDevices) {
                    if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                            thermostatItem.getUuid().equals(externalDeviceInfo.extDev.getUuid()) &&
                            externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                        alreadyAdded = true;
                        break;
                    }
                }

                if (!alreadyAdded) {
                    addLuxGEOThermostatRequests.add(new AddLuxGEOThermostatRequest(deviceInfoData.getUuid(), thermostatItem, accessToken, new Request.RequestListener() {
                        @Override
                        public void onSuccess(Object... results) {
                            Log.i(TAG, "Thermostat \"" + thermostatItem.getUuid() + "\" has been successfully added to backend.");
                            if (isAllDone()) {
                                onMissingThermostatsAdded();
                            }
                        }

                        @Override
                        public void onFailure(Object... failures) {
                            Exception e = (Exception) failures[0];
                            Log.e(TAG, "Adding thermostat \"" + thermostatItem.getUuid() + "\" to backend failed: " + e);
                            e.printStackTrace();
                            if (isAllDone()) {
                                onMissingThermostatsAdded();
                            }
                        }

                        private boolean isAllDone() {
                            for (AddLuxGEOThermostatRequest request : addLuxGEOThermostatRequests) {
                                if (!request.isDone()) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }));
                }
            }

            addingThermostats = !addLuxGEOThermostatRequests.isEmpty();
            for (AddLuxGEOThermostatRequest request : addLuxGEOThermostatRequests) {
                requestService.addRequestToQueue(request);
            }
        }
    }

    /**
     * Only sets the flag that isAllSetToSave reads; the list is not refreshed.
     */
    private void onMissingThermostatsAdded() {
        addingThermostatsDone = true;
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it finishes the activity. Any
     * exception from show(), for example when the activity's window is no longer valid, is
     * swallowed; then no dialog appears and nothing finishes.
     */
    private void showErrorAndExit(@StringRes int messageres) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ExtSettingsActivity.this);
        builder.setTitle(R.string.error);
        builder.setMessage(messageres);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        try {
            builder.show();
        } catch (Exception e) {
            // noop
        }
    }

    /**
     * Same as showErrorAndExit, except that OK also runs logout after finish, which clears the
     * cached token and queues the vendor logout.
     */
    private void showTimeOutError(@StringRes int messageres) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ExtSettingsActivity.this);
        builder.setTitle(R.string.error);
        builder.setMessage(messageres);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                logout();
            }
        });
        try {
            builder.show();
        } catch (Exception e) {
            // noop
        }
    }

    /**
     * Hardware back takes the same save path as the title back button.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * There are three outcomes. If the data is not fully loaded, the screen finishes without
     * saving. If it is loaded and no add requests are outstanding, it saves and then finishes. If
     * it is loaded while add requests are still pending, nothing happens and the screen stays
     * open.
     */
    private void onBack() {
        if (hasSomethingToSave()) {
            if (isAllSetToSave()) {
                save();
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Uses the same conditions as isAllSetToInitTriggersView, so edits are only saved when the
     * screen was fully loaded.
     */
    private boolean hasSomethingToSave() {
        if (extDevice.equals("Nest")) {
            return externalDevices != null && notificationThresholds != null && structures != null && thermostats != null;
        } else if (extDevice.equals("LP")) {
            return externalDevices != null && notificationThresholds != null && thermostatsList != null;
        }

        return false;
    }

    private boolean isAllSetToSave() {
        return !addingThermostats || addingThermostatsDone;
    }

    /**
     * Both kinds of update are queued on the service and onBack finishes straight after; their
     * results are only logged.
     */
    private void save() {
        updateDeviceAssociations();
        updateNotificationThresholds();
    }

    /**
     * The "Nest" token preference key ends with the user name, so only the current user's cached
     * token is cleared, while "LP" uses one fixed key. The cache is cleared before the logout
     * request is queued. userAuth is read here, so this needs initData to have run.
     */
    private void logout() {
        if (extDevice.equals("Nest")) {
            // clear cached token
            Preferences.setPreference(this, "NEST_ACCESS_TOKEN" + userAuth.getUserName(), null);

            // perform logout on Nest web service
            requestService.addRequestToQueue(new NestLogoutRequest(accessToken, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... results) {
                    Log.i(TAG, "Logout successfully.");
                }

                @Override
                public void onFailure(Object... failures) {
                    Log.e(TAG, "Logout failed.");
                }
            }));
        } else if (extDevice.equals("LP")) {
            // clear cached token
            Preferences.setPreference(this, "LUXGEO_ACCESS_TOKEN", null);

            // perform logout on LuxGEO web service
            requestService.addRequestToQueue(new LuxGEOLogoutRequest(accessToken, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... results) {
                    Log.i(TAG, "Logout successfully.");
                }

                @Override
                public void onFailure(Object... failures) {
                    Log.e(TAG, "Logout failed.");
                }
            }));
        }
    }

    /**
     * Sends one association per backend entry for this Quarorix and vendor, carrying its current
     * triggers and link state.
     */
    private void updateDeviceAssociations() {
        for (final ExternalDeviceInfo externalDeviceInfo : externalDevices) {
            if (deviceInfoData.getUuid().equals(externalDeviceInfo.internalUuid) &&
                    externalDeviceInfo.extDev.vendor.equals(extDevice)) {
                // The vendor comes from the entry, which the filter above already matched to
                // extDevice; the user name comes from the signed-in user.
                ExternalDeviceAssociation association = new ExternalDeviceAssociation();
                association.internalUuid = deviceInfoData.getUuid();
                association.externalUuid = externalDeviceInfo.extDev.getUuid();
                association.vendor = externalDeviceInfo.extDev.getVendor();
                association.username = userAuth.getUserName();
                association.sensorsTrigger = externalDeviceInfo.sensorsTrigger;
                association.activeLink = externalDeviceInfo.activeLink;
                requestService.addRequestToQueue(new UpdateExtDeviceAssociationRequest(association, new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... results) {
                        Log.i(TAG, "Device association updated successfully (" + externalDeviceInfo.extDev.getUuid() + ")");
                    }

                    @Override
                    public void onFailure(Object... failures) {
                        Log.e(TAG, "Device association update failed (" + externalDeviceInfo.extDev.getUuid() + ")");
                    }
                }));
            }
        }
    }

    /**
     * Sends the whole cached list in one request for this device: every entry the backend
     * returned, plus those addMissingThresholds appended and any high values edited by the seek
     * bars.
     */
    private void updateNotificationThresholds() {
        requestService.addRequestToQueue(new UpdateNotificationThresholdsRequest(deviceInfoData.getUuid(), notificationThresholds, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... results) {
                Log.i(TAG, "Notification thresholds updated successfully");
            }

            @Override
            public void onFailure(Object... failures) {
                Log.e(TAG, "Notification thresholds update failed");
            }
        }));
    }

    /**
     * Stops listening only if the service connected, then releases the binding made in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (requestService != null) {
            requestService.stopListening(requestServiceListener);
        }
        unbindService(requestServiceConnection);
        super.onDestroy();
    }

}
