/*
 * Shows one setup step that only animates a logo and passes data along. onCreate reads the user
 * authentication and device info from the launching intent, or from the saved bundle after
 * recreation. It then rotates the logo and reverses the rotation 500 ms later. Next forwards both
 * objects and the setup mode to SetupActivityLogin for a result. That result decides whether this
 * screen closes too, so a finished chain of steps unwinds back to its start.
 */
package com.dradevio.quarorix.setup;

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
import com.quarorix.liblabclient.domain.DeviceInfoData;

public class SetupActivityFive extends QuarorixActivity {

    /**
     * Both fields hold whatever the intent or saved state contained, possibly null; this screen
     * never changes them and only relays them onward and into saved state.
     */
    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so the extras are read from the intent; otherwise
        // they come back from the keys written in onSaveInstanceState.
        if (savedInstanceState == null)
            initData();
        else restoreData(savedInstanceState);
        // The layout must be set before initComponents, whose findViewById calls need the inflated
        // views.
        setContentView(R.layout.activity_setup_five);
        initComponents();

        // Rotation
        final Animation animBack = AnimationUtils.loadAnimation(this, R.anim.rotation_back);
        Animation animDirect = AnimationUtils.loadAnimation(this, R.anim.rotation_direct);

        final ImageView imageViewQuarorix = (ImageView) findViewById(R.id.imageViewQuarorix);
        imageViewQuarorix.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imageViewQuarorix.startAnimation(animDirect);

        // The Handler binds to the main thread's looper here, so the reverse rotation starts on
        // the UI thread 500 ms after the direct one and replaces it on the same view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageViewQuarorix.startAnimation(animBack);
            }
        }, 500);

    }

    /***************************
     * Initiatlisations
     ***************************/

    private void initComponents() {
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

    /***************************
     * Navigation
     ***************************/

    public void onBack(View view) {
        finish();
        // Called after finish so the back-style transition replaces the default exit animation.
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    public void onNext(View view) {
        Intent intent = new Intent(this, SetupActivityLogin.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        // The setup mode is copied from this screen's own intent, so it travels through every
        // step; it is null if it was never set.
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    /***************************
     * Save / Restore
     ***************************/

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("USER_AUTH", userAuth);
        savedInstanceState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code together with the cascade result closes the screen, passing the
        // same result up so the previous step also closes; any other outcome, such as leaving the
        // next screen with back, keeps this one open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH && resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
            finish();
        }
    }
}
