/*
 * Feeds a fixed array of device specs into a RecyclerView. Each row is inflated from the
 * connected-device item layout and gets the same dangerous flag and click callback. Binding hands
 * the spec at the row's position to its holder.
 */
package com.dradevio.quarorix.settings

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.dradevio.quarorix.R
import com.dradevio.quarorix.view.inflate

/**
 * Adapter for ViewHolder for ConnectedDevices items.
 */
internal class ConnectedDeviceAdapter(
        private val deviceArray: Array<ExtDeviceSpec>,
        private val isDangerous: Boolean,
        private val clickListener: ((Int) -> Unit)?) : RecyclerView.Adapter<ConnectedDeviceViewHolder>() {

    /**
     * Every holder gets the one shared flag and callback, so all rows share one style and click
     * handler.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectedDeviceViewHolder =
            ConnectedDeviceViewHolder(parent.inflate(R.layout.connected_device_item), isDangerous,
                        clickListener)

    override fun getItemCount(): Int = deviceArray.size

    override fun onBindViewHolder(holder: ConnectedDeviceViewHolder, position: Int) {
        holder.bind(deviceArray[position])
    }
}
