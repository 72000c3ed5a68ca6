/*
 * Supplies a one-page panel for outdoor air data: a single Status tab whose only page is a status
 * fragment built from the outdoor thresholds and the given index, with no measure type.
 */
package com.dradevio.quarorix.main.details;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.main.SensorThresholds;

import java.util.Collections;
import java.util.List;

public class OutdoorDetailsPanelAdapter extends DetailsPanelAdapter {
	protected Context context;
	protected String title;
	protected String subtitle;
	protected SensorStatusFragment statusFragment;
	protected List<TabCategory> tabs;

	public OutdoorDetailsPanelAdapter(FragmentManager fragmentManager, Context context, int airIndex) {
		super(fragmentManager);

		title = context.getString(R.string.localized_outdoor_pollution);
		subtitle = context.getString(R.string.powered_by_breezometer);
		statusFragment = SensorStatusFragment.newInstance(SensorThresholds.BREEZOMETER, null, airIndex);

		tabs = Collections.singletonList(TabCategory.STATUS);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public int getGroupCount() {
		return tabs.size();
	}

	@Override
	public int getGroupItemCount(int groupPosition) {
		return 1;
	}

	@Override
	public List<TabCategory> getTabs() {
		return tabs;
	}

	/**
	 * With only one real page, DetailsViewPagerAdapter adds no copies and never asks for these, so
	 * null is returned.
	 */
	@Override
	public Fragment getFakeFirstItem() {
		return null;
	}

	@Override
	public Fragment getFakeLastItem() {
		return null;
	}

	@Override
	public Fragment getItem(int groupPosition, int childPosition) {
		// Both positions are ignored because there is exactly one page.
		return statusFragment;
	}
}
