/*
 * Shows outdoor air quality for a device's location: the city name, a gauge, and a details panel
 * filled from a BreezoMeter air quality value. On first creation, auth, device data and location
 * come from the arguments; after re-creation they come from the saved state that
 * onSaveInstanceState writes. The request goes through the parent fragment, which onAttach
 * requires to implement Listener, and it starts once the view exists. The result is posted to the
 * main thread, turned into 100 minus the value, graded with the BREEZOMETER thresholds, and drawn
 * only if the fragment is still added.
 */
package com.dradevio.quarorix.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixApplication;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.main.details.DetailsPanel;
import com.dradevio.quarorix.main.details.OutdoorDetailsPanelAdapter;
import com.dradevio.quarorix.main.gauge.RoundedGauge;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;

public class OutdoorFragment extends Fragment {
    private static final String TAG = "OutdoorFragment";

    // Arguments of the fragment
    private static final String ARG_USER_AUTH = "USER_AUTH";
    private static final String ARG_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    private static final String ARG_GEO_LOCATION = "GEO_LOCATION";

    // Variables from the arguments
    private UserAuthentication userAuth;
    private DeviceInfoData deviceInfoData;
    private GeoLocation geoLocation;

    // Views in the fragment
    private TextView cityTextView;
    private DetailsPanel detailsPanel;
    private RoundedGauge roundedGauge;

    // Listener
    private Listener listener;

    /**
     * Bound to the main looper, so onSuccess can hand the result to the UI thread whatever thread
     * the request calls back on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public OutdoorFragment() {
    }

    /**
     * @return A new instance of fragment OutdoorFragment.
     */
    public static OutdoorFragment newInstance(UserAuthentication userAuth,
                                              DeviceInfoData deviceInfoData, GeoLocation geoLocation) {
        OutdoorFragment fragment = new OutdoorFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER_AUTH, userAuth);
        args.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
        args.putSerializable(ARG_GEO_LOCATION, geoLocation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation. Otherwise the bundle holds the same keys that
        // onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }
    }

    private void initData() {
        if (getArguments() != null) {
            Bundle args = getArguments();
            userAuth = (UserAuthentication) args.getSerializable(ARG_USER_AUTH);
            deviceInfoData = (DeviceInfoData) args.getSerializable(ARG_DEVICE_INFO_DATA);
            geoLocation = (GeoLocation) args.getSerializable(ARG_GEO_LOCATION);
        }
    }

    private void restoreData(Bundle savedInstanceState) {
        userAuth = (UserAuthentication) savedInstanceState.getSerializable(ARG_USER_AUTH);
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable(ARG_DEVICE_INFO_DATA);
        geoLocation = (GeoLocation) savedInstanceState.getSerializable(ARG_GEO_LOCATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_outdoor, container, false);

        cityTextView = (TextView) view.findViewById(R.id.outdoor_city_text_view);

        detailsPanel = (DetailsPanel) view.findViewById(R.id.outdoor_details_panel);
        // The panel stays hidden until a value arrives and its adapter is set.
        detailsPanel.setVisibility(View.INVISIBLE);

        roundedGauge = (RoundedGauge) view.findViewById(R.id.outdoor_rounded_gauge);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // geoLocation must be present, from the arguments or the saved state, or this call throws.
        cityTextView.setText(geoLocation.getCity());
        // listener was already set in onAttach, which runs before the view is created.
        retrieveBreezoMeterAQI();
    }

    private void retrieveBreezoMeterAQI() {
        listener.performGetBreezoMeterAQIRequest(geoLocation, QuarorixApplication.getBreezoMeterApiKey(), new Request.RequestListener() {
            @Override
            public void onSuccess(Object... params) {
                // The first parameter carries the BreezoMeter value as an Integer.
                final Integer aqi = (Integer) params[0];
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBreezoMeterAQIRetrieved(aqi);
                    }
                });
            }

            @Override
            public void onFailure(Object... params) {
                // A failure is only logged. The gauge keeps its prior state and the details panel
                // stays invisible.
                Exception e = (Exception) params[0];
                Log.e(TAG, "Error retrieving BreezoMeter aqi: " + e.getMessage());
            }
        });
    }

    private void onBreezoMeterAQIRetrieved(final Integer breezoMeterAqi) {

        // For example, a BreezoMeter value of 80 gives 20, which is GREAT (below 25). A value of
        // 30 gives 70, which is FAIR (from 50 up to 75).
        Integer aqi = 100 - breezoMeterAqi;

        // The fragment may have been detached or removed while the request or the posted task was
        // pending. Its views and child FragmentManager must not be used then.
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        detailsPanel.setAdapter(new OutdoorDetailsPanelAdapter(getChildFragmentManager(), getContext(), aqi));

        // Each of the four SensorState values maps to a status string.
        int sensorStatus = 0;
        SensorState sensorState = SensorThresholds.BREEZOMETER.getSensorState(aqi);
        switch (sensorState) {
            case GREAT:
                sensorStatus = R.string.sensor_status_great;
                break;
            case GOOD:
                sensorStatus = R.string.sensor_status_good;
                break;
            case FAIR:
                sensorStatus = R.string.sensor_status_fair;
                break;
            case POOR:
                sensorStatus = R.string.sensor_status_poor;
                break;
        }

        roundedGauge.setValue(aqi, aqi.toString(), getString(sensorStatus), false);

        detailsPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(ARG_USER_AUTH, userAuth);
        outState.putSerializable(ARG_DEVICE_INFO_DATA, deviceInfoData);
        outState.putSerializable(ARG_GEO_LOCATION, geoLocation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        // getParentFragment is null when the fragment is attached straight to an activity. null
        // fails instanceof, so that case throws here too.
        if (!(fragment instanceof Listener)) {
            throw new RuntimeException(fragment + " must implement OutdoorFragment.Listener");
        }
        listener = (Listener) fragment;
    }

    public interface Listener {
        void performGetBreezoMeterAQIRequest(GeoLocation location, String breezoMeterApiKey, Request.RequestListener requestListener);
    }

}
