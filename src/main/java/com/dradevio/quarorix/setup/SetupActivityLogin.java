/*
 * Collects the Wi-Fi name and password for the device and drives its configuration, first
 * automatically and then manually if that fails. Next saves both fields to shared preferences and
 * validates them. It then starts either QuarorixConnection or, once manual mode is on, a
 * TCPClient, each watched by a 120-second countdown dialog. Success from either path stores the
 * device MAC and UUID in preferences and either opens SetupActivitySix or ends the chain. Timeouts
 * from the connection and from the dialog meet in onCounterDone. In normal mode that switches to
 * manual configuration; in manual mode it opens the support screen.
 */
package com.dradevio.quarorix.setup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.TextUtils;
import com.dradevio.quarorix.model.ActiveQuarorix;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.setup.manual.SetupActivityManualOne;
import com.quarorix.liblabclient.domain.DeviceInfoData;

public class SetupActivityLogin extends QuarorixActivity implements TCPClient.MessageReceiver {

    private static final String TAG = "SetupActivityLogin";

    private Button buttonBack;
    private Button buttonNext;
    private Button buttonTest;
    EditText editPassword, editSSID;
    /**
     * Last values read from the two text fields by onNext or onTest.
     */
    String SSIDQuarorix, PasswordQuarorix;

    /**
     * Replaced by each new countdown; the connection callbacks dismiss whichever dialog is
     * current.
     */
    CountDownDialog countDownDialog;

    /**
     * Set only by switchToManualConfig and never reset, so once true every later Next uses the
     * TCPClient path and every counter event takes the manual branch.
     */
    private boolean manualConfig = false;
    /**
     * Lets an empty password through on the second Next: the first press only shows the warning.
     */
    private boolean emptyPasswordWarned = false;

    /**
     * Set by the connection timeout and never cleared, unlike the two dialog flags, which each
     * Next resets for its own mode.
     */
    private boolean mainCounterDone = false;
    private boolean manualDialogCounterDone = false;
    private boolean normalDialogCounterDone = false;

    /**
     * Set once the automatic connection succeeds so a later counter event does not switch to
     * manual configuration.
     */
    private boolean normalConfigSuccess = false;

    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;
    /**
     * Connection for the automatic path; its callbacks may arrive while the countdown dialog is
     * still showing.
     */
    QuarorixConnection quarorixConnection;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            initData();
        else restoreData(savedInstanceState);

        setContentView(R.layout.activity_setup_login);
        initComponents();


        buttonTest.setVisibility(View.GONE);

