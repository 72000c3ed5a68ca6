/*
 * Gives each device an expandable settings entry labelled with the device name. Its child view
 * offers four actions: switching to the device, and opening its settings, its notifications or its
 * connected devices. Each click passes the device data held by this group to an optional Listener.
 * The text of the switch row depends on whether this entry is the selected device.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleableHelper;
import com.quarorix.liblabclient.domain.DeviceInfoData;

/**
 * One expandable settings entry for a single device. The child view is built lazily and cached.
 * updateQuarorixData and setSelected drop the cache so the next getChildView rebuilds it.
 */
public class QuarorixSettingsGroup extends SettingsGroup {

    /**
     * Replaced by updateQuarorixData. The click handlers read this field at the moment of the
     * click, not at build time.
     */
    private DeviceInfoData deviceInfoData;
    private final Listener listener;
    /**
     * Cached child view; null means the next getChildView inflates and wires a new one.
     */
    private View view;
    /**
     * Decides the switch row text, so a change to it must clear the cached view.
     */
    private boolean selected;

    public QuarorixSettingsGroup(DeviceInfoData deviceInfoData, boolean selected, LayoutInflater layoutInflater, Context context, boolean isDangerous, Listener listener) {
        super(layoutInflater, context, isDangerous);
        this.deviceInfoData = deviceInfoData;
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    public String getLabel() {
        return deviceInfoData.getName();
    }

    @Override
    public View getChildView() {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.settings_group_quarorix, null);
            View switchLayout = view.findViewById(R.id.settings_switch_quarorix);
            View quarorixSettingsLayout = view.findViewById(R.id.settings_quarorix_settings);
            View quarorixNotificationsLayout = view.findViewById(R.id.settings_quarorix_notifications);
            View quarorixConnectedDevicesLayout = view.findViewById(R.id.settings_quarorix_connected_devices);

            TextView switchTextView = (TextView) view.findViewById(R.id.settings_switch_quarorix_text_view);
            // The selected entry shows R.string.is_current_quarorix and the others show
            // R.string.switch_quarorix; either way the row keeps its switch click handler.
            int textId = selected ? R.string.is_current_quarorix : R.string.switch_quarorix;
            switchTextView.setText(context.getString(textId));
            switchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handlers read the deviceInfoData field rather than a copy, so even a
                    // view built before updateQuarorixData reports the new data.
                    if (listener != null)
                        listener.onSwitchToQuarorix(deviceInfoData);
                }
            });
            quarorixSettingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onGoToQuarorixSettings(deviceInfoData);
                }
            });
            quarorixNotificationsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onGoToQuarorixNotifications(deviceInfoData);
                }
            });
            quarorixConnectedDevicesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onGoToQuarorixConnectedDevices(deviceInfoData);
                }
            });

            // Styling runs once per build, so a view rebuilt after the cache is cleared is styled
            // again.
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
        }
        return view;
    }

    public void updateQuarorixData(DeviceInfoData deviceInfoData) {
        this.deviceInfoData = deviceInfoData;
        // Clears the cache even when the data is the same, so the next getChildView inflates a new
        // view; any caller still holding the old view keeps it.
        view = null;
    }

    public void setSelected(boolean selected) {
        // Only a real change clears the cache: true to true keeps the view, while true to false
        // rebuilds it with the switch_quarorix text.
        if (selected != this.selected)
            view = null;
        this.selected = selected;
    }

    public DeviceInfoData getDeviceInfoData() {
        return deviceInfoData;
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_quarorix;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    public interface Listener {
        public void onSwitchToQuarorix(DeviceInfoData deviceData);

        public void onGoToQuarorixSettings(DeviceInfoData deviceData);

        public void onGoToQuarorixNotifications(DeviceInfoData deviceData);

        public void onGoToQuarorixConnectedDevices(DeviceInfoData deviceData);
    }
}
