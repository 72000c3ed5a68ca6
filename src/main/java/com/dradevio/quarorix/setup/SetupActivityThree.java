/*
 * Third setup step: an instruction screen whose logo starts rotating half a second after creation.
 * The user data and device info come from the launching intent or from saved state, and are
 * forwarded unchanged with SETUP_MODE to SetupActivityFour. The back button and system back both
 * finish with the reverse transition. When a later step returns RC_DO_CASCADE_FINISH_RESULT, this
 * screen passes it up and closes.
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
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Third step of the setup
 */
public class SetupActivityThree extends QuarorixActivity {
    private Button buttonBack;
    private Button buttonNext;
    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;
    private FirebaseAnalytics firebaseAnalytics;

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
        setContentView(R.layout.activity_setup_three);

        initComponents();
        final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        final ImageView imgLogo = (ImageView) findViewById(R.id.imageViewQuarorix);
        // The software layer type makes this view render without hardware acceleration while it
        // rotates.
        imgLogo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The Handler is tied to the UI thread, since onCreate runs there. The rotation therefore
        // starts there, about 500 ms after the screen is created.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imgLogo.startAnimation(rotation);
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

    /**
     * Finishes with the reverse transition. onBackPressed gives system back the same animation.
     */
    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }
    @Override
    public void onBackPressed() {
        // super finishes the activity, and the call after it replaces the default exit animation
        // with the reverse one.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    public void onNext(View view) {
        Intent intent = new Intent(this, SetupActivityFour.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        // SETUP_MODE is not held in a field. It is copied straight from this activity's launching
        // intent.
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));

        // Started for a result so that a cascade finish from later steps reaches onActivityResult
        // here.
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //save all data in bundle
        savedInstanceState.putSerializable("USER_AUTH", userAuth);
        savedInstanceState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    //Dialog popup to show help/FAQ
    public void showInfos(View view) {
        android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(HelpDialogFragment.TITLE, getResources().getString(R.string.help));
        arguments.putString(HelpDialogFragment.HELP, getResources().getString(R.string.text_help_three));
        arguments.putString(HelpDialogFragment.BUTTON, getResources().getString(R.string.need_more_help));
        arguments.putString(HelpDialogFragment.MAIL, "[Smartlink_Android]");
        helpDialogFragment.setArguments(arguments);
        helpDialogFragment.show(fragmentTransaction, "txn_tag");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes RC_DO_CASCADE_FINISH_RESULT up and finishes, so the whole chain of setup steps
        // closes. Any other result, such as the user backing out of step four, keeps this screen
        // open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH) {
            if (resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                finish();
            }
        }
    }

}
