/*
 * Shows a setup step with formatted instruction text, a rotating logo and a blinking animation
 * that runs on its own thread. Like the other steps, it takes the user authentication and device
 * info from the intent or the saved state. On Next it relays them with the setup mode to
 * SetupActivityFive. It closes itself when that step reports the cascade-finish result. The blink
 * task starts in onCreate and is cancelled in onDestroy, so its life follows this activity.
 */
package com.dradevio.quarorix.setup;

import android.app.FragmentTransaction;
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
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.concurrent.Executor;

public class SetupActivityFour extends QuarorixActivity {

    private TextView textSetupFour;
    private Button buttonBack;
    private Button buttonNext;

    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;
    /**
     * Created and started in onCreate and cancelled in onDestroy, which relies on onCreate having
     * reached that point.
     */
    private BlinkAnimation blinkAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved bundle this is a fresh launch and the data comes from the intent extras;
        // after recreation it comes from the keys written in onSaveInstanceState.
        if (savedInstanceState == null)
            initData();
        else restoreData(savedInstanceState);
        setContentView(R.layout.activity_setup_four);
        initComponents();

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation_direct);

        // Rotation
        final ImageView imageViewQuarorix = (ImageView) findViewById(R.id.imageViewQuarorix);
        imageViewQuarorix.startAnimation(anim);

        blinkAnimation = new BlinkAnimation(this);
        // Each runnable handed to this executor starts on a brand new thread, which keeps the
        // blink work off the UI thread.
        Executor newThreadExecutor = new Executor() {
            @Override
            public void execute(final Runnable r) {
                new Thread(r).start();
            }
        };
        blinkAnimation.executeOnExecutor(newThreadExecutor);
    }

    /***************************
     * Initiatlisations
     ***************************/

    private void initComponents() {
        textSetupFour = (TextView) findViewById(R.id.textView10);
        // The string resource is parsed as HTML so its markup shows as formatting in the text
        // view.
        textSetupFour.setText(Html.fromHtml(getResources().getString(R.string.text_setup_four)));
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

    /***************************
     * Navigation
     ***************************/

    public void onBack(View view) {
        // finish comes first so the back-style transition that follows applies to this screen's
        // exit.
        finish();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    public void onNext(View view) {
        Intent intent = new Intent(SetupActivityFour.this, SetupActivityFive.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        // The setup mode is relayed from this screen's own intent, null if it was never set.
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    /***************************
     * On clic
     ***************************/

    public void showInfos(View view) {
        // Builds the help dialog entirely from fragment arguments: title, help text and button
        // label come from string resources, and the fixed mail value is passed unchanged under the
        // MAIL key.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        HelpDialogFragment newFragment = new HelpDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(HelpDialogFragment.TITLE, getResources().getString(R.string.help));
        bundle.putString(HelpDialogFragment.HELP, getResources().getString(R.string.text_help_three));
        bundle.putString(HelpDialogFragment.BUTTON, getResources().getString(R.string.need_more_help));
        bundle.putString(HelpDialogFragment.MAIL, "[Smartlink_Android]");
        newFragment.setArguments(bundle);
        newFragment.show(ft, "txn_tag");
    }

    /***************************
     * Save / Restore
     ***************************/

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Super runs first so the views' own state is saved along with the two relayed objects.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("USER_AUTH", userAuth);
        savedInstanceState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    @Override
    protected void onDestroy() {
        // Interrupts the blink thread, which ends its loop.
        blinkAnimation.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cascade result for this request code closes the screen; it is passed up so
        // SetupActivityFour's caller closes as well, while other results leave this screen open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH && resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
            finish();
        }
    }
}
