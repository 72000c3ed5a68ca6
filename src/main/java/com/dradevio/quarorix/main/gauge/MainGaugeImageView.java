/*
 * Image view for one gauge part. Its drawable state gains up to three custom states, advanced,
 * dangerous and active, taken from boolean flags. Each setter rebuilds the drawable state only
 * when its flag changes, and onCreateDrawableState merges the matching state for each set flag, so
 * a state-list drawable can switch images.
 */
package com.dradevio.quarorix.main.gauge;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleable;

/**
 * This is the MainGauge's images container, used to display a gauge part.
 */
public class MainGaugeImageView extends ImageView implements DangerousStyleable {

    /**
     * Single-attribute arrays merged into the drawable state. Each refers to an attribute declared
     * in the app's resources.
     */
    private static final int[] STATE_ADVANCED = {R.attr.state_advanced};
    private static final int[] STATE_DANGEROUS = {R.attr.state_is_dangerous};
    private static final int[] STATE_ACTIVE = {R.attr.state_active};

    // Advanced mode toggle state
    private boolean advancedMode = false;

    // Dangerous mode state
    private boolean isDangerous = false;

    // Active state (selected zone)
    private boolean isActive = false;

    public MainGaugeImageView(Context context) {
        super(context);
    }

    public MainGaugeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainGaugeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MainGaugeImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Three extra slots are reserved, one per custom state, so all three can be merged at once
        // without overflowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

        if (advancedMode) {
            mergeDrawableStates(drawableState, STATE_ADVANCED);
        }

        if (isDangerous) {
            mergeDrawableStates(drawableState, STATE_DANGEROUS);
        }

        if (isActive) {
            mergeDrawableStates(drawableState, STATE_ACTIVE);
        }

        return drawableState;
    }

    public void setAdvancedMode(boolean advancedMode) {
        // Calling with the current value does nothing. Otherwise the drawable state is rebuilt,
        // which calls onCreateDrawableState above with the new flag.
        if (this.advancedMode != advancedMode) {
            this.advancedMode = advancedMode;
            refreshDrawableState();
        }
    }

    public void setActive(boolean isActive) {
        if (this.isActive != isActive) {
            this.isActive = isActive;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(boolean isDangerous) {
        if (this.isDangerous != isDangerous) {
            this.isDangerous = isDangerous;
            refreshDrawableState();
        }
    }
}
