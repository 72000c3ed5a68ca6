/*
 * Abstract source of a details panel's content: title, subtitle, tab list, pages grouped one group
 * per tab, and two extra pages that the pager shows as copies at its ends.
 */
package com.dradevio.quarorix.main.details;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public abstract class DetailsPanelAdapter {
	protected final FragmentManager fragmentManager;

	public DetailsPanelAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public FragmentManager getSupportFragmentManager() {
		return fragmentManager;
	}

	public abstract String getTitle();

	public abstract String getSubtitle();

	public abstract int getGroupCount();

	public abstract int getGroupItemCount(int groupPosition);

	public abstract List<TabCategory> getTabs();

	public abstract Fragment getFakeFirstItem();

	public abstract Fragment getFakeLastItem();

	public abstract Fragment getItem(int groupPosition, int childPosition);
}
