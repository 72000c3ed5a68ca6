/*
 * Joins the user's phone to the device's Wi-Fi and then checks, with a plain TCP connect, that the
 * STOMP endpoint can be reached before opening the next step. The user data and device info come
 * from the launching intent or from saved state, and are forwarded unchanged. onCreate binds
 * RequestService, and on API 23+ onResume asks for coarse location until it is granted. Tapping
 * Next runs an SSID check, then startSetup shows a progress dialog and probes the endpoint in an
 * AsyncTask. The result goes back to the UI thread in serverSocketLaunch, which either shows the
 * firewall dialog or starts SetupActivityTwo. A cascade result from later steps finishes this
 * screen too.
 */
package com.dradevio.quarorix.setup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to let user connect to Quarorix SSID to be able to configure it
 */
public class SetupActivityOne extends QuarorixActivity {

    /**
     * Activity that has the user join the Quarorix network, then checks that the STOMP endpoint can
     * be reached before moving on to SetupActivityTwo.
     */
    private static final String TAG = "SetupActivityOne";
    /**
     * Set by mRequestServiceConnection once the bind started in onCreate completes, and cleared on
     * disconnect. startSetup reads the STOMP endpoint from its user data, so the binding must have
     * connected before Next succeeds.
     */
    private RequestService requestService;
    private Button buttonSettings;
    private Button buttonNext;
    /**
     * Holds the most recent reachability probe. startSetup replaces it on each run, so a second
     * tap starts a second task with its own socket.
     */
    AsyncTask<Void, Void, Void> async;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    private final int REQUEST_ASK_LOCATION_PERMISSION = 124;

    /**
     * Carried through this step without change: read from the intent or saved state in onCreate,
     * written back in onSaveInstanceState, and put on the intent for SetupActivityTwo.
     */
    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;

    /**
     * Non-cancelable progress dialog of the current probe. It is closed either by
     * serverSocketLaunch on success or by the timer armed in dismissAlertDialog.
     */
    private AlertDialog alertDialogLogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start, so the values come from the launching intent. After
        // recreation they come from the keys that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_one);

        ImageView foobtImage = (ImageView) findViewById(R.id.imageViewQuarorix);
        // Raises the image above its siblings in the same parent, so overlapping views do not draw
        // over it.
        foobtImage.bringToFront();
        initComponents();

