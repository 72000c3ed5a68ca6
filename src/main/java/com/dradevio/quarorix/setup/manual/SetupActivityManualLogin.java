/*
 * Takes the home Wi-Fi name and password, prefilled from shared preferences. On Next it shows a
 * non-cancellable countdown and starts TCPClientManual, which answers through
 * onMessageFromServerReceived. That callback, run on the UI thread, stops the countdown. It then
 * opens the support screen, or stores the ids and moves on to SetupActivitySix, closing the setup
 * chain behind it. userAuth and deviceInfoData come from the intent on first start and from saved
 * state after re-creation; they are passed on with only the new ids added.
 */
package com.dradevio.quarorix.setup.manual;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.model.ActiveQuarorix;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.setup.ConfigSupportActivity;
import com.dradevio.quarorix.setup.CountDownDialog;
import com.dradevio.quarorix.setup.HelpDialogFragment;
import com.dradevio.quarorix.setup.SetupActivitySix;
import com.dradevio.quarorix.setup.SetupConstants;
import com.quarorix.liblabclient.domain.DeviceInfoData;

/**
 * Manual setup: sends the home Wi-Fi name and password to the Quarorix over its own access point
 * (TCPClientManual). Its "mac;uuid" answer leads to SetupActivitySix; no answer within 120 s leads
 * to ConfigSupportActivity.
 */
public class SetupActivityManualLogin extends QuarorixActivity {

    private EditText editSSID;
    private EditText editPassword;
    /**
     * A new dialog is made on each Next, and both the done listener and the answer callback use
     * the latest one.
     */
    private CountDownDialog countDownDialog;

    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on first creation, so the intent extras are read then
        // and the saved copies afterwards, under the same keys.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_login);

        // The phone is on the Quarorix network now, so the home network is the one that
        // SetupActivityLogin saved.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        editSSID = (EditText) findViewById(R.id.editTextSetupSSID);
        editSSID.setText(prefs.getString("pref_ssid", ""));
        editPassword = (EditText) findViewById(R.id.editTextSetupPassphrase);
        editPassword.setText(prefs.getString("pref_pswd", ""));

        findViewById(R.id.buttonTest).setVisibility(View.GONE);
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
        // overridePendingTransition comes right after finish so that the closing uses the backward
        // slide.
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity, and the next line replaces its exit animation with the
        // backward slide.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    public void onNext(View view) {
        String ssid = editSSID.getText().toString();
        // Only the network name is checked: a blank or whitespace-only name stops here, while the
        // password is sent as typed, even when empty.
        if (ssid.trim().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.username_or_password_empty), Toast.LENGTH_LONG).show();
            return;
        }

        countDownDialog = new CountDownDialog(this);
        countDownDialog.setDuration(120);
        // Not cancellable, so Back and outside taps cannot close it; the wait ends only through an
        // answer or the end of the count.
        countDownDialog.setCancelable(false);
        countDownDialog.setOnDoneListener(new CountDownDialog.OnDoneListener() {
            @Override
            public void onCountDownDone() {
                // Dismissing the dialog on an answer also ends the count, which must not open
                // the support screen.
                if (countDownDialog.isShowing()) {
                    countDownDialog.dismiss();
                    startActivity(new Intent(SetupActivityManualLogin.this, ConfigSupportActivity.class));
                }
            }
        });
        countDownDialog.show();

        // This activity is handed to connect so that TCPClientManual can report back through
        // onMessageFromServerReceived.
        new TCPClientManual(ssid, editPassword.getText().toString()).connect(this);
    }

    /**
     * Called by TCPClientManual on its worker thread with the two fields of the Quarorix's
     * answer, which are its mac and its uuid. An empty field means the setup failed.
     */
    public void onMessageFromServerReceived(final String mac, final String uuid) {
        // Dialogs, views and startActivity are used from the UI thread, so all of the handling is
        // posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownDialog.dismiss();
                // Example: an answer with mac "ab:cd" and an empty uuid opens
                // ConfigSupportActivity and leaves preferences and deviceInfoData untouched. This
                // screen stays open underneath, so the user can try again.
                if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(uuid)) {
                    startActivity(new Intent(SetupActivityManualLogin.this, ConfigSupportActivity.class));
                    return;
                }

                // The ids are saved before the mode check, so they reach preferences in both
                // modes.
                Preferences.setPreference(SetupActivityManualLogin.this, "MAC_QUARORIX", mac);
                Preferences.setPreference(SetupActivityManualLogin.this, "UUID_QUARORIX", uuid);
                // The intent may carry no device data, so a fresh object is made to hold the ids.
                if (deviceInfoData == null) deviceInfoData = new DeviceInfoData();
                // In Wi-Fi mode, both ids go to the active device (when there is one) and to
                // deviceInfoData. In any other mode, including a missing SETUP_MODE, only the uuid
                // is kept, as ActiveQuarorix's temporary one.
                if ("SETUP_MODE_WIFI".equals(getIntent().getStringExtra("SETUP_MODE"))) {
                    if (ActiveQuarorix.getInstance() != null) {
                        ActiveQuarorix.getInstance().setMac(mac);
                        ActiveQuarorix.getInstance().setUuid(uuid);
                    }
                    deviceInfoData.setMac(mac);
                    deviceInfoData.setUuid(uuid);
                } else {
                    ActiveQuarorix.setTmpUuid(uuid);
                    deviceInfoData.setUuid(uuid);
                }

                Intent intent = new Intent(SetupActivityManualLogin.this, SetupActivitySix.class);
                intent.putExtra("USER_AUTH", userAuth);
                intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
                // SETUP_MODE is forwarded unchanged from this screen's own intent.
                intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
                intent.putExtra(SetupActivitySix.COME_FROM_SETUP, true);
                startActivity(intent);
                // Screens started for result with RC_CASCADE_FINISH, such as
                // SetupActivityManualOne and its subclass, pass this result up and finish, so the
                // whole chain closes behind SetupActivitySix.
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                finish();
                overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
            }
        });
    }

    /**
     * Opens HelpDialogFragment with the Wi-Fi help text; the MAIL value becomes the subject of the
     * support e-mail.
     */
    public void showInfos(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        HelpDialogFragment newFragment = new HelpDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(HelpDialogFragment.TITLE, getResources().getString(R.string.help));
        bundle.putString(HelpDialogFragment.HELP, getResources().getString(R.string.text_help_wifi));
        bundle.putString(HelpDialogFragment.BUTTON, getResources().getString(R.string.need_more_help));
        bundle.putString(HelpDialogFragment.MAIL, "[Manual_config_android]");
        newFragment.setArguments(bundle);
        newFragment.show(ft, "txn_tag");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both objects are stored under the keys that restoreData reads, so they survive
        // re-creation.
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }
}
