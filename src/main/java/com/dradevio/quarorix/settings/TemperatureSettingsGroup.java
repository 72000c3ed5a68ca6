/*
 * A settings group that expands into one radio button per TemperatureUnit value, with the current
 * unit preselected. Each new pick is reported to the OnTemperatureChangeListener. The radio group
 * is built on first request and then cached.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.dradevio.quarorix.view.DangerousStyleableHelper;

public class TemperatureSettingsGroup extends SettingsGroup implements RadioGroup.OnCheckedChangeListener {

	private final OnTemperatureChangeListener listener;
	private final TemperatureUnit temperatureUnit;

	private View view;


	public TemperatureSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, OnTemperatureChangeListener listener, TemperatureUnit temperatureUnit) {
		super(layoutInflater, context, isDangerous);
		this.listener = listener;
		this.temperatureUnit = temperatureUnit;
	}


	@Override
	public String getLabel() {
		return context.getString(R.string.temperature_setting);
	}

	@Override
	public View getChildView() {
		// Built once and reused, so the same buttons and their checked state come back each time
		// the group expands.
		if (view == null) {
			RadioGroup temperatureRadioGroup = (RadioGroup) layoutInflater.inflate(R.layout.settings_group_temperature, null);

			int id = 0;
			for (TemperatureUnit unit : TemperatureUnit.values()) {
				RadioButton temperatureRadioButton = (RadioButton) layoutInflater.inflate(R.layout.settings_group_temperature_item, null);
				
				// The preselected button is checked before it is added, and the group listener is
				// attached only after the loop, so the initial selection does not notify the
				// listener.
				if (unit == temperatureUnit)
					temperatureRadioButton.setChecked(true);

				// Any unit whose abbreviation is not the Fahrenheit one gets the Celsius label.
				if(unit.getAbbreviationId() == R.string.fahrenheit_abbrev)
					temperatureRadioButton.setText(R.string.fahrenheit);
				else 
					temperatureRadioButton.setText(R.string.celsius);

				temperatureRadioButton.setTag(unit);
				// IDs follow enum order from 0, so the second unit gets 1; onCheckedChanged maps
				// the ID back to the unit through the tag.
				temperatureRadioButton.setId(id);
				temperatureRadioButton.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				temperatureRadioGroup.addView(temperatureRadioButton);

				id++;
			}

			temperatureRadioGroup.setOnCheckedChangeListener(this);

			view = temperatureRadioGroup;
			DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
		}

		return view;
	}


	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// A negative ID means the selection was cleared, so there is no unit to report.
		if (listener != null && checkedId >= 0) {
			View radioButton = radioGroup.findViewById(checkedId);
			TemperatureUnit temperatureUnit = (TemperatureUnit) radioButton.getTag();

			listener.onTemperatureChange(temperatureUnit);
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.settings_ic_temperature;
	}

	@Override
	public boolean isExpandable() {
		return true;
	}
	
	public interface OnTemperatureChangeListener {

		void onTemperatureChange(TemperatureUnit temperatureUnit);
	}
}
