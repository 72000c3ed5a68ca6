/*
 * Shows one device's latest air-quality readings on a main gauge, a rounded gauge, two small
 * gauges and two bubbles, with a details panel for the sensor the user taps. onResume binds to
 * RequestService. On connection the fragment listens for service events, fills the screen and
 * starts checking whether the device is upgrading. onUserInfo queues a home-task request whose
 * result supplies thresholds, the endpoint info and a first datapoint, then registers a device
 * data stream. Each stream callback updates deviceStatus and currentDatapoint, and
 * refreshSensorValues redraws the gauges from them. activeSensor, deviceStatus, currentDatapoint
 * and the QUARORIX_ISUPDATING flag are shared by every refresh path, and request callbacks reach
 * the views through the main-looper handler.
 */
package com.dradevio.quarorix.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.DeviceDataStreamListener;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.connection.requests.quarorix.LoadHomeTaskRequest;
import com.dradevio.quarorix.connection.requests.main.GetDeviceInfoDataRequest;
import com.dradevio.quarorix.connection.requests.main.GetDeviceUpgradingStateRequest;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.main.details.DetailsPanel;
import com.dradevio.quarorix.main.details.SensorDetailsPanelAdapter;
import com.dradevio.quarorix.main.gauge.GaugeOnTouchListener;
import com.dradevio.quarorix.main.gauge.GaugeZone;
import com.dradevio.quarorix.main.gauge.MainGauge;
import com.dradevio.quarorix.main.gauge.RoundedGauge;
import com.dradevio.quarorix.main.gauge.SmallGauge;
import com.dradevio.quarorix.model.CarbonDioxide;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.Humidity;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.model.ParticulateMatter;
import com.dradevio.quarorix.model.Temperature;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.model.VolatileCompound;
import com.dradevio.quarorix.model.WarmUpPeriod;
import com.dradevio.quarorix.view.TextViewDangerous;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GaugesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GaugesFragment extends Fragment {

    /**
     * Tag for every log call in this fragment.
     */
    private static final String TAG = "GaugesFragment";

    private static final String ARG_USER_AUTH = "USER_AUTH";
    /**
     * newInstance and onSaveInstanceState store the device under this key, and restoreData reads
     * it back.
     */
    private static final String ARG_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    /**
     * Holds the endpoint info in both the arguments bundle and the saved state.
     */
    private static final String ARG_STOMP_INFO = "STOMP_INFO";

    /**
     * restoreData does not read this key itself; it passes the whole bundle to Utils.fixThreshold.
     */
    public static final String ARG_THRESHOLDS_MAP = "THRESHOLDS_MAP";

    //
    // Data

    private DeviceInfoData deviceInfoData;
    /**
     * Replaced by args[2] of a successful LoadHomeTaskRequest and written out again in
     * onSaveInstanceState.
     */
    private StompEndPointInfo stompInfo;
    /**
     * The rounded-gauge setters divide a reading by this map's "pm", "voc" or "co2" maximum; if
     * the map or the entry is missing they divide by 1.
     */
    private MapThresholds thresholdsMap;
    /**
     * Passed as the last argument to every gauge setter. It starts true, and only the
     * upgrading-state response changes it: true while the device reports an upgrade, false
     * otherwise.
     */
    public Boolean QUARORIX_ISUPDATING = true;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; refreshSensorValues,
     * updateGaugeGlobalIndex and initStateMainScreen call it directly, so they require the service
     * to be bound.
     */
    private RequestService requestService;
    /**
     * Only pullToRefresh reads this copy, and it skips the call when the reference holds nothing.
     */
    private WeakReference<RequestService> weakRequestService = new WeakReference<>(null);

    //
    // Views

    private MainGauge mainGauge;
    private RoundedGauge roundedGauge;
    /**
     * The right gauge shows temperature (thermometer image) and the left gauge shows humidity
     * (drop image).
     */
    private SmallGauge rightSmallGauge, leftSmallGauge;
    /**
     * Visible only while the device is disconnected and no sensor is selected.
     */
    private TextView errorPanel;
    /**
     * Used to hide the panel; selectSensor looks the panel up again through getView before showing
     * it.
     */
    private DetailsPanel detailsPanel;
    private LoadingUpgradeDialog loadingUpgradeDialog;
    /**
     * linearLayoutUpdate is visible while the device reports that it is upgrading; the two bubbles
     * slide open when a sensor is selected.
     */
    private LinearLayout temperatureBubble, humidityBubble, linearLayoutUpdate;
    /**
     * Filled by refreshSensorValues with the formatted temperature and humidity.
     */
    private TextView temperatureBubbleText, humidityBubbleText;

    //
    // State

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reset to a placeholder in onCreate and onResume, and replaced by each incoming datapoint in
     * onLastDataLoaded.
     */
    private Datapoint currentDatapoint;
    /**
     * Null until the first status arrives. refreshSensorValues and the gauge setters treat null as
     * not connected, initStateSensor and onDeviceStatusLoaded treat it as disconnected, and
     * selectSensor treats only an explicit DISCONNECTED as disconnected.
     */
    private DeviceStatus deviceStatus;
    /**
     * Null means the overview with the small gauges; non-null means the details panel for that
     * sensor.
     */
    private Sensor activeSensor;
    /**
     * Records whether the bubbles were last animated open, so the close animation on disconnection
     * runs only after an open.
     */
    private boolean bubbleDisplayed;

    /**
     * The hosting context set in onAttach; every notification checks get() for null before calling
     * it.
     */
    private WeakReference<StompService.Listener> listener = new WeakReference<>(null);

    /**
     * Non-null while a device-info request is pending, so updateDeviceInfoData queues at most one
     * at a time; both callbacks clear it.
     */
    private GetDeviceInfoDataRequest getDeviceInfoDataRequest;

    /**
     * A HashSet, so adding the same listener twice still notifies it once per datapoint.
     */
    private Set<StompService.OnLastDataLoadedListener> onLastDataLoadedListeners = new HashSet<>();

    /**
     * The timer posts its polls here, and onPause removes any that are still pending.
     */
    private Handler handlerLoading = new Handler();
    /**
     * Non-null only while upgrade polling is scheduled; startTimer and stopTimer use the null
     * check as the on/off state.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Connects this fragment to RequestService for the span between onResume and onPause.
     */
    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getDeviceInfoData() must already be set from the arguments or the saved state,
            // because the log line dereferences it.
            Log.e(TAG, "Bound to request service for " + getDeviceInfoData().getName());

            // We've bound to RequestService, cast the IBinder and get the RequestService instance
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            // The cast works only for a LocalBinder, which is handed out when the service runs in
            // the same process.
            requestService = binder.getService();
            // Refreshes the weak copy on every connection so pullToRefresh reaches the current
            // service instance.
            weakRequestService = new WeakReference<>(requestService);

            // initiate listeners
            requestService.startListening(mRequestServiceListener);

            //
            // UI
            initStateMainScreen();
            // Starts the first upgrading-state check; its answer starts or stops the 5-second
            // polling timer.
            startLoadingUpgradingDialog(getContext());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the bound service's process goes away unexpectedly, not when
            // unbindService is called in onPause.
            Log.e(TAG, "Unbound to request service");

            //
            // Service
            requestService.unregisterDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            // Drops the service listener after the data stream is unregistered, then clears the
            // reference so later code sees the service as gone.
            requestService.stopListening(mRequestServiceListener);
            requestService = null;
        }
    };

    /**
     * Receives service-wide events; only onUserInfo does work, and the network callbacks only log.
     */
    private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {
        @Override
        public void onUserInfo() {
            // Posts to the main looper so the screen update and the queued request start on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initStateMainScreen();

                    // On success args[1] holds the thresholds, args[2] the endpoint info and
                    // args[3] the datapoint strip; args[0] is not read.
                    requestService.addRequestToQueue(new LoadHomeTaskRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                        @Override
                        public void onSuccess(final Object... args) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, Thread.currentThread().getId() + " > received device data for " + deviceInfoData.getUuid());
                                    thresholdsMap = (MapThresholds) args[1];
                                    stompInfo = (StompEndPointInfo) args[2];
                                    DatapointStrip dp = (DatapointStrip) args[3];

                                    List<List<Number>> datapoints = dp.getDatapoints();
                                    // An empty strip leaves the placeholder datapoint and the
                                    // current status in place, but the stream is still registered
                                    // below.
                                    if (!datapoints.isEmpty()) {
                                        List<Number> values = datapoints.get(0);
                                        // The status is set to OK before the datapoint is applied,
                                        // so refreshSensorValues takes its connected branch and
                                        // fills the gauges.
                                        onDeviceStatusLoaded(DeviceStatus.OK);
                                        Datapoint lastDatapoint = new Datapoint(dp, values);
                                        onLastDataLoaded(lastDatapoint);
                                        Log.i(TAG, "> first datapoint for " + deviceInfoData.getUuid() + " : " + lastDatapoint);
                                    }
                                    // register listeners
                                    requestService.registerDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
                                }


                            });
                        }

                        @Override
                        public void onFailure(Object... args) {
                            // On failure the stream is still registered so later live data can
                            // arrive. The screen is redrawn from whatever datapoint is current,
                            // and the network is flagged unavailable.
                            Log.i(TAG, "failed to load HomeTask for " + deviceInfoData.getUuid());
                            // register listeners
                            requestService.registerDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
                            // With the placeholder datapoint this may return early, because
                            // refreshSensorValues needs all five readings to be non-null.
                            refreshSensorValues();

                            requestService.setNetworkAvailability(false);
                            Utils.checkConnection(getContext(), false);
                        }
                    }));
                }
            });
        }

        // No device-container handling is done on this screen.
        @Override
        public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {

        }

        @Override
        public void onNetworkConnectionLost() {
            Log.e(TAG, "Network connection lost /!\\");
        }

        @Override
        public void onNetworkConnectionBack() {
            Log.e(TAG, "Network connection back");
        }
    };


    /**
     * Data stream events for this device; each one updates the status and, for data, the current
     * datapoint.
     */
    private DeviceDataStreamListener mDeviceDataStreamListener = new DeviceDataStreamListener() {

        @Override
        public void onDeviceStatus(DeviceStatus status) {
            // Passes the status straight to onDeviceStatusLoaded, which also updates the error
            // panel and the gauges.
            onDeviceStatusLoaded(status);
        }

        @Override
        public void onDeviceDatapoint(Datapoint datapoint) {
            // Any datapoint marks the device OK first, so the refresh that follows shows values
            // rather than placeholders.
            onDeviceStatusLoaded(DeviceStatus.OK);
            Log.i(TAG, ">> datapoint = Name : " + deviceInfoData.getName() + " // value : " + datapoint.getGlobalIndex() +
                    " // temp : " + datapoint.getTemperature() + " // hum : " + datapoint.getHumidity() +
                    " // co2 : " + datapoint.getCarbonDioxide() + " // particule : " + datapoint.getParticulateMatter() +
                    " // volatile : " + datapoint.getVolatileCompound());
            onLastDataLoaded(datapoint);
        }

        @Override
        public void onDevicePullToRefresh(Datapoint datapoint) {
            Log.i(TAG, "" + Thread.currentThread().getId() + " > onDevicePullToRefresh(" + datapoint + ") for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
            // A pull-to-refresh result is handled exactly like a live datapoint.
            onDeviceDatapoint(datapoint);
        }

        @Override
        public void onDevicePullToRefreshFail(Error error) {
            // A failed refresh marks the device disconnected and then tells the host that the
            // refresh has ended.
            onDeviceStatusLoaded(DeviceStatus.DISCONNECTED);
            onPullToRefreshEnd();
        }

        @Override
        public void onDeviceWarmUpMessage(DeviceInitPeriod period) {
            Log.i(TAG, "" + Thread.currentThread().getId() + " > onWarmUpMessage()");
            Log.i(TAG, "onWarmUpMessage DeviceInitPeriod: " + period.uuid + period);
            // Updates the countdown fields on deviceInfoData and rebuilds the active sensor's
            // details.
            updateDeviceInitPeriod(period);
        }
    };

    /**
     * The framework recreates fragments through this no-argument constructor, so state has to
     * travel in the arguments bundle instead.
     */
    public GaugesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param userAuth      User auth bean.
     * @param deviceInfo    Device info bean.
     * @param stompInfo     Stomp info bean.
     * @param thresholdsMap Thresholds map bean.
     * @return A new instance of fragment GaugesFragment.
     */
    public static GaugesFragment newInstance(UserAuthentication userAuth, DeviceInfoData deviceInfo, StompEndPointInfo stompInfo, MapThresholds thresholdsMap) {
        GaugesFragment fragment = new GaugesFragment();
        // Each bean must be Serializable to go into the bundle; restoreData reads them back after
        // recreation.
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER_AUTH, userAuth);
        args.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfo);
        args.putSerializable(ARG_STOMP_INFO, stompInfo);
        args.putSerializable(ARG_THRESHOLDS_MAP, thresholdsMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Gives currentDatapoint a value before any reading arrives, so code that dereferences it
        // does not meet null.
        currentDatapoint = new Datapoint(Calendar.getInstance(), -1, null, null, 0f, 0, 0);
        // On first creation the fields come from the arguments; after recreation they come from
        // what onSaveInstanceState wrote under the same keys.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }
    }

    private void initData() {
        // Without arguments the device, endpoint and threshold fields all stay null.
        if (getArguments() != null) {
            restoreData(getArguments());
        }
    }

    private void restoreData(Bundle b) {
        deviceInfoData = (DeviceInfoData) b.getSerializable(ARG_DEVICE_INFO_DATA);
        stompInfo = (StompEndPointInfo) b.getSerializable(ARG_STOMP_INFO);
        // The thresholds come from Utils.fixThreshold given the whole bundle, not from a direct
        // lookup of ARG_THRESHOLDS_MAP.
        thresholdsMap = Utils.fixThreshold(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_gauges, container, false);
        //
        // Views

        mainGauge = (MainGauge) v.findViewById(R.id.main_gauge);
        // Switches the main gauge to advanced mode right after inflation, before any value is set.
        mainGauge.setAdvancedMode(true);
        roundedGauge = (RoundedGauge) v.findViewById(R.id.rounded_gauge);
        rightSmallGauge = (SmallGauge) v.findViewById(R.id.small_gauge_temperature);
        leftSmallGauge = (SmallGauge) v.findViewById(R.id.small_gauge_humidity);
        errorPanel = (TextView) v.findViewById(R.id.disconnection_error_panel);
        detailsPanel = (DetailsPanel) v.findViewById(R.id.indoor_details_panel);
        linearLayoutUpdate = (LinearLayout) v.findViewById(R.id.linearLayoutUpdate);
        temperatureBubble = (LinearLayout) v.findViewById(R.id.temperature_bubble);
        // The bubble text views are looked up inside their own bubble layouts.
        temperatureBubbleText = (TextView) temperatureBubble.findViewById(R.id.temperature_bubble_text);
        humidityBubble = (LinearLayout) v.findViewById(R.id.humidity_bubble);
        humidityBubbleText = (TextView) humidityBubble.findViewById(R.id.humidity_bubble_text);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach");
        // The host must implement StompService.Listener; any other context fails fast with a
        // RuntimeException.
        if (!(context instanceof StompService.Listener)) {
            throw new RuntimeException(context.toString() + " must implement GaugesFragment.Listener");
        }
        // Held weakly, so the fragment does not keep the host alive.
        listener = new WeakReference<>((StompService.Listener) context);
    }

    /**
     * Shows the PM reading as a percentage of its threshold maximum. For example, a reading of 25
     * with a maximum of 50 gives a ratio of 0.5 and a gauge value of 50. With no "pm" entry the
     * divisor is 1, so the same reading gives 2500.
     */
    private void setParticulateMatterValueToRoundedGauge() {
        ParticulateMatter particulateMatter = currentDatapoint.getParticulateMatter();
        // With no status or a DISCONNECTED status, the gauge shows 0 and "..." but keeps the unit
        // label.
        if (deviceStatus != null && deviceStatus != DeviceStatus.DISCONNECTED) {
            float ratio = particulateMatter.getValue().floatValue() / (thresholdsMap != null && thresholdsMap.get("pm") != null ? thresholdsMap.get("pm").getMaximum().floatValue() : 1f);
            float gaugeValue = ratio * 100f;
            roundedGauge.setValue(gaugeValue, particulateMatter.toString(), getResources().getString(particulateMatter.getUnitTextId()), QUARORIX_ISUPDATING);
        } else {
            roundedGauge.setValue(0f, "...", getResources().getString(particulateMatter.getUnitTextId()), QUARORIX_ISUPDATING);
        }
    }

    /**
     * Same calculation for volatile compounds against the "voc" maximum. For example, 300 against
     * a maximum of 600 gives 50.
     */
    private void setVolatileCompoundsValueToRoundedGauge() {
        VolatileCompound volatileCompound = currentDatapoint.getVolatileCompound();
        if (deviceStatus != null && deviceStatus != DeviceStatus.DISCONNECTED) {
            float ratio = volatileCompound.getValue().floatValue() / (thresholdsMap != null && thresholdsMap.get("voc") != null ? thresholdsMap.get("voc").getMaximum().floatValue() : 1f);
            float gaugeValue = ratio * 100f;
            roundedGauge.setValue(gaugeValue, volatileCompound.toString(), getResources().getString(volatileCompound.getUnitTextId()), QUARORIX_ISUPDATING);
        } else {
            roundedGauge.setValue(0f, "...", getResources().getString(volatileCompound.getUnitTextId()), QUARORIX_ISUPDATING);
        }
    }

    /**
     * Same calculation against the "co2" maximum. Only the label is capped: 2450 shows "2000+",
     * while the gauge value is still 2450 divided by the maximum times 100.
     */
    private void setCarbonDioxideValueToRoundedGauge() {
        CarbonDioxide carbonDioxide = currentDatapoint.getCarbonDioxide();
        if (deviceStatus != null && deviceStatus != DeviceStatus.DISCONNECTED) {
            float ratio = (carbonDioxide.getValue().floatValue() / (thresholdsMap != null && thresholdsMap.get("co2") != null ? thresholdsMap.get("co2").getMaximum().floatValue() : 1f));
            float gaugeValue = (ratio * 100f);
            // Only this setter checks isAdded before drawing; when the fragment is detached the
            // connected branch does nothing.
            if (isAdded()) {
                roundedGauge.setValue(gaugeValue, carbonDioxide.getValue().intValue() > 2000 ? "2000+" : carbonDioxide.toString(), getResources().getString(carbonDioxide.getUnitTextId()), QUARORIX_ISUPDATING);
            }
        } else {
            roundedGauge.setValue(0f, "...", getResources().getString(carbonDioxide.getUnitTextId()), QUARORIX_ISUPDATING);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One listener is shared by both gauges, so a tap on either gauge resolves to the same
        // zones.
        final GaugeOnTouchListener gaugeOnTouchListener = new GaugeOnTouchListener();
        gaugeOnTouchListener.setListener(new GaugeOnTouchListener.OnZoneSelectedListener() {
            @Override
            public void onZoneSelected(GaugeZone zone) {
                // Each branch draws the rounded gauge first and then selects the sensor. Tapping
                // the zone of the sensor that is already active deselects it, because selectSensor
                // toggles it off.
                if (zone == GaugeZone.LEFT) {
                    setParticulateMatterValueToRoundedGauge();
                    selectSensor(Sensor.PARTICULATE_MATTER);
                } else if (zone == GaugeZone.RIGHT) {
                    setVolatileCompoundsValueToRoundedGauge();
                    selectSensor(Sensor.VOLATILE_COMPOUNDS);
                } else if (zone == GaugeZone.BOTTOM) {
                    setCarbonDioxideValueToRoundedGauge();
                    selectSensor(Sensor.CARBON_DIOXIDE);
                } else if (zone == GaugeZone.CENTER) {
                    updateGaugeGlobalIndex();
                    selectSensor(Sensor.GLOBAL_INDEX);
                } else {
                    // A tap outside all zones shows the global index again and returns to the
                    // overview.
                    Log.i(TAG, "click on nowhere");
                    updateGaugeGlobalIndex();
                    selectSensor(null);
                }
            }
        });
        mainGauge.setOnTouchListener(gaugeOnTouchListener);
        roundedGauge.setOnTouchListener(gaugeOnTouchListener);
        // Leaves touch handling to the gauge listeners rather than to the root view.
        view.setClickable(false);

        rightSmallGauge.setImage(R.drawable.thermometer);
        // Placeholder text until the first datapoint fills the small gauges.
        rightSmallGauge.setText("…", QUARORIX_ISUPDATING);
        leftSmallGauge.setImage(R.drawable.drop);
        leftSmallGauge.setText("…", QUARORIX_ISUPDATING);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Discards readings from before the pause; the next home-task result or stream datapoint
        // replaces the placeholder.
        currentDatapoint = new Datapoint(Calendar.getInstance(), -1, null, null, 0f, 0, 0);

        if (mainGauge != null) {
            // Reloads the gauge wording on each resume, before any value is drawn.
            mainGauge.refreshWordingsLanguage();
        }
        updateGaugeGlobalIndex();
        // Closes any open sensor; selectSensor returns at once when none is active.
        selectSensor(null);

        // Bind to request service
        getContext().bindService(new Intent(getContext(), RequestService.class), mRequestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        // stop listening to requestesrvice requests
        if (requestService != null) {
            // The service may not be bound yet if onPause comes before onServiceConnected.
            requestService.stopListening(mRequestServiceListener);
        }
        // unbind from requestservice
        getContext().unbindService(mRequestServiceConnection);
        // The upgrade checks stop while away; onServiceConnected starts them again on resume.
        stopTimer();
        // Drops any upgrade checks already posted by the timer, so none run while the fragment is
        // paused.
        handlerLoading.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    private void updateDangerousStyle() {
        // Requires the current datapoint to have a global index, because isDangerous is called on
        // it without a check.
        boolean dangerous = getCurrentDatapoint().getGlobalIndex().isDangerous();
        mainGauge.setDangerous(dangerous);
        roundedGauge.setDangerous(dangerous);
        rightSmallGauge.setDangerous(dangerous);
        leftSmallGauge.setDangerous(dangerous);
        // The error panel is a TextViewDangerous, so it is fetched from the root view and cast to
        // reach setDangerous.
        if (getView() != null) {
            ((TextViewDangerous) getView().findViewById(R.id.disconnection_error_panel)).setDangerous(dangerous);
        }
    }

    /**
     * Returns false when nothing changes or a sensor becomes active, and true when the overview is
     * shown; closeHelp passes this on as "should consume". needsPadding is true only when
     * switching between the overview and a sensor: null to PM is true, PM to VOC is false, and PM
     * to null is true.
     */
    private boolean selectSensor(Sensor sensor) {
        if (sensor == null && this.activeSensor == null) {
            return false;
        }

        Log.i(TAG, "selectSensor(active=" + this.activeSensor + ", new=" + sensor + ")");
        // Selecting the active sensor again acts as a toggle and closes it.
        if (this.activeSensor == sensor) {
            sensor = null;
        }
        initStateSensor(sensor, this.activeSensor != sensor && ((this.activeSensor == null) || (this.activeSensor != null && sensor == null)));
        this.activeSensor = sensor;
        // Highlights the zone that matches the new sensor, or NONE for the overview.
        mainGauge.setActiveZone(getMainGaugeZone(sensor));
        if (sensor != null) {
            // A fresh adapter is built on every selection from the current datapoint and device
            // info, so the details reflect the latest values.
            if (getView() != null) {
                DetailsPanel detailsPanel = (DetailsPanel) getView().findViewById(R.id.indoor_details_panel);
                detailsPanel.setAdapter(SensorDetailsPanelAdapter.buildAdapter(sensor, this, currentDatapoint, deviceInfoData));
                detailsPanel.setVisibility(View.VISIBLE);
            }
            // Fetches newer device info whenever a sensor is shown; a change in warm-up type
            // re-selects the sensor.
            updateDeviceInfoData();
            errorPanel.setVisibility(View.GONE);
            leftSmallGauge.setVisibility(View.GONE);
            rightSmallGauge.setVisibility(View.GONE);
            return false;
        } else {
            detailsPanel.setVisibility(View.GONE);
            // Here only an explicit DISCONNECTED hides values; a null status leaves the gauges as
            // they are.
            boolean disconnected = deviceStatus != null && deviceStatus == DeviceStatus.DISCONNECTED;
            errorPanel.setVisibility(disconnected ? View.VISIBLE : View.GONE);
            if (disconnected) {
                roundedGauge.setValue(0, "...", "...", QUARORIX_ISUPDATING);
                rightSmallGauge.setText("...", QUARORIX_ISUPDATING);
                leftSmallGauge.setText("...", QUARORIX_ISUPDATING);
                rightSmallGauge.setValue(0, QUARORIX_ISUPDATING);
                leftSmallGauge.setValue(0, QUARORIX_ISUPDATING);
                mainGauge.setLeftValue(null, QUARORIX_ISUPDATING);
                mainGauge.setRightValue(null, QUARORIX_ISUPDATING);
                mainGauge.setBottomValue(null, QUARORIX_ISUPDATING);
            }
            // Overrides the INVISIBLE that initStateSensor set, making the small gauges visible
            // again on the overview.
            leftSmallGauge.setVisibility(View.VISIBLE);
            rightSmallGauge.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * Queues a device-info request only when none is pending, so repeated selections do not stack
     * requests.
     */
    private void updateDeviceInfoData() {
        if (getDeviceInfoDataRequest == null) {
            getDeviceInfoDataRequest = new GetDeviceInfoDataRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... args) {
                    Log.i(TAG, "GetDeviceInfoDataRequest success");
                    // On success args[0] holds the updated DeviceInfoData.
                    final DeviceInfoData deviceInfoData = (DeviceInfoData) args[0];
                    // Rebuilding the details touches views, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceInfoDataLoaded(deviceInfoData);
                        }
                    });
                    // Cleared after the UI update is posted, so a new request can be queued even
                    // before that update runs.
                    getDeviceInfoDataRequest = null;
                }

                @Override
                public void onFailure(Object... args) {
                    // On failure args[0] holds the exception; clearing the field allows a retry on
                    // the next selection.
                    Exception e = (Exception) args[0];
                    Log.e(TAG, "GetDeviceInfoDataRequest error: " + e);
                    e.printStackTrace();
                    getDeviceInfoDataRequest = null;
                }
            });

            requestService.addRequestToQueue(getDeviceInfoDataRequest);
        }
    }

    /**
     * Compares the warm-up type before and after the swap for the active sensor's measure type,
     * which is null on the overview. Only a change in type rebuilds the details, but the host is
     * notified every time.
     */
    private void onDeviceInfoDataLoaded(DeviceInfoData deviceInfoData) {
        MeasureType measureType = activeSensor != null ? activeSensor.getMeasureType() : null;
        WarmUpPeriod oldWarmUpPeriod = WarmUpPeriod.getFromDeviceInfo(this.deviceInfoData, measureType);
        WarmUpPeriod newWarmUpPeriod = WarmUpPeriod.getFromDeviceInfo(deviceInfoData, measureType);
        this.deviceInfoData = deviceInfoData;
        if (oldWarmUpPeriod.getType() != newWarmUpPeriod.getType()) {
            refreshSensorDetails();
        }
        notifyDeviceInfoDataLoaded();
    }

    /**
     * Deselects and then re-selects to rebuild the details adapter. Both calls animate the
     * bubbles, and the re-select queues another device-info request.
     */
    private void refreshSensorDetails() {
        if (activeSensor != null) {
            Sensor currentSensor = this.activeSensor;
            selectSensor(null);
            selectSensor(currentSensor);
        }
    }

    /**
     * The host may already be gone because it is held weakly; in that case nothing is notified.
     */
    private void notifyDeviceInfoDataLoaded() {
        if (listener.get() != null) {
            listener.get().onDeviceInfoDataLoaded(deviceInfoData);
        }
    }

    /**
     * Null, or any sensor not listed, maps to NONE, which leaves no zone highlighted.
     */
    private static GaugeZone getMainGaugeZone(Sensor sensor) {
        GaugeZone gaugeZone = GaugeZone.NONE;
        if (sensor != null) {
            switch (sensor) {
                case PARTICULATE_MATTER: {
                    gaugeZone = GaugeZone.LEFT;
                    break;
                }
                case VOLATILE_COMPOUNDS: {
                    gaugeZone = GaugeZone.RIGHT;
                    break;
                }
                case CARBON_DIOXIDE: {
                    gaugeZone = GaugeZone.BOTTOM;
                    break;
                }
                case GLOBAL_INDEX: {
                    gaugeZone = GaugeZone.CENTER;
                    break;
                }
            }
        }
        return gaugeZone;
    }

    /**
     * Fills the small gauges from currentDatapoint when temperature or humidity are present, hides
     * both bubbles and applies the dangerous style. Exceptions are logged and not rethrown, so
     * onServiceConnected and onUserInfo carry on.
     */
    private void initStateMainScreen() {
        try {
            Log.i(TAG, "initMainScreen for Quarorix " + deviceInfoData.getName());
            if (currentDatapoint != null && currentDatapoint.getTemperature() != null && currentDatapoint.getTemperature().getValue() != null) {
                rightSmallGauge.setValue(currentDatapoint.getTemperature().getValue().doubleValue(), QUARORIX_ISUPDATING);
                if (getContext() != null) {
                    // The temperature text uses the service's current unit, which is why this runs
                    // only after the service is bound.
                    rightSmallGauge.setText(currentDatapoint.getTemperature().toStringWithUnit(requestService.getTemperatureUnit(), getContext()), QUARORIX_ISUPDATING);
                }
            }
            if (currentDatapoint != null && currentDatapoint.getHumidity() != null && currentDatapoint.getHumidity().getValue() != null) {
                leftSmallGauge.setValue(currentDatapoint.getHumidity().getValue().intValue(), QUARORIX_ISUPDATING);
                if (getContext() != null) {
                    leftSmallGauge.setText(currentDatapoint.getHumidity().toStringWithUnit(getContext()), QUARORIX_ISUPDATING);
                }
            }
            // The bubbles start hidden; initStateSensor animates them once a sensor is selected.
            humidityBubble.setVisibility(View.INVISIBLE);
            temperatureBubble.setVisibility(View.INVISIBLE);
            updateDangerousStyle();
        } catch (Exception e) {
            Log.i(TAG, "initStateMainScreen failed with exception " + e + " at ");
            e.printStackTrace();
        }
    }

    /**
     * Without a context the method returns before any animation or visibility change.
     */
    private void initStateSensor(Sensor sensor, boolean needsPadding) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // An unknown status counts as disconnected here
        boolean disconnected = deviceStatus == null || deviceStatus == DeviceStatus.DISCONNECTED;
        if (needsPadding) {
            // When disconnected, the bubbles are only closed, and only if they were open; they are
            // never opened.
            if (bubbleDisplayed && disconnected) {
                Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.translate_close_temperature);
                Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.translate_close_humidity);
                temperatureBubble.startAnimation(anim1);
                humidityBubble.startAnimation(anim2);
                bubbleDisplayed = false;
            } else if (!disconnected) {
                // When connected, selecting a sensor opens the bubbles and returning to the
                // overview closes them, and bubbleDisplayed records which happened.
                Animation anim1 = AnimationUtils.loadAnimation(context, sensor != null ? R.anim.translate_open_temperature : R.anim.translate_close_temperature);
                Animation anim2 = AnimationUtils.loadAnimation(context, sensor != null ? R.anim.translate_open_humidity : R.anim.translate_close_humidity);
                temperatureBubble.startAnimation(anim1);
                humidityBubble.startAnimation(anim2);
                bubbleDisplayed = (sensor != null);
            }
        }
        // INVISIBLE keeps the layout space; selectSensor then switches these to GONE or VISIBLE.
        rightSmallGauge.setVisibility(sensor != null ? View.INVISIBLE : View.VISIBLE);
        leftSmallGauge.setVisibility(sensor != null ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Redraws every gauge from currentDatapoint, and returns without change unless all five
     * readings are present.
     */
    public void refreshSensorValues() {
        if (currentDatapoint.getTemperature() == null || currentDatapoint.getHumidity() == null ||
                currentDatapoint.getCarbonDioxide() == null || currentDatapoint.getVolatileCompound() == null ||
                currentDatapoint.getParticulateMatter() == null) {
            return;
        }

        // Right bubble
        temperatureBubbleText.setText(currentDatapoint.getTemperature().toStringWithUnit(requestService.getTemperatureUnit(), getContext()));
        // Left bubble
        humidityBubbleText.setText(currentDatapoint.getHumidity().toStringWithUnit(getContext()));

        // Connected means a known status other than DISCONNECTED; anything else shows empty
        // placeholders.
        if (deviceStatus != null && deviceStatus != DeviceStatus.DISCONNECTED) {
            // The rounded gauge follows the selected sensor, and the global index is shown when
            // none is selected or the global index itself is.
            if (activeSensor == null || activeSensor == Sensor.GLOBAL_INDEX) {
                updateGaugeGlobalIndex();
            } else {
                if (activeSensor == Sensor.PARTICULATE_MATTER) {
                    setParticulateMatterValueToRoundedGauge();
                } else if (activeSensor == Sensor.VOLATILE_COMPOUNDS) {
                    setVolatileCompoundsValueToRoundedGauge();
                } else if (activeSensor == Sensor.CARBON_DIOXIDE) {
                    setCarbonDioxideValueToRoundedGauge();
                }
            }
            // Other gauges
            mainGauge.setBottomValue(currentDatapoint.getCarbonDioxide(), QUARORIX_ISUPDATING);
            // The three outer zones of the main gauge always show their own readings, whichever
            // sensor is selected.
            mainGauge.setRightValue(currentDatapoint.getVolatileCompound(), QUARORIX_ISUPDATING);
            mainGauge.setLeftValue(currentDatapoint.getParticulateMatter(), QUARORIX_ISUPDATING);
            // Temperature is passed as a double and humidity as an int, so 45.7 % humidity is
            // drawn as 45.
            rightSmallGauge.setValue(currentDatapoint.getTemperature().getValue().doubleValue(), QUARORIX_ISUPDATING);
            rightSmallGauge.setText(currentDatapoint.getTemperature().toStringWithUnit(requestService.getTemperatureUnit(), getContext()), QUARORIX_ISUPDATING);
            leftSmallGauge.setValue(currentDatapoint.getHumidity().getValue().intValue(), QUARORIX_ISUPDATING);
            leftSmallGauge.setText(currentDatapoint.getHumidity().toStringWithUnit(getContext()), QUARORIX_ISUPDATING);
        } else {
            // Disconnected branch: freshly built model objects supply the placeholder texts, and
            // the small gauge values are not reset here.
            updateGaugeGlobalIndex();
            // Other gauges
            mainGauge.setBottomValue(new CarbonDioxide(), QUARORIX_ISUPDATING);
            mainGauge.setRightValue(new VolatileCompound(), QUARORIX_ISUPDATING);
            mainGauge.setLeftValue(new ParticulateMatter(), QUARORIX_ISUPDATING);
            rightSmallGauge.setText(new Temperature().toStringWithUnit(getContext()), QUARORIX_ISUPDATING);
            leftSmallGauge.setText(new Humidity().toStringWithUnit(getContext()), QUARORIX_ISUPDATING);
        }
    }

    /**
     * Shows the global index on the rounded gauge with its adjective, or 0 and "..." when not
     * connected.
     */
    private void updateGaugeGlobalIndex() {
        if (currentDatapoint == null) {
            return;
        }
        if (deviceStatus != null && deviceStatus != DeviceStatus.DISCONNECTED) {
            String adjective = getAdjectiveFromGlobalIndex();
            // Negative indexes show "...", and others are capped at 100, so 130 shows "100" and 42
            // shows "42".
            String gaugeText = String.valueOf(currentDatapoint.getGlobalIndex().getValue().intValue() >= 0 ? Math.min(currentDatapoint.getGlobalIndex().getValue().intValue(), 100) : "...");
            // The gauge value is capped at 100 but has no lower bound, so an index of 130 draws
            // 100 and -1 draws -1.
            float gaugeValue = Math.min(currentDatapoint.getGlobalIndex().getValue().intValue(), 100f);
            roundedGauge.setValue(gaugeValue, gaugeText, adjective, QUARORIX_ISUPDATING);
            // A connected redraw marks the network available again, undoing the flag set when the
            // home task fails.
            requestService.setNetworkAvailability(true);
            Utils.checkConnection(getContext(), false);
        } else {
            roundedGauge.setValue(0f, "...", "...", QUARORIX_ISUPDATING);
        }
    }

    /**
     * Maps the capped index to a word: up to 25 is great, up to 50 good, up to 75 fair and above
     * that poor. For example, 40 gives good and 130, capped to 100, gives poor.
     */
    private String getAdjectiveFromGlobalIndex() {
        if (currentDatapoint == null) {
            return "...";
        }
        float value = Math.min(currentDatapoint.getGlobalIndex().getValue().intValue(), 100f);
        // -1 gives "..." instead of a word.
        if (value == -1) {
            return "...";
        }
        else if (getActivity() != null) {
            if (value <= 25) {
                return getString(R.string.gauge_adjective_great);
            } else if (value <= 50) {
                return getString(R.string.gauge_adjective_good);
            } else if (value <= 75) {
                return getString(R.string.gauge_adjective_fair);
            } else {
                return getString(R.string.gauge_adjective_poor);
            }
        }
        return "...";
    }

    /**
     * Returns true only when a sensor was open and has been closed, and then redraws the global
     * index.
     */
    public boolean closeHelp() {
        boolean shouldConsume = selectSensor(null);
        updateGaugeGlobalIndex();
        return shouldConsume;
    }

    private void onLastDataLoaded(Datapoint datapoint) {
        // Data arriving after the fragment leaves its host is dropped, so no view is touched.
        if (isRemoving() || isDetached() || !isAdded()) {
            return;
        }
        if (datapoint != null) {
            // Only non-null datapoints are stored as the global last value; currentDatapoint takes
            // the argument as it is.
            Datapoint.setLast(datapoint);
        }
        this.currentDatapoint = datapoint;
        refreshSensorValues();
        if (listener.get() != null) {
            // The host is told first and receives the fragment; the registered listeners then
            // receive the datapoint itself.
            listener.get().onLastDataLoaded(this);
        }
        notifyOnLastDataLoadedListeners();
    }

    private void notifyOnLastDataLoadedListeners() {
        for (StompService.OnLastDataLoadedListener l : onLastDataLoadedListeners) {
            l.onLastDataLoaded(currentDatapoint);
        }
    }

    public void pullToRefresh() {
        // Does nothing if the service has never been bound.
        RequestService service = weakRequestService.get();
        if (service != null) {
            service.pullToRefresh(deviceInfoData);
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // Always queues the runnable on the main looper, even when called from the main thread, so
        // it runs after the current work.
        handler.post(runnable);
    }

    private void onPullToRefreshEnd() {
        if (listener.get() != null) {
            listener.get().onPullToRefreshEnd();
        }
    }

    public Datapoint getCurrentDatapoint() {
        return currentDatapoint;
    }

    /**
     * For "init", stepReached is multiplied by 86400 (3600 × 24) for the init usage period and by
     * 24 for the reboot period, so 2 gives 172800 and 48. For "reboot", stepReached is stored as
     * it is.
     */
    private void updateDeviceInitPeriod(DeviceInitPeriod data) {
        if (deviceInfoData != null) {
            // Count down times
            if (data.periodType.equals("init")) {
                deviceInfoData.setInitUsagePeriod(data.stepReached * 3600L * 24L);
                deviceInfoData.setRebootPeriod(data.stepReached * 24L);
            } else if (data.periodType.equals("reboot")) {
                deviceInfoData.setRebootPeriod((long) data.stepReached);
            }
            // Refresh active sensor
            Sensor activeSensor = this.activeSensor;
            // Closing and re-selecting rebuilds the details with the new countdowns; if no sensor
            // was active, the re-select returns at once.
            closeHelp();
            selectSensor(activeSensor);
        }
    }

    private void onDeviceStatusLoaded(DeviceStatus deviceStatus) {
        // The status is stored before the attachment check, so later refreshes see it even when
        // this call skips the views.
        this.deviceStatus = deviceStatus;
        if (isRemoving() || isDetached() || !isAdded()) {
            return;
        }
        // An unknown status counts as disconnected here
        boolean disconnected = deviceStatus == null || deviceStatus == DeviceStatus.DISCONNECTED;
        // The error panel appears only on the overview; an open sensor's details stay in place.
        errorPanel.setVisibility(disconnected && activeSensor == null ? View.VISIBLE : View.GONE);
        if (disconnected && activeSensor == null) {
            roundedGauge.setValue(0, "...", "...", QUARORIX_ISUPDATING);
            rightSmallGauge.setText("...", QUARORIX_ISUPDATING);
            leftSmallGauge.setText("...", QUARORIX_ISUPDATING);
            rightSmallGauge.setValue(0, QUARORIX_ISUPDATING);
            leftSmallGauge.setValue(0, QUARORIX_ISUPDATING);
            mainGauge.setLeftValue(null, QUARORIX_ISUPDATING);
            mainGauge.setRightValue(null, QUARORIX_ISUPDATING);
            mainGauge.setBottomValue(null, QUARORIX_ISUPDATING);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that restoreData reads, so a recreated fragment restores the device,
        // endpoint and thresholds.
        outState.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
        outState.putSerializable(ARG_STOMP_INFO, stompInfo);
        outState.putSerializable(ARG_THRESHOLDS_MAP, thresholdsMap);
    }

    public DeviceInfoData getDeviceInfoData() {
        return deviceInfoData;
    }

    /**
     * Registered listeners receive every datapoint that onLastDataLoaded accepts.
     */
    public void addOnLastDataLoadedListener(StompService.OnLastDataLoadedListener onLastDataLoadedListener) {
        this.onLastDataLoadedListeners.add(onLastDataLoadedListener);
    }

    public Sensor getActiveSensor() {
        return activeSensor;
    }

    /**
     * Asks the device whether it is upgrading. true sets the flag, shows the banner and starts
     * polling; false clears the flag, hides the banner and stops polling. A failed request keeps
     * polling.
     */
    private void startLoadingUpgradingDialog(Context context) {
        if (deviceInfoData == null) {
            return;
        }

        GetDeviceUpgradingStateRequest getDeviceUpgradingStateRequest = new GetDeviceUpgradingStateRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
            @Override
            public void onSuccess(Object... args) {
                // args[0] is the upgrading state as a Boolean.
                if ((Boolean) args[0]) {
                    // The flag is set in the request callback, while view changes go through
                    // runOnUiThread.
                    QUARORIX_ISUPDATING = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            linearLayoutUpdate.setVisibility(View.VISIBLE);
                        }
                    });
                    // Once polling is running, this call does nothing, so each answer of true
                    // keeps the same timer going.
                    startTimer();
                } else {
                    QUARORIX_ISUPDATING = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            linearLayoutUpdate.setVisibility(View.INVISIBLE);
                        }
                    });
                    stopTimer();
                }
            }

            @Override
            public void onFailure(Object... args) {
                Exception e = (Exception) args[0];
                // A failure leaves the flag unchanged and keeps polling, so the check is retried
                // after 5 seconds.
                startTimer();
                Log.e(TAG, "getDeviceUpgradingStateRequest error: " + e);
            }
        });

        // Requires the bound service; the first call comes from onServiceConnected.
        requestService.addRequestToQueue(getDeviceUpgradingStateRequest);

    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer builds a
     * new one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * The null check keeps a single timer alive, so repeated calls while polling do not stack
     * schedules. A check that answers after onPause starts no timer.
     */
    private void startTimer() {
        // Set a new Timer
        if (timer == null && isResumed()) {
            // Each Timer runs its tasks on its own background thread; the task only posts to
            // handlerLoading, which clears its posts in onPause.
            timer = new Timer();
            // Initialize the TimerTask's job
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    handlerLoading.post(new Runnable() {
                        @Override
                        public void run() {
                            // Repeats the upgrading-state check. Its answer either leaves this
                            // timer running or stops it.
                            startLoadingUpgradingDialog(getContext());
                        }
                    });
                }
            };
            // Poll the upgrading state every 5 seconds
            timer.schedule(timerTask, 5000L, 5000L);
        }
    }
}
