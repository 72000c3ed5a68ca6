/*
 * Shows four quality bands (great, good, fair, poor) with ranges taken from the thresholds, and
 * shows in bold the band that the current sensor value falls into. The thresholds, measure type
 * and starting value arrive through the arguments bundle. The latest value is kept in saved state
 * so it survives recreation. onCreate must run before onCreateView, which reads the thresholds,
 * and the views must exist before updateSensorState runs. Each onLastDataLoaded call picks the
 * reading that matches the measure type and moves the highlight.
 */
package com.dradevio.quarorix.main.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.main.SensorState;
import com.dradevio.quarorix.main.SensorThresholds;
import com.dradevio.quarorix.main.StompService;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.MeasureType;

public class SensorStatusFragment extends Fragment implements StompService.OnLastDataLoadedListener {
    private static final String ARG_MEASURE_TYPE = "MEASURE_TYPE";
    private static final String ARG_SENSOR_VALUE = "SENSOR_VALUE";
    private static final String ARG_THRESHOLDS = "THRESHOLDS";
    /**
     * Uses the same key string as ARG_SENSOR_VALUE but is stored in the saved-state bundle, not in
     * the arguments.
     */
    private static final String STATE_SENSOR_VALUE = "SENSOR_VALUE";

    private SensorThresholds thresholds;
    /**
     * Starts as the argument value, is replaced by live readings, and is written out in
     * onSaveInstanceState.
     */
    private float sensorValue;
    private MeasureType measureType;
    /**
     * Label and value pairs for each band are assigned in onCreateView; updateSensorState
     * dereferences all eight, so it needs the view to exist.
     */
    private TextView greatLabel;
    private TextView greatValue;
    private TextView goodLabel;
    private TextView goodValue;
    private TextView fairLabel;
    private TextView fairValue;
    private TextView poorLabel;
    private TextView poorValue;

    public SensorStatusFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Everything goes into the arguments so the framework can rebuild the fragment through the
     * empty constructor with the same setup; thresholds and measure type must therefore be
     * Serializable.
     */
    public static SensorStatusFragment newInstance(SensorThresholds thresholds, MeasureType measureType,
                                                   float sensorValue) {
        SensorStatusFragment fragment = new SensorStatusFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_THRESHOLDS, thresholds);
        args.putSerializable(ARG_MEASURE_TYPE, measureType);
        args.putFloat(ARG_SENSOR_VALUE, sensorValue);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment has to be created through
        // newInstance.
        Bundle args = getArguments();
        thresholds = (SensorThresholds) args.getSerializable(ARG_THRESHOLDS);
        measureType = (MeasureType) args.getSerializable(ARG_MEASURE_TYPE);
        // A restored value takes priority over the argument, so a live reading received before
        // rotation is not reset to the starting value; a missing key gives 0.
        if (savedInstanceState == null) {
            sensorValue = args.getFloat(ARG_SENSOR_VALUE, 0);
        } else {
            sensorValue = savedInstanceState.getFloat(STATE_SENSOR_VALUE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sensor_status, container, false);
        greatLabel = (TextView) rootView.findViewById(R.id.sensor_status_great_label);
        greatValue = (TextView) rootView.findViewById(R.id.sensor_status_great_value);
        // With good=50, fair=100 and poor=150 the rows read "0 - 50", "50 - 100", "100 - 150" and
        // "150+"; the int cast truncates, so a threshold of 49.9 shows as 49.
        greatValue.setText(String.format("%d - %d", 0, (int) thresholds.good));
        goodLabel = (TextView) rootView.findViewById(R.id.sensor_status_good_label);
        goodValue = (TextView) rootView.findViewById(R.id.sensor_status_good_value);
        goodValue.setText(String.format("%d - %d", (int) thresholds.good, (int) thresholds.fair));
        fairLabel = (TextView) rootView.findViewById(R.id.sensor_status_fair_label);
        fairValue = (TextView) rootView.findViewById(R.id.sensor_status_fair_value);
        fairValue.setText(String.format("%d - %d", (int) thresholds.fair, (int) thresholds.poor));
        poorLabel = (TextView) rootView.findViewById(R.id.sensor_status_poor_label);
        poorValue = (TextView) rootView.findViewById(R.id.sensor_status_poor_value);
        poorValue.setText(String.format("%d+", (int) thresholds.poor));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the first highlight as soon as the views exist.
        updateSensorState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the highlight again each time the fragment returns to the foreground.
        updateSensorState();
    }

    /**
     * Asks the thresholds which state the value belongs to, then bolds that band's label and value
     * and sets the other three pairs to the default typeface, so the previous highlight is
     * cleared; a state matching none of the four leaves every band plain.
     */
    private void updateSensorState() {
        SensorState sensorState = thresholds.getSensorState(sensorValue);
        Typeface typeface = sensorState == SensorState.GREAT ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        greatLabel.setTypeface(typeface);
        greatValue.setTypeface(typeface);
        typeface = sensorState == SensorState.GOOD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        goodLabel.setTypeface(typeface);
        goodValue.setTypeface(typeface);
        typeface = sensorState == SensorState.FAIR ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        fairLabel.setTypeface(typeface);
        fairValue.setTypeface(typeface);
        typeface = sensorState == SensorState.POOR ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        poorLabel.setTypeface(typeface);
        poorValue.setTypeface(typeface);
    }

    @Override
    public void onLastDataLoaded(Datapoint datapoint) {
        // Only updates while attached and not being removed, so the views are not touched outside
        // that window.
        if (isAdded() && !isRemoving()) {
            // Each measure type reads one field of the datapoint; a type without a case keeps the
            // old value but still refreshes the highlight.
            switch (measureType) {
                case CO2:
                    sensorValue = datapoint.getCarbonDioxide().getValue().floatValue();
                    break;
                case PM:
                    sensorValue = datapoint.getParticulateMatter().getValue().floatValue();
                    break;
                case VOC:
                    sensorValue = datapoint.getVolatileCompound().getValue().floatValue();
                    break;
                case RAWL:
                    sensorValue = datapoint.getGlobalIndex().getValue().floatValue();
                    break;
                case HUM:
                    sensorValue = datapoint.getHumidity().getValue().floatValue();
                    break;
                case TMP:
                    sensorValue = datapoint.getTemperature().getValue().floatValue();
                    break;
            }
            updateSensorState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this value in place of the original argument.
        outState.putFloat(STATE_SENSOR_VALUE, sensorValue);
    }
}
