/*
 * Final setup screen: it collects a name and a place for a device, registers the device through a
 * bound request service, then signs the user in. In Wi-Fi mode it hides the inputs and closes
 * itself with the cascade-finish result after three seconds. In other modes, onNext checks the
 * name and place and fills the device's UUID and MAC from the intent, saved state or preferences.
 * It then shows a loading dialog and queues an add request; its success queues an edit-info
 * request, whose success authenticates and opens LoginOkActivity. requestService is null until
 * onServiceConnected runs after the bind in onCreate, and onNext queues on it without a check.
 */
package com.dradevio.quarorix.setup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Data;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.connection.requests.quarorix.AddQuarorixRequest;
import com.dradevio.quarorix.connection.requests.quarorix.EditQuarorixInfoRequest;
import com.dradevio.quarorix.connection.requests.user.AuthenticationRequest;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.model.Locations;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.startup.LoginOkActivity;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;

import java.util.ArrayList;
import java.util.TimeZone;

public class SetupConnectedActivity extends QuarorixActivity {

    private static final String TAG = SetupConnectedActivity.class.getSimpleName();
    public static final String EXTRA_NEW_LOGIN = "EXTRA_NEW_LOGIN";
    /**
     * Read from preferences in initComponents; in the connected-add path they are replaced by the
     * credentials in the service's user data before authenticating.
     */
    String username, password;
    /**
     * Device being registered, taken from the intent or saved state; it may be null, in which case
     * onNext builds one from the MAC and UUID stored in preferences.
     */
    DeviceInfoData deviceInfoData;
    /**
     * Only carried through onSaveInstanceState and restoreData; the success path in onNext reads a
     * separate local of the same name from the service's user data.
     */
    UserAuthentication userAuth;
    /**
     * Non-cancelable loading dialog created by onNext; request callbacks cancel it, and
     * dismissDialogLogin dismisses it.
     */
    private AlertDialog alertDialog;

    private RequestService requestService;

    EditText nameEditText;
    private Spinner spinnerQuarorixPlace;

    /**
     * Re-arm flag for the custom-place dialog: getView clears it after opening the dialog, and
     * getDropDownView sets it again when the list is shown. Without it, every redraw of the
     * selected item would open another dialog.
     */
    Boolean otherChoice = true;

    /**
     * Text typed in the custom-place dialog; saved as NEW_QUARORIX_LOCATION only when the selected
     * item's text equals the "other" string.
     */
    String choice = "";

    private Button buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the intent extras and a recreation reads the saved bundle. Both use
        // the same keys because STATE_DEVICE_INFO_DATA equals EXTRA_DEVICE_INFO_DATA.
        if (savedInstanceState == null) {
            initData();
        }
        else {
            restoreData(savedInstanceState);
        }
        // Must come before initComponents and initSpinner, which both look up views in this
        // layout.
        setContentView(R.layout.activity_setup_connected);

        initComponents();
        initSpinner();

