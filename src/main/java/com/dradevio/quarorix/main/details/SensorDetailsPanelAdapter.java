/*
 * Supplies the panel for one indoor sensor: a Status group with one status fragment and a Tips
 * group with one fragment per tip string. The static buildAdapter picks the sensor's thresholds,
 * measure type, strings and current reading and builds this class or GlobalDetailsPanelAdapter.
 * Status fragments are registered with the gauges fragment for live data, and the subtitle
 * reflects the device's warm-up state.
 */
package com.dradevio.quarorix.main.details;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.main.GaugesFragment;
import com.dradevio.quarorix.main.Sensor;
import com.dradevio.quarorix.main.SensorThresholds;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.model.WarmUpPeriod;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SensorDetailsPanelAdapter extends DetailsPanelAdapter {

	protected Context context;
	protected String title;
	protected String subtitle;
	protected SensorStatusFragment statusFragment;
	protected Fragment fakeFirstItem;
	protected List<SensorTipFragment> tipFragments;
	protected Fragment fakeLastItem;
	protected SensorThresholds sensorThresholds;
	protected MeasureType measureType;
	protected DeviceInfoData deviceInfoData;
	protected List<TabCategory> tabs;

	public SensorDetailsPanelAdapter(GaugesFragment gaugesFragment, int titleResId, int subtitleResId,
									 SensorThresholds thresholds, MeasureType measureType,
									 float lastSensorValue, DeviceInfoData deviceInfoData, int tipsResId) {
		// The context comes from the gauges fragment and is used for every string lookup below, so
		// it must be non-null when this runs.
		super(gaugesFragment.getChildFragmentManager());
		this.context = gaugesFragment.getContext();
		this.title = context.getString(titleResId);
		this.subtitle = context.getString(subtitleResId);
		this.deviceInfoData = deviceInfoData;
		this.sensorThresholds = thresholds;
		this.measureType = measureType;
		this.statusFragment = SensorStatusFragment.newInstance(thresholds, measureType, lastSensorValue);
		// The trailing copy page shows the status page again. It is a separate instance and is
		// registered for updates too, so both pages show the same reading once data arrives.
		SensorStatusFragment fakeStatusFragment = SensorStatusFragment.newInstance(thresholds, measureType, lastSensorValue);
		gaugesFragment.addOnLastDataLoadedListener(statusFragment);
		gaugesFragment.addOnLastDataLoadedListener(fakeStatusFragment);
		this.fakeFirstItem = fakeStatusFragment;
		this.tipFragments = new ArrayList<>();
		// The tip array needs at least one entry, because the copy of the last tip indexes
		// tips.length - 1, which throws for an empty array.
		String[] tips = context.getResources().getStringArray(tipsResId);
		for (String tip : tips) {
			tipFragments.add(SensorTipFragment.newInstance(tip));
		}
		this.fakeLastItem = SensorTipFragment.newInstance(tips[tips.length - 1]);

		tabs = Arrays.asList(TabCategory.STATUS, TabCategory.TIPS);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		// Computed on every call from the warm-up state: REBOOT and INIT return their own
		// messages, and any other type falls back to the stored subtitle.
		WarmUpPeriod warmUpPeriod = WarmUpPeriod.getFromDeviceInfo(deviceInfoData, measureType);
		switch (warmUpPeriod.getType()) {
			case REBOOT:
				return context.getString(R.string.sensor_details_reboot_subtitle);
			case INIT:
				return context.getString(R.string.sensor_details_init_subtitle);
		}
		return subtitle;
	}

	@Override
	public int getGroupCount() {
		return tabs.size();
	}

	@Override
	public int getGroupItemCount(int groupPosition) {
		// Group 0 is the single status page and group 1 has one page per tip, while any other
		// group has none. For example, three tips give 1 + 3 = 4 real pages.
		switch (groupPosition) {
			case 0:
				// status
				return 1;
			case 1:
				// tips
				return tipFragments.size();
		}
		return 0;
	}

	@Override
	public List<TabCategory> getTabs() {
		return tabs;
	}

	@Override
	public Fragment getItem(int groupPosition, int childPosition) {
		// childPosition is used only for tips, and any group other than 0 or 1 yields null.
		switch (groupPosition) {
			case 0:
				// status
				return statusFragment;
			case 1:
				// tips
				return tipFragments.get(childPosition);
		}
		return null;
	}

	@Override
	public Fragment getFakeFirstItem() {
		return fakeFirstItem;
	}

	@Override
	public Fragment getFakeLastItem() {
		return fakeLastItem;
	}

	public static DetailsPanelAdapter buildAdapter(Sensor sensor, GaugesFragment gaugesFragment,
											Datapoint lastDatapoint, DeviceInfoData deviceInfoData) {
		// Each sensor gets its thresholds, measure type, title, subtitle, tips array and current
		// reading, and a sensor not listed here yields null.
		switch (sensor) {
			case CARBON_DIOXIDE:
				return buildCo2Adapter(gaugesFragment, lastDatapoint, deviceInfoData);
			case PARTICULATE_MATTER:
				return buildParticulateMatterAdapter(gaugesFragment, lastDatapoint, deviceInfoData);
			case VOLATILE_COMPOUNDS:
				return buildVolatileCompoundsAdapter(gaugesFragment, lastDatapoint, deviceInfoData);
			case GLOBAL_INDEX:
				return buildGlobalIndexAdapter(gaugesFragment, lastDatapoint, deviceInfoData);
		}
		return null;
	}

	/**
	 * Every builder reads the current value through getValue().floatValue(), so the datapoint, the
	 * measure and its value must be non-null.
	 */
	private static SensorDetailsPanelAdapter buildCo2Adapter(GaugesFragment gaugesFragment,
															 Datapoint lastDatapoint,
															 DeviceInfoData deviceInfoData) {
		return new SensorDetailsPanelAdapter(gaugesFragment, R.string.sensor_status_co2_title,
				R.string.recalculated_from_voc, SensorThresholds.CO2, MeasureType.CO2,
				lastDatapoint.getCarbonDioxide().getValue().floatValue(), deviceInfoData, R.array.tips_co2);
	}

	private static SensorDetailsPanelAdapter buildParticulateMatterAdapter(GaugesFragment gaugesFragment,
																		   Datapoint lastDatapoint,
																		   DeviceInfoData deviceInfoData) {
		return new SensorDetailsPanelAdapter(gaugesFragment, R.string.sensor_status_pm_title,
				R.string.integrated_sensor, SensorThresholds.PM, MeasureType.PM,
				lastDatapoint.getParticulateMatter().getValue().floatValue(), deviceInfoData, R.array.tips_pm);
	}

	private static SensorDetailsPanelAdapter buildVolatileCompoundsAdapter(GaugesFragment gaugesFragment,
																		   Datapoint lastDatapoint,
																		   DeviceInfoData deviceInfoData) {
		return new SensorDetailsPanelAdapter(gaugesFragment, R.string.sensor_status_voc_title,
				R.string.integrated_sensor, SensorThresholds.VOC, MeasureType.VOC,
				lastDatapoint.getVolatileCompound().getValue().floatValue(), deviceInfoData, R.array.tips_voc);
	}

	/**
	 * The global index uses its own subclass, which adds the live page ahead of status and tips.
	 */
	private static GlobalDetailsPanelAdapter buildGlobalIndexAdapter(GaugesFragment gaugesFragment,
																	 Datapoint lastDatapoint,
																	 DeviceInfoData deviceInfoData) {
		return new GlobalDetailsPanelAdapter(gaugesFragment, lastDatapoint, deviceInfoData);
	}
}
