/*
 * Third screen of the manual setup flow: it shows a spinning logo and carries the authentication
 * and device data from the previous screen on to SetupActivityManualFour. Both values come from
 * the launching intent on first creation and from the saved state after recreation, under the same
 * keys used for forwarding and saving. Back closes the screen with the backward transition. Next
 * starts the following screen for a result, and a cascade-finish result from it closes this screen
 * and passes the same result to its caller.
 */
package com.dradevio.quarorix.setup.manual;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.setup.SetupConstants;
import com.quarorix.liblabclient.domain.DeviceInfoData;

public class SetupActivityManualThree extends QuarorixActivity {

    private Button buttonBack;
    private Button buttonNext;

    //<editor-fold desntion="Objects to retrieve from other activity">
    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;
    //</editor-fold>

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start, so the data is read from the intent; otherwise the
        // values written by onSaveInstanceState are read back.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_manual_three);

        initComponents();

        // The Handler is created on the main thread, so the rotation starts there 500 ms after
        // onCreate, once the layout has been set. The logo is switched to a software layer before
        // the animation runs.
        final Animation animTranslate = AnimationUtils.loadAnimation(this, R.anim.rotation);
        final ImageView imgLogo = (ImageView) findViewById(R.id.imageViewQuarorix);
        imgLogo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                imgLogo.startAnimation(animTranslate);
            }
        }, 500);
    }

    private void initComponents() {
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonNext = (Button) findViewById(R.id.buttonNext);


        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBack(v);
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNext(v);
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
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    public void onNext(View view) {
        Intent intent = new Intent(this, SetupActivityManualFour.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        // SETUP_MODE is not put in the saved state; it is read again from this screen's own intent
        // each time and forwarded unchanged.
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SetupConstants.RC_CASCADE_FINISH) {

            // Any other result code, including a plain back from the next screen, leaves this
            // screen open so the user returns to it.
            if (resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                finish();
            }

        }
    }

    //</editor-fold>
}
