/*
 * Runs the app's entry screen. It binds RequestService, tries a credential-less authentication
 * first, and reveals a combined log-in / sign-up form only when that attempt fails. The log
 * button's tag switches the form between log-in (1) and sign-up (0). Both modes end in
 * RequestService.authenticateUser and, when User.gdprOk() is false, in a round trip through
 * GDPRActivity whose result is handled by handleGdprActivityResult. Sign-up first tries to log in
 * with the typed credentials, and CreateAccountRequest is only queued after GDPRActivity returns a
 * granted consent. A touch sequence on the full-screen layout cycles the backend environment held
 * by ClientFactory, and further handlers cover legal PDF downloads, password reset by email and
 * the network-state indicator.
 */
package com.dradevio.quarorix.startup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.QuarorixApplication;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Data;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.connection.requests.user.AuthenticationRequest;
import com.dradevio.quarorix.connection.requests.user.CreateAccountRequest;
import com.dradevio.quarorix.connection.requests.user.ForgottenPasswordRequest;
import com.dradevio.quarorix.gdpr.GDPRActivity;
import com.dradevio.quarorix.helpers.PDFDownloader;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.model.User;
import com.dradevio.quarorix.setup.SetupActivityOne;
import com.dradevio.quarorix.view.CustomEditText;
import com.quarorix.liblabclient.core.ServiceResolver;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SplashScreen extends QuarorixActivity {

    public static final String ACTION_GO_TO_LOGIN = "com.dradevio.quarorix.startup.GoToLoginAction";
    /**
     * Boolean extra, set to true on the LoginOkActivity intent built in onAuthenticated.
     */
    public static final String EXTRA_NEW_LOGIN = "EXTRA_NEW_LOGIN";

    private static final String TAG = SplashScreen.class.getSimpleName();
    /**
     * Request code passed to ActivityCompat.requestPermissions in checkPermissions.
     */
    private static final int READ_PHONE_STATE_REQUEST = 0;
    /**
     * Parallel to buttonBackgrounds: one index selects both the backend environment and the log
     * button's drawable, so the two arrays must keep the same length and order. For example, index
     * 0 pairs PROD with the orange button.
     */
    private static final ServiceResolver.Environment[] environments = new ServiceResolver.Environment[]{ServiceResolver.Environment.PROD, ServiceResolver.Environment.UAT, ServiceResolver.Environment.TEST};
    private static final int[] buttonBackgrounds = new int[]{R.drawable.button_orange, R.drawable.button_red, R.drawable.button_cyan};
    /**
     * Shared request code for every GDPRActivity launch: new log-in, sign-up and credential-less
     * authentication. handleGdprActivityResult tells them apart by the "action" extra that comes
     * back in the result Intent.
     */
    private static final int GDPR_REQUEST_CODE = 0x42;

    /**
     * Holds the dialog most recently created by showAlertDialog, which dismissAlertDialog closes.
     * Each new showAlertDialog call replaces the reference, so only the latest dialog can be
     * closed through this field.
     */
    private AlertDialog alertDialog;
    /**
     * Assigned in onServiceConnected and set to null in onServiceDisconnected. All network actions
     * go through it, and onActivityResult defers GDPR handling while it is null.
     */
    private RequestService requestService;
    private Animation animationFadeIn;
    private Animation animationFadeOut;
    private CustomEditText editTextMail;
    private CustomEditText editTextPassword;
    private ImageButton imageButtonClose;
    private RelativeLayout relativeLayoutLogIn;
    private RelativeLayout relativeLayoutSignUp;
    private RelativeLayout relativeLayoutPDF;
    private RelativeLayout relativeLayoutUser;
    private RelativeLayout relativeLayoutFullScreen;
    private ImageView imageViewTriangleLogIn;
    private ImageView imageViewTriangleSignUp;
    /**
     * Static so that the static showNetworkError can reach it. Its tag holds the form mode: 1 for
     * log-in and 0 for sign-up.
     */
    private static Button buttonLog;
    private TextView textViewForgot;
    private TextView textViewSignUp;
    private TextView textViewLogIn;
    private TextView textViewDash;
    private TextView textViewGenConditions;
    private TextView textViewUserLicence;
    private TextView textViewGoodAir;
    private Konami cheatCode;
    /**
     * Position in environments of the active backend. konamiCode seeds it from ClientFactory, and
     * the cheat-code listener advances it with wrap-around.
     */
    private int environmentIndex = 0;
    /**
     * Static for the same reason as buttonLog: showNetworkError is static and needs it.
     */
    private static TextView textViewErrorNetwork;
    /**
     * Set together with gdprActivityData when a GDPR result arrives before the service is bound.
     * onServiceConnected replays the stored Intent, then resets both fields.
     */
    private boolean delayPushGdpr = false;
    private Intent gdprActivityData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, and initView's lookups need the
        // inflated layout, so these steps must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
        initView();
        checkPermissions();

        // Pre-fills the form from the "MyPrefsFile" store under the keys "username" and
        // "PASSWORD". A missing key yields null, and setText(null) leaves the field empty.
        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String username = sharedPreferences.getString("username", null);
        String password = sharedPreferences.getString("PASSWORD", null);
        editTextMail.setText(username);
        editTextPassword.setText(password);

        // BIND_AUTO_CREATE starts RequestService if it is not running. The start-up flow continues
        // in mRequestServiceConnection.onServiceConnected once the binder arrives.
        bindService(new Intent(this, RequestService.class), mRequestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks for READ_PHONE_STATE only when it is not yet granted. The request is asynchronous, so
     * onCreate carries on without waiting for the answer.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    READ_PHONE_STATE_REQUEST);
        }
    }

    /**
     * Caches the views, loads the two fade animations shared by every transition, then wires the
     * listeners, the environment selector and the initial network indicator. setAction, konamiCode
     * and checkNetworkConnection all rely on the fields assigned above, so they must run last.
     */
    private void initView() {
        buttonLog = (Button) findViewById(R.id.loginButton);
        // Tag 1 starts the form in log-in mode. The enter-key handler and the button handler read
        // this tag to choose between onLogin and testLoginBeforeSignup.
        buttonLog.setTag(1);
        relativeLayoutPDF = (RelativeLayout) findViewById(R.id.relativeLayoutPDF);
        imageButtonClose = (ImageButton) findViewById(R.id.imageButtonClose);
        textViewGenConditions = (TextView) findViewById(R.id.textViewGenConditions);
        textViewDash = (TextView) findViewById(R.id.textViewDash);
        textViewUserLicence = (TextView) findViewById(R.id.textViewUserLicence);
        textViewGoodAir = (TextView) findViewById(R.id.textViewGood);
        textViewSignUp = (TextView) findViewById(R.id.textViewSignUp);
        textViewLogIn = (TextView) findViewById(R.id.textViewLogIn);
        textViewForgot = (TextView) findViewById(R.id.passwordForgottenButton);
        textViewErrorNetwork = (TextView) findViewById(R.id.textViewErrorNetwork);
        editTextMail = (CustomEditText) findViewById(R.id.editTextCreateUsername);
        editTextPassword = (CustomEditText) findViewById(R.id.editTextCreatePassword);
        editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
        relativeLayoutUser = (RelativeLayout) findViewById(R.id.relativeLayoutUser);
        relativeLayoutFullScreen = (RelativeLayout) findViewById(R.id.relativeLayoutFullScreen);
        relativeLayoutSignUp = (RelativeLayout) findViewById(R.id.relativeLayoutSignUp);
        relativeLayoutLogIn = (RelativeLayout) findViewById(R.id.relativeLayoutLogIn);
        imageViewTriangleSignUp = (ImageView) findViewById(R.id.imageViewTriangleSignUp);
        imageViewTriangleLogIn = (ImageView) findViewById(R.id.imageViewTriangleLogIn);
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        setAction();
        konamiCode();
        checkNetworkConnection();
    }

    //check if the user type the konami code
    private void konamiCode() {
        // Syncs environmentIndex with the environment ClientFactory already holds, so the button
        // colour matches it from the start. Example: if ClientFactory reports UAT, indexOf gives 1
        // and the button gets the red drawable.
        ServiceResolver.Environment env = ClientFactory.getEnvironment();
        environmentIndex = Arrays.asList(environments).indexOf(env);
        applyEnvironment(environmentIndex);
        try {
            /*Konami code sequence : key pad up+up, down+down, left+right, left+right*/
            cheatCode = new Konami(new int[]{Konami.UP, Konami.UP, Konami.DOWN, Konami.DOWN, Konami.LEFT, Konami.RIGHT, Konami.LEFT, Konami.RIGHT});
            cheatCode.setOnKonamiCodeListener(new Konami.OnKonamiCodeListener() {
                @Override
                public void onSuccess() {
                    // Cycles PROD → UAT → TEST → PROD. From index 2 the increment gives 3, which
                    // equals environments.length, so the index wraps to 0.
                    environmentIndex++;
                    if (environmentIndex >= environments.length) {
                        environmentIndex = 0;
                    }
                    applyEnvironment(environmentIndex);
                    // Removes the stored environment name after a switch. onAuthenticated writes
                    // the current environment name back after the next successful credential
                    // log-in.
                    Preferences.getInstance(SplashScreen.this).edit().remove("ENVIRONMENT").apply();
                    Log.d("KONAMI", "New environment is now : " + ClientFactory.getEnvironment().GetHost());
                    Toast.makeText(getApplicationContext(), "New environment is now : " + ClientFactory.getEnvironment().GetHost(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError() {
                    Toast.makeText(getApplicationContext(), "Konami code failed, please try again", Toast.LENGTH_SHORT).show();
                }
            });
            // Touches on the full-screen layout feed the cheat-code detector, because the Konami
            // object is registered as that layout's OnTouchListener. Any exception while setting
            // it up is only printed, and the screen works without the selector.
            relativeLayoutFullScreen.setOnTouchListener(cheatCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points ClientFactory at the chosen backend and recolours the log button with the matching
     * drawable. buttonIndex must be a valid index into both parallel arrays.
     */
    private void applyEnvironment(int buttonIndex) {
        ClientFactory.setEnvironment(environments[buttonIndex]);
        buttonLog.setBackgroundResource(buttonBackgrounds[buttonIndex]);
    }

    /**
     * Registers every listener of the form. The enter key and the log button both read buttonLog's
     * tag to decide between logging in and signing up, and both check the network first.
     */
    private void setAction() {
        /*Log or signup if the user click on enter after enter his password*/
        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on a hardware Enter key event, or on the
                // IME Done action even when event is null.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                    //First checking the network connection and the inputs before trying neither to log or sign up
                    if (!checkNetworkConnection()) {
                        // Returning false leaves the editor action unconsumed, so the widget's
                        // default handling still runs in every branch.
                        return false;
                    }

                    int i = (int) buttonLog.getTag();
                    if (i == 1) {
                        onLogin(false);
                    }

                    if (i == 0) {
                        testLoginBeforeSignup();
                    }
                }
                return false;
            }
        });
        /*Remove keyboard after pressing enter*/
        editTextPassword.setKeyImeChangeListener(new CustomEditText.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Both fields lose focus when Back or Enter reaches the password field through
                    // the IME, so neither field keeps the cursor afterwards.
                    editTextMail.clearFocus();
                    editTextPassword.clearFocus();
                }
            }
        });
        /*Click on sign up button*/
        relativeLayoutSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = (int) buttonLog.getTag();
                // Acts only when leaving log-in mode, so repeated taps on sign-up do not replay
                // the animations or reset the hints.
                if (i != 0) {
                    // Tag 0 routes the next submit through testLoginBeforeSignup. The fields
                    // switch to centred text with sign-up hints, and the triangle indicator moves
                    // under the sign-up tab.
                    buttonLog.setTag(0);
                    textViewSignUp.setTextColor(Color.WHITE);
                    textViewLogIn.setTextColor(getResources().getColor(R.color.table_light_orange));
                    editTextMail.startAnimation(animationFadeOut);
                    editTextPassword.startAnimation(animationFadeOut);
                    editTextMail.setHint(R.string.enter_email);
                    editTextPassword.setHint(R.string.choose_password);
                    editTextMail.startAnimation(animationFadeIn);
                    editTextPassword.startAnimation(animationFadeIn);
                    editTextMail.setGravity(Gravity.CENTER);
                    editTextPassword.setGravity(Gravity.CENTER);
                    imageViewTriangleSignUp.startAnimation(animationFadeIn);
                    imageViewTriangleSignUp.setVisibility(View.VISIBLE);
                    imageViewTriangleLogIn.setVisibility(View.INVISIBLE);
                    imageViewTriangleLogIn.startAnimation(animationFadeOut);
                    buttonLog.startAnimation(animationFadeOut);
                    buttonLog.setText(R.string.sign_up);
                    buttonLog.startAnimation(animationFadeIn);
                    textViewForgot.startAnimation(animationFadeOut);
                    // GONE, rather than INVISIBLE, removes the forgotten-password link from the
                    // layout while sign-up mode is active.
                    textViewForgot.setVisibility(View.GONE);
                }
            }
        });
        /*Click on log in button*/
        relativeLayoutLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = (int) buttonLog.getTag();
                // Mirrors the sign-up handler. It restores tag 1, the log-in hints, left-aligned
                // text, the log-in triangle and the visible forgotten-password link.
                if (i != 1) {
                    buttonLog.setTag(1);
                    textViewSignUp.setTextColor(getResources().getColor(R.color.table_light_orange));
                    textViewLogIn.setTextColor(Color.WHITE);
                    editTextMail.startAnimation(animationFadeOut);
                    editTextPassword.startAnimation(animationFadeOut);
                    editTextMail.setHint(R.string.email);
                    editTextPassword.setHint(R.string.password);
                    editTextMail.startAnimation(animationFadeIn);
                    editTextPassword.startAnimation(animationFadeIn);
                    editTextMail.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    editTextPassword.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    imageViewTriangleLogIn.startAnimation(animationFadeIn);
                    imageViewTriangleSignUp.startAnimation(animationFadeOut);
                    imageViewTriangleSignUp.setVisibility(View.INVISIBLE);
                    imageViewTriangleLogIn.setVisibility(View.VISIBLE);
                    buttonLog.startAnimation(animationFadeOut);
                    buttonLog.setText(R.string.log_in);
                    buttonLog.startAnimation(animationFadeIn);
                    textViewForgot.startAnimation(animationFadeIn);
                    textViewForgot.setVisibility(View.VISIBLE);
                }
            }
        });
        /*Start the request to regenerate the password*/
        textViewForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasswordForgotten(v);
            }
        });
        /*Retrieve and launch the pdf of general conditions*/
        textViewGenConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true selects the terms-of-service document and false the user licence, as
                // launchPDF's branch shows.
                launchPDF(true);
            }
        });
        /*Retrieve and launch the pdf of user licence*/
        textViewUserLicence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPDF(false);
            }
        });
        /*Click on the log or sign up button*/
        buttonLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkNetworkConnection also updates the error text and the button visibility, so
                // an early return here leaves the network error on screen.
                if (!checkNetworkConnection()) {
                    return;
                }

                int i = (int) v.getTag();
                if (i == 1) {
                    onLogin(false);
                }
                if (i == 0) {
                    testLoginBeforeSignup();
                }
            }
        });
        /*Close the PDF and return the previous menu*/
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the PDF overlay. onBackPressed does the same when the overlay is visible.
                relativeLayoutPDF.setVisibility(View.GONE);
            }
        });
        bindService(new Intent(this, RequestService.class), mRequestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /*Retreive the PDF document stored on the server*/
    public void launchPDF(boolean termsOfService) {
        // Each call builds its own progress dialog and PDFDownloader, and only the document chosen
        // by termsOfService differs. The dialog is indeterminate, with its percent and number
        // formats cleared, so it shows only the message and a bar.
        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getString(R.string.download));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelable, so Back can close the dialog and trigger the cancel listener registered
        // below.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setProgressNumberFormat(null);

        final PDFDownloader downloadTask = new PDFDownloader(this, mProgressDialog);
        if (termsOfService) {
            downloadTask.execute("https://legal.example/2keep_legal_doc/Terms_of_Service.pdf");
        } else {
            downloadTask.execute("https://legal.example/2keep_legal_doc/EULA.pdf");
        }

        // Cancelling the dialog forwards to downloadTask.cancel(true), so the download's lifetime
        // follows the dialog.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }

    //Check network connection before trying to log or sign up
    private boolean checkNetworkConnection() {
        // Treats "connecting" as connected, so a network still coming up lets the user submit. A
        // null NetworkInfo means there is no active network. Every call also refreshes the
        // on-screen indicator through showNetworkError.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                //connected
                showNetworkError(true);
                return true;
            } else {
                //not connected
                showNetworkError(false);
                return false;
            }
        } catch (Exception e) {
            // Any exception is reported in a long toast and counts as offline. The indicator is
            // not updated on this path.
            Toast.makeText(SplashScreen.this, "checkConnection exception " + e, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Static and null-guarded, so a call before initView has assigned the static views does
     * nothing. When both views exist, this method shows exactly one of the two: the error text or
     * the log button.
     */
    public static void showNetworkError(boolean connected) {
        if (textViewErrorNetwork != null && buttonLog != null) {
            if (connected) {
                //Connected : hide the network error text
                textViewErrorNetwork.setVisibility(View.INVISIBLE);
                buttonLog.setVisibility(View.VISIBLE);
            } else {
                //Not connected : show the network error text
                textViewErrorNetwork.setVisibility(View.VISIBLE);
                buttonLog.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reveals the log-in form. It starts the tagline fade-out and the fade-ins of the legal links
     * and user block, blocks the calling thread for 500 ms with SystemClock.sleep, then sets the
     * final visibilities. Select-all-on-focus on the email field makes typing over a pre-filled
     * address replace it.
     */
    @UiThread
    private void animateSplashScreen() {
        textViewGoodAir.startAnimation(animationFadeOut);
        textViewGenConditions.startAnimation(animationFadeIn);
        textViewDash.startAnimation(animationFadeIn);
        textViewUserLicence.startAnimation(animationFadeIn);
        relativeLayoutUser.startAnimation(animationFadeIn);
        SystemClock.sleep(500);
        textViewGoodAir.setVisibility(View.INVISIBLE);
        textViewGenConditions.setVisibility(View.VISIBLE);
        textViewDash.setVisibility(View.VISIBLE);
        textViewUserLicence.setVisibility(View.VISIBLE);
        relativeLayoutUser.setVisibility(View.VISIBLE);
        editTextMail.setSelectAllOnFocus(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    /**
     * setIntent makes later getIntent calls return this newest Intent instead of the one that
     * created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Only results carrying GDPRActivity's RESULT_CODE for this request code are handled; anything
     * else is ignored. If the service is not bound yet, the Intent is parked and replayed from
     * onServiceConnected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GDPR_REQUEST_CODE && resultCode == GDPRActivity.RESULT_CODE) {
            if (requestService == null) {
                delayPushGdpr = true;
                gdprActivityData = data;
                return;
            }
            handleGdprActivityResult(data);
        }
    }

    /**
     * Called from testLoginBeforeSignup when authentication with the typed credentials fails for
     * any reason other than host resolution. It enforces a 6 to 20 character password: a
     * 5-character password closes the loading dialog and shows a toast. A valid password opens
     * GDPRActivity in sign-up mode with the credentials as extras, so handleGdprActivityResult can
     * pass them on to signUp. The loading dialog stays up during that screen.
     */
    public void onSignUp(final String username, final String password) {

        if (password.length() < 6 || password.length() > 20) {
            dismissAlertDialog();
            Toast.makeText(this, this.getResources().getString(R.string.error_password_invalid), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, GDPRActivity.class);
        intent.putExtra("action", GDPRActivity.ACTION_SIGN_UP);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        startActivityForResult(intent, GDPR_REQUEST_CODE);
    }

    /**
     * Queues a CreateAccountRequest with the device locale and the default temperature unit. The
     * listener uses the creation time returned by the server to decide whether the account is new
     * or already existed.
     */
    private void signUp(final String username, final String password) {
        final Request createAccountRequest = new CreateAccountRequest(username, password, Locale.getDefault().toString(), TemperatureUnit.getDefaultUnit(),
                new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "onSuccess createAccountRequest");
                        // params[0] is the UserData of the account the request produced or found.
                        UserData data = (UserData) params[0];

                        // We already have an account
                        long diff = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()) - TimeUnit.SECONDS.toMinutes(data.create);
                        if (diff > 1) {

                            dismissAlertDialog();

                            // Existing account: the dialog offers to log in with the typed
                            // credentials. onLogin(true) skips testInputs because those inputs
                            // already passed it before sign-up.
                            new AlertDialog.Builder(SplashScreen.this)
                                    .setTitle(getString(R.string.existing_account))
                                    .setMessage(getString(R.string.existing_account_text))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            onLogin(true);
                                        }
                                    })
                                    .setIcon(R.drawable.ic_launcher)
                                    .show().getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(getResources().getColor(R.color.dialog_text));

                        }
                        // We just created an account
                        else {
                            // New account: the credentials are stored through Preferences first,
                            // then a fresh authentication is made, and its success opens the
                            // device setup flow.
                            Preferences.setPreference(SplashScreen.this, "username", username);
                            Preferences.setPreference(SplashScreen.this, "PASSWORD", password);

                            requestService.authenticateUser(username, password, new AuthenticationRequest.Receiver() {
                                @Override
                                public void authenticated() {
                                    Log.e(TAG, "onSuccess authenticateUser");
                                    Intent startSetupIntent = new Intent(SplashScreen.this, SetupActivityOne.class);
                                    // An empty DeviceInfoData and SETUP_MODE_SETUP start
                                    // SetupActivityOne from the beginning. finish() removes the
                                    // splash screen, so Back does not return to it.
                                    startSetupIntent.putExtra("DEVICE_INFO_DATA", new DeviceInfoData());
                                    startSetupIntent.putExtra("SETUP_MODE", "SETUP_MODE_SETUP");
                                    startActivity(startSetupIntent);
                                    dismissAlertDialog();
                                    finish();
                                }

                                @Override
                                public void failed(Exception e) {
                                    Log.e(TAG, "Authentication failure : " + e.getMessage());
                                    dismissAlertDialog();
                                    Toast.makeText(SplashScreen.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Object... params) {
                        dismissAlertDialog();
                        Log.e(TAG, "onFailure");
                        Exception e = (Exception) params[0];
                        e.printStackTrace();
                        // InternalServerErrorException gets the connectivity message. Every other
                        // failure gets the generic account-creation message.
                        if (e instanceof InternalServerErrorException){
                            Toast.makeText(SplashScreen.this, getString(R.string.no_connected), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SplashScreen.this, getString(R.string.fail_to_create), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // The request runs on the service's queue, and the listener above is called when it
        // completes.
        requestService.addRequestToQueue(createAccountRequest);
    }

    /**
     * Sign-up entry point. It authenticates first, so credentials that are already registered are
     * handled as a log-in, with the same GDPR check as onLogin. Only a failed attempt leads on to
     * account creation.
     */
    private void testLoginBeforeSignup() {
        final String username = editTextMail.getText().toString();
        final String password = editTextPassword.getText().toString();

        // testInputs returns true on invalid input, after it has already shown the reason.
        if (testInputs(username, password)) {
            return;
        }

        showAlertDialog(R.layout.dialog_loading);

        requestService.authenticateUser(username, password, new AuthenticationRequest.Receiver() {
            @Override
            public void authenticated() {
                if (!User.gdprOk()) {
                    Intent intent = new Intent(SplashScreen.this, GDPRActivity.class);
                    intent.putExtra("action", GDPRActivity.ACTION_NEW_LOG_IN);
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                    startActivityForResult(intent, GDPR_REQUEST_CODE);
                } else {
                    onAuthenticated(username, password);
                }
            }

            @Override
            public void failed(Exception e) {
                Log.i(TAG, "Authentication failure");
                // A host-resolution failure stops here with a network error. Any other failure
                // continues to onSignUp, and the loading dialog stays up.
                if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                    dismissAlertDialog();
                    Toast.makeText(SplashScreen.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } else {
                    onSignUp(username, password);
                }
            }
        });
    }

    /**
     * Returns true when the input is rejected, after closing any loading dialog and showing a long
     * toast with the reason. Whitespace-only values count as empty: "  " trims to "" and fails.
     * The email check uses find(), so it passes when an address-shaped substring appears anywhere
     * in the text.
     */
    private boolean testInputs(String username, String password) {
        // check for empty string validation
        if (username.trim().compareTo("") == 0 || password.trim().compareTo("") == 0) {
            dismissAlertDialog();
            Toast.makeText(this, this.getResources().getString(R.string.username_or_password_empty), Toast.LENGTH_LONG).show();
            return true;
        }
        // check for valid email
        else if (!Patterns.EMAIL_ADDRESS.matcher(username).find()) {
            dismissAlertDialog();
            Toast.makeText(this, this.getResources().getString(R.string.error_email_invalid), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    /**
     * Shows a non-cancelable dialog inflated from the given layout and keeps it in alertDialog.
     * Back cannot close it, so it stays until dismissAlertDialog runs.
     */
    private void showAlertDialog(int dialogLayout) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View alertDialogView = inflater.inflate(dialogLayout, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(alertDialogView);
        alertDialogBuilder.setCancelable(false);

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * force = true skips input validation; the existing-account dialog in signUp uses it. On
     * success, the user either goes through GDPRActivity in new-log-in mode or straight to
     * onAuthenticated, the same branching as in testLoginBeforeSignup.
     */
    public void onLogin(boolean force) {
        final String username = editTextMail.getText().toString();
        final String password = editTextPassword.getText().toString();

        if (!force && testInputs(username, password)) {
            return;
        }

        // Uses the log-in layout, while the sign-up path shows dialog_loading.
        showAlertDialog(R.layout.dialog_login);

        requestService.authenticateUser(username, password, new AuthenticationRequest.Receiver() {
            @Override
            public void authenticated() {
                if (!User.gdprOk()) {
                    Intent intent = new Intent(SplashScreen.this, GDPRActivity.class);
                    intent.putExtra("action", GDPRActivity.ACTION_NEW_LOG_IN);
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                    startActivityForResult(intent, GDPR_REQUEST_CODE);
                } else {
                    onAuthenticated(username, password);
                }
            }

            @Override
            public void failed(Exception e) {
                Log.i(TAG, "Authentication failure : " + e);
                dismissAlertDialog();
                // Failures are classified by substrings of the exception message, checked in
                // order. A null message falls through to the generic log-in failure toast.
                if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                    Toast.makeText(SplashScreen.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } else if (e.getMessage() != null && e.getMessage().contains("This username exists in a different domain")) {
                    new AlertDialog.Builder(SplashScreen.this)
                            .setMessage(SplashScreen.this.getString(R.string.blueair_error))
                            .setPositiveButton(SplashScreen.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else if (e.getMessage() != null && e.getMessage().contains("Incomplete device settings")) {
                    new AlertDialog.Builder(SplashScreen.this)
                            .setMessage(SplashScreen.this.getString(R.string.mac_empty_error))
                            .setPositiveButton(SplashScreen.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(SplashScreen.this.getString(R.string.contact_support), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "Contact support" opens an email draft through sendEmail,
                                    // then closes the dialog.
                                    sendEmail();
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    Toast.makeText(SplashScreen.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                }
                // Runs after every failure branch and marks the service as not authenticated.
                requestService.setAuthenticationState(false);
            }
        });
    }

    /**
     * Handles the Intent returned by GDPRActivity. The "action" extra names the flow that launched
     * it. "GDPR_accepted" defaults to false, so a result without that flag is treated as a refusal
     * and logs the user out.
     */
    private void handleGdprActivityResult(Intent data) {
        if (requestService == null) {
            return;
        }

        int action = data.getIntExtra("action", -1);
        final String username = data.getStringExtra("username");
        final String password = data.getStringExtra("password");

        boolean consentGranted = data.getBooleanExtra("GDPR_accepted", false);
        if (consentGranted) {
            switch (action) {
                case GDPRActivity.ACTION_NEW_LOG_IN:
                    // New log-in: the consent attributes are saved first, and the app opens only
                    // if that request succeeds. On failure, only the loading dialog closes.
                    if (username != null && password != null) {
                        pushGdprAttrs(new Request.RequestListener() {
                            @Override
                            public void onSuccess(Object... results) {
                                onAuthenticated(username, password);
                            }

                            @Override
                            public void onFailure(Object... results) {
                                dismissAlertDialog();
                            }
                        });
                    }
                    break;
                case GDPRActivity.ACTION_SIGN_UP:
                    // Sign-up continues to account creation only here, after consent. The consent
                    // attributes are not pushed on this path.
                    if (username != null && password != null) {
                        signUp(username, password);
                    }
                    break;
                // Credential-less session: GDPRActivity got no username or password extras, so
                // none are required here. After the consent is saved, MainActivity opens. A failed
                // save leaves the screen as it is.
                case GDPRActivity.ACTION_AUTH_USER:
                    pushGdprAttrs(new Request.RequestListener() {
                        @Override
                        public void onSuccess(Object... results) {
                            startActivity(new Intent(SplashScreen.this, MainActivity.class));
                            dismissAlertDialog();
                            finish();
                        }

                        @Override
                        public void onFailure(Object... results) {

                        }
                    });
                    break;
            }
        } else {
            //Logout
            User.logout(requestService);
            RequestService.isAuthenticated = false;
            dismissAlertDialog();
            animateSplashScreen();
        }
    }

    /**
     * Builds a Request that saves the consent attributes for the current user and hands it to the
     * service with addRequestToQueueTop. The user id is read now, when the request is built, not
     * when it runs.
     */
    private void pushGdprAttrs(final Request.RequestListener listener) {
        if (requestService == null) {
            return;
        }
        final int id = User.getId();

        Request request = new Request(listener) {
            @Override
            public void execute() {
                // Without a user client, the listener's onFailure is called with no arguments, so
                // listeners here must not read params[0].
                com.quarorix.liblabclient.User userClient = User.getUserClient();
                if (userClient == null) {
                    listener.onFailure();
                    return;
                }

                List<Attribute> attributeList = new ArrayList<>();

                // Grant times are formatted with the default locale as a two-digit year, month and
                // day. The same string fills both value arguments of each Attribute.
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd", Locale.getDefault());
                String currentDateAndTime = sdf.format(new Date());

                // Four attributes in all: two consent flags set to "true" and their two grant
                // times.
                attributeList.add(new Attribute(id, null, "user", "consent_privacy_policy_granted", "true", "true"));
                attributeList.add(new Attribute(id, null, "user", "consent_privacy_policy_grant_time", currentDateAndTime, currentDateAndTime));
                attributeList.add(new Attribute(id, null, "user", "consent_above_13_granted", "true", "true"));
                attributeList.add(new Attribute(id, null, "user", "consent_above_13_grant_time", currentDateAndTime, currentDateAndTime));

                // Any exception from SetUserAttributes goes to onFailure with the exception.
                // onSuccess runs only when the call returns normally.
                try {
                    userClient.SetUserAttributes(attributeList);
                } catch (Exception e) {
                    listener.onFailure(e);
                    return;
                }
                listener.onSuccess();
            }
        };
        requestService.addRequestToQueueTop(request);
    }

    /**
     * Final step of each credential log-in that passes the GDPR check. It persists the username,
     * the password and the name of the active environment, opens LoginOkActivity with the user
     * data held by the service, and closes this screen.
     */
    private void onAuthenticated(@NonNull String username, @NonNull String password) {
        Log.i("LoginActivity", "Authentication success");

        SharedPreferences.Editor edit = Preferences.getInstance(SplashScreen.this).edit();
        edit.putString("username", username);
        edit.putString("PASSWORD", password);
        edit.putString("ENVIRONMENT", ClientFactory.getEnvironment().name());
        edit.apply();

        Intent mainIntent = new Intent(SplashScreen.this, LoginOkActivity.class);
        mainIntent.putExtra(EXTRA_NEW_LOGIN, true);
        mainIntent.putExtra("DATA_BUNDLE", requestService.getUserData());
        // Data.isConnected is set before the new activity starts, so it is already true when
        // LoginOkActivity is created.
        Data.isConnected = true;
        startActivity(mainIntent);
        dismissAlertDialog();
        finish();
    }

    /**
     * Builds a send intent addressed to support with a fixed subject and the message/rfc822 type,
     * then starts it.
     */
    public void sendEmail() {
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setData(Uri.parse("mailto:"));
        Email.setType("message/rfc822");
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        Email.putExtra(Intent.EXTRA_SUBJECT, "[Probleme with account]");
        startActivity(Email);
    }

    /**
     * Does nothing when no dialog has been shown yet. The field is never cleared, so repeated
     * calls just dismiss the same dialog again.
     */
    public void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /*Request for a new password by email*/
    public void onPasswordForgotten(final View v) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View alertDialogView = inflater.inflate(R.layout.dialog_with_edittext, null);
        final View resetDialogView = inflater.inflate(R.layout.dialog_password_reset, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog.Builder alertDialogBuilderReset = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(alertDialogView);
        alertDialogBuilderReset.setView(resetDialogView);

        final EditText usernameInput = (EditText) alertDialogView.findViewById(R.id.editTextDialog);
        usernameInput.setText(editTextMail.getText());
        usernameInput.setFilters(new InputFilter[]{new Utils.LowerCaseInputFilter()});

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(Html.fromHtml("Ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // An invalid address only shows a toast. AlertDialog buttons
                                // dismiss the dialog by default, so the user must reopen it to try
                                // again.
                                if (!Patterns.EMAIL_ADDRESS.matcher(usernameInput.getText().toString()).find()) {
                                    Toast.makeText(SplashScreen.this, R.string.error_mail, Toast.LENGTH_SHORT).show();
                                } else {
                                    Request forgottenRequest = new ForgottenPasswordRequest(usernameInput.getText().toString(),
                                            new Request.RequestListener() {
                                                @Override
                                                public void onSuccess(Object... params) {
                                                    alertDialogBuilderReset.setCancelable(true)
                                                            .setPositiveButton(Html.fromHtml(getResources().getString(R.string.go_mail)),
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            // ACTION_MAIN with CATEGORY_APP_EMAIL opens a mail
                                                                            // app's main screen rather than composing a message.
                                                                            Intent mailClient = new Intent(Intent.ACTION_MAIN, null);
                                                                            mailClient.addCategory(Intent.CATEGORY_APP_EMAIL);
                                                                            startActivity(mailClient);
                                                                        }
                                                                    }).setNegativeButton("OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.cancel();
                                                                }
                                                            });
                                                    alertDialogBuilderReset.create().show();
                                                }

                                                @Override
                                                public void onFailure(Object... params) {
                                                    // params[0] is cast to Exception, so failure
                                                    // callbacks are expected to carry one.
                                                    Exception e = (Exception) params[0];
                                                    Toast.makeText(SplashScreen.this, R.string.error_mail_connection, Toast.LENGTH_SHORT).show();
                                                    Log.e(TAG, "ForgottenPasswordRequest failed : " + e.getMessage());
                                                }
                                            }
                                    );
                                    requestService.addRequestToQueue(forgottenRequest);
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show alert
        alertDialog.show();
        // getButton returns null until the dialog is shown, so the button colours can only be set
        // after show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_text));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dialog_text));
    }

    @Override
    public void onBackPressed() {
        // Back closes an open PDF overlay first. The default back behaviour runs only when the
        // overlay is not visible.
        if (relativeLayoutPDF.getVisibility() == View.VISIBLE) {
            relativeLayoutPDF.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    //Bind the request service
    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            RequestService.LocalBinder b = (RequestService.LocalBinder) service;
            requestService = b.getService();

            if (delayPushGdpr && gdprActivityData != null) {
                handleGdprActivityResult(gdprActivityData);
                gdprActivityData = null;
                delayPushGdpr = false;
                return;
            }

            //First authentication attempt without credentials
            requestService.authenticateUser(null, null, new AuthenticationRequest.Receiver() {
                @Override
                public void authenticated() {
                    // ACTION_AUTH_USER is sent without credentials, which handleGdprActivityResult
                    // allows for by not requiring them on that branch.
                    if (!User.gdprOk()) {
                        Intent intent = new Intent(SplashScreen.this, GDPRActivity.class);
                        intent.putExtra("action", GDPRActivity.ACTION_AUTH_USER);
                        startActivityForResult(intent, GDPR_REQUEST_CODE);
                    } else {
                        startActivity(new Intent(SplashScreen.this, MainActivity.class));
                        dismissAlertDialog();
                        finish();
                    }
                }

                @Override
                public void failed(Exception e) {
                    // Posting through the main looper keeps the view changes on the UI thread,
                    // whichever thread delivers this callback. The form appears after a 500 ms
                    // delay.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateSplashScreen();
                        }
                    }, 500);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, the network actions see a null service, and onActivityResult
            // parks GDPR results instead of handling them.
            requestService = null;
        }
    };

    //Retrieve data from authentication
    private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {
        @Override
        public void onAuthenticated() {

        }

        @Override
        public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {
            Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);

            Bundle dataBundle = QuarorixApplication.getDataBundle(SplashScreen.this);
            dataBundle.putSerializable("DEVICE_INFO_DATA", deviceContainer.deviceInfoData);
            dataBundle.putSerializable("THRESHOLDS", deviceContainer.thresholdsMap);
            dataBundle.putSerializable("LAST_DATA_POINT_STRIP", deviceContainer.lastDatapointStrip);
            mainIntent.putExtra("DATA_BUNDLE", dataBundle);

            startActivity(mainIntent);
            dismissAlertDialog();
            finish();
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG, "Unauthorized");
            // RequestService.isAuthenticated is a nullable flag. The form is revealed only once
            // the flag holds a value, after 500 ms on the current thread's looper.
            if (RequestService.isAuthenticated != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateSplashScreen();
                    }
                }, 500);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service binding made by this activity when it is destroyed.
        unbindService(mRequestServiceConnection);
    }

}
