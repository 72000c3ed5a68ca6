/*
 * Asks the user whether the device LED blinks blue, while AnimationTaskSix runs on its own thread
 * until onDestroy cancels it. Back navigation is blocked, so the two buttons are the only way out.
 * No either shows the setup error dialog, when this screen was reached with COME_FROM_SETUP, or
 * returns to the previous step. Yes proceeds only when the phone's current SSID is not the
 * configuration network. It then forwards the carried data to SetupConnectedActivity for a result,
 * and a cascade result from there finishes this screen as well.
 */
package com.dradevio.quarorix.setup;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.setup.manual.SetupActivityManualThree;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.concurrent.Executor;

/**
 * Activity to
 * - ask whether the led blinks blue
 * - go back if it doesn't
 * - launch the next activity if it does
 */
public class SetupActivitySix extends QuarorixActivity {
    /**
     * Key used both for the intent extra and for the saved-state entry that hold comeFromSetup.
     */
    public static String COME_FROM_SETUP = "COME_FROM_SETUP";

    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;

    /**
     * Decides whether No shows the setup error dialog or simply steps back.
     */
    private Boolean comeFromSetup = false;
    private TextView textViewSetupSix;
    private Button buttonYes;
    private Button buttonNo;
    /**
     * Kept so that onDestroy can cancel the animation task.
     */
    private AnimationTaskSix taskSix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the launching intent. Recreation reads the keys written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_six);

        initComponents();
        taskSix = new AnimationTaskSix(SetupActivitySix.this);
        // The executor starts a new thread for every command instead of using AsyncTask's shared
        // executors, so this task never waits behind other AsyncTasks.
        taskSix.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        });
    }


    private void initComponents() {
        textViewSetupSix = (TextView) findViewById(R.id.textView10);
        // The string resource holds HTML markup, which fromHtml turns into styled text.
        textViewSetupSix.setText(Html.fromHtml(getResources().getString(R.string.led_blinks_blue)));
        buttonNo = (Button) findViewById(R.id.buttonBack);
        buttonYes = (Button) findViewById(R.id.buttonNext);


        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNo(v);
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onYes(v);
            }
        });
    }

    private void initData() {
        userAuth = (UserAuthentication) getIntent().getSerializableExtra("USER_AUTH");
        deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra("DEVICE_INFO_DATA");
        // Defaults to false when the extra is absent, so an ordinary launch takes the plain finish
        // path in onNo.
        comeFromSetup = getIntent().getBooleanExtra(COME_FROM_SETUP, false);
    }

    private void restoreData(Bundle savedInstanceState) {
        userAuth = (UserAuthentication) savedInstanceState.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable("DEVICE_INFO_DATA");
        // Read back as the Boolean that onSaveInstanceState stored with putSerializable.
        comeFromSetup = (Boolean) savedInstanceState.getSerializable(COME_FROM_SETUP);
    }

    @Override
    public void onBackPressed() {
        // Disable back navigation
    }

    /**
     * Inside the setup flow, a No answer shows the error dialog and stays here. Otherwise the
     * screen finishes with the reverse transition.
     */
    public void onNo(View view) {
        if (comeFromSetup) {
            showDialogError(view);
        } else {
            finish();
            overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
        }
    }

    /**
     * Restart the setup from the manual setup
     */
    public void restartSetup() {
        // Only the device info and the setup mode travel to the manual step; userAuth is not put
        // on this intent. finish() removes this screen, so the manual flow takes its place.
        Intent intent = new Intent(this, SetupActivityManualThree.class);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivity(intent);
        finish();
    }


    public void showDialogError(View view) {
        // Only the button labels are given here; what each button does is decided inside
        // AlertDialogFragment.
        android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(AlertDialogFragment.TITLE, getResources().getString(R.string.setup_error_title));
        arguments.putString(AlertDialogFragment.HELP, getResources().getString(R.string.setup_error_text));
        arguments.putString(AlertDialogFragment.BUTTONLEFT, getResources().getString(R.string.contact_us));
        arguments.putString(AlertDialogFragment.BUTTONRIGHT, getResources().getString(R.string.retry_setup));
        alertDialogFragment.setArguments(arguments);
        alertDialogFragment.show(fragmentTransaction, "txn_tag");
    }

    /**
     * Launch the connected setup activity once the phone is no longer on the quarorix-config network
     */
    public void onYes(View view) {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        // The connection info is read again on every tap, so the user can switch networks and tap
        // Yes again.
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // An SSID that is null, empty, or matches quarorix-config after Utils.testSSID keeps the
        // user here. The null and empty checks run first, so testSSID never gets null.
        String ssid = wifiInfo.getSSID();
        if (ssid == null || ssid.isEmpty() || (Utils.testSSID(ssid).equals("quarorix-config"))) {
            Toast.makeText(this, getResources().getString(R.string.connect_another), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetupConnectedActivity.class);
            intent.putExtra("USER_AUTH", userAuth);
            intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
            intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));

            // Started for a result so that onActivityResult can pass a cascade finish up through
            // this screen.
            startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
            overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores all three values under the keys that restoreData reads back.
        super.onSaveInstanceState(savedInstanceState);
        //save all data in bundle
        savedInstanceState.putSerializable("USER_AUTH", userAuth);
        savedInstanceState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
        savedInstanceState.putSerializable(COME_FROM_SETUP, comeFromSetup);
    }

    @Override
    protected void onDestroy() {
        // Interrupts the animation thread, which ends its loop.
        taskSix.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the cascade result upward and finishes, like the other setup steps. Any other
        // result leaves this screen open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH) {
            if (resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                finish();
            }
        }
    }
}
