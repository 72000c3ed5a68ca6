/*
 * Shows the account, device, language, temperature, help and legal settings in an expandable list,
 * and writes edits back through a bound RequestService. onCreate binds the service. Once the
 * service reports authentication, the data comes from the saved-instance bundle or from the
 * service's user-data bundle, plus two load requests per device, and then the list adapter is
 * built with this activity as every group listener. Device and notification sub-screens return
 * bitmask result codes, which onActivityResult turns into queued edit requests. Back press is the
 * only exit path: it confirms credential changes, queues language and temperature edits, and
 * finishes with the updated user and device data as its result.
 */
package com.dradevio.quarorix.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.QuarorixApplication;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.connection.requests.quarorix.EditQuarorixLocationRequest;
import com.dradevio.quarorix.connection.requests.settings.EditBrightnessSchedulerRequest;
import com.dradevio.quarorix.connection.requests.settings.EditLanguageRequest;
import com.dradevio.quarorix.connection.requests.settings.EditUnconditionalBrightnessRequest;
import com.dradevio.quarorix.connection.requests.settings.EditUserAttributesRequest;
import com.dradevio.quarorix.connection.requests.settings.EditUserNotifFlagsRequest;
import com.dradevio.quarorix.connection.requests.settings.EditUserRequest;
import com.dradevio.quarorix.connection.requests.settings.LoadCompositeQuarorixSettingsRequest;
import com.dradevio.quarorix.connection.requests.settings.LoadQuarorixAttributesRequest;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.EditLuxGeoDeviceInfoRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.EditNestDeviceInfoRequest;
import com.dradevio.quarorix.helpers.I18N;
import com.dradevio.quarorix.helpers.PDFDownloader;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.dradevio.quarorix.model.ActiveQuarorix;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.model.User;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.model.WarmUpPeriod;
import com.dradevio.quarorix.model.WarmUpPeriodType;
import com.dradevio.quarorix.setup.SetupActivityOne;
import com.dradevio.quarorix.startup.SplashScreen;
import com.dradevio.quarorix.view.DangerousStyleableHelper;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.domain.UserData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings screen controller. It keeps the editable copies of user and per-device settings in
 * fields, and it answers the callbacks of every settings group the adapter shows.
 */
public class SettingsActivity extends QuarorixActivity implements QuarorixSettingsGroup.Listener, AddQuarorixSettingsGroup.OnAddQuarorixClickListener, LanguageSettingsGroup.OnLanguageChangeListener, TemperatureSettingsGroup.OnTemperatureChangeListener, HelpSettingsGroup.Listener, LegalSettingsGroup.Listener {

    /**
     * Used as a key in several places: the saved-instance bundle, the launching intent's extras,
     * and the extras sent to sub-screens.
     */
    private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";
    /**
     * Also a key in the RequestService user-data bundle, where initData reads the stored
     * authentication.
     */
    private static final String STATE_USER_AUTH = "USER_AUTH";
    /**
     * Shared with the RequestService user-data bundle and with the result intent.
     * saveNonCredentialSettings writes the updated user data back under this key.
     */
    private static final String STATE_USER_DATA = "USER_DATA";
    /**
     * Key under which the saved-instance bundle and the result intent carry the device list.
     */
    private static final String STATE_DEVICE_DATA_LIST = "DEVICE_DATA_LIST";
    /**
     * Key for the device info list in the service bundle, the saved-instance bundle and the result
     * intent.
     */
    private static final String STATE_DEVICE_INFO_DATA_LIST = "DEVICE_INFO_DATA_LIST";
    /**
     * Key for the per-device maps, which exist only in the saved-instance bundle. After a fresh
     * start they are rebuilt by the load requests.
     */
    private static final String STATE_LOCATION_DATA_MAP = "LOCATION_DATA_MAP";
    private static final String STATE_BRIGHTNESS_DATA_MAP = "BRIGHTNESS_DATA_MAP";
    private static final String STATE_BRIGHTNESS_SCHEDULER_DATA_MAP = "BRIGHTNESS_SCHEDULER_DATA_MAP";
    private static final String STATE_DEVICE_ATTRIBUTES_MAP = "DEVICE_ATTRIBUTES_MAP";
    /**
     * Key for the notification flags, used only when the activity state is saved and restored.
     */
    private static final String STATE_NOTIFICATIONS_FLAGS = "NOTIFICATIONS_FLAGS";

    /**
     * Key in the service bundle, the saved-instance bundle, the result intent and the extras
     * passed to QuarorixSettingsActivity.
     */
    private static final String STATE_USER_ATTRIBUTES = "USER_ATTRIBUTES";
    /**
     * The edited-name and edited-password keys hold whatever the account fields contained at the
     * last back press or save. They can differ from userAuth until the credentials are saved.
     */
    private static final String STATE_EDITED_USER_NAME = "EDITED_USER_NAME";
    private static final String STATE_EDITED_PASSWORD = "EDITED_PASSWORD";
    private static final String STATE_EDITED_LANGUAGE = "EDITED_LANGUAGE";
    /**
     * Key for the temperature unit in the saved-instance bundle. It is stored as a Serializable
     * because TemperatureUnit is restored by a cast.
     */
    private static final String STATE_TEMPERATURE_UNIT = "TEMPERATURE_UNIT";

