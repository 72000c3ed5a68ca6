/*
 * Builds the global-index panel by putting a single live-readings page in front of the status and
 * tips groups of SensorDetailsPanelAdapter, giving the tabs Live, Status and Tips.
 */
package com.dradevio.quarorix.main.details;

import android.support.v4.app.Fragment;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.main.GaugesFragment;
import com.dradevio.quarorix.main.SensorThresholds;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.MeasureType;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.Arrays;

public class GlobalDetailsPanelAdapter extends SensorDetailsPanelAdapter {
	protected LiveStatusFragment liveStatusFragment;

	public GlobalDetailsPanelAdapter(GaugesFragment gaugesFragment, Datapoint lastDatapoint, DeviceInfoData deviceInfoData) {
		super(gaugesFragment, R.string.sensor_status_global_title, R.string.based_on_integrated_sensor,
				SensorThresholds.GLOBAL_INDEX, MeasureType.RAWL, lastDatapoint.getGlobalIndex().getValue().floatValue(),
				deviceInfoData, R.array.tips_global_index);

		liveStatusFragment = LiveStatusFragment.newInstance(lastDatapoint);
		LiveStatusFragment fakeLiveStatusFragment = LiveStatusFragment.newInstance(lastDatapoint);
		gaugesFragment.addOnLastDataLoadedListener(liveStatusFragment);
		gaugesFragment.addOnLastDataLoadedListener(fakeLiveStatusFragment);
		// The first real page is now the live page, so the trailing copy must also be a live page.
		// It is registered for updates so it shows the same readings.
		super.fakeFirstItem = fakeLiveStatusFragment;

		super.tabs = Arrays.asList(TabCategory.LIVE, TabCategory.STATUS, TabCategory.TIPS);
	}

	@Override
	public int getGroupItemCount(int groupPosition) {
		// Group 0 is the live page, and later groups shift down by one to reach the parent's
		// status and tips groups.
		if (groupPosition == 0) {
			return 1;
		}
		return super.getGroupItemCount(groupPosition - 1);
	}

	@Override
	public Fragment getItem(int groupPosition, int childPosition) {
		if (groupPosition == 0) {
			// Live tab
			return liveStatusFragment;
		} else {
			// status, tips
			return super.getItem(groupPosition - 1, childPosition);
		}
	}
}
