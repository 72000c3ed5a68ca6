/*
 * Builds the device pages once, in the constructor, and their order never changes, so getCount and
 * getItem only read the list. The pager calls instantiateItem for each page it shows, and that
 * call puts the live fragment back into the list. Later bulk calls, such as showing or hiding
 * names and resetting displays, therefore reach the fragments that are really on screen. The
 * current page is looked up through the ViewPager passed in. Callbacks from the fragments reach
 * the outer listener only when one was given.
 */
package com.dradevio.quarorix.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager with one QuarorixFragment per device, in list order. It also stands in as each fragment's
 * listener and passes the calls on to the outer listener.
 */
public class FoobotsPagerAdapter extends FragmentPagerAdapter
        implements QuarorixFragment.IQuarorixFragmentListener {

    /**
     * Used only to read the current page index in getCurrentFragment.
     */
    private final ViewPager viewPager;
    private List<QuarorixFragment> quarorixFragmentList;
    private QuarorixFragment.IQuarorixFragmentListener listener;

    public FoobotsPagerAdapter(FragmentManager fm,
                               ViewPager viewPager,
                               UserAuthentication authentication,
                               ArrayList<DeviceInfoData> deviceInfoDataList,
                               StompEndPointInfo stompEndPointInfo,
                               MapThresholds mapThresholds,
                               QuarorixFragment.IQuarorixFragmentListener listener) {
        super(fm);

        this.viewPager = viewPager;
        this.listener = listener;

        quarorixFragmentList = new ArrayList<>();
        // A null list (the service has no device list) gives no page.
        for (int i = 0; deviceInfoDataList != null && i < deviceInfoDataList.size(); i++) {
            QuarorixFragment fragment = QuarorixFragment.newInstance(authentication,
                    deviceInfoDataList.get(i), stompEndPointInfo, mapThresholds);
            // Each fragment calls back into this adapter, so the null check on the outer listener
            // happens in one place.
            fragment.setListener(this);
            quarorixFragmentList.add(fragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // A position past the end returns null instead of throwing. With an empty list,
        // getCurrentFragment therefore returns null for page 0.
        if (position < quarorixFragmentList.size()) {
            return quarorixFragmentList.get(position);
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After the activity is re-created, the pager shows the fragments that the FragmentManager
        // restored instead of the ones built above, so the list keeps those, with this adapter as
        // their listener.
        QuarorixFragment fragment = (QuarorixFragment) super.instantiateItem(container, position);
        fragment.setListener(this);
        // set needs an existing entry at this index. That holds because getCount reports the list
        // size, so the pager only asks for positions the constructor filled.
        quarorixFragmentList.set(position, fragment);
        return fragment;
    }

    public QuarorixFragment getCurrentFragment() {
        return (QuarorixFragment) getItem(viewPager.getCurrentItem());
    }

    @Override
    public int getCount() {
        return quarorixFragmentList.size();
    }

    public void showQuarorixNames() {
        for (QuarorixFragment fragment : quarorixFragmentList) {
            fragment.showQuarorixName();
        }
    }

    public void hideQuarorixNames() {
        for (QuarorixFragment fragment : quarorixFragmentList) {
            fragment.hideQuarorixName();
        }
    }

    /**
     * The back press counts as handled when at least one page had something to reset.
     */
    public boolean onBackPressed() {
        return resetFoobotsDisplay();
    }

    public boolean resetFoobotsDisplay() {
        boolean quarorixReseted = false;
        // The loop does not stop at the first true, so every fragment gets resetDisplay. The
        // result is true if any one of them returned true.
        for (QuarorixFragment fragment : quarorixFragmentList) {
            if (fragment.resetDisplay()) {
                quarorixReseted = true;
            }
        }
        return quarorixReseted;
    }


    @Override
    public void onIndoorOutdoorChanged(boolean indoor) {
        // Without an outer listener, the callback is dropped.
        if (listener != null){
            listener.onIndoorOutdoorChanged(indoor);
        }
    }

    @Override
    public void performGeoLocationRequest(String deviceUuid, Request.RequestListener requestListener) {
        if (listener != null) {
            listener.performGeoLocationRequest(deviceUuid, requestListener);
        }
    }

    @Override
    public void performGetBreezoMeterAQIRequest(GeoLocation location, String breezoMeterApiKey, Request.RequestListener requestListener) {
        if (listener != null) {
            listener.performGetBreezoMeterAQIRequest(location, breezoMeterApiKey, requestListener);
        }
    }
}
