/*
 * Shows a bar of four radio buttons (minutes, hours, days, weeks) and a clock image. It reports
 * the chosen DurationType to one listener, slides itself in and out of view, and passes a
 * "dangerous" flag down to its child views. init must run once the child views exist, because it
 * finds them by id. selectPeriod may be called earlier: it stores the type, and init applies it.
 * Checking a button, whether by a tap or by selectPeriod once the group exists, reaches the
 * listener through onCheckedChanged.
 */
package com.dradevio.quarorix.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.DurationType;
import com.dradevio.quarorix.view.ImageViewDangerous;
import com.dradevio.quarorix.view.RadioButtonDangerous;
import com.dradevio.quarorix.view.RadioGroupDangerous;

/**
 * Bar that allows to select the duration to be shown on the graph
 */
public class PeriodSelectorBar extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Guards init so the view lookups and listener registration happen once; later calls return at
	 * once.
	 */
	private boolean inited = false;
	private RadioGroupDangerous radioGroup;
	private RadioButtonDangerous minutesPeriodButton;
	private RadioButtonDangerous hoursPeriodButton;
	private RadioButtonDangerous daysPeriodButton;
	private RadioButtonDangerous weeksPeriodButton;
	private ImageViewDangerous clockImage;
	/**
	 * Tracks the current show/hide state so repeated calls do not restart the slide animations.
	 */
	private boolean hidden = false;
	/**
	 * Last type passed to selectPeriod, kept so init can apply a selection made before the views
	 * were looked up; a tap on a button does not update it.
	 */
	private DurationType durationType;
	private OnPeriodSelectListener onPeriodSelectListener;
	private boolean dangerous;

	public PeriodSelectorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Must run after the child views are in place; setDangerous uses the fields set here, so init
	 * has to come first.
	 */
	public void init() {
		if(inited) return;
		inited = true;
		radioGroup = (RadioGroupDangerous) findViewById(R.id.periodSelectBar);
		minutesPeriodButton = (RadioButtonDangerous) findViewById(R.id.minutesPeriodButton);
		hoursPeriodButton = (RadioButtonDangerous) findViewById(R.id.hoursPeriodButton);
		daysPeriodButton = (RadioButtonDangerous) findViewById(R.id.daysPeriodButton);
		weeksPeriodButton = (RadioButtonDangerous) findViewById(R.id.weeksPeriodButton);
		clockImage = (ImageViewDangerous) findViewById(R.id.clockImage);
		minutesPeriodButton.setOnCheckedChangeListener(this);
		hoursPeriodButton.setOnCheckedChangeListener(this);
		daysPeriodButton.setOnCheckedChangeListener(this);
		weeksPeriodButton.setOnCheckedChangeListener(this);
		// Applies a selection that was requested before the radio group was available.
		if (durationType != null) {
			selectPeriod(durationType);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button is handled. The button that the group unchecks also fires,
		// with false, so each change notifies the listener once.
		if (isChecked) {
			DurationType durationType = null;
			// A button other than these four leaves the type null, and null is passed to the
			// listener.
			if (buttonView == minutesPeriodButton) durationType = DurationType.MINUTES;
			else if (buttonView == hoursPeriodButton) durationType = DurationType.HOURS;
			else if (buttonView == daysPeriodButton) durationType = DurationType.DAYS;
			else if (buttonView == weeksPeriodButton) durationType = DurationType.WEEKS;
			
			notifyOnPeriodSelectListener(durationType);
		}
	}
	
	public void notifyOnPeriodSelectListener(DurationType durationType) {
		if (onPeriodSelectListener != null)
			onPeriodSelectListener.onPeriodSelect(durationType);
	}

	public void setOnPeriodSelectListener(
			OnPeriodSelectListener onPeriodSelectListener) {
		this.onPeriodSelectListener = onPeriodSelectListener;
	}

	public void hide() {
		if (!hidden) {
			// Stops a slide that is still running, so a hide right after a show starts from a
			// clean state.
			clearAnimation();
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
			// The 250 ms set here replaces the duration from the animation resource; visibility
			// changes right after the animation starts.
			anim.setDuration(250);
			startAnimation(anim);
			setVisibility(View.INVISIBLE);
			hidden = true;
		}
	}

	public void show() {
		if (hidden) {
			clearAnimation();
			// Made visible before the slide-in starts, so the animation is drawn.
			setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
			anim.setDuration(250);
			startAnimation(anim);
			hidden = false;
		}
	}
	
	/**
	 * Stores the type even before init. A null or unknown type changes nothing in the group.
	 * Checking a button fires onCheckedChanged, so the listener also hears the type, unless that
	 * button is already checked.
	 */
	public void selectPeriod(DurationType durationType) {
		this.durationType = durationType;
		if (radioGroup != null) {
			if (durationType == DurationType.MINUTES)
				radioGroup.check(R.id.minutesPeriodButton);
			else if (durationType == DurationType.HOURS)
				radioGroup.check(R.id.hoursPeriodButton);
			else if (durationType == DurationType.DAYS)
				radioGroup.check(R.id.daysPeriodButton);
			else if (durationType == DurationType.WEEKS)
				radioGroup.check(R.id.weeksPeriodButton);
		}
	}

	/**
	 * Pushes the flag to the group, the four buttons and the clock image.
	 */
	public void setDangerous(boolean v) {
		dangerous = v;
		radioGroup.setDangerous(v);
		minutesPeriodButton.setDangerous(v);
		hoursPeriodButton.setDangerous(v);
		daysPeriodButton.setDangerous(v);
		weeksPeriodButton.setDangerous(v);
		clockImage.setDangerous(v);
	}
	
	public RadioGroup getRadioGroup() {
		return radioGroup;
	}
	
	/**
	 * Simple callback that is invoked when a new duration is selected
	 */
	public static interface OnPeriodSelectListener {
		/**
		 * Receives the type of the newly checked button; it is null if the checked button is not
		 * one of the four.
		 */
		void onPeriodSelect(DurationType durationType);
	}

}
