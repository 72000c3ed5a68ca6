/*
 * Keeps a boolean flag whose setter refreshes the drawable state and whose value decides whether
 * onCreateDrawableState appends the custom attribute.
 */
package com.dradevio.quarorix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.dradevio.quarorix.R;

/**
 * Button with a "dangerous" drawable state, toggled with setDangerous().
 * The button background should use the state_is_dangerous state.
 */
public class ButtonDangerous extends Button implements DangerousStyleable {

    private static final int[] STATE_IS_DANGEROUS = {R.attr.state_is_dangerous};
    private boolean dangerous = false;

    public ButtonDangerous(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to write the custom
        // state.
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
        // Makes the view rebuild its drawable state, so the background switches at once.
        refreshDrawableState();
    }
}
