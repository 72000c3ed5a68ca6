/*
 * Holds one connected-device row: it forwards clicks as a row index, and on bind it applies the
 * dangerous style and sets the device name text.
 */
package com.dradevio.quarorix.settings

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dradevio.quarorix.R
import com.dradevio.quarorix.view.ConstraintLayoutDangerous

/**
 * ViewHolder for ConnectedDevices items.
 */

internal class ConnectedDeviceViewHolder(itemView: View, private val isDangerous: Boolean,
                                         clickListener: ((Int) -> Unit)?) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.setOnClickListener {
            // adapterPosition is read when the click happens, so it gives the row's current index.
            // It is RecyclerView.NO_POSITION (-1) if the holder has no position at that moment.
            clickListener?.invoke(adapterPosition)
        }
    }

    fun bind(extDeviceSpec: ExtDeviceSpec) {
        // Only a row whose root is a ConstraintLayoutDangerous gets the style; any other root is
        // skipped.
        val dangerousLayout = itemView as? ConstraintLayoutDangerous
        dangerousLayout?.setDangerous(isDangerous)
        itemView.findViewById<TextView>(R.id.tv_device_name).setText(extDeviceSpec.deviceNameResId)
    }

}
