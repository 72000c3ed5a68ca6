package com.dradevio.quarorix.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dradevio.quarorix.R;

/**
 * A RelativeLayout used as a chart bar that adds a custom exceed drawable state, so its background
 * can change when the value reaches the threshold. It also stores whether its period has tags and
 * whether they are synchronized. Each setter refreshes the drawable state of its direct TagsIcon
 * children so they redraw. setTagsSynchronized also starts or stops the icon's rotation, which
 * requires a descendant with id tagsIcon.
 */
public class BarItem extends RelativeLayout {

	private static final int[] STATE_EXCEED = {R.attr.state_exceed};

	private boolean exceed = false;
	private boolean hasTags = false;
	private boolean tagsSynchronized = true;

	public BarItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarItem(Context context) {
		super(context);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for extra slots beyond extraSpace, so mergeDrawableStates has room to append
		// state_exceed.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

		if (exceed) {
			mergeDrawableStates(drawableState, STATE_EXCEED);
		}

		return drawableState;
	}

	public void setExceed(boolean exceed) {
		this.exceed = exceed;

		// Refreshing makes Android call onCreateDrawableState again, so the new exceed value
		// reaches the background.
		refreshDrawableState();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof TagsIcon) {
                getChildAt(i).refreshDrawableState();
            }
		}
	}

	public boolean isExceed() {
		return exceed;
	}

	public boolean hasTags() {
		return hasTags;
	}

	public void setHasTags(boolean hasTags) {
		this.hasTags = hasTags;

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof TagsIcon) {
                getChildAt(i).refreshDrawableState();
            }
		}
	}

	public boolean areTagsSynchronized() {
		return tagsSynchronized;
	}

	public void setTagsSynchronized(boolean tagsSynchronized) {
		this.tagsSynchronized = tagsSynchronized;

		// findViewById searches all descendants, while the loop below only visits direct children;
		// the method needs the tagsIcon view to exist.
		TagsIcon tagsIcon = (TagsIcon) findViewById(R.id.tagsIcon);
		if (tagsSynchronized) {
			tagsIcon.clearAnimation();
		} else {
			// A spinning icon marks tags that are still syncing, and clearAnimation stops it once
			// they are synchronized.
			tagsIcon.startRotation();
		}

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof TagsIcon) {
                getChildAt(i).refreshDrawableState();
            }
		}
	}
}
