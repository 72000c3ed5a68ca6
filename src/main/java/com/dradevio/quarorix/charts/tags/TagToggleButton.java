/*
 * A CompoundButton whose toggling on tap can be turned off with setAutocheck, and which adds a
 * dangerous drawable state for themed images.
 */
package com.dradevio.quarorix.charts.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.dradevio.quarorix.R;

public class TagToggleButton extends CompoundButton implements
		View.OnClickListener {

	private static final int[] STATE_IS_DANGEROUS = { R.attr.state_is_dangerous };
	private boolean autocheck = true;
	private boolean dangerous = false;

	public TagToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registering a click listener makes the view clickable, so taps reach performClick, which
		// calls toggle.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void toggle() {
		// With autocheck off, taps leave the checked state unchanged; setChecked still works.
		if (autocheck)
			super.toggle();
	}

	public void setAutocheck(boolean autocheck) {
		this.autocheck = autocheck;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// refresh buttons image according to theme
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (isDangerous())
			mergeDrawableStates(drawableState, STATE_IS_DANGEROUS);

		return drawableState;
	}

	public boolean isDangerous() {
		return dangerous;
	}

	public void setDangerous(boolean dangerous) {
		this.dangerous = dangerous;
		refreshDrawableState();
	}

	public boolean isAutocheck() {
		return autocheck;
	}
}