    private static final String TAG = "SettingsActivity";

    /**
     * Result code handed to the caller by sendResultAndFinish. It is always sent, whether or not
     * anything was edited.
     */
    public static final int RC_SETTINGS_EDITED = 1;

    private static final int WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Request codes for startActivityForResult. They are separate from RC_SETTINGS_EDITED, which
     * is a result code, so the shared value 1 does not clash.
     */
    private static final int RC_EDIT_QUARORIX_SETTINGS = 1;
    private static final int RC_EDIT_NOTIFICATIONS_SETTINGS = 2;

    /**
     * True once bindService has been called. onDestroy unbinds only while this is set.
     */
    private boolean requestServiceBound;
    /**
     * True when onCreate restored state from a bundle. This tells onAuthenticated to skip initData
     * and keep the restored data instead of reloading it.
     */
    private boolean dataInitialized = false;
    private RequestService requestService;

    /**
     * Registered with the service in onServiceConnected. Because of that, its callback can rely on
     * requestService already being set.
     */
    private RequestServiceListener requestListener = new RequestServiceListener() {
        @Override
        public void onAuthenticated() {
            // On a restored instance the maps already hold the loaded device data. Only a fresh
            // start pulls data from the service and queues the per-device loads.
            if (!dataInitialized) {
                // Init data
                initData();
            }

            // The style is applied after initData because on a fresh start isDangerous is only
            // read from the intent inside initData.
            DangerousStyleableHelper.updateActivityDangerousStyle(SettingsActivity.this, isDangerous);
            // The adapter is built here rather than in onCreate because it needs the device list,
            // language and unit, which exist only after initData or restoreData.
            initExpandableListView();
        }
    };

    /**
     * The binding is owned by this activity. onDestroy stops listening and unbinds using this same
     * connection object.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();
            // Starting to listen is what eventually triggers onAuthenticated and with it the whole
            // data setup.
            requestService.startListening(requestListener);
        }

        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, every path that queues a request would meet a null
            // requestService.
            requestService = null;
        }
    };

    // Components
    private ExpandableListView expandableListView;
    private ImageButton imageButtonClose;
    private RelativeLayout relativeLayoutPDF;
    private Button logoutButton;
    /**
     * Rebuilt on each onAuthenticated. Callers check it for null because device switches can
     * arrive before it exists.
     */
    private SettingsAdapter settingsAdapter;
    private ProgressDialog mProgressDialog;

    // User data
    private boolean isDangerous;
    private UserAuthentication userAuth;
    private UserData userData;
    private String editedUserName;
    private String editedPassword;
    private String editedLanguage;
    /**
     * Uuid of the device shown as selected. It is always read from the "active_quarorix_uuid"
     * preference, which onSwitchToQuarorix writes.
     */
    private String selectedDeviceUuid;
    private TemperatureUnit temperatureUnit;
    private Boolean termsOrEula;
    private ArrayList<Attribute> userAttributes;
    /**
     * Devices of the account in the order the adapter shows them. saveQuarorixSettings replaces
     * entries in place by matching uuid.
     */
    private ArrayList<DeviceInfoData> deviceInfoDataList;

    /**
     * The four per-device maps are keyed by device uuid. The composite load fills the location,
     * brightness and scheduler maps, and the attributes load fills deviceAttributesMap. A uuid
     * counts as ready only when it is present in all four.
     */
    private HashMap<String, LocationData> locationDataMap;
    private HashMap<String, BrightnessData> brightnessDataMap;
    private HashMap<String, BrightnessSchedulerData> brightnessSchedulerDataMap;
    private HashMap<String, ArrayList<Attribute>> deviceAttributesMap;
    /**
     * Holds one set of flags for the whole screen rather than one set per device. Every composite
     * load and every notifications result replaces it.
     */
    private HashMap<String, Boolean> notificationsFlags;
    /**
     * At most one deferred navigation per device uuid. A later click on a device that is not ready
     * replaces the earlier action. Each load callback removes the action and runs it.
     */
    private HashMap<String, Runnable> pendingQuarorixSettingsAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initComponents looks up its views.
        setContentView(R.layout.activity_settings);

        if (savedInstanceState != null) {
            // Restoring happens before binding, so when onAuthenticated later fires it finds
            // dataInitialized true and keeps this data.
            restoreData(savedInstanceState);
            dataInitialized = true;
        }

        // List to keep pending actions for foobots
        pendingQuarorixSettingsAction = new HashMap<>();

        // Views
        initComponents();

