/*
 * Shows a titled panel whose tab bar and looping pager are both fed by the adapter given to
 * setAdapter. The pager has a copy page at each end. Once a swipe onto a copy settles, the panel
 * jumps without animation to the matching real page, and tab taps and settled pages keep each
 * other in step.
 */
package com.dradevio.quarorix.main.details;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradevio.quarorix.R;

public class DetailsPanel extends LinearLayout {
	private final TabBar tabBar;
	private final TextView titleTextView;
	private final TextView subtitleTextView;
	private DetailsPanelAdapter adapter;
	private DetailsViewPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	public DetailsPanel(Context context) {
		this(context, null);
	}

	public DetailsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.view_details_panel, this, true);

		tabBar = (TabBar) findViewById(R.id.details_tab_bar);
		titleTextView = (TextView) findViewById(R.id.details_panel_title);
		subtitleTextView = (TextView) findViewById(R.id.details_panel_subtitle);
	}

	/**
	 * Nothing is shown until this runs, and the subtitle is read only here.
	 */
	public void setAdapter(DetailsPanelAdapter adapter) {
		this.adapter = adapter;
		initFromAdapter();
	}

	private void initFromAdapter() {
		titleTextView.setText(adapter.getTitle());
		subtitleTextView.setText(adapter.getSubtitle());
		initViewPager();
		initTabBar();
	}

	private void initTabBar() {
		tabBar.setTabs(adapter.getTabs(), 0);
		tabBar.setOnTabSelectedListener(new TabBar.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int position, TabCategory tabCategory) {
				// The tab position is a group index, and getItemIndex turns it into the pager
				// index of that group's first page: with a one-page group 0, tab 1 goes to page 2.
				viewPager.setCurrentItem(pagerAdapter.getItemIndex(position), true);
			}
		});
	}

	private void initViewPager() {
		pagerAdapter = new DetailsViewPagerAdapter(adapter);
		viewPager = (ViewPager) findViewById(R.id.details_view_pager);
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// Page 0 is the leading copy, so the first real page is 1.
		viewPager.setCurrentItem(1, false);
		viewPager.clearOnPageChangeListeners();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int currentPage = 1;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Jumps happen only after scrolling settles, so the swap is not visible. Page 0,
				// the copy of the last real page, goes to count - 2, and page count - 1, the copy
				// of the first, goes to 1.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (currentPage == 0) {
						viewPager.setCurrentItem(pagerAdapter.getCount() - 2, false);
					} else if (currentPage == pagerAdapter.getCount() - 1) {
						viewPager.setCurrentItem(1, false);
					}
					tabBar.selectTab(pagerAdapter.getGroupIndex(currentPage));
				}
			}
		});
	}
}
