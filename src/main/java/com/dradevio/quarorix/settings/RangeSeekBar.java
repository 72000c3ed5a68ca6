package com.dradevio.quarorix.settings;

import android.content.Context;

/**
 * Two-thumb bar between min and max: the rangeseekbar-library bar, with a listener that is handed
 * this bar.
 */
public class RangeSeekBar<T extends Number> extends org.florescu.android.rangeseekbar.RangeSeekBar<T> {

    public RangeSeekBar(T min, T max, Context context) {
        super(context);
        setRangeValues(min, max);
    }

    public void setOnRangeSeekBarChangeListener(final OnRangeSeekBarChangeListener<T> listener) {
        super.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> listener.onRangeSeekBarValuesChanged(this, minValue, maxValue));
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
