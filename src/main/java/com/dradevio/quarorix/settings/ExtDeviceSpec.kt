/*
 * Describes each kind of external device as fixed identifying strings plus string resource ids for
 * its label and description. The class is sealed, so every subclass is declared in this file. Each
 * subclass holds only constant values, so any two instances of one subclass carry the same data.
 */
package com.dradevio.quarorix.settings

import android.support.annotation.StringRes
import com.dradevio.quarorix.R

sealed class ExtDeviceSpec {


    abstract val product: String
    abstract val model: String
    /**
     * This is the value ConnectedDevicesActivity sends to the login screen under EXTRA_EXT_DEVICE.
     */
    abstract val vendor: String

    @get:StringRes
    abstract val deviceNameResId: Int

    /**
     * This is declared nullable, yet each subclass here overrides it as a non-null Int set to -1.
     */
    @get:StringRes
    abstract val descriptionResId: Int?


    class NestDeviceSpec : ExtDeviceSpec() {
        override val product: String = "nest_thermostat"
        override val model: String = "thermostat"
        override val vendor: String = "Nest"
        // This is the text ConnectedDeviceViewHolder shows as the row's device name.
        override val deviceNameResId: Int = R.string.nest_settings_label
        override val descriptionResId: Int = -1
    }

    class EcobeeDeviceSpec : ExtDeviceSpec() {
        override val product: String = "ecobee_thermostat"
        override val model: String = "thermostat"
        override val vendor: String = "Ecobee"
        override val deviceNameResId: Int = R.string.ecobee_settings_label
        override val descriptionResId: Int = -1
    }

    class AmazonEchoDeviceSpec : ExtDeviceSpec() {
        override val product: String = ""
        override val model: String = ""
        override val vendor: String = ""
        override val deviceNameResId: Int = R.string.amazon_echo_settings_label
        override val descriptionResId: Int = -1
    }

    class LuxGeoDeviceSpec : ExtDeviceSpec() {
        /**
         * LuxGeo is first in ConnectedDevicesActivity's list, so a click on row 0 sends its vendor
         * "LP".
         */
        override val product: String = "luxgeo"
        override val model: String ="geo"
        override val vendor: String ="LP"
        override val deviceNameResId: Int = R.string.luxgeo_settings_label
        override val descriptionResId: Int =-1
    }

    class IFTTTDeviceSpec : ExtDeviceSpec() {
        override val product: String = ""
        override val model: String = ""
        override val vendor: String = ""
        override val deviceNameResId: Int = R.string.ifttt_settings_label
        override val descriptionResId: Int = -1
    }
}
