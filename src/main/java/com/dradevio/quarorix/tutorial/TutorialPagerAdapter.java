/*
 * Builds every tutorial page up front in display order and gives the pager those same instances by
 * position.
 */
package com.dradevio.quarorix.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    private List<TutorialPage> pages = new ArrayList<>();

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
        // add pages
        pages.add(TutorialPageFactory.GOOD_AIR.build());
        pages.add(TutorialPageFactory.POOR_AIR.build());
        pages.add(TutorialPageFactory.GLOBAL_POLLUTION.build());
        pages.add(TutorialPageFactory.PHYSICAL_POLLUTION.build());
        pages.add(TutorialPageFactory.CHEMICAL_POLLUTION.build());
        pages.add(TutorialPageFactory.CO2_CALCULATION.build());
        pages.add(TutorialPageFactory.SETTINGS.build());
        pages.add(TutorialPageFactory.CHARTS.build());
        // Must stay last, because TutorialActivity treats the last index as the exit page and
        // draws one dot fewer than the count.
        pages.add(TutorialPageFactory.FAKE_PAGE.build()); // This page is fake, and is used to change the activity.
    }

    /**
     * Throws IndexOutOfBoundsException outside 0..8.
     */
    public TutorialPage getPage(int index) {
        return pages.get(index);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the pre-built instance rather than creating a new one.
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
