/*
 * Feeds a ViewPager with one ChartFragment per measure and makes paging wrap around endlessly. It
 * uses duplicate end pages that jump to their real twins once the pager comes to rest. It
 * remembers the last selected page to copy its list scroll position onto the next page. It reports
 * the new measure to an OnMeasureChangeListener and relays fast-scroll events from every fragment
 * to one listener of its own. Theme and data refreshes go only to fragments whose views are built.
 */
package com.dradevio.quarorix.charts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.view.ZoomOutPageTransformer;
import com.quarorix.liblabclient.domain.MapThresholds;

import java.util.ArrayList;

public class ChartPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ChartFragment.OnFastScrollListener {

    public interface OnMeasureChangeListener {
        void onMeasureChange(MeasureType measureType);
    }

    // first and last entries duplicate the neighbours of the real ends, for endless paging
    private static final ArrayList<MeasureType> sortedMeasures = new ArrayList<MeasureType>();

    static {
        // Index 0 (TMP) copies index 6, and index 7 (RAWL) copies index 1; the real pages are 1 to
        // 6.
        sortedMeasures.add(MeasureType.TMP);
        sortedMeasures.add(MeasureType.RAWL);
        sortedMeasures.add(MeasureType.VOC);
        sortedMeasures.add(MeasureType.PM);
        sortedMeasures.add(MeasureType.CO2);
        sortedMeasures.add(MeasureType.HUM);
        sortedMeasures.add(MeasureType.TMP);
        sortedMeasures.add(MeasureType.RAWL);
    }

    private ArrayList<ChartFragment> fragmentList;
    private ChartActivity activity;
    private ViewPager viewPager;
    /**
     * Page last reported by onPageSelected; starts at 1, the first real page, and is read as the
     * page being left.
     */
    private int currentFragmentIndex = 1;
    private OnMeasureChangeListener onMeasureChangeListener;
    private ChartFragment.OnFastScrollListener onFastScrollListener;

    public ChartPagerAdapter(FragmentManager fm, ChartActivity activity, ViewPager viewPager, boolean isDangerous, MapThresholds mapThresholds) {
        super(fm);
        this.activity = activity;
        this.viewPager = viewPager;
        this.viewPager.setOnPageChangeListener(this);
        // A limit of 10 exceeds the 8 pages, so every fragment and its list view stay alive for
        // scroll sync and theme updates.
        this.viewPager.setOffscreenPageLimit(10);
        this.viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Built once here; getItem and getCount serve this fixed list.
        createFragments(isDangerous, mapThresholds);
    }

    @Override
    public Fragment getItem(int index) {
        return fragmentList.get(index);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    private void createFragments(boolean isDangerous, MapThresholds mapThresholds) {
        fragmentList = new ArrayList<ChartFragment>();
        for (MeasureType measureType : sortedMeasures) {
            ChartFragment fragment = ChartFragment.newInstance(isDangerous, mapThresholds);
            fragment.setMeasureType(measureType);
            fragment.setOnFastScrollListener(this);
            fragmentList.add(fragment);
        }

        // The two duplicate pages are shown only until the jump to their twins, so they load no
        // data.
        fragmentList.get(0).setDataLoadingEnabled(false);
        fragmentList.get(fragmentList.size() - 1).setDataLoadingEnabled(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void updateThemeColor(boolean isDangerous) {
        for (ChartFragment chartFragment : fragmentList) {
            if (chartFragment.isCreated()) {
                chartFragment.updateThemeColor(isDangerous);
            }
        }
    }

    public void refreshCharts() {
        for (ChartFragment chartFragment : fragmentList) {
            if (chartFragment.isCreated()) {
                chartFragment.notifyDataSetChanged();
            }
        }
    }

    public boolean isListAtTop() {
        return getCurrentFragment().isListAtTop();
    }

    public ChartFragment getCurrentFragment() {
        int index = viewPager.getCurrentItem();
        return fragmentList.get(index);
    }

    @Override
    public void onPageSelected(int position) {
        ChartFragment oldFragment = fragmentList.get(currentFragmentIndex);
        ChartFragment newFragment = fragmentList.get(position);
        // Copies the old page's scroll place before the index moves on, so the new page opens at
        // the same row.
        oldFragment.synchronizeOtherScrolling(newFragment);
        currentFragmentIndex = position;

        notifyOnMeasureChangeListener(newFragment.getMeasureType());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int lastFragmentIndex = fragmentList.size() - 1;
            // At rest on a duplicate, jump without animation to its twin: from 7 to 1, or from 0
            // to 6; this again runs onPageSelected, syncing scroll and reporting the measure.
            if (currentFragmentIndex == lastFragmentIndex) {
                viewPager.setCurrentItem(1, false);
            } else if (currentFragmentIndex == 0) {
                viewPager.setCurrentItem(lastFragmentIndex - 1, false);
            }
        } else {
            // Any drag or settle hides the activity menu.
            activity.hideMenu();
        }
    }

    public void goToLeft() {
        // Moves relative to the remembered page; from 1 this reaches duplicate 0, which then wraps
        // to 6.
        viewPager.setCurrentItem(currentFragmentIndex - 1);
    }

    public void goToRight() {
        viewPager.setCurrentItem(currentFragmentIndex + 1);
    }

    public void selectMeasure(MeasureType measureType, boolean smooth) {
        // Searches real pages only, so TMP maps to 6 and RAWL to 1; a measure with no page changes
        // nothing.
        for (int i = 1; i < fragmentList.size() - 1; i++) {
            ChartFragment fragment = fragmentList.get(i);
            if (fragment.getMeasureType() == measureType) {
                viewPager.setCurrentItem(i, smooth);
                break;
            }
        }
    }

    public void scrollToTop() {
        if (getCurrentFragment() != null) {
            getCurrentFragment().scrollToTop();
        }
    }

    public void notifyOnMeasureChangeListener(MeasureType measure) {
        if (onMeasureChangeListener != null) {
            onMeasureChangeListener.onMeasureChange(measure);
        }
    }

    public int getFirstVisiblePosition() {
        // Returns 0 while the current fragment has no list view yet.
        if (getCurrentFragment().getListView() != null) {
            return getCurrentFragment().getListView().getFirstVisiblePosition();
        }
        return 0;
    }

    public int getLastVisiblePosition() {
        if (getCurrentFragment().getListView() != null) {
            return getCurrentFragment().getListView().getLastVisiblePosition();
        }
        return 0;
    }

    public void setOnMeasureChangeListener(OnMeasureChangeListener onMeasureChangeListener) {
        this.onMeasureChangeListener = onMeasureChangeListener;
    }

    @Override
    public void onFastScrollBegin() {
        notifyFastScrollBegin();
    }

    @Override
    public void onScrollEnd() {
        notifyScrollEnd();
    }

    public void notifyFastScrollBegin() {
        if (onFastScrollListener != null) {
            onFastScrollListener.onFastScrollBegin();
        }
    }

    public void notifyScrollEnd() {
        if (onFastScrollListener != null) {
            onFastScrollListener.onScrollEnd();
        }
    }

    public void setOnFastScrollListener(ChartFragment.OnFastScrollListener onFastScrollListener) {
        this.onFastScrollListener = onFastScrollListener;
    }

}
