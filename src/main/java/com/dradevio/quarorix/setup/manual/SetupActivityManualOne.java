/*
 * Shows one step screen with Back and Next. Next starts the screen named by nextStep for result
 * and passes on userAuth, deviceInfoData and SETUP_MODE; Back closes this screen with a backward
 * slide. Subclasses change only nextStep, as SetupActivityManualSix does to reach
 * SetupActivityManualLogin. When a later screen finishes with RC_DO_CASCADE_FINISH_RESULT, this
 * one sets the same result and finishes, so the chain closes from its end back to its start.
 */
package com.dradevio.quarorix.setup.manual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.setup.SetupConstants;
import com.quarorix.liblabclient.domain.DeviceInfoData;

/**
 * First manual setup screen, opened by SetupActivityLogin when the automatic setup gives up. It
 * carries the auth and device data on to SetupActivityManualTwo.
 */
public class SetupActivityManualOne extends QuarorixActivity {

    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent extras are read on first start and saved state on re-creation, both under
        // USER_AUTH and DEVICE_INFO_DATA.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_manual_five);

        Button buttonBack = (Button) findViewById(R.id.buttonBack);
        Button buttonNext = (Button) findViewById(R.id.buttonNext);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack(v);
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext(v);
            }
        });
    }

    private void initData() {
        userAuth = (UserAuthentication) getIntent().getSerializableExtra("USER_AUTH");
        deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra("DEVICE_INFO_DATA");
    }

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
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    /** The screen that Next opens. */
    protected Class<?> nextStep() {
        return SetupActivityManualTwo.class;
    }

    public void onNext(View view) {
        Intent intent = new Intent(this, nextStep());
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        // SETUP_MODE is copied from this screen's own intent, so the mode set at the start of the
        // chain reaches SetupActivityManualLogin unchanged.
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        // Starting for result with RC_CASCADE_FINISH is what lets onActivityResult see the cascade
        // result from the next screen.
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    /**
     * A result of 1 from the next screens is passed up and this screen closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the next screen closing with Back, leaves this screen open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH && resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
            finish();
        }
    }
}