        // set the view for wifi
        if (SetupConstants.SETUP_MODE_WIFI.equals(getIntent().getStringExtra(SetupConstants.EXTRA_SETUP_MODE))) {
            nameEditText.setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonSave).setVisibility(View.INVISIBLE);
            // The Handler posts to the main looper; after 3000 ms the result code makes the
            // calling setup screens close as well.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SetupConnectedActivity.this.setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                    SetupConnectedActivity.this.finish();
                }
            }, 3000);

        }
        else {
            nameEditText.setVisibility(View.VISIBLE);
            // Local variable that refers to the same view as the buttonSave field; only the label
            // is changed here.
            Button buttonSave = (Button) findViewById(R.id.buttonSave);
            buttonSave.setText(getResources().getString(R.string.save));
        }

        // bind the request service
        Intent quarorixServiceIntent = new Intent(this, RequestService.class);
        // BIND_AUTO_CREATE starts the service if needed; onDestroy unbinds with the same
        // connection object.
        bindService(quarorixServiceIntent, requestServiceConnection, Context.BIND_AUTO_CREATE);

    }

    private void initComponents() {
        buttonSave = (Button) findViewById(R.id.buttonSave);
        // The success path in onNext writes these same two keys, "username" and "PASSWORD", back.
        username = Preferences.getPreference(SetupConnectedActivity.this, "username");
        password = Preferences.getPreference(SetupConnectedActivity.this, "PASSWORD");

        nameEditText = (EditText) findViewById(R.id.editTextQuarorixName);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext(v);
            }
        });
    }


    /**
     * Builds the place list with the prompt at index 0, then each entry from Locations, then the
     * "other" label last. With seven locations, "other" sits at index 8, the one getView watches.
     */
    private void initSpinner() {
        // Must run before getCount and get are used below.
        Locations.init(this);
        spinnerQuarorixPlace = (Spinner) findViewById(R.id.spinnerQuarorixPlace);
        ArrayList<String> arrayQuarorixPlace = new ArrayList<>();
        arrayQuarorixPlace.add(getString(R.string.choice_place_quarorix));
        for (int i = 0; i < Locations.getCount(); i++) {
            arrayQuarorixPlace.add(Locations.getLocationDisplay(Locations.get(i)));
        }
        arrayQuarorixPlace.add(getString(R.string.other));

        // place spinner; selecting the entry at position 8 opens a dialog to type a custom place
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_style, arrayQuarorixPlace) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                TextView tv = ((TextView) v);
                tv.setTextSize(16);
                tv.setGravity(Gravity.CENTER);
                // Index 0 is the prompt and keeps the layout's text colour; every real entry is
                // drawn in black.
                if (position != 0) {
                    tv.setTextColor(Color.BLACK);
                }
                // getView draws the closed spinner's current selection, so this runs when index 8
                // becomes the shown item.
                if (position == 8 && otherChoice) {
                    otherChoice = false;
                    LayoutInflater inflater = LayoutInflater.from(SetupConnectedActivity.this);
                    View view = inflater.inflate(R.layout.dialog_with_edittext, null);

                    TextView textViewTitle = ((TextView) view.findViewById(R.id.textViewTitle));
                    textViewTitle.setText(getString(R.string.choice_place_quarorix));
                    TextView textViewHelp = ((TextView) view.findViewById(R.id.textViewHelp));
                    textViewHelp.setVisibility(View.GONE);

                    final EditText editTextPlace = ((EditText) view.findViewById(R.id.editTextDialog));
                    AlertDialog.Builder builder = new AlertDialog.Builder(SetupConnectedActivity.this);
                    builder.setView(view);

                    builder.setCancelable(true)
                            .setPositiveButton(SetupConnectedActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ((TextView) v).setText(editTextPlace.getText().toString());
                                            choice = editTextPlace.getText().toString();
                                        }
                                    }
                            ).setNegativeButton(SetupConnectedActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel leaves choice unchanged; the dialog button closes this dialog
                            // itself, and dismissDialogLogin only touches the loading dialog if
                            // one exists.
                            dismissDialogLogin();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Opening the drop-down re-arms the custom-place dialog, so picking index 8 again
                // opens it again.
                otherChoice = true;
                View view = super.getDropDownView(position, convertView, parent);

                ((TextView) view).setGravity(Gravity.CENTER);
                return view;
            }
        };

        arrayAdapter.setDropDownViewResource(R.layout.spinner_style_adapter);
        spinnerQuarorixPlace.setAdapter(arrayAdapter);
    }

    private void initData() {
        // Either extra may be missing, which leaves the field null; onNext handles a null
        // deviceInfoData.
        userAuth = (UserAuthentication) getIntent().getSerializableExtra(SetupConstants.STATE_USER_AUTH);
        deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra(SetupConstants.STATE_DEVICE_INFO_DATA);
    }

    private void restoreData(Bundle data) {
        userAuth = (UserAuthentication) data.getSerializable(SetupConstants.STATE_USER_AUTH);
        deviceInfoData = (DeviceInfoData) data.getSerializable(SetupConstants.STATE_DEVICE_INFO_DATA);
    }

    /**
     * Closes without setting a result, so the cascade-finish code is not returned.
     */
    public void onBack(View view) {
        finish();
    }

    public void onNext(View view) {

        // Wi-Fi mode sends nothing and only returns the cascade result.
        if (SetupConstants.SETUP_MODE_WIFI.equals(getIntent().getStringExtra(SetupConstants.EXTRA_SETUP_MODE))) {
            setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
            finish();
        }
        else if (nameEditText.getText().toString().isEmpty()) {
            dismissDialogLogin();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_name), Toast.LENGTH_SHORT).show();
        }
        else if (spinnerQuarorixPlace.getSelectedItem().toString().equals("") || spinnerQuarorixPlace.getSelectedItem().toString().equals(getString(R.string.choice_place_quarorix))) {
            dismissDialogLogin();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_place), Toast.LENGTH_SHORT).show();
        }
        else {
            String macQuarorix = Preferences.getPreference(this, "MAC_QUARORIX");
            String uuidQuarorix = Preferences.getPreference(this, "UUID_QUARORIX");

            // fall back to the MAC and UUID stored in the preferences
            if (deviceInfoData == null) {
                deviceInfoData = new DeviceInfoData();
                deviceInfoData.setMac(macQuarorix);
                deviceInfoData.setUuid(uuidQuarorix);
            }

            // Missing identifiers are filled from preferences. For example, if the intent gave a
            // MAC but an empty UUID and a UUID is stored, it is copied in. If the stored one is
            // empty too, the error dialog sends the user back to SetupActivityOne and no request
            // is sent.
            if (deviceInfoData.getUuid() == null || deviceInfoData.getUuid().isEmpty()) {
                if (uuidQuarorix.isEmpty()) {
                    showErrorDialog();
                    return;
                }
                else {
                    deviceInfoData.setUuid(uuidQuarorix);
                }
            }
            if (deviceInfoData.getMac() == null || deviceInfoData.getMac().isEmpty()) {
                if (macQuarorix.isEmpty()) {
                    showErrorDialog();
                    return;
                }
                else {
                    deviceInfoData.setMac(macQuarorix);
                }
            }
            // Both stored identifiers are cleared once the object holds them, before any request
            // goes out, so a later run cannot fall back on them.
            Preferences.setPreference(this, "MAC_QUARORIX", null);
            Preferences.setPreference(this, "UUID_QUARORIX", null);

            String name = nameEditText.getText().toString();

            // The name travels inside the object that EditQuarorixInfoRequest sends.
            deviceInfoData.setName(name);

            LayoutInflater inflater = LayoutInflater.from(this);
            View loadingView = inflater.inflate(R.layout.dialog_loading, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(loadingView);
            // Not cancelable, so only the request callbacks or dismissDialogLogin can close it.
            builder.setCancelable(false);

            alertDialog = builder.create();
            alertDialog.show();
            // Connected-add mode; any other non-Wi-Fi mode takes the else branch.
            if (SetupConstants.SETUP_MODE_ADD_QUARORIX_CONNECTED.equals(getIntent().getStringExtra(SetupConstants.EXTRA_SETUP_MODE))) {

                // Defaults are set only when missing: the phone's default zone ID and the
                // "quarorix" compatibility tag.
                if (deviceInfoData.getTimezone() == null) {
                    deviceInfoData.setTimezone(TimeZone.getDefault().getID());
                }
                if (deviceInfoData.getCompatibility() == null) {
                    deviceInfoData.setCompatibility("quarorix");
                }

                // Two chained steps: the add request registers the UUID, and only its success
                // queues the edit request that sends the full object, name included.
                final AddQuarorixRequest addQuarorixRequest = new AddQuarorixRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... params) {
                        final EditQuarorixInfoRequest editQuarorixInfoRequest = new EditQuarorixInfoRequest(deviceInfoData.getUuid(), deviceInfoData, new Request.RequestListener() {
                            @Override
                            public void onSuccess(Object... params) {

                                if (requestService != null) {
                                    // Appends the new device to the cached device list in the
                                    // service's user data, creating the list if it is absent, and
                                    // puts it back under the same key.
                                    Bundle data = requestService.getUserData();

                                    ArrayList<DeviceInfoData> deviceInfoDataList = (ArrayList<DeviceInfoData>) data.getSerializable("DEVICE_INFO_DATA_LIST");
                                    if (deviceInfoDataList == null) {
                                        deviceInfoDataList = new ArrayList<DeviceInfoData>();
                                    }
                                    deviceInfoDataList.add(deviceInfoData);
                                    data.putSerializable("DEVICE_INFO_DATA_LIST", deviceInfoDataList);

                                    // If the service holds credentials, they overwrite both
                                    // preferences and the fields used to authenticate below.
                                    UserAuthentication userAuth = (UserAuthentication) data.getSerializable("USER_AUTH");
                                    if (userAuth != null) {
                                        Preferences.setPreference(SetupConnectedActivity.this, "username", userAuth.getUserName());
                                        Preferences.setPreference(SetupConnectedActivity.this, "PASSWORD", userAuth.getPassword());
                                        username = userAuth.getUserName();
                                        password = userAuth.getPassword();
                                    }
                                    requestService.authenticateUser(username, password, new AuthenticationRequest.Receiver() {
                                        @Override
                                        public void authenticated() {
                                            Log.i(TAG, "Authentication success");
                                            // The "other" entry stores the typed text; any other
                                            // entry stores its displayed label.
                                            if (spinnerQuarorixPlace.getSelectedItem().toString().equals(getResources().getString(R.string.other))) {
                                                Preferences.setPreference(SetupConnectedActivity.this, "NEW_QUARORIX_LOCATION", choice);
                                            }
                                            else {
                                                Preferences.setPreference(SetupConnectedActivity.this, "NEW_QUARORIX_LOCATION", spinnerQuarorixPlace.getSelectedItem().toString());
                                            }
                                            Preferences.setPreference(SetupConnectedActivity.this, "NEW_QUARORIX_UUID", deviceInfoData.getUuid());

                                            // commit writes the credentials and the current
                                            // environment name to disk before returning.
                                            SharedPreferences.Editor editor = Preferences.getInstance(SetupConnectedActivity.this).edit();
                                            editor.putString("username", username);
                                            editor.putString("PASSWORD", password);
                                            editor.putString("ENVIRONMENT", ClientFactory.getEnvironment().name());
                                            editor.commit();

                                            Intent intent = new Intent(SetupConnectedActivity.this, LoginOkActivity.class);
                                            intent.putExtra(EXTRA_NEW_LOGIN, true);
                                            // LoginOkActivity receives the service's user data
                                            // bundle, which at this point includes the appended
                                            // device list.
                                            intent.putExtra("DATA_BUNDLE", requestService.getUserData());

                                            // Global flag set before the dialog closes and the
                                            // next screen starts.
                                            Data.isConnected = true;
                                            alertDialog.cancel();
                                            SetupConnectedActivity.this.startActivity(intent);
                                            SetupConnectedActivity.this.finish();
                                        }

                                        @Override
                                        public void failed(Exception error) {
                                            Log.i(TAG, "Authentication failure");
                                            alertDialog.cancel();
                                            // A message containing "Unable to resolve host" shows
                                            // the network error; every other failure shows the
                                            // login failure. Both cases mark the service as
                                            // unauthenticated.
                                            if (error.getMessage() != null && error.getMessage().contains("Unable to resolve host")) {
                                                Toast.makeText(SetupConnectedActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                            }
                                            else {
                                                Toast.makeText(SetupConnectedActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                                            }
                                            requestService.setAuthenticationState(false);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Object... params) {
                                // The callback's first parameter is cast to Exception.
                                Log.e(TAG, "onFailure :" + params[0]);
                                Exception exc = (Exception) params[0];
                                exc.printStackTrace();

                                // A server-side error shows the no-connection text; any other
                                // exception shows the generic problem text.
                                if (exc instanceof InternalServerErrorException) {
                                    dismissDialogLogin();

                                    Toast.makeText(SetupConnectedActivity.this, getString(R.string.no_connected), Toast.LENGTH_SHORT).show();

                                }
                                else {
                                    dismissDialogLogin();
                                    Toast.makeText(SetupConnectedActivity.this, getString(R.string.problem_occured), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        requestService.addRequestToQueue(editQuarorixInfoRequest);
                    }

                    @Override
                    public void onFailure(Object... params) {
                        Log.e(TAG, "error" + params[0]);
                        Exception exc = (Exception) params[0];
                        exc.printStackTrace();

                        if (exc instanceof InternalServerErrorException) {
                            dismissDialogLogin();

                            Toast.makeText(SetupConnectedActivity.this, getString(R.string.no_connected), Toast.LENGTH_SHORT).show();

                        }
                        else {
                            dismissDialogLogin();
                            Toast.makeText(SetupConnectedActivity.this, getString(R.string.problem_occured), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The result is set right after queueing, before any reply, so it is already in
                // place whenever this screen finishes.
                requestService.addRequestToQueue(addQuarorixRequest);
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
            }
            else {
                // Same chain as the connected-add branch, with these differences: it uses the
                // credentials from preferences, sets Data.isAccountJustCreated, shows the network
                // error on any auth failure, and still moves on if the edit step fails.
                final AddQuarorixRequest addQuarorixRequest = new AddQuarorixRequest(deviceInfoData.getUuid(), new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... params) {
                        Log.e(TAG, "onSuccess 1");
                        final EditQuarorixInfoRequest editQuarorixInfoRequest = new EditQuarorixInfoRequest(deviceInfoData.getUuid(), deviceInfoData, new Request.RequestListener() {
                            @Override
                            public void onSuccess(Object... params) {

                                Data.isAccountJustCreated = true;
                                requestService.authenticateUser(username, password, new AuthenticationRequest.Receiver() {
                                    @Override
                                    public void authenticated() {
                                        Log.i(TAG, "Authentication success");
                                        if (spinnerQuarorixPlace.getSelectedItem().toString().equals(getResources().getString(R.string.other))) {
                                            Preferences.setPreference(SetupConnectedActivity.this, "NEW_QUARORIX_LOCATION", choice);
                                        }
                                        else {
                                            Preferences.setPreference(SetupConnectedActivity.this, "NEW_QUARORIX_LOCATION", spinnerQuarorixPlace.getSelectedItem().toString());
                                        }
                                        Preferences.setPreference(SetupConnectedActivity.this, "NEW_QUARORIX_UUID", deviceInfoData.getUuid());

                                        Intent intent = new Intent(SetupConnectedActivity.this, LoginOkActivity.class);
                                        intent.putExtra(EXTRA_NEW_LOGIN, true);
                                        intent.putExtra("DATA_BUNDLE", requestService.getUserData());

                                        Data.isConnected = true;
                                        alertDialog.cancel();
                                        SetupConnectedActivity.this.startActivity(intent);
                                        SetupConnectedActivity.this.finish();
                                    }

                                    @Override
                                    public void failed(Exception error) {
                                        Log.i(TAG, "Authentication failure");
                                        alertDialog.cancel();
                                        Toast.makeText(SetupConnectedActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                                        requestService.setAuthenticationState(false);
                                    }
                                });

                            }

                            @Override
                            public void onFailure(Object... params) {

                                // After a failed edit the device has already been added, so the
                                // flow still opens LoginOkActivity, without authenticating and
                                // without closing the loading dialog first.
                                Log.e(TAG, "onFailure");
                                Exception exc = (Exception) params[0];
                                exc.printStackTrace();
                                Data.isAccountJustCreated = true;

                                Intent intent = new Intent(SetupConnectedActivity.this, LoginOkActivity.class);
                                intent.putExtra(EXTRA_NEW_LOGIN, true);
                                intent.putExtra("DATA_BUNDLE", requestService.getUserData());

                                SetupConnectedActivity.this.startActivity(intent);
                                SetupConnectedActivity.this.finish();
                            }
                        });

                        requestService.addRequestToQueue(editQuarorixInfoRequest);
                    }

                    @Override
                    public void onFailure(Object... params) {
                        Log.e(TAG, "onFailure Add");
                        Exception exc = (Exception) params[0];
                        exc.printStackTrace();
                        // A server error shows the no-connection text; any other add failure shows
                        // the creation-failure text.
                        if (exc instanceof InternalServerErrorException) {
                            dismissDialogLogin();
                            Toast.makeText(SetupConnectedActivity.this, getString(R.string.no_connected), Toast.LENGTH_SHORT).show();

                        }
                        else {
                            dismissDialogLogin();
                            Toast.makeText(SetupConnectedActivity.this, getString(R.string.fail_to_create), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                requestService.addRequestToQueue(addQuarorixRequest);
                setResult(SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
            }
        }
    }

    /**
     * Shown when neither the intent nor preferences supply a UUID or MAC. OK restarts setup at
     * SetupActivityOne with the back animation; the dialog cannot be cancelled.
     */
    private void showErrorDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_device_info_data_error, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SetupConnectedActivity.this.startActivity(new Intent(SetupConnectedActivity.this, SetupActivityOne.class));
                SetupConnectedActivity.this.overridePendingTransition(R.anim.anim_back_out, R.anim.anim_back_in);
                SetupConnectedActivity.this.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing until onNext has created the loading dialog.
     */
    public void dismissDialogLogin() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * super is not called, so only these two objects are saved for recreation; the typed name and
     * spinner choice are not kept here.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SetupConstants.STATE_USER_AUTH, userAuth);
        outState.putSerializable(SetupConstants.STATE_DEVICE_INFO_DATA, deviceInfoData);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding, so it gets no network-lost callbacks after
        // destruction.
        if (requestService != null) {
            requestService.stopListening(requestServiceListener);
        }
        // Runs even if the service never connected.
        unbindService(requestServiceConnection);
        super.onDestroy();
    }

    private ServiceConnection requestServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // LocalBinder gives direct access to the service object living in the same process.
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();
            // Registers the listener as soon as the service is available; onDestroy removes it.
            requestService.startListening(requestServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Set to null when the service is lost; the connected-add success callback checks for
            // this before using it.
            requestService = null;
        }
    };

    private RequestServiceListener requestServiceListener = new RequestServiceListener() {

        @Override
        public void onNetworkConnectionLost() {
            // Shown for the whole life of the listener, whichever step the screen is on.
            Toast.makeText(SetupConnectedActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    };

}
