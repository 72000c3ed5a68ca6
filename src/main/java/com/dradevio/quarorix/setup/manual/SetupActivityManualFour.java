/*
 * Shows the manual setup step that leads to SetupActivityManualFive: an instruction text formatted
 * as HTML, a rotating logo, three LEDs blinking in a chase through BlinkAnimationOrange2, and Back
 * and Next buttons. User authentication and device info come from intent extras on first creation,
 * or from the saved state after recreation. Next passes them, with the launching SETUP_MODE, to
 * SetupActivityManualFive, which it starts for a result. An RC_DO_CASCADE_FINISH_RESULT coming
 * back makes this screen set the same result and finish, which passes the finish further back.
 */
package com.dradevio.quarorix.setup.manual;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.setup.SetupConstants;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.concurrent.Executor;

public class SetupActivityManualFour extends QuarorixActivity {

    private Button buttonBack;
    private Button buttonNext;

    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;

    private TextView textSetupManuFour;
    private BlinkAnimationOrange2 blinkAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresh start reads the intent extras; after recreation the extras are skipped and the
        // values stored by onSaveInstanceState are used.
        if(savedInstanceState==null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        // Must come before initComponents and before the blink task, because both look up views in
        // this layout.
        setContentView(R.layout.activity_setup_manual_four);
        initComponents();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotation_direct);
        ImageView imgLogo = (ImageView)findViewById(R.id.imageViewQuarorix);
        imgLogo.startAnimation(animation);

        // The blink loop runs until onDestroy interrupts it, so it runs on its own thread
        blinkAnimation = new BlinkAnimationOrange2(this);
        blinkAnimation.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                new Thread(r).start();
            }
        });

    }

    private void initComponents() {
        textSetupManuFour = (TextView) findViewById(R.id.textView10);
        // The resource text is parsed as HTML, so its markup decides the styling shown in the
        // view.
        textSetupManuFour.setText(Html.fromHtml(getResources().getString(R.string.text_manu_four)));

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
        // finish leads to onDestroy, which stops the blink thread.
        finish();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    public void onNext(View view) {
        Intent intent = new Intent(this, SetupActivityManualFive.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        // This screen stays alive underneath the next one, so its blink thread keeps running until
        // this activity is destroyed.
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that restoreData reads.
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    /**
     * blinkAnimation is always assigned in onCreate, so it is non-null here; it is cancelled
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        // Interrupts the blink thread, which ends its loop.
        blinkAnimation.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request or result code, such as the next step simply being closed, leaves this
        // screen open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH) {
            if (resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                this.finish();
            }
        }
    }

}
