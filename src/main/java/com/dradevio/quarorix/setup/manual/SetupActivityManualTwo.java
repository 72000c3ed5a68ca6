/*
 * Second screen of the manual setup flow: it shows HTML-formatted instructions with an orange
 * blink animation and branches on the user's answer. The back-labelled button leads to
 * SetupActivityManualThree and the next-labelled button to SetupActivityManualSix. Authentication
 * and device data are read from the intent on first creation or from the saved state after
 * recreation, and both go forward with the setup mode to whichever screen is chosen. The hardware
 * back key is ignored here, and the blink task started in onCreate is cancelled in onDestroy.
 * Either next screen can close this one by returning the cascade-finish result, which is passed on
 * to this screen's caller.
 */
package com.dradevio.quarorix.setup.manual;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.setup.SetupConstants;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.concurrent.Executor;

public class SetupActivityManualTwo extends QuarorixActivity {
    private TextView textSetupManuTwo;
    private Button buttonBack;
    private Button buttonNext;
    /**
     * Owned by this screen: created in onCreate and cancelled in onDestroy, which calls it without
     * a null check, so it must be set by the time onDestroy runs.
     */
    private BlinkAnimationOrange blinkAnimation;

    //<editor-fold desntion="Objects to retrieve from other activity">
    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;
    //</editor-fold>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_manual_two);


        initComponents();

        blinkAnimation = new BlinkAnimationOrange(this);
        // The custom executor gives the task a fresh thread of its own, so it does not occupy the
        // shared AsyncTask executor.
        blinkAnimation.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        });
    }

    private void initComponents() {
        textSetupManuTwo = (TextView) findViewById(R.id.textView10);
        // The string resource is parsed as HTML so its markup shows as formatting in the text
        // view.
        textSetupManuTwo.setText(Html.fromHtml(getResources().getString(R.string.text_manu_two)));
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonNext = (Button) findViewById(R.id.buttonNext);
        // The back-labelled button answers no and moves forward to screen three; it does not call
        // onBack, and the hardware back key does nothing here.
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNo(v);
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onYes(v);
            }
        });
    }

     /* DATA FLOW */
    //<editor-fold desc="Data flow">
    @SuppressWarnings("unchecked")
    private void initData() {
        userAuth = (UserAuthentication) getIntent().getSerializableExtra("USER_AUTH");
        deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra("DEVICE_INFO_DATA");
    }

    @SuppressWarnings("unchecked")
    private void restoreData(Bundle savedInstanceState) {
        userAuth = (UserAuthentication) savedInstanceState.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable("DEVICE_INFO_DATA");
    }

    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    @Override
    public void onBackPressed() {
        //Do nothing
    }

    public void onNo(View view) {
        Intent intent = new Intent(this, SetupActivityManualThree.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    /**
     * A yes answer goes to screen six instead of screen three, with the same three extras.
     */
    public void onYes(View view) {
        Intent intent = new Intent(this, SetupActivityManualSix.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    @Override
    protected void onDestroy() {
        // Interrupts the blink thread, which ends its loop.
        blinkAnimation.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of 1 from the next screens is passed up and this screen closes.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH && resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
            finish();
        }
    }


    //</editor-fold>
}
