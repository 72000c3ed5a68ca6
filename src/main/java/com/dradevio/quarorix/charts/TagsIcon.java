/*
 * An image view whose drawable state follows its parent BarItem: it adds has-tags,
 * tags-synchronized and exceed states from the parent, plus a dangerous state kept here, so that a
 * state-list drawable can choose the icon. It can also play a rotation animation.
 */
package com.dradevio.quarorix.charts;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dradevio.quarorix.R;

public class TagsIcon extends AppCompatImageView {
	
	private static final int[] STATE_EXCEED = {R.attr.state_exceed};
	private static final int[] STATE_HAS_TAGS = {R.attr.state_has_tags};
	private static final int[] STATE_TAGS_SYNCHRONIZED = {R.attr.state_tags_synchronized};
	private static final int[] STATE_IS_DANGEROUS = {R.attr.state_is_dangerous};

	private boolean dangerous;

	public TagsIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The parent is cast to BarItem, so this icon must sit directly inside a BarItem. A null
		// parent, before the view is attached, skips the three parent-based states.
		BarItem barItem = (BarItem) getParent();
		// Reserves four extra slots, one for each custom state that may be merged;
		// mergeDrawableStates fills those free slots.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);			
		
		// add the states to the drawableState
		if (barItem != null) {
			// if the barItem possess tags, highlight it
			if (barItem.hasTags()) {
				mergeDrawableStates(drawableState, STATE_HAS_TAGS);
			}

			// if the barItem tags are synchronized, add a checkmark to the
			// corner of the tag
			if (barItem.areTagsSynchronized()) {
				mergeDrawableStates(drawableState, STATE_TAGS_SYNCHRONIZED);
			}
			
			if (barItem.isExceed()) {
				mergeDrawableStates(drawableState, STATE_EXCEED);
			}
		}

		if(isDangerous())
			mergeDrawableStates(drawableState, STATE_IS_DANGEROUS);
		
		return drawableState;
	}
	
	public void setDangerous(boolean b) {
		// refreshDrawableState calls onCreateDrawableState again, so the drawable switches at
		// once.
		dangerous = b;
		refreshDrawableState();
	}
	
	public boolean isDangerous() {
		return dangerous;
	}
	
	public void startRotation() {
		Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation_tags_icon);
		// Draws the view through a hardware layer while the rotation runs.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		startAnimation(rotation);
	}
	
}
