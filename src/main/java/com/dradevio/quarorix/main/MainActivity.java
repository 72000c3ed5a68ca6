/*
 * Runs the main screen, which shows one pager page per device and routes the user to charts,
 * settings, device setup and a support email. In onResume it binds to RequestService; once
 * connected it pings, and the first onUserInfo callback fills the fields from the service's user
 * data (unless they were restored from saved state), builds the pager and handles pending
 * notifications. Notification taps are first stored as preferences and replayed later, because the
 * pager must exist before a device page can be selected. A swipe up, the charts button,
 * pull-to-refresh and the fragment callbacks all act on the page currently shown. The device list
 * is shared with the pager adapter, and its order also gives the page order.
 */
package com.dradevio.quarorix.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.QuarorixApplication;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.charts.ChartActivity;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.connection.requests.breezometer.GetBreezoMeterAQIRequest;
import com.dradevio.quarorix.connection.requests.quarorix.EditQuarorixLocationRequest;
import com.dradevio.quarorix.connection.requests.main.GetGeoLocationRequest;
import com.dradevio.quarorix.connection.requests.main.PingRequest;
import com.dradevio.quarorix.connection.requests.settings.GetQuarorixLocationRequest;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.Locations;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.notification.LocationNotification;
import com.dradevio.quarorix.notification.PollutionNotification;
import com.dradevio.quarorix.notification.TocTocNotification;
import com.dradevio.quarorix.settings.LocationDialog;
import com.dradevio.quarorix.settings.SettingsActivity;
import com.dradevio.quarorix.setup.SetupActivityOne;
import com.dradevio.quarorix.startup.SplashScreen;
import com.dradevio.quarorix.view.DangerousStyleableHelper;
import com.dradevio.quarorix.view.RelativeLayoutDangerous;
import com.dradevio.quarorix.view.SimpleGestureFilter;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserData;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MainActivity extends QuarorixActivity implements StompService.Listener, QuarorixFragment.IQuarorixFragmentListener {
    /**
     * Request code for the settings screen. onActivityResult acts only when this code comes back
     * together with SettingsActivity.RC_SETTINGS_EDITED.
     */
    public static final int RC_EDIT_SETTINGS = 1;
    /**
     * Milliseconds passed to requestService.pullToRefresh along with the current device. The
     * refresh header is closed after a fixed 1000 ms, whatever this value is.
     */
    public static final long PULL_TO_REFRESH_TIMEOUT = 5000L;

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Username from the "username" preference, re-read in onCreate, onResume and onDestroy.
     * onUnauthorized compares it with the service's user to detect a different account.
     */
    private String sUserMail;
    /**
     * Uuid of the device named in the most recently consumed notification.
     */
    private String sUuid;

    /**
     * Set when the service connects and cleared when it disconnects. initData, the button handlers
     * and the request helpers call it without a null check, so they rely on the connection being
     * up.
     */
    private RequestService requestService;

    private PtrClassicFrameLayout ptrClassicFrameLayoutRefresh;
    private FoobotsPagerAdapter foobotsAdapter;
    private ViewPager foobotsViewPager;
    private SimpleGestureFilter gestureDetector;
    private LinearLayout addQuarorixLayout;

    /**
     * This field and the four after it come either from restoreData or from initData. They are
     * then handed to FoobotsPagerAdapter when the pager is built.
     */
    private StompEndPointInfo stompInfo;
    private UserAuthentication userAuth;
    private UserData userData;
    private ArrayList<DeviceInfoData> deviceInfoDataList;
    private MapThresholds thresholdsMap;
    /**
     * Set only when onCreate restores fields from saved state. In that case onUserInfo skips
     * initData and keeps the restored values.
     */
    private boolean dataInitialized;
    /**
     * Uuid stored under "active_quarorix_uuid". It is re-read in initData, restoreData and
     * saveEditedSettings, and decides which pager page opens.
     */
    private String selectedDeviceUuid;
    /**
     * Makes onUserInfo build the pager and consume notifications once per activity instance,
     * however many times the service reports user info.
     */
    private boolean firstPass = true;

    /**
     * Binding happens in every onResume; this connection is unbound in onDestroy.
     */
    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.e(TAG, "Bound to request service");
            RequestService.LocalBinder localBinder = (RequestService.LocalBinder) binder;
            requestService = localBinder.getService();
            // The listener is attached before the ping is queued, so callbacks triggered by that
            // request already have a receiver here.
            requestService.startListening(mRequestServiceListener);
            requestService.addRequestToQueue(new PingRequest(requestService));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "Unbound to request service");
            // Detaches the listener before dropping the reference. Code that still calls
            // requestService after this point would dereference null.
            requestService.stopListening(mRequestServiceListener);
            requestService = null;
        }
    };

    private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {
        @Override
        public void onAuthenticated() {
            // Only logs. It reads the same bundle keys that initData later copies into the fields.
            UserData userData = (UserData) requestService.getUserData().getSerializable("USER_DATA");
            ArrayList<DeviceInfoData> deviceInfoDataList = (ArrayList<DeviceInfoData>) requestService.getUserData().getSerializable("DEVICE_INFO_DATA_LIST");
            Log.e(TAG, "onAuthenticated (" +
                    "data initialized? " + ((dataInitialized) ? "yes" : "no") +
                    ") (" +
                    ((userData == null) ? "user: null" : ("userId: " + userData.getId())) + ", " +
                    "devices" + ": " + ((deviceInfoDataList == null) ? "null" : deviceInfoDataList.size()) +
                    ")");
        }

        @Override
        public void onUnauthorized() {
            UserData userData = (UserData) requestService.getUserData().getSerializable("USER_DATA");
            // Restarts from SplashScreen only when the service holds a user whose username differs
            // from the stored one. If the service has no user, nothing happens and the activity
            // stays open.
            if (userData != null && !sUserMail.equals(userData.getUsername())) {
                Intent i = new Intent(MainActivity.this, SplashScreen.class);
                startActivity(i);
                finish();
            }
        }

        @Override
        public void onNetworkConnectionLost() {
            // Both connection callbacks run the same check with false, while onResume passes true
            // and returns early when it fails.
            Utils.checkConnection(MainActivity.this, false);
        }

        @Override
        public void onNetworkConnectionBack() {
            Utils.checkConnection(MainActivity.this, false);
        }

        @Override
        public void onUserInfo() {
            Log.e(TAG, "onUserInfo() + dataInitialized : " + dataInitialized);
            if (firstPass) {
                firstPass = false;
                // With restored state, initData is skipped, so the pull-to-refresh enabled flag
                // keeps its layout default instead of following the device count.
                if (!dataInitialized) {
                    initData();
                }
                // Must come after initData: the adapter receives the fields as they are at this
                // moment, including a null device list if the service had none.
                initFoobotsViewPager();
                // The pager now exists, so notifications stored by saveNotification can select
                // their device page.
                consumePendingNotifications();
            }
        }

        @Override
        public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {
            Log.e(TAG, "onQuarorixInfo(" + deviceContainer + ")");
            // A device was reported, so the add-device prompt is hidden and charts become
            // reachable.
            addQuarorixLayout.setVisibility(View.GONE);
            findViewById(R.id.charts_button).setVisibility(View.VISIBLE);
        }

        @Override
        public void onQuarorixError(String error) {
            Log.e(TAG, "Quarorix error !");
            // Shows the add-device prompt and hides the charts button, the reverse of
            // onQuarorixInfo.
            showNoQuarorixView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // A notification tap that created this activity. Its extras are saved to preferences now
        // and acted on later in consumePendingNotifications, once the pager is built.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("com.dradevio.quarorix.gcm.CONSUME_NOTIFICATION")) {
            saveNotification();
        }

        // After a process restart or configuration change, the fields come from the saved bundle
        // instead of from the service.
        if (savedInstanceState != null) {
            restoreData(savedInstanceState);
            dataInitialized = true;
        }

        // The layout is set before the init helpers below, because each of them looks up views
        // with findViewById.
        setContentView(R.layout.activity_main);
        addQuarorixLayout = (LinearLayout) findViewById(R.id.add_quarorix_layout);
        addQuarorixLayout.setVisibility(View.GONE);

        // Creates ptrClassicFrameLayoutRefresh, which initData later enables or disables; initData
        // runs only after the service connects, so this order holds.
        initRefreshLayout();
        initSwipeDetection();
        initRootLayoutEvents();
        initSettingsButton();
        initChatButton();
        initChartsButton();
        initAddQuarorixButton();
        // No pager exists yet, so isDangerous works on the placeholder datapoint from
        // getCurrentDatapoint. The theme follows whatever that placeholder's global index reports.
        if (isDangerous()) {
            setTheme(R.style.mainActivityThemeDangerous);
        } else {
            setTheme(R.style.mainActivityTheme);
        }

        sUserMail = Preferences.getPreference(this, "username");
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        sUserMail = Preferences.getPreference(this, "username");
        if (requestService != null) requestService.stopListening(mRequestServiceListener);
        // Pairs with the bindService call made in onResume.
        unbindService(mRequestServiceConnection);
        super.onDestroy();
    }

    /**
     * Copies user, device, socket endpoint and threshold data out of the service's user-data
     * bundle and the application data bundle. A missing value is only logged and leaves its field
     * null, so later readers must tolerate nulls.
     */
    private void initData() {
        Bundle userDataBundle = requestService.getUserData();
        Bundle dataBundle = QuarorixApplication.getDataBundle(this);
        userAuth = (UserAuthentication) userDataBundle.getSerializable("USER_AUTH");
        if (userAuth == null) Log.w(TAG, "Invalid EXTRA_USER_AUTH");

        userData = (UserData) userDataBundle.getSerializable("USER_DATA");
        if (userData == null) Log.w(TAG, "Invalid EXTRA_USER_DATA");

        deviceInfoDataList = (ArrayList<DeviceInfoData>) userDataBundle.getSerializable("DEVICE_INFO_DATA_LIST");
        if (deviceInfoDataList == null) Log.w(TAG, "Invalid EXTRA_DEVICE_INFO_DATA_LIST");

        stompInfo = (StompEndPointInfo) userDataBundle.getSerializable("STOMP_INFO");
        if (stompInfo == null) Log.w(TAG, "Invalid EXTRA_STOMP_INFO");

        // A new empty map is used each time; without stored thresholds it stays empty rather than
        // null.
        thresholdsMap = new MapThresholds();
        if (dataBundle.getSerializable("THRESHOLDS") != null) {
            thresholdsMap.putAll((HashMap) dataBundle.getSerializable("THRESHOLDS"));
        } else {
            Log.w(TAG, "Invalid EXTRA_THRESHOLDS");
        }
        selectedDeviceUuid = Preferences.getPreference(this, "active_quarorix_uuid");
        if (selectedDeviceUuid == null) Log.w(TAG, "Invalid EXTRA_SELECTED_DEVICE_MAC");
        // Pull-to-refresh needs a device to refresh. An absent or empty list disables it; for
        // example, a list of two devices enables it.
        if (deviceInfoDataList == null || deviceInfoDataList.isEmpty()) {
            ptrClassicFrameLayoutRefresh.setEnabled(false);
        } else {
            ptrClassicFrameLayoutRefresh.setEnabled(true);
        }
    }

    /**
     * Reads the fields back from the "DATA_BUNDLE" entry that onSaveInstanceState wrote. The uuid
     * is taken from preferences rather than from the bundle, so it reflects the latest saved
     * choice.
     */
    private void restoreData(Bundle savedInstanceState) {
        Bundle dataBundle = savedInstanceState.getBundle("DATA_BUNDLE");
        userAuth = (UserAuthentication) dataBundle.getSerializable("USER_AUTH");
        userData = (UserData) dataBundle.getSerializable("USER_DATA");
        deviceInfoDataList = (ArrayList<DeviceInfoData>) dataBundle.getSerializable("DEVICE_INFO_DATA_LIST");
        stompInfo = (StompEndPointInfo) dataBundle.getSerializable("STOMP_INFO");

        thresholdsMap = new MapThresholds();
        // Any NullPointerException while copying thresholds is logged, leaving the map empty
        // instead of failing the restore.
        try {
            if (dataBundle.getSerializable("THRESHOLDS") != null) {
                thresholdsMap.putAll((HashMap) dataBundle.getSerializable("THRESHOLDS"));
            } else {
                Log.e(TAG, "Invalid EXTRA_THRESHOLDS: is null");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Invalid EXTRA_THRESHOLDS: " + e);
        }
        selectedDeviceUuid = Preferences.getPreference(this, "active_quarorix_uuid");
    }

    /**
     * Stores the current fields in the bundle returned by QuarorixApplication.getDataBundle, under
     * the key "DATA_BUNDLE" that restoreData reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Bundle dataBundle = QuarorixApplication.getDataBundle(this);
        dataBundle.putSerializable("USER_AUTH", userAuth);
        dataBundle.putSerializable("USER_DATA", userData);
        dataBundle.putSerializable("DEVICE_INFO_DATA_LIST", deviceInfoDataList);
        dataBundle.putSerializable("STOMP_INFO", stompInfo);
        dataBundle.putSerializable("THRESHOLDS", thresholdsMap);
        savedInstanceState.putBundle("DATA_BUNDLE", dataBundle);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the device pager from the current fields and passes this activity as the adapter's
     * callback target. It then moves to the preferred device if that device is in the list.
     */
    private void initFoobotsViewPager() {
        foobotsViewPager = (ViewPager) findViewById(R.id.main_view_pager);
        foobotsAdapter = new FoobotsPagerAdapter(getSupportFragmentManager(),
                foobotsViewPager,
                userAuth,
                deviceInfoDataList,
                stompInfo,
                thresholdsMap,
                this);
        foobotsViewPager.setAdapter(foobotsAdapter);
        // Keeps up to four pages on each side of the current one alive, so their fragments keep
        // loading data while off screen.
        foobotsViewPager.setOffscreenPageLimit(4);
        foobotsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Device names are shown only while a finger drags the pager; settling or idle
                // hides them.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    foobotsAdapter.showQuarorixNames();
                } else {
                    foobotsAdapter.hideQuarorixNames();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The new page may hold a dangerous reading, so the screen style is recomputed for
                // it before the adapter resets its display.
                updateDangerousStyle();
                foobotsAdapter.resetFoobotsDisplay();
            }
        });
        // Reopens the device stored as active in preferences. When it is not in the list, or there
        // is no list, the pager stays on page 0.
        if (selectedDeviceUuid != null && deviceInfoDataList != null) {
            for (DeviceInfoData deviceInfoData : deviceInfoDataList) {
                if (deviceInfoData.getUuid().equals(selectedDeviceUuid)) {
                    switchToQuarorix(deviceInfoData.getUuid());
                    return;
                }
            }
        }
    }

    /**
     * Never returns null. With no adapter, no current fragment, or no datapoint in that fragment,
     * it builds a placeholder stamped with the current time.
     */
    private Datapoint getCurrentDatapoint() {
        QuarorixFragment currentFragment = (foobotsAdapter != null) ? foobotsAdapter.getCurrentFragment() : null;
        Datapoint datapoint = (currentFragment != null) ? currentFragment.getCurrentDatapoint() : null;
        if (datapoint == null) datapoint = new Datapoint(Calendar.getInstance(), -1, null, null, 0, 0, 0);
        return datapoint;
    }

    /**
     * Used to know what sensor have been viewed
     */
    public Sensor getActiveSensor() {
        Log.e(TAG, "getActiveSensor");
        // Assumes a current fragment exists. Both callers in this class first check that
        // getGaugesFragment is non-null on that same fragment.
        return foobotsAdapter.getCurrentFragment().getGaugesFragment().getActiveSensor();
    }

    private void initRefreshLayout() {
        // The pull-down header is built in code: a centred white label over the full width.
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER);
        TextView textView = new TextView(this);
        textView.setText(getString(R.string.quarorix_blinking));
        textView.setTextColor(Color.WHITE);
        layout.addView(textView);

        ptrClassicFrameLayoutRefresh = (PtrClassicFrameLayout) findViewById(R.id.ptrFrameLayoutRefresh);
        // Horizontal drags between pager pages do not start a refresh.
        ptrClassicFrameLayoutRefresh.disableWhenHorizontalMove(true);
        ptrClassicFrameLayoutRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Refreshes only when the page index falls inside the device list. With three
                // devices, pages 0 to 2 refresh; a page index of 3 or more is skipped.
                if (foobotsViewPager.getCurrentItem() <= deviceInfoDataList.size() - 1) {
                    requestService.pullToRefresh(deviceInfoDataList.get(foobotsViewPager.getCurrentItem()), PULL_TO_REFRESH_TIMEOUT);
                }
                // The header is closed after one second, independent of how long the service's
                // refresh takes.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrClassicFrameLayoutRefresh.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is never blocked by the content's scroll position; setEnabled in
                // initData is the only gate.
                return true;
            }
        });
        ptrClassicFrameLayoutRefresh.setHeaderView(layout);
    }

    private void initSwipeDetection() {
        // The filter is fed by dispatchTouchEvent, so gestures are seen no matter which view they
        // start on.
        gestureDetector = new SimpleGestureFilter(this, new SimpleGestureFilter.SimpleGestureListener() {
            @Override
            public void onSwipe(int direction) {
                // direction 1: swipe up
                if (direction == 1) {
                    // Dereferences the current fragment without a check; the charts button handler
                    // checks it first.
                    GaugesFragment gaugesFragment = foobotsAdapter.getCurrentFragment().getGaugesFragment();
                    if (gaugesFragment != null) {
                        Sensor activeSensor = getActiveSensor();
                        MeasureType measureType = (activeSensor == null) ? null : activeSensor.getMeasureType();
                        // A null measure type becomes MeasureType.RAWL in goToChart, so a swipe
                        // with no active sensor still opens a chart.
                        goToChart(measureType, getCurrentDeviceInfoData().getUuid());
                    }
                }
            }

            @Override
            public void onDoubleTap() {
            }
        });
    }

    /**
     * Every touch of the screen passes here before a view takes it (the pages take all of theirs),
     * so the swipe filter sees each gesture whole, finger-up included, wherever it starts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    private void initRootLayoutEvents() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.main_activity_root);
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The root layout consumes every touch; only a finger-up counts as a click, which
                // keeps performClick paired with touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    return true;
                }

                return true;
            }
        });
    }

    /**
     * Used when the service reports a device error. The current page's fragment, if shown, is
     * popped from the back stack.
     */
    private void showNoQuarorixView() {
        addQuarorixLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.charts_button).setVisibility(View.GONE);
        if (foobotsAdapter != null && foobotsAdapter.getCurrentFragment() != null && foobotsAdapter.getCurrentFragment().isVisible()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    private void initSettingsButton() {
        View settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSettings();
            }
        });
    }

    private void initChatButton() {
        View chatButton = findViewById(R.id.chat_button);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every support tap is logged as a "click" event before the mail app opens.
                Bundle params = new Bundle();
                params.putString("action", "Go to support");
                firebaseAnalytics.logEvent("click", params);
                sendEmail();
            }
        });
    }

    /**
     * Opens a mail composer addressed to support. When a device page is showing, its uuid becomes
     * the subject.
     */
    public void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        // No subject is added before the pager exists or while no page is current.
        if (getCurrentDeviceInfoData() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, "uuid : " + getCurrentDeviceInfoData().getUuid());
        }

        startActivity(intent);

    }

    private void initAddQuarorixButton() {
        View addQuarorixButton = findViewById(R.id.add_quarorix_button);
        addQuarorixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SetupActivityOne.class);
                // An empty DeviceInfoData is passed, and the setup mode string tells the setup
                // screens that a new device is being added for a signed-in user.
                DeviceInfoData deviceInfoData = new DeviceInfoData();
                // Reads the credentials straight from the service, so the service must be
                // connected when this button is tapped.
                intent.putExtra("USER_AUTH", requestService.getUserData().getSerializable("USER_AUTH"));
                intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
                intent.putExtra("SETUP_MODE", "SETUP_MODE_ADD_QUARORIX_CONNECTED");
                startActivity(intent);
            }
        });
    }

    private void initChartsButton() {
        View chartsButton = findViewById(R.id.charts_button);
        // A swipe that starts on the charts button reaches the gesture filter through
        // dispatchTouchEvent; the button clicks only when the finger is lifted on it.
        chartsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("action", "Go to chart button");
                firebaseAnalytics.logEvent("click", params);

                // Nothing opens until the pager has a current page with a gauges fragment.
                if (foobotsAdapter.getCurrentFragment() != null) {
                    GaugesFragment gaugesFragment = foobotsAdapter.getCurrentFragment().getGaugesFragment();
                    if (gaugesFragment != null) {
                        Sensor activeSensor = getActiveSensor();
                        MeasureType measureType = (activeSensor == null) ? null : activeSensor.getMeasureType();
                        goToChart(measureType, getCurrentDeviceInfoData().getUuid());
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        Intent requestServiceIntent = new Intent(this, RequestService.class);
        // Each resume binds again, with BIND_AUTO_CREATE starting the service if needed.
        // Connection callbacks then fire on the connection object shared with onDestroy's unbind.
        bindService(requestServiceIntent, mRequestServiceConnection, Context.BIND_AUTO_CREATE);

        // Refreshed here so that onUnauthorized compares against a username changed while this
        // screen was paused.
        sUserMail = Preferences.getPreference(this, "username");

        // Without a network connection the style update and notification replay are skipped until
        // a later resume.
        if (!Utils.checkConnection(this, true)) return;

        updateDangerousStyle();
        // Only after the pager exists. On the very first resume, notifications are replayed from
        // onUserInfo instead.
        if (foobotsAdapter != null && foobotsViewPager != null) {
            consumePendingNotifications();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The application data bundle is attached to the new intent, which then replaces the
        // current one.
        intent.putExtra("DATA_BUNDLE", QuarorixApplication.getDataBundle(this));
        // setIntent must come before saveNotification, because saveNotification reads the extras
        // through getIntent().
        setIntent(intent);
        if (intent.getAction() != null && intent.getAction().equals("com.dradevio.quarorix.gcm.CONSUME_NOTIFICATION")) {
            saveNotification();
        }
    }

    /**
     * Stores each notification payload string present in the intent under its own preference key.
     * Several kinds can be pending at once, and a newer payload of the same kind overwrites the
     * older one.
     */
    private void saveNotification() {
        Intent intent = getIntent();
        Bundle params = new Bundle();
        params.putString("action", "notification");
        firebaseAnalytics.logEvent("click", params);

        if (intent.hasExtra("com.dradevio.quarorix.gcm.POLLUTION_NOTIFICATION_EXTRA")) {
            Preferences.setPreference(this, "POLLUTION_NOTIFICATION", intent.getStringExtra("com.dradevio.quarorix.gcm.POLLUTION_NOTIFICATION_EXTRA"));
        }
        if (intent.hasExtra("com.dradevio.quarorix.gcm.LOCATION_NOTIFICATION_EXTRA")) {
            Preferences.setPreference(this, "LOCATION_NOTIFICATION", intent.getStringExtra("com.dradevio.quarorix.gcm.LOCATION_NOTIFICATION_EXTRA"));
        }
        if (intent.hasExtra("com.dradevio.quarorix.gcm.TOC_NOTIFICATION_EXTRA")) {
            Preferences.setPreference(this, "TOCTOC_NOTIFICATION", intent.getStringExtra("com.dradevio.quarorix.gcm.TOC_NOTIFICATION_EXTRA"));
        }
    }

    /**
     * Handles at most one pending notification per call, in the order location, then pollution,
     * then knock. For example, with both location and knock stored, this call handles location and
     * the knock waits for a later call.
     */
    private void consumePendingNotifications() {
        String locationNotificationJson = Preferences.getPreference(this, "LOCATION_NOTIFICATION");
        String pollutionNotificationJson = Preferences.getPreference(this, "POLLUTION_NOTIFICATION");
        String tocNotificationJson = Preferences.getPreference(this, "TOCTOC_NOTIFICATION");

        try {
            // An empty string counts as absent, the same as a missing preference.
            if ((locationNotificationJson != null) && !locationNotificationJson.equals("")) {
                LocationNotification locationNotification = new LocationNotification(locationNotificationJson);
                sUuid = locationNotification.getUuid();
                // The location edit dialog is requested for the notified device, and the pager
                // jumps to that device; the stored entry is then removed.
                editQuarorixLocation(sUuid);
                switchToQuarorix(sUuid);
                Preferences.removePreference(this, "LOCATION_NOTIFICATION");
            } else if ((pollutionNotificationJson != null) && !pollutionNotificationJson.equals("")) {
                PollutionNotification pollutionNotification = new PollutionNotification(pollutionNotificationJson);
                sUuid = pollutionNotification.getUuid();
                // If no device in the list matches, the stored pollution notification is deleted.
                // If one matches, the page switches and the chart opens, and the removePreference
                // call is not reached.
                if (!switchToQuarorix(pollutionNotification.getUuid())) {
                    Preferences.removePreference(this, "POLLUTION_NOTIFICATION");
                } else {
                    switchToQuarorix(sUuid);
                    goToChart(null, pollutionNotification.getUuid());
                }
            } else if ((tocNotificationJson != null) && !tocNotificationJson.equals("")) {
                TocTocNotification tocTocNotification = new TocTocNotification(tocNotificationJson);
                sUuid = tocTocNotification.getUuid();
                switchToQuarorix(sUuid);
                Preferences.removePreference(this, "TOCTOC_NOTIFICATION");
            }
        } catch (NullPointerException e) {
            String stackTrace = "";
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                stackTrace += stackTraceElement.toString() + "\n";
            }
            Log.w(TAG, "Missing information in notification payload: " + e.getMessage() + "\n" + stackTrace);
        }
    }

    /**
     * Returns null until the pager exists or while it has no current page; sendEmail relies on
     * that null.
     */
    private DeviceInfoData getCurrentDeviceInfoData() {
        if (foobotsAdapter != null) {
            QuarorixFragment quarorixFragment = foobotsAdapter.getCurrentFragment();
            if (quarorixFragment != null) return quarorixFragment.getDeviceInfoData();
        }
        return null;
    }

    /**
     * Uses the device's position in deviceInfoDataList as the pager page, so the adapter's pages
     * must follow the list order. With uuids [A, B, C] and uuid C, it jumps to page 2 without
     * animation and returns true; an unknown uuid returns false.
     */
    private boolean switchToQuarorix(String uuid) {
        int i = 0;
        for (DeviceInfoData deviceInfoData : deviceInfoDataList) {
            if (deviceInfoData.getUuid().equals(uuid)) {
                // A match still returns true when the pager has not been built yet, even though no
                // page changes.
                if (foobotsViewPager != null) foobotsViewPager.setCurrentItem(i, false);
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Fetches the device's stored location, then shows a LocationDialog preset with it. A chosen
     * location is saved locally and sent back with an edit request whose result is not observed.
     */
    private void editQuarorixLocation(final String uuid) {
        requestService.addRequestToQueue(new GetQuarorixLocationRequest(uuid, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... params) {
                final LocationData locationData = (LocationData) params[0];

                // The result arrives on the service thread; the dialog is built on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Locations.setCurrentLocation(locationData);
                        final LocationDialog locationDialog = new LocationDialog(MainActivity.this);
                        locationDialog.setOnLocationChangeListener(new LocationDialog.OnLocationChangeListener() {
                            @Override
                            public void onLocationChange(final LocationDialog dialog, String location) {
                                // The same LocationData object is updated and re-registered as
                                // current before the edit request is queued with it.
                                locationData.setLocation(location);
                                Locations.setCurrentLocation(locationData);
                                dialog.dismiss();
                                requestService.addRequestToQueue(new EditQuarorixLocationRequest(uuid, locationData, null));
                            }
                        });
                        locationDialog.show();
                        // Clearing these two window flags after show lets the dialog window take
                        // focus and the soft keyboard appear for its input.
                        locationDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    }
                });
            }

            @Override
            public void onFailure(Object... params) {
                Log.e(TAG, "editQuarorixLocation onFailure");
                ((Exception) params[0]).printStackTrace();
            }
        }));
    }

    /**
     * False when the datapoint has no global index, which keeps the normal style and theme.
     */
    private boolean isDangerous() {
        Datapoint datapoint = getCurrentDatapoint();
        if (datapoint == null) datapoint = new Datapoint(Calendar.getInstance(), -1, null, null, 0, 0, 0);
        if (datapoint.getGlobalIndex() == null) return false;
        return datapoint.getGlobalIndex().isDangerous();
    }

    private void updateDangerousStyle() {
        // Applies the dangerous or normal look to every view below the main layout that supports
        // it.
        DangerousStyleableHelper.updateViewDangerousStyleRecursive((RelativeLayoutDangerous) findViewById(R.id.main_relative_layout), isDangerous());
    }

    private void pullToRefresh() {
        foobotsAdapter.getCurrentFragment().pullToRefresh();
    }

    @Override
    public void onBackPressed() {
        try {
            boolean changed = foobotsAdapter.onBackPressed();
            Log.i("MainActivity", "onBackPressed {changed: " + changed + "}");
            if (!changed) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    /**
     * Opens the chart screen for a device with a slide-up transition. The chart receives the
     * current page's datapoint, even when the uuid names another device.
     */
    public void goToChart(MeasureType measureType, String uuid) {
        Intent intent = new Intent(this, ChartActivity.class);
        if (measureType == null) measureType = MeasureType.RAWL;
        intent.putExtra("USER_DATA", userData);
        // getDeviceInfoData returns null for an unknown uuid, and that null is put into the extra.
        intent.putExtra("DEVICE_INFO_DATA", getDeviceInfoData(uuid));
        intent.putExtra("MEASURE_TYPE", measureType);
        intent.putExtra("CURRENT_DATA_POINT", getCurrentDatapoint());

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * Linear search by uuid. The first match wins, and a null list gives null.
     */
    private DeviceInfoData getDeviceInfoData(String uuid) {
        if (deviceInfoDataList != null) {
            for (DeviceInfoData deviceInfoData : deviceInfoDataList) {
                if (deviceInfoData.getUuid().equals(uuid)) return deviceInfoData;
            }
        }
        return null;
    }

    /**
     * A pending location longer than one character is sent for NEW_QUARORIX_UUID first. Settings
     * open only after that edit succeeds. On either failure the pending preferences stay, so the
     * next tap tries again.
     */
    private void goToSettings() {
        Log.i(TAG, "GoToSettings");
        if ((Preferences.getPreference(this, "NEW_QUARORIX_LOCATION") != null) && (Preferences.getPreference(this, "NEW_QUARORIX_LOCATION").length() > 1)) {
            final String uuid = Preferences.getPreference(this, "NEW_QUARORIX_UUID");
            requestService.addRequestToQueue(new GetQuarorixLocationRequest(uuid, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... params) {
                    final LocationData locationData = (LocationData) params[0];

                    locationData.setLocation(Preferences.getPreference(MainActivity.this, "NEW_QUARORIX_LOCATION"));
                    Locations.setCurrentLocation(locationData);
                    // The edit is queued only after the current location has been read, so the
                    // request carries the server's other fields along with the new location.
                    requestService.addRequestToQueue(new EditQuarorixLocationRequest(uuid, locationData, new Request.RequestListener() {
                        @Override
                        public void onSuccess(Object... params) {
                            // The service saves its user data before the pending location
                            // preferences are cleared. Settings then open with the updated bundle.
                            requestService.saveUserData();
                            Preferences.setPreference(MainActivity.this, "NEW_QUARORIX_LOCATION", null);
                            Preferences.setPreference(MainActivity.this, "NEW_QUARORIX_UUID", null);

                            Bundle params1 = new Bundle();
                            params1.putString("action", "Go to settings");
                            firebaseAnalytics.logEvent("click", params1);
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            intent.putExtra("DATA_BUNDLE", QuarorixApplication.getDataBundle(MainActivity.this));
                            intent.putExtra("IS_DANGEROUS", isDangerous());
                            startActivityForResult(intent, RC_EDIT_SETTINGS);
                        }

                        @Override
                        public void onFailure(Object... params) {
                            Log.e(TAG, "editQuarorixLocation onFailure");
                            ((Exception) params[0]).printStackTrace();
                        }
                    }));
                }

                @Override
                public void onFailure(Object... params) {
                    Log.e(TAG, "GetQuarorixLocationRequest onFailure");
                    ((Exception) params[0]).printStackTrace();
                }
            }));
        } else {
            Bundle params = new Bundle();
            params.putString("action", "Go to settings");
            firebaseAnalytics.logEvent("click", params);
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("DATA_BUNDLE", QuarorixApplication.getDataBundle(this));
            intent.putExtra("IS_DANGEROUS", isDangerous());
            Log.e(TAG, "Starting settingsActivity");
            startActivityForResult(intent, RC_EDIT_SETTINGS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled settings screen, leaves the fields untouched.
        if (requestCode == RC_EDIT_SETTINGS && resultCode == SettingsActivity.RC_SETTINGS_EDITED) {
            saveEditedSettings(data);
            // Returns to the device marked active, which settings may have changed. If it is no
            // longer listed, the page stays where it was.
            if (selectedDeviceUuid != null && deviceInfoDataList != null) {
                for (DeviceInfoData deviceInfoData : deviceInfoDataList) {
                    if (deviceInfoData.getUuid().equals(selectedDeviceUuid)) {
                        switchToQuarorix(deviceInfoData.getUuid());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Copies the edited user and device data into the application data bundle. It also stores user
     * attributes there, which this activity does not keep in a field.
     */
    private void saveEditedSettings(Intent data) {
        Bundle dataBundle = QuarorixApplication.getDataBundle(this);
        dataBundle.putSerializable("USER_ATTRIBUTES", data.getSerializableExtra("USER_ATTRIBUTES"));
        dataBundle.putSerializable("USER_DATA", data.getSerializableExtra("USER_DATA"));
        dataBundle.putSerializable("DEVICE_INFO_DATA_LIST", data.getSerializableExtra("DEVICE_INFO_DATA_LIST"));
        // The fields too, which onSaveInstanceState writes back into the bundle.
        userData = (UserData) data.getSerializableExtra("USER_DATA");
        deviceInfoDataList = (ArrayList<DeviceInfoData>) data.getSerializableExtra("DEVICE_INFO_DATA_LIST");
        selectedDeviceUuid = Preferences.getPreference(this, "active_quarorix_uuid");
    }

    @Override
    public void onLastDataLoaded(final GaugesFragment gaugesFragment) {
        // Only the gauges of the page on screen restyle the activity. Off-screen pages finishing
        // their loads do not change the look.
        if (gaugesFragment == foobotsAdapter.getCurrentFragment().getGaugesFragment()) updateDangerousStyle();
    }

    @Override
    public void onDeviceInfoDataLoaded(DeviceInfoData deviceInfoData) {
        // Matches by MAC address, not uuid, and replaces only the first match; an unmatched device
        // is ignored. Because the adapter was given this same list, the adapter sees the change
        // too.
        for (int i = 0; i < deviceInfoDataList.size(); i++) {
            if (deviceInfoDataList.get(i).getMac().equals(deviceInfoData.getMac())) {
                deviceInfoDataList.set(i, deviceInfoData);
                break;
            }
        }
    }

    @Override
    public void onPullToRefreshEnd() {
        // currently does nothing
    }

    @Override
    public void onIndoorOutdoorChanged(boolean isIndoor) {
        // Charts are offered only for indoor devices; switching a device to outdoor hides the
        // button.
        findViewById(R.id.charts_button).setVisibility(isIndoor ? View.VISIBLE : View.GONE);
    }

    @Override
    public void performGeoLocationRequest(String deviceUuid, Request.RequestListener listener) {
        // Fragments send their network work through this activity, so requests share the service's
        // queue and the caller's listener receives the result.
        requestService.addRequestToQueue(new GetGeoLocationRequest(deviceUuid, listener));
    }

    @Override
    public void performGetBreezoMeterAQIRequest(GeoLocation geoLocation, String breezoMeterApiKey, Request.RequestListener listener) {
        // Same delegation for the air-quality lookup. The geolocation and key are passed through
        // unchanged.
        requestService.addRequestToQueue(new GetBreezoMeterAQIRequest(geoLocation, breezoMeterApiKey, listener));
    }
}