        quarorixConnection = new QuarorixConnection(
                getBaseContext(),
                new QuarorixConnection.Receiver() {
                    @Override
                    public void onConnectionOK(String quarorixMac, String quarorixUuid) {
                        // Set before anything else so onCounterDone, if the dialog reaches it
                        // later, sees the success and does not switch modes.
                        normalConfigSuccess = true;
                        countDownDialog.dismiss();
                        countDownDialog.onStop();
                        // Creates device info when none came with the intent or the saved state,
                        // so the MAC and UUID always have somewhere to go.
                        if (deviceInfoData == null) deviceInfoData = new DeviceInfoData();
                        deviceInfoData.setMac(quarorixMac);
                        deviceInfoData.setUuid(quarorixUuid);

                        Preferences.setPreference(SetupActivityLogin.this, "MAC_QUARORIX", quarorixMac);
                        Preferences.setPreference(SetupActivityLogin.this, "UUID_QUARORIX", quarorixUuid);
                        // In Wi-Fi mode the chain ends here with the cascade result; otherwise
                        // SetupActivitySix opens next, and this screen still finishes with the
                        // cascade result so the earlier steps close too.
                        if ("SETUP_MODE_WIFI".equals(getIntent().getStringExtra("SETUP_MODE"))) {
                            setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                            finish();
                        } else {
                            Intent intent = new Intent(SetupActivityLogin.this, SetupActivitySix.class);
                            intent.putExtra("USER_AUTH", userAuth);
                            intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
                            intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
                            intent.putExtra(SetupActivitySix.COME_FROM_SETUP, false);
                            startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
                            setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                            finish();
                            overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
                        }
                    }

                    @Override
                    public void timeout() {
                        // Marks the connection's own timer as done before the shared check weighs
                        // it against the dialog's timer.
                        mainCounterDone = true;
                        onCounterDone();
                    }
                }
        );
        editPassword.requestFocus();
    }

    /***************************
     * Initializations
     ***************************/

    private void initComponents() {
        editSSID = (EditText) findViewById(R.id.editTextSetupSSID);
        // The SSID field is pre-filled from the connection helper, and the user may overwrite it.
        editSSID.setText(QuarorixConnection.getSSID(getBaseContext()));

        editPassword = (EditText) findViewById(R.id.editTextSetupPassphrase);
        buttonTest = (Button) findViewById(R.id.buttonTest);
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

    /**
     * Saves the fields exactly as onNext does but skips every check, switching to manual
     * configuration at once and finishing this screen without waiting for a result.
     */
    public void onTest(View view) {

        SSIDQuarorix = editSSID.getText().toString();
        PasswordQuarorix = editPassword.getText().toString();

        // Both values are written under fixed keys in the private preferences file before any
        // check, so even an entry that is then rejected is kept.
        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        editor.putString("pref_ssid", SSIDQuarorix);
        editor.putString("pref_pswd", PasswordQuarorix);
        editor.commit();

        switchToManualConfig();
        Intent intent = new Intent(this, SetupActivityManualOne.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
        finish();
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

    }

    private void initData() {
        Log.e(TAG, "initData");
        userAuth = (UserAuthentication) getIntent().getSerializableExtra("USER_AUTH");
        deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra("DEVICE_INFO_DATA");
    }

    private void restoreData(Bundle savedInstanceState) {
        Log.e(TAG, "restoreData");
        userAuth = (UserAuthentication) savedInstanceState.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable("DEVICE_INFO_DATA");
    }

    /***************************
     * Navigation
     ***************************/

    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    /**
     * On click "next".
     * Switch to manual mode if necessary.
     */
    public void onNext(View view) {
        SSIDQuarorix = editSSID.getText().toString();
        PasswordQuarorix = editPassword.getText().toString();

        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        editor.putString("pref_ssid", SSIDQuarorix);
        editor.putString("pref_pswd", PasswordQuarorix);
        editor.commit();

        // Checks run in this order: the one SSID literal that is refused, then a blank SSID
        // (spaces count as blank after the trim), then an empty password; only an entry that
        // passes all three starts a connection.
        if (SSIDQuarorix.equals("quarorix-config")) {
            showErrorIDWifi();
        } else {
            if (SSIDQuarorix.trim().compareTo("") == 0) {
                Toast.makeText(this, getResources().getString(R.string.username_or_password_empty), Toast.LENGTH_LONG).show();
            } else {

                // Example: a first Next with an empty password shows the warning and sets the
                // flag; a second Next with the password still empty goes on to connect.
                if (!emptyPasswordWarned && editPassword.getText().toString().isEmpty()) {
                    showEmptyPasswordWarning();
                    emptyPasswordWarned = true;
                } else {


                    // Each attempt resets only its own dialog flag and shows the 120-second
                    // countdown before it starts connecting, so the callbacks always find a dialog
                    // to dismiss.
                    if (!manualConfig) {
                        Log.e(TAG, "!manualConfig");
                        normalDialogCounterDone = false;
                        startDialogCountDownDialog(120, false);
                        quarorixConnection.initConnection(editSSID.getText().toString(), editPassword.getText().toString());
                    } else {
                        Log.e(TAG, "else");
                        manualDialogCounterDone = false;
                        startDialogCountDownDialog(120, true);
                        // In manual mode a fresh TCPClient is built for each press with the
                        // entered credentials, and the reply comes back through
                        // onMessageFromServerReceived.
                        TCPClient client = new TCPClient(editSSID.getText().toString(), editPassword.getText().toString());
                        client.connect(SetupActivityLogin.this, SetupActivityLogin.this);
                    }
                }
            }
        }
    }

    /**
     * Show a count down dialog; when it is done, the counter state of the given mode is updated.
     *
     * @param countDownDuration duration of the count down
     * @param manual            whether the manual configuration is running
     */
    private void startDialogCountDownDialog(int countDownDuration, final boolean manual) {
        // The dialog is not cancelable, so only its own end or a connection callback closes it;
        // the manual flag is captured so its done listener updates the flag for the right mode.
        countDownDialog = new CountDownDialog(this);
        countDownDialog.setDuration(countDownDuration);
        countDownDialog.setCancelable(false);
        countDownDialog.setOnDoneListener(new CountDownDialog.OnDoneListener() {
            @Override
            public void onCountDownDone() {
                onDialogCounterDone(manual);
            }
        });
        countDownDialog.show();
    }

    /**
     * Warn that the given password is empty.
     */
    private void showEmptyPasswordWarning() {
        AlertDialog dialog = new AlertDialog.Builder(SetupActivityLogin.this).create();
        dialog.setCancelable(true);
        View view = getLayoutInflater().inflate(R.layout.setup_empty_password_dialog, null);

        TextView textMessage = (TextView) view.findViewById(R.id.emptyPasswordMessage);
        // treatTags is given a filter for the b tag, and each range that filter is handed gets a
        // bold span.
        textMessage.setText(TextUtils.treatTags(getString(R.string.empty_password_warning_message), new TextUtils.StyleTagFilter("b") {
            @Override
            public void applyTagStyle(SpannableString ss, int start, int end) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            }
        }));
        dialog.setView(view);
        dialog.setTitle(R.string.empty_password_warning_title);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.empty_password_warning_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Uses the same layout, title and button as the empty-password warning; only the message
     * differs.
     */
    private void showErrorIDWifi() {
        AlertDialog dialog = new AlertDialog.Builder(SetupActivityLogin.this).create();
        dialog.setCancelable(true);
        View view = getLayoutInflater().inflate(R.layout.setup_empty_password_dialog, null);

        TextView textMessage = (TextView) view.findViewById(R.id.emptyPasswordMessage);
        textMessage.setText(TextUtils.treatTags(getString(R.string.quarorix_wifi_warning_message), new TextUtils.StyleTagFilter("b") {
            @Override
            public void applyTagStyle(SpannableString ss, int start, int end) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            }
        }));
        dialog.setView(view);
        dialog.setTitle(R.string.empty_password_warning_title);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.empty_password_warning_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Records which countdown ended, using the mode captured when that dialog was started, before
     * running the shared check.
     */
    private void onDialogCounterDone(boolean manual) {
        if (manual) manualDialogCounterDone = true;
        else normalDialogCounterDone = true;
        onCounterDone();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
    }

    /**
     * Handler counter done.
     */
    private synchronized void onCounterDone() {

        if (manualConfig) {

            if (manualDialogCounterDone) {

                // The isShowing check keeps the support screen from opening when a reply has
                // already dismissed the dialog.
                if (countDownDialog != null && countDownDialog.isShowing()) {
                    countDownDialog.dismiss();
                    showSupportActivity();
                }
            }

        } else if (!manualConfig &&
                ((mainCounterDone && !normalDialogCounterDone) || (!mainCounterDone && normalDialogCounterDone))) {

            if (countDownDialog != null && countDownDialog.isShowing()) {
                countDownDialog.dismiss();
                countDownDialog.onStop();
            }

            if (!normalConfigSuccess) switchToManualConfig();

        }

    }

    private void showSupportActivity() {
        startActivity(new Intent(this, ConfigSupportActivity.class));
    }

    /**************************************************
     * ERROR
     **************************************************/

    private void showConnectionErrorDialog() {

        // Builds a non-cancelable error dialog that closes only through its OK button.
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_quarorix_connection_error, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(view);
        alert.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    private void switchToManualConfig() {
        // Set first so the next Next and any later counter event take the manual branches.
        manualConfig = true;

        // A separate local connection, with callbacks that do nothing, is used only to ask for
        // access-point mode; the field connection is left as it is.
        QuarorixConnection quarorixConnection = new QuarorixConnection(
                this,
                new QuarorixConnection.Receiver() {
                    @Override
                    public void onConnectionOK(String quarorixMac, String quarorixUuid) {

                    }

                    @Override
                    public void timeout() {

                    }
                }
        );
        quarorixConnection.switchToAPMode();
        Intent intent = new Intent(this, SetupActivityManualOne.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
    }

    @Override
    public void onMessageFromServerReceived(final String mac, final String uuid) {

        // The callback may arrive off the UI thread, so dismissing the dialog and starting
        // activities are posted through runOnUiThread below.
        Log.e("EBUG", "mac : " + mac + ", uuid : " + uuid);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialog is closed whatever arrives, but only a non-empty MAC and UUID move
                // the setup on; with either empty the screen stays for another try.
                SetupActivityLogin.this.countDownDialog.dismiss();

                if (!android.text.TextUtils.isEmpty(uuid) && !android.text.TextUtils.isEmpty(mac)) {

                    Log.e("EBUG2", "mac : " + mac + ", uuid : " + uuid);


                    Preferences.setPreference(SetupActivityLogin.this, "MAC_QUARORIX", mac);
                    Preferences.setPreference(SetupActivityLogin.this, "UUID_QUARORIX", uuid);
                    // In Wi-Fi mode both values go to the active device, if there is one, and to
                    // device info; in other modes only the UUID is kept, as a temporary value and
                    // on device info.
                    if ("SETUP_MODE_WIFI".equals(getIntent().getStringExtra("SETUP_MODE"))) {
                        if (ActiveQuarorix.getInstance() != null) {
                            ActiveQuarorix.getInstance().setMac(mac);
                            ActiveQuarorix.getInstance().setUuid(uuid);
                        } else Log.i(TAG, "No Quarorix set on active Quarorix");
                        deviceInfoData.setMac(mac);
                        deviceInfoData.setUuid(uuid);
                    } else {
                        ActiveQuarorix.getInstance();
                        ActiveQuarorix.setTmpUuid(uuid);
                        deviceInfoData.setUuid(uuid);
                    }

                    Intent intent = new Intent(SetupActivityLogin.this, SetupActivitySix.class);
                    intent.putExtra("USER_AUTH", userAuth);
                    intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
                    intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
                    intent.putExtra(SetupActivitySix.COME_FROM_SETUP, false);
                    startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
                    // As on the automatic path, the cascade result makes the earlier steps close
                    // once this screen finishes.
                    setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                    finish();
                }
            }
        });
    }


    /***************************
     * On clic
     ***************************/

    public void showInfos(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        HelpDialogFragment newFragment = new HelpDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(HelpDialogFragment.TITLE, getResources().getString(R.string.help));
        // Same help dialog as the earlier step, but with the Wi-Fi help text.
        bundle.putString(HelpDialogFragment.HELP, getResources().getString(R.string.text_help_wifi));
        bundle.putString(HelpDialogFragment.BUTTON, getResources().getString(R.string.need_more_help));
        bundle.putString(HelpDialogFragment.MAIL, "[Smartlink_Android]");
        newFragment.setArguments(bundle);
        newFragment.show(ft, "txn_tag");
    }

    /***************************
     * Save / Restore
     ***************************/

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the two relayed objects are kept; the mode and counter flags start over at their
        // defaults after recreation.
        savedInstanceState.putSerializable("USER_AUTH", userAuth);
        savedInstanceState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cascade result from any screen this one started closes it as well and is passed up
        // to its own caller.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH && resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
            finish();
        }
    }

}
