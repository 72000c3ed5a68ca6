/*
 * Builds a fragment that shows one line of tip text: newInstance stores the text in the argument
 * bundle, and onCreateView reads it back into the inflated view.
 */
package com.dradevio.quarorix.main.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradevio.quarorix.R;

/**
 * Shows one tip of a sensor's details panel.
 */
public class SensorTipFragment extends Fragment {
    private static final String ARG_TIP = "TIP";

    public static SensorTipFragment newInstance(String tip) {
        SensorTipFragment fragment = new SensorTipFragment();

        // The text goes in the arguments rather than a field because the system restores arguments
        // when it re-creates a fragment through its no-argument constructor.
        Bundle args = new Bundle();
        args.putString(ARG_TIP, tip);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root to be a TextView.
        TextView tipView = (TextView) inflater.inflate(R.layout.fragment_sensor_tip, container, false);
        tipView.setText(getArguments().getString(ARG_TIP));
        return tipView;
    }
}
