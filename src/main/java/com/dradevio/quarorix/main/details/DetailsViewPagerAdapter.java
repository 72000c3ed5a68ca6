/*
 * Flattens a DetailsPanelAdapter's grouped pages into one pager list, adding a copy page at each
 * end when there are two or more real pages. It also converts between tab groups and pager
 * positions.
 */
package com.dradevio.quarorix.main.details;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

class DetailsViewPagerAdapter extends FragmentStatePagerAdapter {
	private DetailsPanelAdapter panelAdapter;

	public DetailsViewPagerAdapter(DetailsPanelAdapter panelAdapter) {
		super(panelAdapter.getSupportFragmentManager());
		this.panelAdapter = panelAdapter;
	}

	/**
	 * Skips the leading copy, then adds the sizes of earlier groups: with groups of 1 and 3 pages,
	 * group 1 starts at 1 + 1 = 2.
	 */
	public int getItemIndex(int groupIndex) {
		int itemIndex = 1;
		for (int i = 0; i < groupIndex; i++) {
			itemIndex += panelAdapter.getGroupItemCount(i);
		}
		return itemIndex;
	}

	public int getGroupIndex(int itemIndex) {
		// Copies map to the real page they duplicate. With groups of 1 and 3 pages (count 6),
		// position 0 becomes 3, which lies in group 1 because 3 < 1 + 3.
		if (itemIndex == 0) {
			// The leading fake copies the last real page, whose index is count - 3.
			itemIndex = getCount() - 3;
		} else if (itemIndex == getCount() - 1) {
			itemIndex = 0;
		} else {
			itemIndex -= 1;
		}
		int startPosition = 0;
		for (int i = 0; i < panelAdapter.getGroupCount(); i++) {
			startPosition += panelAdapter.getGroupItemCount(i);
			if (itemIndex < startPosition) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Fragment getItem(int position) {
		final int count = getCount();
		if (position == 0) {
			if (count == 1) {
				// Do not display fake item if item count is one
				return panelAdapter.getItem(0, 0);
			} else {
				return panelAdapter.getFakeLastItem();
			}
		} else if (position == count - 1) {
			return panelAdapter.getFakeFirstItem();
		}
		int currentPosition = 0;
		position -= 1;
		for (int group = 0; group < panelAdapter.getGroupCount(); group++) {
			for (int item = 0; item < panelAdapter.getGroupItemCount(group); item++) {
				if (position == currentPosition) {
					return panelAdapter.getItem(group, item);
				}
				currentPosition++;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int group = 0; group < panelAdapter.getGroupCount(); group++) {
			for (int item = 0; item < panelAdapter.getGroupItemCount(group); item++) {
				count++;
			}
		}
		// A single real page gets no copies, since there is nothing to loop to.
		if (count > 1) {
			return count + 2;
		} else {
			return count;
		}
	}
}