        // RequestService
        Intent connectionIntent = new Intent(this, RequestService.class);
        // BIND_AUTO_CREATE starts the service if needed. The rest of setup waits for
        // onServiceConnected and the listener's authentication callback.
        bindService(connectionIntent, connection, Context.BIND_AUTO_CREATE);
        requestServiceBound = true;
    }

    /**
     * Builds a new adapter from the current fields each time it runs. Edits held only inside an
     * earlier adapter are not carried over.
     */
    private void initExpandableListView() {

        // Expandable ListView
        expandableListView = (ExpandableListView) findViewById(R.id.settings_expandable_list_view);

        // Adapter
        settingsAdapter = new SettingsAdapter(expandableListView, isDangerous, deviceInfoDataList, selectedDeviceUuid, editedLanguage, temperatureUnit, editedUserName, editedPassword, getLayoutInflater(), this, this, this, this, this, this, this);

        // Assign
        expandableListView.setAdapter(settingsAdapter);


        // Divider
        expandableListView.setDividerHeight(0);
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        // Get intent
        Intent intent = getIntent();

        // Restore data
        isDangerous = intent.getBooleanExtra(STATE_IS_DANGEROUS, false);

        // Get Data Bundle
        QuarorixApplication.getDataBundle(this);
        // The bundle is the service's own object. saveNonCredentialSettings later writes into this
        // same bundle and asks the service to persist it.
        Bundle dataBundle = requestService.getUserData();

        // Restore data
        userAuth = (UserAuthentication) dataBundle.getSerializable(STATE_USER_AUTH);
        // The edited credentials start out equal to the stored ones, so saveSettings asks for
        // confirmation only after the user changes a field.
        editedUserName = userAuth.getUserName();
        editedPassword = userAuth.getPassword();

        // User attributes
        userAttributes = (ArrayList<Attribute>) dataBundle.getSerializable(STATE_USER_ATTRIBUTES);

        // User data
        userData = (UserData) dataBundle.getSerializable(STATE_USER_DATA);

        // Edited language
        String acceptLanguage = userData.getAcceptLanguage();
        // The user's accept-language is preferred. When the account has none, the language comes
        // from I18N's default lookup.
        if (acceptLanguage != null) {
            editedLanguage = I18N.getLang(acceptLanguage);
        } else {
            editedLanguage = I18N.getLang();
        }

        // Edited temperature unit
        temperatureUnit = requestService.getTemperatureUnit();

        // Device info data list
        deviceInfoDataList = (ArrayList<DeviceInfoData>) dataBundle.getSerializable(STATE_DEVICE_INFO_DATA_LIST);

        // Maps
        selectedDeviceUuid = Preferences.getPreference(this, "active_quarorix_uuid");
        // The maps start empty on a fresh start. Until both loads for a device answer, navigation
        // to its sub-screens is deferred through pendingQuarorixSettingsAction.
        locationDataMap = new HashMap<>();
        brightnessDataMap = new HashMap<>();
        brightnessSchedulerDataMap = new HashMap<>();
        deviceAttributesMap = new HashMap<>();

        // Load Quarorix info
        loadFoobotsInfo();
    }

    /**
     * Queues two independent requests for each device, a composite settings load and an attributes
     * load. Either callback may finish first. Each one removes and runs any pending action for the
     * uuid, and the action itself checks readiness again.
     */
    private void loadFoobotsInfo() {

        for (DeviceInfoData deviceInfoData : deviceInfoDataList) {

            // The uuid is final so the anonymous callbacks can capture it and store their results
            // under the right device.
            final String uuid = deviceInfoData.getUuid();

            // Load compose request
            LoadCompositeQuarorixSettingsRequest loadCompositeQuarorixSettingsRequest = new LoadCompositeQuarorixSettingsRequest(uuid, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... result) {
                    // The composite result is positional: location, brightness, scheduler, then
                    // notification flags, at indexes 0 to 3.
                    LocationData device_locationData = (LocationData) result[0];
                    BrightnessData device_brightnessData = (BrightnessData) result[1];
                    BrightnessSchedulerData device_brightnessSchedulerData = (BrightnessSchedulerData) result[2];
                    NotificationsFlags device_notificationFlags = (NotificationsFlags) result[3];
                    locationDataMap.put(uuid, device_locationData);
                    brightnessDataMap.put(uuid, device_brightnessData);
                    brightnessSchedulerDataMap.put(uuid, device_brightnessSchedulerData);
                    notificationsFlags = device_notificationFlags;

                    // For example, the user taps device A before anything has loaded, so an action
                    // is stored for A. If the composite load answers first, it removes and runs
                    // the action. The action still finds A missing from deviceAttributesMap and
                    // stores itself again. When the attributes load answers, it runs the action
                    // once more, and this time navigation happens.
                    Runnable pendingAction = pendingQuarorixSettingsAction.remove(uuid);
                    if (pendingAction != null) {
                        // Request callbacks may arrive off the UI thread, and the action starts
                        // activities, so it is posted to the UI thread.
                        runOnUiThread(pendingAction);
                    }
                }

                @Override
                public void onFailure(Object... result) {
                    Log.e(TAG, "Error load Quarorix info");
                }
            });
            // Requests are handed to the service queue. This method returns at once without
            // waiting for results.
            requestService.addRequestToQueue(loadCompositeQuarorixSettingsRequest);

            // Load attributes request
            LoadQuarorixAttributesRequest loadQuarorixAttributesRequest = new LoadQuarorixAttributesRequest(uuid, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... result) {
                    // Element 0 of the attributes result is the device's attribute list.
                    ArrayList<Attribute> deviceAttributes = (ArrayList<Attribute>) result[0];
                    deviceAttributesMap.put(uuid, deviceAttributes);

                    Runnable pendingAction = pendingQuarorixSettingsAction.remove(uuid);
                    if (pendingAction != null) {
                        runOnUiThread(pendingAction);
                    }

                }

                // If this load fails, the uuid never reaches deviceAttributesMap, and a pending
                // action for it stays stored without running from here.
                @Override
                public void onFailure(Object... result) {

                }
            });
            requestService.addRequestToQueue(loadQuarorixAttributesRequest);
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreData(Bundle savedInstanceState) {
        // This value is overwritten in onCreate right after, when the service is bound again.
        requestServiceBound = savedInstanceState.getBoolean("requestServiceBound");

        isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS);

        userAuth = (UserAuthentication) savedInstanceState.getSerializable(STATE_USER_AUTH);
        editedUserName = savedInstanceState.getString(STATE_EDITED_USER_NAME);
        editedPassword = savedInstanceState.getString(STATE_EDITED_PASSWORD);

        userAttributes = (ArrayList<Attribute>) savedInstanceState.getSerializable(STATE_USER_ATTRIBUTES);
        userData = (UserData) savedInstanceState.getSerializable(STATE_USER_DATA);

        editedLanguage = savedInstanceState.getString(STATE_EDITED_LANGUAGE);
        temperatureUnit = (TemperatureUnit) savedInstanceState.getSerializable(STATE_TEMPERATURE_UNIT);

        deviceInfoDataList = (ArrayList<DeviceInfoData>) savedInstanceState.getSerializable(STATE_DEVICE_INFO_DATA_LIST);
        selectedDeviceUuid = Preferences.getPreference(this, "active_quarorix_uuid");
        locationDataMap = (HashMap<String, LocationData>) savedInstanceState.getSerializable(STATE_LOCATION_DATA_MAP);
        brightnessDataMap = (HashMap<String, BrightnessData>) savedInstanceState.getSerializable(STATE_BRIGHTNESS_DATA_MAP);
        brightnessSchedulerDataMap = (HashMap<String, BrightnessSchedulerData>) savedInstanceState.getSerializable(STATE_BRIGHTNESS_SCHEDULER_DATA_MAP);
        deviceAttributesMap = (HashMap<String, ArrayList<Attribute>>) savedInstanceState.getSerializable(STATE_DEVICE_ATTRIBUTES_MAP);
        notificationsFlags = (HashMap<String, Boolean>) savedInstanceState.getSerializable(STATE_NOTIFICATIONS_FLAGS);
    }

    private void initComponents() {

        relativeLayoutPDF = (RelativeLayout) findViewById(R.id.relativeLayoutPDF);
        imageButtonClose = (ImageButton) findViewById(R.id.imageButtonClose);
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        logoutButton = (Button) findViewById(R.id.logout_button);

        // The in-page close button and the back key both hide the PDF panel the same way and show
        // the logout button again.
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeLayoutPDF.setVisibility(View.GONE);
                logoutButton.setVisibility(View.VISIBLE);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through onBackPressed makes the close button share the save-and-finish
                // path.
                goBack();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    private void goBack() {
        onBackPressed();
    }

    /**
     * Logs an analytics click event, logs out through the service, clears the static
     * authentication flag and reopens the splash screen. NEW_TASK together with CLEAR_TASK removes
     * every activity of the task, so back cannot return here.
     */
    private void logout() {
        Bundle data = new Bundle();
        data.putString("action", "logout");
        firebaseAnalytics.logEvent("click", data);
        Log.w(TAG, "Logout");
        User.logout(requestService);
        RequestService.isAuthenticated = false;
        Intent intent = new Intent(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSwitchToQuarorix(DeviceInfoData deviceInfoData) {
        // Log
        Log.v(TAG, "Switch to quarorix: " + deviceInfoData);

        // Save selected Quarorix uuid
        Preferences.setPreference(this, "active_quarorix_uuid", deviceInfoData.getUuid());

        if (settingsAdapter != null) {
            settingsAdapter.updateSelectedQuarorix(deviceInfoData);
        }

        // Update active Quarorix
        ActiveQuarorix.setInstance(this, deviceInfoData);
    }

    @Override
    public void onGoToQuarorixSettings(final DeviceInfoData deviceInfoData) {
        // Log
        Log.v(TAG, "Go to quarorix settings: " + deviceInfoData);

        String uuid = deviceInfoData.getUuid();
        // The check covers both load requests: three maps are filled by the composite load and the
        // fourth by the attributes load.
        if (locationDataMap.containsKey(uuid) && brightnessDataMap.containsKey(uuid) && brightnessSchedulerDataMap.containsKey(uuid) && deviceAttributesMap.containsKey(uuid)) {
            // Go to activity
            Intent quarorixSettingsIntent = new Intent(this, QuarorixSettingsActivity.class);
            quarorixSettingsIntent.putExtra(STATE_USER_ATTRIBUTES, userAttributes);
            quarorixSettingsIntent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
            quarorixSettingsIntent.putExtra("DEVICE_LOCATION_DATA", locationDataMap.get(uuid));
            quarorixSettingsIntent.putExtra("BRIGHTNESS_DATA", brightnessDataMap.get(uuid));
            quarorixSettingsIntent.putExtra("BRIGHTNESS_SCHEDULER_DATA", brightnessSchedulerDataMap.get(uuid));
            quarorixSettingsIntent.putExtra("IS_DANGEROUS", isDangerous);
            // The result comes back in onActivityResult under RC_EDIT_QUARORIX_SETTINGS and is
            // handled by saveQuarorixSettings.
            startActivityForResult(quarorixSettingsIntent, RC_EDIT_QUARORIX_SETTINGS);
        } else {
            pendingQuarorixSettingsAction.put(uuid, new Runnable() {
                @Override
                public void run() {
                    onGoToQuarorixSettings(deviceInfoData);
                }
            });
        }
    }

    @Override
    public void onGoToQuarorixNotifications(DeviceInfoData deviceInfoData) {
        // Log
        Log.v(TAG, "Go to quarorix notifications: " + deviceInfoData);

        if (WarmUpPeriod.getFromDeviceInfo(deviceInfoData, MeasureType.RAWL).getType() == WarmUpPeriodType.INIT) {
            showInitPeriodNotificationPopup();
        } else {
            // Go to activity
            if (notificationsFlags != null) {
                Intent notificationsSettingsIntent = new Intent(this, NotificationsSettingsActivity.class);
                notificationsSettingsIntent.putExtra("NOTIFICATIONS_FLAGS", notificationsFlags);
                notificationsSettingsIntent.putExtra("IS_DANGEROUS", isDangerous);
                // The edited flags come back through onActivityResult and
                // saveNotificationsSettings.
                startActivityForResult(notificationsSettingsIntent, RC_EDIT_NOTIFICATIONS_SETTINGS);
            }
        }
    }

    private void showInitPeriodNotificationPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.notif_unavailable_message)
                .setTitle(R.string.notif_unavailable_title)
                .setPositiveButton(R.string.notif_unavailable_button, null)
                .setCancelable(true);

        builder.show();
    }

    @Override
    public void onGoToQuarorixConnectedDevices(final DeviceInfoData deviceInfoData) {
        // Log
        Log.v(TAG, "Go to quarorix connected devices: " + deviceInfoData.getName());

        String uuid = deviceInfoData.getUuid();
        if (locationDataMap.containsKey(uuid) && brightnessDataMap.containsKey(uuid) && brightnessSchedulerDataMap.containsKey(uuid) && deviceAttributesMap.containsKey(uuid)) {
            // Go to activity
            Intent connectedDevicesIntent = new Intent(this, ConnectedDevicesActivity.class);
            connectedDevicesIntent.putExtra(STATE_USER_AUTH, userAuth);
            connectedDevicesIntent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
            connectedDevicesIntent.putExtra("LOCATION_DATA", locationDataMap.get(deviceInfoData.getUuid()));
            connectedDevicesIntent.putExtra("IS_DANGEROUS", isDangerous);
            startActivity(connectedDevicesIntent);
        } else {
            pendingQuarorixSettingsAction.put(uuid, new Runnable() {
                @Override
                public void run() {
                    onGoToQuarorixConnectedDevices(deviceInfoData);
                }
            });
        }
    }

    @Override
    public void onAddQuarorixClick() {
        // Log
        Log.v(TAG, "Add quarorix click");

        Intent intent = new Intent(this, SetupActivityOne.class);
        DeviceInfoData deviceInfoData = new DeviceInfoData();

        // Extra data
        intent.putExtra(STATE_USER_AUTH, userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", "SETUP_MODE_ADD_QUARORIX_CONNECTED");

        startActivity(intent);
    }

    @Override
    public void onLanguageChange(String language) {
        // Log
        Log.v(TAG, "Language changed");

        // I18N
        I18N.setLang(this, language);
        User.setLanguage(language);

        // Update local data
        editedLanguage = language;

        // No transition animation
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Restart activity to update UI language
        recreate();
    }

    @Override
    public void onTemperatureChange(TemperatureUnit temperatureUnit) {
        // Log
        Log.v(TAG, "Temperature changed");

        this.temperatureUnit = temperatureUnit;
    }

    @Override
    public void onContactUsClick() {
        // Log
        Log.v(TAG, "Contact us clicked");

        // ACTION_SENDTO with a mailto URI targets mail clients. The address comes from a string
        // resource.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email_address), null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));

        // createChooser shows the app picker on every tap instead of using a remembered default.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.support_email_chooser_hint)));
    }

    @Override
    public void onQAClick() {
        // Log
        Log.v(TAG, "Access Q&A clicked");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_uri))));
    }

    /**
     * Shows a cancellable progress dialog and starts a PDFDownloader for the terms or the licence
     * document. The true branch picks the terms of service, and the false branch picks the
     * licence.
     */
    private void launchPDF(Boolean termsOfService) {
        // Progress bar
        final ProgressDialog progress = new ProgressDialog(SettingsActivity.this);
        progress.setMessage(getString(R.string.download));
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(true);
        // Null formats hide the percent and count text, leaving only the bar.
        progress.setProgressPercentFormat(null);
        progress.setProgressNumberFormat(null);

        // AsyncTask + link
        final PDFDownloader pdfDownloader = new PDFDownloader(this,progress);
        if (termsOfService) {
            pdfDownloader.execute("https://docs.example/legal/Terms_of_Service.pdf");
        } else {
            pdfDownloader.execute("https://docs.example/legal/EULA.pdf");
        }

        // Cancelling the dialog, for example with back, cancels the download with interruption
        // allowed.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pdfDownloader.cancel(true);
            }
        });
    }

    @Override
    public void onTermsOfServiceClick() {
        launchPDF(true);
    }

    @Override
    public void onLicenseClick() {
        launchPDF(false);
    }

    @Override
    public void onInformationClick() {
        // Log
        Log.v(TAG, "Information clicked");

        Intent informationIntent = new Intent(this, AppInformationActivity.class);
        informationIntent.putExtra("IS_DANGEROUS", isDangerous);
        startActivity(informationIntent);
    }

    @Override
    public void onBackPressed() {

        // Edited user name & password
        if (AccountSettingsGroup.emailEditText != null && AccountSettingsGroup.passwordEditText != null) {
            editedUserName = AccountSettingsGroup.emailEditText.getText().toString();
            editedPassword = AccountSettingsGroup.passwordEditText.getText().toString();
        }

        if (relativeLayoutPDF.getVisibility() == View.VISIBLE) { // If PDF is visible we quit PDF screen
            relativeLayoutPDF.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        } else { // If PDF is not visible we quit Settings screen
            saveSettings();
        }
    }

    private void saveSettings() {

        if (userAuth != null && (!userAuth.getUserName().equals(editedUserName) || !userAuth.getPassword().equals(editedPassword))) {
            askSaveCredentials();
        } else {
            saveNonCredentialSettings();
        }
    }

    /**
     * Both answers lead to finishing. Yes saves the credentials first, and No keeps the old ones
     * and saves only the rest.
     */
    private void askSaveCredentials() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.confirm_credentials)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        saveCredentials();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveNonCredentialSettings();
            }
        });

        builder.show();
    }

    /**
     * Sends the new name and password. On success it stores them in preferences, the service and
     * userData before going on. On failure, result[0] is a string resource id that is shown in an
     * error dialog.
     */
    private void saveCredentials() {
        EditUserRequest editUserRequest = new EditUserRequest(editedUserName, editedPassword, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... result) {
                // Log
                Log.i(TAG, "Credentials updated with success");

                // Preferences are updated only after the server accepts the change, so the stored
                // login never runs ahead of the account.
                savePreferenceCredentials(editedUserName, editedPassword);

                // Update user data
                requestService.updateCredentials(editedUserName, editedPassword);
                userData.setUsername(editedUserName);
                userData.setPassword(editedPassword);

                // The success callback may not be on the UI thread, and saveNonCredentialSettings
                // shows no dialogs but does finish the activity, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveNonCredentialSettings();
                    }
                });
            }

            @Override
            public void onFailure(final Object... result) {
                Log.e(TAG, "Credentials edition failed: " + getString((Integer) result[0]));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passing true makes the dialog's OK button continue with the
                        // non-credential save and finish.
                        showErrorDialog(getString((Integer) result[0]), true);
                    }
                });
            }
        });
        requestService.addRequestToQueue(editUserRequest);
    }

    /**
     * When finishActivity is true, OK continues to saveNonCredentialSettings, which finishes the
     * screen. When it is false, OK only dismisses the dialog.
     */
    private void showErrorDialog(String message, final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setTitle(R.string.error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (finishActivity) saveNonCredentialSettings();
                    }
                });

        builder.show();
    }

    private void logBackIn() {
        Intent intent = new Intent(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void savePreferenceCredentials(String username, String password) {
        Preferences.setPreference(this, "username", username);
        Preferences.setPreference(this, "PASSWORD", password);
    }

    /**
     * Compares the edited language and unit with the stored ones. For each that differs, it
     * updates and persists the service's user-data bundle and then queues a server edit. It then
     * finishes without waiting for the requests.
     */
    private void saveNonCredentialSettings() {

        // language ?
        if (userData != null && !editedLanguage.equals(userData.getAcceptLanguage())) {
            // Update user data bundle in request service
            userData.setAcceptLanguage(editedLanguage);
            // Writing into the service's own bundle and calling saveUserData keeps the local copy
            // in step even if the request later fails.
            requestService.getUserData().putSerializable(STATE_USER_DATA, userData);
            requestService.saveUserData();

            EditLanguageRequest editLanguageRequest = new EditLanguageRequest(editedLanguage, new Request.RequestListener() {

                @Override
                public void onSuccess(Object... result) {
                    Log.i(TAG, "Language saved successfully: " + editedLanguage);
                }

                @Override
                public void onFailure(Object... result) {
                    // In these listeners, failure carries an Exception at index 0, unlike the
                    // credential request, which carries a resource id.
                    Log.e(TAG, "Error saving language : " + ((Exception) result[0]).getMessage());
                }

            });
            requestService.addRequestToQueue(editLanguageRequest);
        }

        // Temperature unit ?
        if (userData != null && !temperatureUnit.equals(requestService.getTemperatureUnit())) {
            // Update user attributes bundle in request service
            User.setUserAttributes(userAttributes);
            // The unit is written into the attribute list under the user's id. That list is then
            // stored in the service bundle and sent whole in the request.
            User.setTemperatureAttribute(userAttributes, temperatureUnit, userData.getId());
            User.setTemperatureUnit(this.temperatureUnit);
            requestService.getUserData().putSerializable(STATE_USER_ATTRIBUTES, userAttributes);
            requestService.saveUserData();

            EditUserAttributesRequest editUserAttributesRequest = new EditUserAttributesRequest(userAttributes, new Request.RequestListener() {

                @Override
                public void onSuccess(Object... result) {
                    Log.i(TAG, "Attributes saved successfully: ");
                }

                @Override
                public void onFailure(Object... result) {
                    Log.e(TAG, "Error saving attribute : " + ((Exception) result[0]).getMessage());
                }

            });
            requestService.addRequestToQueue(editUserAttributesRequest);
        }

        // Send result and finish
        sendResultAndFinish();
    }

    /**
     * Returns the user attributes, the user data and the device list to the caller under the same
     * keys used in the service bundle.
     */
    private void sendResultAndFinish() {
        // Resulting intent
        Intent intent = new Intent();

        // Put data
        intent.putExtra(STATE_USER_ATTRIBUTES, userAttributes);
        intent.putExtra(STATE_USER_DATA, userData);
        intent.putExtra(STATE_DEVICE_INFO_DATA_LIST, deviceInfoDataList);

        setResult(RC_SETTINGS_EDITED, intent);

        // Finish
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("requestServiceBound", requestServiceBound);

        outState.putBoolean(STATE_IS_DANGEROUS, isDangerous);
        outState.putSerializable(STATE_USER_AUTH, userAuth);

        outState.putString(STATE_EDITED_USER_NAME, editedUserName);
        outState.putString(STATE_EDITED_PASSWORD, editedPassword);
        outState.putString(STATE_EDITED_LANGUAGE, editedLanguage);
        outState.putSerializable(STATE_TEMPERATURE_UNIT, temperatureUnit);

        outState.putSerializable(STATE_USER_ATTRIBUTES, userAttributes);
        outState.putSerializable(STATE_USER_DATA, userData);

        outState.putSerializable(STATE_DEVICE_INFO_DATA_LIST, deviceInfoDataList);
        outState.putSerializable(STATE_LOCATION_DATA_MAP, locationDataMap);
        outState.putSerializable(STATE_BRIGHTNESS_DATA_MAP, brightnessDataMap);
        outState.putSerializable(STATE_BRIGHTNESS_SCHEDULER_DATA_MAP, brightnessSchedulerDataMap);
        outState.putSerializable(STATE_DEVICE_ATTRIBUTES_MAP, deviceAttributesMap);
        outState.putSerializable(STATE_NOTIFICATIONS_FLAGS, notificationsFlags);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Settings edited
        if (requestCode == RC_EDIT_QUARORIX_SETTINGS) {
            saveQuarorixSettings(resultCode, intent);
        }
        // Notifications edited
        else if (requestCode == RC_EDIT_NOTIFICATIONS_SETTINGS) {
            saveNotificationsSettings(resultCode, intent);
        }
    }

    /**
     * Reads the bitmask result code from the device settings screen. Each set change bit updates
     * the matching local map or list from the intent extras, and then one edit request per changed
     * area is queued. Nothing happens unless the RC_SOMETHING_CHANGED bit is set.
     */
    private void saveQuarorixSettings(int resultCode, Intent intent) {

        // Valid result
        if ((resultCode & QuarorixSettingsActivity.RC_SOMETHING_CHANGED) != 0) {

            // Every map update and request in this branch is keyed by this uuid, taken from the
            // returned intent.
            final String uuid = intent.getStringExtra("DEVICE_UUID");

            TemperatureUnit newTemperatureUnit = null;
            ArrayList<Attribute> attributes = null;
            // Temperature setting changed
            if ((resultCode & QuarorixSettingsActivity.RC_TEMPERATURE_UNIT_CHANGED) != 0) {
                // For example, a code with both RC_SOMETHING_CHANGED and
                // RC_TEMPERATURE_UNIT_CHANGED set takes only this branch, and in the end only one
                // attributes request is queued.
                newTemperatureUnit = (TemperatureUnit) intent.getSerializableExtra("TEMPERATURE_UNIT");

                // Update user attributes bundle in request service
                attributes = userAttributes;
                User.setUserAttributes(attributes);
                User.setTemperatureAttribute(attributes, newTemperatureUnit, userData.getId());
                User.setTemperatureUnit(newTemperatureUnit);
                requestService.getUserData().putSerializable(STATE_USER_ATTRIBUTES, attributes);

                // Save user data
                requestService.saveUserData();
            }

            DeviceInfoData newDeviceInfoData = null;
            // Device info changed
            if ((resultCode & QuarorixSettingsActivity.RC_DEVICE_INFO_DATA_CHANGED) != 0) {
                newDeviceInfoData = (DeviceInfoData) intent.getSerializableExtra("DEVICE_INFO_DATA");

                // Update local data
                for (int i = 0; i < deviceInfoDataList.size(); i++) {
                    DeviceInfoData currentDeviceInfoData = deviceInfoDataList.get(i);
                    if (newDeviceInfoData.getUuid().equals(currentDeviceInfoData.getUuid())) {
                        deviceInfoDataList.set(i, newDeviceInfoData);
                        break;
                    }
                }
            }

            // Update device info
            if (newDeviceInfoData != null) {
                // This calls settingsAdapter directly, which has been built by the time any
                // sub-screen can return a result.
                updateQuarorixSetting(newDeviceInfoData);
            }

            LocationData newLocationData = null;
            // Location settings changed
            if ((resultCode & QuarorixSettingsActivity.RC_LOCATION_DATA_CHANGED) != 0) {
                newLocationData = (LocationData) intent.getSerializableExtra("DEVICE_LOCATION_DATA");
                locationDataMap.put(uuid, newLocationData);
            }

            BrightnessData newBrightnessData = null;
            // Unconditional brightness changed
            if ((resultCode & QuarorixSettingsActivity.RC_BRIGHTNESS_DATA_CHANGED) != 0) {
                newBrightnessData = (BrightnessData) intent.getSerializableExtra("BRIGHTNESS_DATA");
                brightnessDataMap.put(uuid, newBrightnessData);
            }

            BrightnessSchedulerData newBrightnessSchedulerData = null;
            // Scheduled brightness changed
            if ((resultCode & QuarorixSettingsActivity.RC_BRIGHTNESS_SCHEDULER_DATA_CHANGED) != 0) {
                newBrightnessSchedulerData = (BrightnessSchedulerData) intent.getSerializableExtra("BRIGHTNESS_SCHEDULER_DATA");
                brightnessSchedulerDataMap.put(uuid, newBrightnessSchedulerData);
            }

            // A single listener is shared by all requests below. Both outcomes expect a
            // description string at index 1, and failure also expects an Exception at index 0.
            Request.RequestListener requestListener = new Request.RequestListener() {
                @Override
                public void onSuccess(Object... result) {
                    String successDescription = (String) result[1];
                    Log.i(TAG, String.format("Quarorix(UUID:%s): %s success !", uuid, successDescription));
                }

                @Override
                public void onFailure(Object... result) {
                    Exception failureException = (Exception) result[0];
                    String failureDescription = (String) result[1];
                    Log.e(TAG, String.format("Quarorix(UUID:%s): %s failure -> %s", uuid, failureDescription, failureException.getMessage()));
                }
            };

            // Request
            if (newBrightnessData != null) {
                EditUnconditionalBrightnessRequest editBrightnessRequest = new EditUnconditionalBrightnessRequest(uuid, newBrightnessData, requestListener);
                requestService.addRequestToQueue(editBrightnessRequest);
            }

            // Request
            if (newBrightnessSchedulerData != null) {
                EditBrightnessSchedulerRequest editSchedulerBrightnessRequest = new EditBrightnessSchedulerRequest(uuid, newBrightnessSchedulerData, requestListener);
                requestService.addRequestToQueue(editSchedulerBrightnessRequest);
            }

            // Request
            if (newLocationData != null) {
                EditQuarorixLocationRequest editQuarorixLocationRequest = new EditQuarorixLocationRequest(uuid, newLocationData, requestListener);
                requestService.addRequestToQueue(editQuarorixLocationRequest);
            }

            // Request
            if (newDeviceInfoData != null) {
                // One device-info change is sent to two endpoints, one request for each.
                EditNestDeviceInfoRequest editNestDeviceInfoRequest = new EditNestDeviceInfoRequest(uuid, newDeviceInfoData, requestListener);
                requestService.addRequestToQueue(editNestDeviceInfoRequest);

                EditLuxGeoDeviceInfoRequest editLuxGeoDeviceInfoRequest = new EditLuxGeoDeviceInfoRequest(uuid, newDeviceInfoData, requestListener);
                requestService.addRequestToQueue(editLuxGeoDeviceInfoRequest);
            }

            // Request
            if (attributes != null) {
                EditUserAttributesRequest editUserAttributesRequest = new EditUserAttributesRequest(attributes, requestListener);
                requestService.addRequestToQueue(editUserAttributesRequest);
            }
        }
    }

    /**
     * Lets the adapter redraw the row for the changed device.
     */
    private void updateQuarorixSetting(DeviceInfoData deviceInfoData) {
        settingsAdapter.updateQuarorix(deviceInfoData);
    }

    @SuppressWarnings("unchecked")
    private void saveNotificationsSettings(int resultCode, Intent intent) {

        // Valid result
        if ((resultCode & NotificationsSettingsActivity.RC_NOTIFICATIONS_FLAGS_CHANGED) != 0) {

            notificationsFlags = (HashMap<String, Boolean>) intent.getSerializableExtra("NOTIFICATIONS_FLAGS");

            // A missing extra leaves the field null and sends nothing. The notifications entry
            // then does nothing until new flags load.
            if (notificationsFlags == null) {
                Log.w(TAG, "Invalid notificationsFlags");
                return;
            }

            // Request
            EditUserNotifFlagsRequest editUserNotifFlagsRequest = new EditUserNotifFlagsRequest(notificationsFlags, new Request.RequestListener() {

                @Override
                public void onSuccess(Object... result) {
                    Log.i(TAG, "Notifications flags saved successfully");
                }

                @Override
                public void onFailure(Object... result) {
                    Log.e(TAG, "Error saving notifications flags : " + ((Exception) result[0]).getMessage());
                }

            });
            requestService.addRequestToQueue(editUserNotifFlagsRequest);
        }
    }

    @Override
    protected void onDestroy() {
        // Request service was bound
        if (requestServiceBound) {
            // Update state
            requestServiceBound = false;
            // Stop listening to the request service
            if (requestService != null) {
                requestService.stopListening(requestListener);
            }
            // Unbind service
            unbindService(connection);
        }
        // super is called last, after the service cleanup.
        super.onDestroy();
    }
}
