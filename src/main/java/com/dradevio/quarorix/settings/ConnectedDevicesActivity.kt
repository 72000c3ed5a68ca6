/*
 * Shows the external devices a user can connect and opens a login screen for the one tapped.
 * onCreate first reads the launching intent's extras. It then builds the list with the dangerous
 * flag and a click callback, makes the back button finish the screen, and applies the dangerous
 * style to the whole activity. The user authentication, device info and location read from the
 * extras are passed on unchanged to LoginActivity on a row click.
 */
package com.dradevio.quarorix.settings

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.Button
import com.dradevio.quarorix.QuarorixActivity
import com.dradevio.quarorix.R
import com.dradevio.quarorix.model.UserAuthentication
import com.dradevio.quarorix.settings.externaldevices.LoginActivity
import com.dradevio.quarorix.view.DangerousStyleableHelper
import com.dradevio.quarorix.view.RecyclerViewDangerous
import com.quarorix.liblabclient.domain.DeviceInfoData
import com.quarorix.liblabclient.domain.LocationData

/**
 * These extra keys are shared by screens in this package, so sender and receiver must use the same
 * strings.
 */
const val EXTRA_DEVICE_TYPE = "DEVICE_TYPE"
const val EXTRA_EXT_DEVICE = "EXT_DEVICE"
const val EXTRA_USER_AUTH = "USER_AUTH"
const val EXTRA_IS_DANGEROUS = "IS_DANGEROUS"

class ConnectedDevicesActivity : QuarorixActivity() {

    companion object {
        const val TAG = "ConnectedDevicesActivity"
        const val EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA"
        const val EXTRA_LOCATION_DATA = "LOCATION_DATA"
    }


    private var isDangerous: Boolean = false
    private lateinit var deviceInfoData: DeviceInfoData
    private lateinit var locationData: LocationData
    private lateinit var userAuth: UserAuthentication


    /**
     * The order here decides what a click position means. Position 0 opens LuxGeo with vendor
     * "LP", and position 1 opens Nest.
     */
    private val deviceList = arrayOf(
            ExtDeviceSpec.LuxGeoDeviceSpec(),
            ExtDeviceSpec.NestDeviceSpec())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connected_devices)

        // This must run before the adapter is built, because the adapter takes isDangerous when it
        // is constructed.
        initData()
        val mLayoutManager = LinearLayoutManager(this)
        val adapter: ConnectedDeviceAdapter = ConnectedDeviceAdapter(deviceList, isDangerous, { position: Int -> goToDeviceSettings(position) })
        val recyclerViewDangerous = findViewById<RecyclerViewDangerous>(R.id.recycler_view_dangerous)
        recyclerViewDangerous.setHasFixedSize(true)
        recyclerViewDangerous.layoutManager = mLayoutManager
        recyclerViewDangerous.adapter = adapter

        findViewById<Button>(R.id.back_button).setOnClickListener {
            finish()
        }
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous)
    }

    private fun initData() {
        val extras = intent.extras
        isDangerous = extras.getBoolean(EXTRA_IS_DANGEROUS, false)

        userAuth = extras.getSerializable(EXTRA_USER_AUTH) as UserAuthentication
        deviceInfoData = extras.getSerializable(EXTRA_DEVICE_INFO_DATA) as DeviceInfoData
        locationData = extras.getSerializable(EXTRA_LOCATION_DATA) as LocationData
    }

    private fun goToDeviceSettings(position: Int) {
        val dev = deviceList[position]
        val intent = Intent(this, LoginActivity::class.java)
        // Only the vendor string tells LoginActivity which device was picked, for example "Nest"
        // for position 1.
        intent.putExtra(EXTRA_EXT_DEVICE, dev.vendor)
        intent.putExtra(EXTRA_USER_AUTH, userAuth)
        intent.putExtra(EXTRA_DEVICE_INFO_DATA, deviceInfoData)
        intent.putExtra(EXTRA_LOCATION_DATA, locationData)
        // The login screen is always opened with the dangerous flag off, whatever this screen
        // received.
        intent.putExtra(EXTRA_IS_DANGEROUS, false)

        startActivity(intent)
    }
}
