/*
 * Gives an image button a flag-driven drawable state: when the flag is true, onCreateDrawableState
 * merges state_is_dangerous into the states ImageButton reports.
 */
package com.dradevio.quarorix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.dradevio.quarorix.R;

/**
 * Image button with a "dangerous" drawable state, toggled with setDangerous(), like ButtonDangerous.
 */
public class ImageButtonDangerous extends ImageButton implements DangerousStyleable {

    private static final int[] STATE_IS_DANGEROUS = {R.attr.state_is_dangerous};
    private boolean dangerous = false;

    public ImageButtonDangerous(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The +1 keeps a free slot for the one extra state; without it mergeDrawableStates could
        // write past the end of the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isDangerous()) {
            mergeDrawableStates(drawableState, STATE_IS_DANGEROUS);
        }
        return drawableState;
    }

    @Override
    public boolean isDangerous() {
        return dangerous;
    }

    @Override
    public void setDangerous(boolean dangerous) {
        this.dangerous = dangerous;
        // Without this call the cached drawable state would keep showing the old flag.
        refreshDrawableState();
    }
}
