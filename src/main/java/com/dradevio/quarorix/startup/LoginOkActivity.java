/*
 * Start-up screen that waits for RequestService to deliver the device data and then opens the next
 * screen. It binds the service in onCreate and registers a listener once the binding is made;
 * onDestroy removes the listener and unbinds. The EXTRA_NEW_LOGIN flag picks both the layout and
 * the destination: the tutorial after a new login, the main screen otherwise. On success the
 * device info, thresholds and last datapoint strip go into the application's data bundle. On a
 * data error the main screen opens with empty instances of the same three values. Either path
 * finishes this screen, and back presses are ignored while it waits.
 */
package com.dradevio.quarorix.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.QuarorixApplication;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.tutorial.TutorialActivity;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.MapThresholds;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class LoginOkActivity extends QuarorixActivity {

    private static final String TAG = "LoginOkActivity";

    private RequestService requestService;
    /**
     * Read once from the intent in onCreate and used again when the data arrives. It defaults to
     * false, so a missing extra means the splash layout and MainActivity.
     */
    private boolean newLogin = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newLogin = getIntent().getBooleanExtra("EXTRA_NEW_LOGIN", false);
        if (newLogin) {
            setContentView(R.layout.activity_login_ok);
        } else {
            setContentView(R.layout.activity_splash_screen);
        }

        // Registers an identified Intercom user under the literal id username on each creation,
        // before the service is bound.
        Intercom.client().registerIdentifiedUser(new Registration().withUserId("username"));


        Intent intent = new Intent(this, RequestService.class);
        // BIND_AUTO_CREATE creates the service if needed. The listener is attached only in
        // onServiceConnected, so no data callback can arrive before the binding completes.
        bindService(intent, mRequestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // requestService is non-null only between connect and disconnect. The listener is removed
        // before unbinding so no callback reaches a destroyed screen. The binding made in onCreate
        // is undone in every case.
        if (requestService != null) {
            requestService.stopListening(mRequestServiceListener);
        }
        unbindService(mRequestServiceConnection);
        super.onDestroy();
    }

    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast holds only when the bound service returns its RequestService.LocalBinder,
            // which is the case for an in-process binding.
            RequestService.LocalBinder b = (RequestService.LocalBinder) binder;
            requestService = b.getService();
            requestService.startListening(mRequestServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes onDestroy skip stopListening on a service that is no
            // longer connected.
            requestService = null;
        }
    };

    private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {
        @Override
        public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {
            Log.i(TAG, Thread.currentThread().getId() + " > compositeLoadData::onSuccess()");

            Intent intent;

            if (newLogin) {
                Log.e(TAG, "Launch Toturial");
                intent = new Intent(LoginOkActivity.this, TutorialActivity.class);
            } else {
                Log.e(TAG, "Launch Main");
                intent = new Intent(LoginOkActivity.this, MainActivity.class);
            }

            // The bundle comes from QuarorixApplication; the three values are added to it, and the
            // whole bundle travels to the next screen as DATA_BUNDLE.
            Bundle dataBundle = QuarorixApplication.getDataBundle(LoginOkActivity.this);
            dataBundle.putSerializable("DEVICE_INFO_DATA", deviceContainer.deviceInfoData);
            dataBundle.putSerializable("THRESHOLDS", deviceContainer.thresholdsMap);
            dataBundle.putSerializable("LAST_DATA_POINT_STRIP", deviceContainer.lastDatapointStrip);
            intent.putExtra("DATA_BUNDLE", dataBundle);
            // Blocks whichever thread delivers this callback for half a second before the screen
            // switch.
            SystemClock.sleep(500);
            startActivity(intent);
            finish();

        }

        @Override
        public void onAuthenticated() {
            Log.e(TAG, Thread.currentThread().getId() + " > onAuthenticated");
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG, Thread.currentThread().getId() + " > onUnauthorized");
        }

        @Override
        public void onQuarorixError(String message) {

            //--- Some error looking up Quarorix data
            Intent intent = new Intent(LoginOkActivity.this, MainActivity.class);

            Bundle dataBundle = QuarorixApplication.getDataBundle(LoginOkActivity.this);
            // Empty instances fill the three keys so the main screen gets the same entries as on
            // success, even though loading failed.
            dataBundle.putSerializable("DEVICE_INFO_DATA", new DeviceInfoData());
            dataBundle.putSerializable("THRESHOLDS", new MapThresholds());
            dataBundle.putSerializable("LAST_DATA_POINT_STRIP", new DatapointStrip());
            intent.putExtra("DATA_BUNDLE", dataBundle);

            startActivity(intent);
            finish();
        }

        @Override
        public void onNetworkConnectionLost() {
            Log.e(TAG, Thread.currentThread().getId() + " > onNetworkConnectionLost");
            Utils.checkConnection(LoginOkActivity.this, false);
        }

        @Override
        public void onNetworkConnectionBack() {
            Log.e(TAG, Thread.currentThread().getId() + " > onNetworkConnectionBack");
            Utils.checkConnection(LoginOkActivity.this, false);
        }
    };

    @Override
    public void onBackPressed() {
        //Back navigation is ignored on this screen
    }
}
