/*
 * Hosts an indoor/outdoor pager built by IndoorOutdoorPagerAdapter, switched by a radio group that
 * stays hidden until the device's geo location comes back and is allowed. onCreate fills the user,
 * device, STOMP and thresholds fields, from the arguments set by newInstance or from saved state.
 * It builds the adapter only after those fields are filled. onViewCreated asks the host listener
 * for the geo location. If the location is allowed, it creates the outdoor page and shows the
 * tabs. Help, datapoint and refresh calls go to the adapter's gauges fragment, with defaults when
 * it is absent. setListener must be called before onViewCreated, or no geo location request is
 * sent.
 */
package com.dradevio.quarorix.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.BreezoMeterHelper;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;

/**
 * Fragment containing Quarorix informations
 */
public class QuarorixFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, OutdoorFragment.Listener {
    private static final String ARG_STOMP_INFO = "STOMP_INFO";
    private static final String ARG_USER_AUTH = "USER_AUTH";
    private static final String ARG_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    /**
     * Public because Utils.fixThreshold reads the thresholds back from a bundle under this same
     * key.
     */
    public static final String ARG_THRESHOLDS_MAP = "THRESHOLDS_MAP";
    /**
     * The geo location travels only in saved instance state, never in the arguments.
     */
    private static final String STATE_GEO_LOCATION = "GEO_LOCATION";

    private UserAuthentication userAuth;
    private StompEndPointInfo stompInfo;
    private DeviceInfoData deviceInfoData;
    private MapThresholds thresholdsMap;
    private GeoLocation geoLocation;

    private IndoorOutdoorPagerAdapter indoorOutdoorAdapter;

