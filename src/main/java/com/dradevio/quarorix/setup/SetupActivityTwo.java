/*
 * Second screen of a setup flow that carries a user-authentication object and device-info data
 * forward without changing them. Both values come from the launching intent on a fresh start, or
 * from the saved-state bundle after recreation. They are written back to that bundle on save. Next
 * passes them, along with the setup mode, to SetupActivityThree. When that screen returns the
 * cascade-finish result, this screen returns the same result and closes. Back closes it with a
 * reverse animation.
 */
package com.dradevio.quarorix.setup;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.domain.DeviceInfoData;

public class SetupActivityTwo extends QuarorixActivity {

    private Button buttonBack, buttonNext;
    private ImageView imageRouter;
    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh launch, so data comes from the intent; otherwise it comes
        // from the keys written in onSaveInstanceState, which must match these.
        if (savedInstanceState == null)
            initData();
        else
            restoreData(savedInstanceState);

        setContentView(R.layout.activity_setup_two);
        initComponents();
    }

    private void initComponents() {
        imageRouter = (ImageView) findViewById(R.id.imageViewRouter);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonNext = (Button) findViewById(R.id.buttonNext);

        // Both buttons call the same public handlers that take a View.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack(view);
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNext(view);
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

    /**
     * Applies the same reverse transition as onBack, so the system back key and the on-screen
     * button animate alike.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    public void onNext(View view) {
        Intent setupThreeIntent = new Intent(SetupActivityTwo.this, SetupActivityThree.class);
        setupThreeIntent.putExtra("USER_AUTH", userAuth);
        setupThreeIntent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        // The setup mode is not kept in saved state; it is read from this screen's intent each
        // time Next is pressed.
        setupThreeIntent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(setupThreeIntent, SetupConstants.RC_CASCADE_FINISH);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only this request code together with the cascade result closes the screen, and it
        // returns the same result to its own caller; any other result leaves it open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH) {
            if(resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT){
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                finish();
            }
        }
    }

    /**
     * The dialog's title, text and button label come from string resources, and the mail value is
     * a fixed literal.
     */
    public void showInfos(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        HelpDialogFragment dialog = new HelpDialogFragment();
        Bundle b = new Bundle();
        b.putString(HelpDialogFragment.TITLE, getResources().getString(R.string.help));
        b.putString(HelpDialogFragment.HELP, getResources().getString(R.string.text_help_two));
        b.putString(HelpDialogFragment.BUTTON, getResources().getString(R.string.need_more_help));
        b.putString(HelpDialogFragment.MAIL, "[Smartlink_Android]");
        dialog.setArguments(b);
        dialog.show(ft, "txn_tag");
    }
}
