/*
 * Shows the particulate, volatile-compound and CO2 readings of the latest datapoint as text. The
 * datapoint comes from the creation arguments, is replaced by each onLastDataLoaded call and is
 * kept in the saved state across recreation. The text views are refreshed when the view is
 * created, on resume and on each new datapoint while attached.
 */
package com.dradevio.quarorix.main.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.main.StompService;
import com.dradevio.quarorix.model.Datapoint;

public class LiveStatusFragment extends Fragment implements StompService.OnLastDataLoadedListener {
	private static final String ARG_LAST_DATAPOINT = "LAST_DATAPOINT";
	private static final String STATE_LAST_DATAPOINT = "LAST_DATAPOINT";

	private Datapoint lastDatapoint;
	private TextView pmValue;
	private TextView vocValue;
	private TextView co2Value;

	/**
	 * Passes the datapoint in the arguments bundle, so the framework can rebuild the fragment with
	 * it.
	 */
	public static LiveStatusFragment newInstance(Datapoint lastDatapoint) {
		LiveStatusFragment fragment = new LiveStatusFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_LAST_DATAPOINT, lastDatapoint);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the saved state wins, so a datapoint received after creation is not lost
		// to the older argument.
		if (savedInstanceState == null) {
			lastDatapoint = (Datapoint) getArguments().getSerializable(ARG_LAST_DATAPOINT);
		} else {
			lastDatapoint = (Datapoint) savedInstanceState.getSerializable(STATE_LAST_DATAPOINT);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_live_status, container, false);
		pmValue = (TextView) rootView.findViewById(R.id.live_status_pm_value);
		vocValue = (TextView) rootView.findViewById(R.id.live_status_voc_value);
		co2Value = (TextView) rootView.findViewById(R.id.live_status_co2_value);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateSensorValues();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateSensorValues();
	}

	/**
	 * A null datapoint, reading or view is logged instead of thrown, so a call made before the
	 * views exist just stops the update.
	 */
	private void updateSensorValues() {
		try {
			pmValue.setText(lastDatapoint.getParticulateMatter().toStringWithUnit(getContext()));
			vocValue.setText(lastDatapoint.getVolatileCompound().toStringWithUnit(getContext()));
			co2Value.setText(lastDatapoint.getCarbonDioxide().toStringWithUnit(getContext()));
		} catch (NullPointerException e) {
			Log.e("LiveStatusFragment", "NPE: " + e);
		}
	}

	@Override
	public void onLastDataLoaded(final Datapoint lastDatapoint) {
		this.lastDatapoint = lastDatapoint;
		// When the fragment is not attached the value is only stored, and onViewCreated or
		// onResume shows it later.
		if (isAdded() && !isRemoving()) {
			updateSensorValues();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_LAST_DATAPOINT, lastDatapoint);
	}
}