    private IQuarorixFragmentListener listener;
    private RadioGroup indoorOutdoorRadioGroup;
    private RadioButton indoorTab;
    private RadioButton outdoorTab;
    private ViewPager viewPager;
    private TextView quarorixNameOverlay;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * All four values go into the arguments bundle, which initData reads back in onCreate on first
     * creation.
     */
    public static QuarorixFragment newInstance(UserAuthentication userAuth,
                                             DeviceInfoData deviceInfoData,
                                             StompEndPointInfo stompInfo,
                                             MapThresholds thresholdsMap) {
        QuarorixFragment fragment = new QuarorixFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER_AUTH, userAuth);
        args.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
        args.putSerializable(ARG_STOMP_INFO, stompInfo);
        args.putSerializable(ARG_THRESHOLDS_MAP, thresholdsMap);
        fragment.setArguments(args);
        return fragment;
    }

    public QuarorixFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means first creation, so the data comes from the arguments. Otherwise it
        // comes from the bundle written by onSaveInstanceState, which also holds the last geo
        // location.
        if(savedInstanceState == null) {
            initData();
        }
        else {
            restoreData(savedInstanceState);
        }

        // The adapter receives the fields at construction, so they must be filled before this
        // line.
        indoorOutdoorAdapter = new IndoorOutdoorPagerAdapter(getChildFragmentManager(), userAuth,
                deviceInfoData,
                stompInfo,
                thresholdsMap);
        indoorOutdoorAdapter.setListener(this);
    }

    private void initData() {
        // Without arguments every field stays null.
        if(getArguments() != null) {
            Bundle args = getArguments();
            userAuth = (UserAuthentication)args.getSerializable(ARG_USER_AUTH);
            deviceInfoData = (DeviceInfoData)args.getSerializable(ARG_DEVICE_INFO_DATA);
            stompInfo = (StompEndPointInfo)args.getSerializable(ARG_STOMP_INFO);
            thresholdsMap = (MapThresholds)args.getSerializable(ARG_THRESHOLDS_MAP);
        }
    }

    private void restoreData(Bundle savedInstanceState) {
        userAuth = (UserAuthentication)savedInstanceState.getSerializable(ARG_USER_AUTH);
        deviceInfoData = (DeviceInfoData)savedInstanceState.getSerializable(ARG_DEVICE_INFO_DATA);
        stompInfo = (StompEndPointInfo)savedInstanceState.getSerializable(ARG_STOMP_INFO);
        // Utils.fixThreshold first casts the saved value to MapThresholds. If that cast throws
        // ClassCastException, it rebuilds a MapThresholds from a plain HashMap, entry by entry.
        thresholdsMap = Utils.fixThreshold(savedInstanceState);
        geoLocation = (GeoLocation)savedInstanceState.getSerializable(STATE_GEO_LOCATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quarorix, container, false);

        indoorOutdoorRadioGroup = (RadioGroup) view.findViewById(R.id.indoor_outdoor_radio_group);
        // Kept invisible until onGeoLocationRetrieved finds an allowed location.
        indoorOutdoorRadioGroup.setVisibility(View.INVISIBLE);
        indoorTab = (RadioButton) view.findViewById(R.id.indoor_tab);
        outdoorTab = (RadioButton) view.findViewById(R.id.outdoor_tab);
        // Checked before onViewCreated attaches the change listener, so this does not call
        // onCheckedChanged.
        indoorTab.setChecked(true);

        quarorixNameOverlay = (TextView) view.findViewById(R.id.quarorix_name_overlay);
        quarorixNameOverlay.setText(deviceInfoData.getName());

        viewPager = (ViewPager) view.findViewById(R.id.indoor_outdoor_view_pager);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager.setAdapter(indoorOutdoorAdapter);
        indoorOutdoorRadioGroup.setOnCheckedChangeListener(this);

        if(listener != null) {
            // A failure does nothing, so the tabs stay invisible and only the indoor page is used.
            listener.performGeoLocationRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(final Object... response) {
                    // Posting to the main-looper handler runs the view updates on the UI thread,
                    // whichever thread calls onSuccess.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onGeoLocationRetrieved((GeoLocation)response[0]);
                        }
                    });
                }

                @Override
                public void onFailure(Object... error) {

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        indoorTab.setText(getString(R.string.indoor));
        outdoorTab.setText(getString(R.string.outdoor));
    }

    private void onGeoLocationRetrieved(GeoLocation geoLocation) {
        // Stored even when null or not allowed, so onSaveInstanceState saves whatever was last
        // received.
        this.geoLocation = geoLocation;
        if(geoLocation == null || !BreezoMeterHelper.isGeoLocationAllowed(geoLocation)) {
            // Device's geoLocation is not allowed or error
            indoorOutdoorRadioGroup.setVisibility(View.INVISIBLE);
            return;
        }

        indoorOutdoorRadioGroup.setVisibility(View.VISIBLE);
        // The outdoor page is created only here. hideQuarorixName checks getOutdoorFragment to
        // decide whether to fade the tabs in.
        indoorOutdoorAdapter.createOutdoorFragment(geoLocation);
    }

    @Override
    public void performGetBreezoMeterAQIRequest(GeoLocation geoLocation, String breezoMeterApiKey, Request.RequestListener requestListener) {
        if(listener != null) {
            listener.performGetBreezoMeterAQIRequest(geoLocation, breezoMeterApiKey, requestListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys as the arguments, so restoreData reads both sources with the same constants.
        outState.putSerializable(ARG_USER_AUTH, userAuth);
        outState.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
        outState.putSerializable(ARG_STOMP_INFO, stompInfo);
        outState.putSerializable(ARG_THRESHOLDS_MAP, thresholdsMap);
        outState.putSerializable(STATE_GEO_LOCATION, geoLocation);
    }

    public void showQuarorixName() {
        // quarorixNameOverlay is set in onCreateView, so before that the call does nothing.
        if(quarorixNameOverlay != null) {
            indoorOutdoorRadioGroup.clearAnimation();
            indoorOutdoorRadioGroup.setVisibility(View.INVISIBLE);
            // Clearing the animation is needed because hideQuarorixName uses fillAfter. Otherwise
            // the faded-out state would persist despite alpha 1.
            quarorixNameOverlay.clearAnimation();
            quarorixNameOverlay.setVisibility(View.VISIBLE);
            quarorixNameOverlay.setAlpha(1.0f);
        }
    }

    public void hideQuarorixName() {
        if(quarorixNameOverlay != null) {
            // The overlay starts fading 800 ms after the call and is gone at 1300 ms. fillAfter
            // keeps it transparent afterwards.
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setStartOffset(800);
            fadeOut.setFillAfter(true);
            quarorixNameOverlay.startAnimation(fadeOut);

            if(indoorOutdoorAdapter.getOutdoorFragment() != null) {
                AnimationSet fadeInSet = new AnimationSet(false);
                AlphaAnimation hideImmediate = new AlphaAnimation(1.0f, 0f);
                hideImmediate.setDuration(0);
                // Fades in from 1100 ms to 1300 ms, so the tabs appear as the name overlay
                // finishes fading out.
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(200);
                fadeIn.setStartOffset(1100);
                fadeIn.setFillAfter(true);
                fadeInSet.addAnimation(hideImmediate);
                fadeInSet.addAnimation(fadeIn);

                // The tabs are made visible only when an outdoor page exists, matching the check
                // in onGeoLocationRetrieved.
                indoorOutdoorRadioGroup.setVisibility(View.VISIBLE);
                indoorOutdoorRadioGroup.startAnimation(fadeIn);
            }
        }
    }

    public boolean closeHelp() {
        // Returns true only when the gauges page reports that it closed its help.
        GaugesFragment gaugesFragment = getGaugesFragment();
        if(gaugesFragment != null) {
            return gaugesFragment.closeHelp();
        }
        return false;
    }

    public void setListener(IQuarorixFragmentListener listener) {
        this.listener = listener;
    }

    public Datapoint getCurrentDatapoint() {
        GaugesFragment gaugesFragment = getGaugesFragment();
        if(gaugesFragment != null) {
            return gaugesFragment.getCurrentDatapoint();
        }
        // An empty Datapoint instead of null when there is no gauges page, so callers need no null
        // check.
        return new Datapoint();
    }

    public DeviceInfoData getDeviceInfoData() {
        GaugesFragment gaugesFragment = getGaugesFragment();
        if(gaugesFragment != null) {
            return gaugesFragment.getDeviceInfoData();
        }
        return null;
    }

    public void pullToRefresh() {
        GaugesFragment gaugesFragment = getGaugesFragment();
        if(gaugesFragment != null) {
            gaugesFragment.pullToRefresh();
        }
    }

    public GaugesFragment getGaugesFragment() {
        // The adapter is null until onCreate runs.
        if(indoorOutdoorAdapter != null) {
            return indoorOutdoorAdapter.getGaugesFragment();
        }
        return null;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Page 0 is indoor and page 1 is outdoor. The listener is told before the page switches,
        // and false makes the switch jump without smooth scrolling.
        switch(checkedId) {
            case R.id.indoor_tab:
                if(listener != null) {
                    listener.onIndoorOutdoorChanged(true);
                }
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.outdoor_tab:
                if(listener != null) {
                    listener.onIndoorOutdoorChanged(false);
                }
                viewPager.setCurrentItem(1, false);
                break;
        }
    }

    public boolean resetDisplay() {
        boolean dismissed = closeHelp();
        // check() fires onCheckedChanged, which moves the pager back to page 0. The result is true
        // if either help was closed or the tab changed.
        if(indoorOutdoorRadioGroup != null && indoorOutdoorRadioGroup.getCheckedRadioButtonId() != R.id.indoor_tab) {
            indoorOutdoorRadioGroup.check(R.id.indoor_tab);
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Supplied by the host through setListener. The fragment sends its network requests and tab
     * changes through it.
     */
    public interface IQuarorixFragmentListener {
        void onIndoorOutdoorChanged(boolean indoor);
        void performGeoLocationRequest(String deviceUuid, Request.RequestListener requestListener);
        void performGetBreezoMeterAQIRequest(GeoLocation geoLocation, String breezoMeterApiKey, Request.RequestListener requestListener);
    }
}
