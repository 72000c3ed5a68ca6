/*
 * Shows one step of the manual setup flow, with a rotating logo and Back and Next buttons. The
 * user authentication and device info objects come from intent extras on first creation, or from
 * the saved state after recreation. Next forwards both, plus the launching SETUP_MODE string, to
 * SetupActivityManualSix, which it starts for a result. When that result is
 * RC_DO_CASCADE_FINISH_RESULT, this screen sets the same result and finishes, so the finish
 * travels back along the chain of steps.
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

public class SetupActivityManualFive extends QuarorixActivity {

    private Button buttonBack;
    private Button buttonNext;

    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on a fresh start; after recreation the extras are not
        // read again, and the values that onSaveInstanceState stored are used instead.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        // Must come before initComponents, whose findViewById calls need this layout.
        setContentView(R.layout.activity_setup_manual_five);

        initComponents();

        final Animation animTranslate = AnimationUtils.loadAnimation(this, R.anim.rotation_back);
        final Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.rotation_direct);

        final ImageView imgLogo = (ImageView) findViewById(R.id.imageViewQuarorix);
        imgLogo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imgLogo.startAnimation(animation1);

        // The Handler is created on the UI thread, so the delayed run executes there. After 500 ms
        // rotation_back replaces rotation_direct on the same view, so the logo turns one way and
        // then back.
        Handler msgHandler = new Handler();
        msgHandler.postDelayed(new Runnable() {
            public void run() {
                imgLogo.startAnimation(animTranslate);
            }
        }, 500);

    }

    private void initComponents() {
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonNext = (Button) findViewById(R.id.buttonNext);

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
        // Finishes without calling setResult, and plays the back transition pair instead of the
        // default one.
        finish();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same reverse transition as onBack after the system back handling has
        // finished the activity.
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    public void onNext(View view) {
        Intent intent = new Intent(this, SetupActivityManualSix.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        // SETUP_MODE is read from the launching intent on each click; it is kept in neither a
        // field nor the saved state.
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys that restoreData reads back.
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request or result code leaves this screen open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH) {
            if (resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                this.finish();
            }
        }
    }
}