        Intent intent = new Intent(this, RequestService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection fills
        // requestService asynchronously, and onDestroy undoes the binding.
        bindService(intent, mRequestServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a user who leaves to change the permission in settings is
        // checked again on return.
        askPermission();
    }


    //request location permission if android 6
    private void askPermission() {
        // Runtime permissions exist only from API 23. On older versions the permission is held
        // from install, and this block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                List<String> permissions = new ArrayList<String>();
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                // The list always has exactly one entry, so the array passed has length one.
                // onRequestPermissionsResult relies on this by reading only index 0.
                this.requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_ASK_LOCATION_PERMISSION);

            } else {
                Log.i("bigint", "permission already granted");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only one permission is requested at a time, so index 0 is the whole answer. A denial
        // closes this screen. Results for other request codes, and the empty answer of an
        // interrupted request (asked again at the next resume), are ignored.
        if (requestCode == REQUEST_ASK_LOCATION_PERMISSION && grantResults.length > 0) {
            if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("bigint", "permission accepted");

            } else {
                Log.i("bigint", "permission denied");
                finish();
            }
        }
    }


    //init Components
    private void initComponents() {
        buttonSettings = (Button) findViewById(R.id.buttonSettings);
        buttonNext = (Button) findViewById(R.id.buttonNext);

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettings(v);
            }
        });

        // onNext declares IOException and InterruptedException. The listener only prints their
        // trace, so a failing tap leaves the screen as it was.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onNext(v);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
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
     * Opens the system Wi-Fi settings so the user can join the network by hand. Returning here
     * triggers onResume and its permission check again.
     */
    public void onSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * The SSID test itself is left to QuarorixConnection.waitForSsid. Its success callback
     * continues with startSetup, and its failure callback opens the Wi-Fi error dialog. The view
     * is passed along so the firewall dialog can call onNext again with it.
     */
    public void onNext(final View view) throws IOException, InterruptedException {
        QuarorixConnection.waitForSsid(getApplicationContext(), new QuarorixConnection.WifiConnectionListener() {
            @Override
            public void onConnectionOk(String ssid) {
                //Wifi is connected to quarorix network
                startSetup(view, ssid);
            }

            @Override
            public void onConnectionFail() {
                //wifi is not connected to quarorix network
                showWifiError(view);
            }
        });
    }

    /**
     * Endpoint of the latest probe. It is read afresh from the service's user data under
     * STOMP_INFO on every startSetup.
     */
    private StompEndPointInfo stompInfo;

    /**
     * Shows the progress dialog and arms its 10 s auto-close. It then probes the endpoint on a
     * background thread, because Android forbids blocking network calls on the UI thread.
     */
    private void startSetup(final View view, String ssid) {
        stompInfo = (StompEndPointInfo) requestService.getUserData().getSerializable("STOMP_INFO");
        // A new socket is made for each probe. Only the TCP connect is tested and nothing is sent
        // over it, and the finally block closes it on every path.
        final Socket socket = new Socket();
        final String ip = stompInfo.getIp();
        final int port = stompInfo.getPort();

        LayoutInflater inflater1 = LayoutInflater.from(SetupActivityOne.this);
        View dialogView = inflater1.inflate(R.layout.dialog_check_connection, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(SetupActivityOne.this);
        builder.setView(dialogView);
        // Not cancelable, so back or an outside touch does not close it. Only the timer or a
        // successful result does.
        builder.setCancelable(false);


        alertDialogLogin = builder.create();
        alertDialogLogin.show();

        // Uses the same 10000 ms as the connect timeout below. For a host that never answers, the
        // connect fails after about 10 s and the dialog closes at about that moment, as the
        // firewall dialog appears.
        dismissAlertDialog(alertDialogLogin, 10000);

        async = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Blocks for up to 10000 ms. A connect that returns without throwing leaves
                    // isConnected true, so connected is true on this path.
                    socket.connect(new InetSocketAddress(ip, port), 10000);
                    final boolean connected = socket.isConnected();
                    // The next step is opened, and the dialog closed, on the UI thread.
                    SetupActivityOne.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverSocketLaunch(view, connected);
                        }
                    });
                } catch (SocketTimeoutException e) {
                    // A timeout is reported as not connected, which makes serverSocketLaunch show
                    // the firewall dialog.
                    Log.e(TAG, "Error TimeOut");
                    SetupActivityOne.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverSocketLaunch(view, false);
                        }
                    });
                    e.printStackTrace();
                } catch (ExceptionLab exceptionLab) {
                    Log.e(TAG, "Error");
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // Other I/O failures, such as a refused connection, also report not connected.
                    // These can arrive well before the 10 s dialog timer.
                    Log.e(TAG, "ErrorIO");
                    SetupActivityOne.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverSocketLaunch(view, false);
                        }
                    });
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing here ends the probe on every branch, success included, since the
                        // socket is local to this call and not kept.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
        // A new task object is built on every startSetup, because an AsyncTask instance may be
        // executed only once. Results reach the UI only through runOnUiThread, not through
        // onPostExecute.
        async.execute();
    }

    /**
     * Writes userAuth and deviceInfoData under the same keys that restoreData reads back after
     * recreation.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        //save all data in bundle
        savedInstanceState.putSerializable("USER_AUTH", userAuth);
        savedInstanceState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a later step finishes with RC_DO_CASCADE_FINISH_RESULT, this step passes the same
        // result up and finishes. That way every step started with RC_CASCADE_FINISH closes in
        // turn, for example all four stacked steps once the last one returns it. Any other result,
        // such as the user backing out, keeps this screen open.
        if (requestCode == SetupConstants.RC_CASCADE_FINISH) {
            if (resultCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                finish();
            }
        }
    }


    /**
     * When connected is false, a firewall dialog is shown whose "test again" button probes again
     * through onNext. When connected is true, the progress dialog is closed and the current extras
     * plus SETUP_MODE are forwarded to step two.
     */
    public void serverSocketLaunch(final View v, boolean connected) {
        // On failure the progress dialog is not closed here. It stays up until its timer from
        // dismissAlertDialog fires.
        if (!connected) {
            LayoutInflater inflater2 = LayoutInflater.from(SetupActivityOne.this);
            View dialogView2 = inflater2.inflate(R.layout.dialog_error_popup, null);
            TextView textViewTitle = (TextView) dialogView2.findViewById(R.id.textViewTitle);
            textViewTitle.setText(Html.fromHtml(getResources().getString(R.string.firewall_detected)));
            TextView textViewContent = (TextView) dialogView2.findViewById(R.id.textErrorWifi);
            textViewContent.setText(Html.fromHtml(getResources().getString(R.string.text_firewall)));
            AlertDialog.Builder builder = new AlertDialog.Builder(SetupActivityOne.this);
            builder.setView(dialogView2);
            // Cancelable, unlike the progress dialog, so the user can simply close it and tap Next
            // again.
            builder.setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.test_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                // Retries the whole path: the SSID check, a new progress dialog
                                // and a fresh socket probe.
                                onNext(v);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.contact_us), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            sendEmail();
                        }
                    });
            AlertDialog alertError = builder.create();
            alertError.show();
        } else {
            // Dismissing fires the listener set in dismissAlertDialog, which removes the pending
            // timer.
            alertDialogLogin.dismiss();
            Intent intent = new Intent(SetupActivityOne.this, SetupActivityTwo.class);
            intent.putExtra("USER_AUTH", userAuth);
            intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
            // SETUP_MODE is not held in a field. It is copied straight from this activity's
            // launching intent.
            intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
            // Started for a result so that the cascade finish in onActivityResult can close this
            // step.
            startActivityForResult(intent, SetupConstants.RC_CASCADE_FINISH);
            overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        }
    }

    /**
     * Closes alertDialog after durationMillis unless it is closed earlier. For example, with 10000
     * the runnable fires 10 s after posting and dismisses the dialog only if it is still showing.
     */
    public void dismissAlertDialog(final AlertDialog alertDialog, int durationMillis) {
        // Created on the calling thread, the UI thread here, so the delayed runnable also runs on
        // it.
        final Handler handler = new Handler();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        };
        // The listener on the progress dialog drops the pending runnable, so a dialog closed early
        // leaves no timer queued against it.
        alertDialogLogin.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });
        handler.postDelayed(runnable, durationMillis);
    }


    //Dialog to show Infos
    public void showInfos(View view) {
        // Builds the help fragment from string resources. The MAIL argument is the same subject
        // line that sendEmail uses.
        android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(HelpDialogFragment.TITLE, getResources().getString(R.string.help));
        arguments.putString(HelpDialogFragment.HELP, getResources().getString(R.string.text_help_one));
        arguments.putString(HelpDialogFragment.BUTTON, getResources().getString(R.string.need_more_help));
        arguments.putString(HelpDialogFragment.MAIL, "[Automatic configuration Android]");
        helpDialogFragment.setArguments(arguments);
        helpDialogFragment.show(fragmentTransaction, "txn_tag");
    }

    // Show error dialog
    public void showWifiError(View view) {
        // Shown when the SSID check fails. Only the button labels are passed as arguments; their
        // actions are up to AlertDialogFragment.
        android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(AlertDialogFragment.TITLE, getResources().getString(R.string.wifi_please));
        arguments.putString(AlertDialogFragment.HELP, getResources().getString(R.string.text_wifi_please));
        arguments.putString(AlertDialogFragment.BUTTONLEFT, getResources().getString(R.string.ok));
        arguments.putString(AlertDialogFragment.BUTTONRIGHT, getResources().getString(R.string.button_wifi_setting));
        alertDialogFragment.setArguments(arguments);
        alertDialogFragment.show(fragmentTransaction, "txn_tag");
    }

    //send email
    public void sendEmail() {
        // Hands a message to whichever app handles ACTION_SEND with the rfc822 type. The subject
        // matches the MAIL argument in showInfos.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Automatic configuration Android]");
        startActivity(intent);
    }

    //connection to Sever RequestService
    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a local one, so the service object is taken straight from it without
            // any IPC.
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();
            Log.e(TAG, "connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "disconnect");
            // Clearing the field marks the service as gone. It stays null until the system
            // reconnects the binding.
            requestService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is undone even when the service never connected or has
        // already disconnected.
        unbindService(mRequestServiceConnection);
    }
}
