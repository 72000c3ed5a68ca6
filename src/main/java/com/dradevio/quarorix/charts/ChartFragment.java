/*
 * Shows one measure's history as a scrolling bar chart with a centred threshold label and line
 * over it. The pager builds it through newInstance, then sets its measure type before the view
 * exists. onCreateView finds the views, builds a BarChartView as the list adapter, runs initCharts
 * to fill and centre the threshold label, applies the theme and only then sets created. Other
 * chart classes rely on that flag before touching the list. List scroll states are passed to the
 * ChartActivity menu and to an OnFastScrollListener.
 */
package com.dradevio.quarorix.charts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.model.Metrics;
import com.dradevio.quarorix.model.Sensor;
import com.dradevio.quarorix.view.LinearLayoutDangerous;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.Thresholds;

public class ChartFragment extends Fragment implements AbsListView.OnScrollListener {

    private static final String TAG = ChartFragment.class.getSimpleName();
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static String ARG_IS_DANGEROUS = "isDangerous";
    private static String ARG_MAP_THRESHOLDS = "mapThresholds";

    private MeasureType measureType;
    private ListView listView;
    private BarChartView barChartview;
    /**
     * Set only when onCreateView finishes without an exception; the pager adapter and
     * synchronizeOtherScrolling skip fragments where it is still false.
     */
    private boolean created = false;

    /**
     * Kept here so a value set before the view exists reaches the BarChartView when onCreateView
     * builds it.
     */
    private boolean dataLoadingEnabled = true;

    private boolean scrolling = false;
    private OnFastScrollListener onFastScrollListener;

    private LinearLayoutDangerous thresholdLabel;
    private TextView thresholdLabelValue;
    private TextView thresholdLabelUnit;
    private ImageView imageViewLine;

    private boolean isDangerous;
    private MapThresholds mapThresholds;

