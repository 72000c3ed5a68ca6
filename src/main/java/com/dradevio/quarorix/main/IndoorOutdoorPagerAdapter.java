/*
 * Pages a device's gauges and, once a location is known, an outdoor view. Page 0 is the gauges
 * fragment made in the constructor. Page 1 exists only after createOutdoorFragment, because
 * getCount returns 1 or 2 depending on whether outdoorFragment is set. Item ids and
 * getItemPosition work together so that each new outdoor fragment replaces the earlier page
 * instead of being reused. Air quality requests reaching this adapter go on to the listener set
 * with setListener, if there is one.
 */
package com.dradevio.quarorix.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;

public class IndoorOutdoorPagerAdapter extends FragmentPagerAdapter implements OutdoorFragment.Listener {

    private final UserAuthentication userAuth;
    private final DeviceInfoData deviceInfoData;
    GaugesFragment gaugesFragment;
    OutdoorFragment outdoorFragment;
    private OutdoorFragment.Listener listener;
    /**
     * Counts calls to createOutdoorFragment and serves as the item id of page 1. The first call
     * gives id 1 and the second gives id 2.
     */
    private int outdoorFragmentCount;

    public IndoorOutdoorPagerAdapter(FragmentManager fm, UserAuthentication userAuth, DeviceInfoData deviceInfoData, StompEndPointInfo stompEndPointInfo, MapThresholds mapThresholds) {
        super(fm);
        gaugesFragment = GaugesFragment.newInstance(userAuth, deviceInfoData, stompEndPointInfo, mapThresholds);
        this.userAuth = userAuth;
        this.deviceInfoData = deviceInfoData;
    }

    public void createOutdoorFragment(GeoLocation geoLocation) {
        outdoorFragment = OutdoorFragment.newInstance(userAuth, deviceInfoData, geoLocation);
        outdoorFragmentCount++;
        // This moves getCount from 1 to 2, and the notification makes the pager add the page.
        // Calling it again replaces the outdoor fragment: the new one has a new item id, and
        // getItemPosition sends the old one away.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(final int position) {
        if (position == 0) {
            return gaugesFragment;
        }
        // Any position other than 0 gets the outdoor fragment. The pager asks for position 1 only
        // once getCount is 2.
        return outdoorFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager may show a fragment that the FragmentManager kept (restored after the activity
        // is re-created), so the fields follow the fragments that are shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 0) {
            gaugesFragment = (GaugesFragment) fragment;
        } else {
            outdoorFragment = (OutdoorFragment) fragment;
        }
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter finds kept fragments by item id. A new id after each
        // createOutdoorFragment makes it build the new outdoor fragment instead of reattaching the
        // old one.
        return position == 0 ? 0 : outdoorFragmentCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // A fragment held by neither field is reported as gone, so the pager removes its page.
        return object == gaugesFragment || object == outdoorFragment ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public void performGetBreezoMeterAQIRequest(GeoLocation location, String breezoMeterApiKey, Request.RequestListener requestListener) {
        if (listener != null) {
            listener.performGetBreezoMeterAQIRequest(location, breezoMeterApiKey, requestListener);
        }
    }

    public OutdoorFragment.Listener getListener() {
        return listener;
    }

    public void setListener(OutdoorFragment.Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return (outdoorFragment == null ? 1 : 2);
    }

    public GaugesFragment getGaugesFragment() {
        return gaugesFragment;
    }

    public OutdoorFragment getOutdoorFragment() {
        return outdoorFragment;
    }

    public interface OutdoorFragmentListener {
        void performGetBreezoMeterAqiRequest(GeoLocation geoLocation, String breezoMeterApiKey, Request.RequestListener requestListener);
    }
}