    public static ChartFragment newInstance(boolean isDangerous, MapThresholds mapThresholds) {
        ChartFragment fragment = new ChartFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_DANGEROUS, isDangerous);
        // MapThresholds must be Serializable to go into the Bundle; it comes back as a
        // deserialized object in onCreate.
        args.putSerializable(ARG_MAP_THRESHOLDS, mapThresholds);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are kept with a saved state too, so they are read on every creation.
        isDangerous = getArguments().getBoolean(ARG_IS_DANGEROUS, false);
        mapThresholds = (MapThresholds) getArguments().getSerializable(ARG_MAP_THRESHOLDS);
    }

    public ChartFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_chart_fragment, container, false);

        try {
            listView = (ListView) rootView.findViewById(R.id.chartHistoryList);

            {
                thresholdLabelValue = (TextView) rootView.findViewById(R.id.thresholdLabelValue);
                thresholdLabelUnit = (TextView) rootView.findViewById(R.id.thresholdLabelUnit);
                thresholdLabel = (LinearLayoutDangerous) rootView.findViewById(R.id.thresholdLabel);
                imageViewLine = (ImageView) rootView.findViewById(R.id.imageViewLine);
                // Hidden until initCharts has set the text and computed the centring margins, so
                // they never show at an unpositioned place.
                thresholdLabel.setVisibility(View.INVISIBLE);
                imageViewLine.setVisibility(View.INVISIBLE);
            }

            // The BarChartView is also the list adapter and gets this fragment as a callback; the
            // host activity must be a ChartActivity or these casts throw.
            barChartview = new BarChartView((ChartActivity) getActivity(), listView, inflater, this);
            barChartview.setChartActivity((ChartActivity) getActivity());
            barChartview.setMeasureType(measureType);
            barChartview.setThreshold(getThreshold(Metrics.get(measureType)));
            barChartview.setDataLoadingEnabled(dataLoadingEnabled);
            listView.setOnScrollListener(this);
            listView.setAdapter(barChartview);

            // initCharts needs thresholdLabel, imageViewLine and barChartview from above, so it
            // must come after them.
            initCharts();
            updateThemeColor(isDangerous);

            created = true;
        } catch (Exception e) {
            // Any failure is logged and the inflated view is still returned, with created left
            // false.
            Log.e("bigint", TAG + ".onCreateView: " + e.getMessage());
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Only rows currently attached to the list are restyled; each row is expected to be a
     * RelativeLayout whose first child is a BarItem holding a TagsIcon.
     */
    public void updateThemeColor(boolean isDangerous) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            RelativeLayout item = (RelativeLayout) listView.getChildAt(i);
            BarItem barItem = (BarItem) item.getChildAt(0);
            if (barItem != null) {
                TagsIcon tagsIcon = (TagsIcon) barItem.findViewById(R.id.tagsIcon);
                tagsIcon.setDangerous(isDangerous);
            }
        }

        thresholdLabel.setDangerous(isDangerous);
    }

    /**
     * Also called from onCreateView, so a measure type changed later can be redrawn by calling
     * this again.
     */
    public void initCharts() {
        Sensor sensor = Metrics.get(measureType);

        barChartview.setMeasureType(measureType);
        barChartview.setThreshold(getThreshold(sensor));

        // For a sensor measure the threshold is written into the sensor so its toString formats
        // the label, for example a threshold of 12.6 becomes 13.
        if (measureType != MeasureType.RAWL) {
            sensor = Metrics.get(measureType);
            // to consider some keys as float value instead of int
            if (sensor.getKey().equals("pm") || sensor.getKey().equals("tmp")) {
                // The double cast picks the floating-point setValue, so "pm" and "tmp" labels are
                // formatted from 13.0 rather than 13.
                sensor.setValue((double) getThreshold(sensor));
            } else {
                sensor.setValue(getThreshold(sensor));
            }

            thresholdLabelValue.setText(sensor.toString());
            String unit = getActivity().getResources().getString(sensor.getUnitTextId());
            // A leading space separates the unit from the value; an empty unit adds nothing.
            if (!unit.isEmpty()) {
                unit = " " + unit;
            }
            thresholdLabelUnit.setText(unit);
            imageViewLine.setImageDrawable(getResources().getDrawable(R.drawable.plained_border));
        } else {
            // The global index has no map lookup here; it always shows 50 with a dashed line,
            // while sensors get a plain one.
            thresholdLabelValue.setText("50");
            imageViewLine.setImageDrawable(getResources().getDrawable(R.drawable.dashed_border));
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) thresholdLabel.getLayoutParams();
        // measure(0, 0) passes UNSPECIFIED specs, so the label reports its natural width before it
        // has been laid out.
        thresholdLabel.measure(0, 0);
        // Centres the label on the screen width, for example on a 1080 px screen a 200 px label
        // gets 540 - 100 = 440.
        layoutParams.leftMargin = dm.widthPixels / 2 - thresholdLabel.getMeasuredWidth() / 2;
        thresholdLabel.setLayoutParams(layoutParams);

        layoutParams = (ViewGroup.MarginLayoutParams) imageViewLine.getLayoutParams();
        // The line is centred with its declared layout width instead of a measured one.
        layoutParams.leftMargin = dm.widthPixels / 2 - layoutParams.width / 2;
        imageViewLine.setLayoutParams(layoutParams);

        thresholdLabel.setVisibility(View.VISIBLE);
        imageViewLine.setVisibility(View.VISIBLE);
    }

    /**
     * Returns 0 when there is no map or no entry for the sensor key; otherwise rounds to the
     * nearest int, so 12.5 gives 13 and 12.4 gives 12.
     */
    private int getThreshold(Sensor sensor) {
        if (mapThresholds == null) {
            Log.i("bigint", "No map threshold !");
            return 0;
        }
        Thresholds thresholds = mapThresholds.get(sensor.getKey());
        if (thresholds == null) {
            Log.i("bigint", "No map threshold for key " + sensor.getKey() + " !");
            return 0;
        }
        return Math.round(thresholds.getThreshold().floatValue());
    }

    private void goToLeft() {
        ((ChartActivity) getActivity()).goToLeft();
    }

    private void goToRight() {
        ((ChartActivity) getActivity()).goToRight();
    }

    public void notifyDataSetChanged() {
        barChartview.notifyDataSetChanged();
    }

    /**
     * False before the view exists; true for an empty list or when row 0 is first and its top edge
     * sits at 0.
     */
    public boolean isListAtTop() {
        Log.e(TAG, "isListAtTop listView : " + listView);
        if (listView == null) {
            return false;
        }

        return (listView.getChildCount() == 0) ||
                (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any touch or fling state hides the activity menu; only the idle state reports the end of
        // a scroll.
        scrolling = scrollState != SCROLL_STATE_IDLE;
        if (scrolling) {
            ((ChartActivity) getActivity()).hideMenu();
        } else {
            notifyScrollEnd();
        }

        // A fling is first treated as scrolling above, so the menu is hidden before the
        // fast-scroll event goes out.
        if (scrollState == SCROLL_STATE_FLING) {
            notifyFastScrollBegin();
        }
    }

    /**
     * Copies this list's first visible position and that row's pixel offset to the other fragment,
     * so a page swipe keeps the same scroll place; nothing happens if this view isn't built or the
     * list has no rows.
     */
    public void synchronizeOtherScrolling(ChartFragment chartFragment) {
        if (!created) return;

        View v = listView.getChildAt(0);
        int index = listView.getFirstVisiblePosition();
        if (v != null) {
            chartFragment.listView.setSelectionFromTop(index, v.getTop());
        }
    }

    public void scrollToTop() {
        if (listView != null) {
            // Posted to the list's queue so it runs after any pending layout, for example one from
            // a fresh data set.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionAfterHeaderView();
                }
            });
        }
    }

    public void notifyFastScrollBegin() {
        if (onFastScrollListener != null) {
            onFastScrollListener.onFastScrollBegin();
        }
    }

    public void notifyScrollEnd() {
        if (onFastScrollListener != null) {
            onFastScrollListener.onScrollEnd();
        }
    }

    public MeasureType getMeasureType() {
        return measureType;
    }

    public void setMeasureType(MeasureType measureType) {
        this.measureType = measureType;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public BarChartView getBarChartview() {
        return barChartview;
    }

    public void setBarChartview(BarChartView barChartview) {
        this.barChartview = barChartview;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    /**
     * Stores the flag for a view built later and forwards it straight away if the chart already
     * exists.
     */
    public void setDataLoadingEnabled(boolean dataLoadingEnabled) {
        this.dataLoadingEnabled = dataLoadingEnabled;
        if (barChartview != null) {
            barChartview.setDataLoadingEnabled(dataLoadingEnabled);
        }
    }

    public void setOnFastScrollListener(OnFastScrollListener onFastScrollListener) {
        this.onFastScrollListener = onFastScrollListener;
    }

    /**
     * ChartPagerAdapter implements this to learn about fling starts and scroll ends in any page.
     */
    public interface OnFastScrollListener {
        void onFastScrollBegin();

        void onScrollEnd();
    }

}
