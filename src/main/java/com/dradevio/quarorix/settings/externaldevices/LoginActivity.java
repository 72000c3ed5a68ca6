/*
 * Lets the user link an external account chosen by the EXT_DEVICE extra ("Nest" or "LP"), or skip
 * linking when a token is already stored. onCreate reads the launch extras, looks up a saved token
 * in Preferences and, if one is found, goes straight to ExtSettingsActivity. Otherwise the layout
 * is filled with the texts for that device, and the link button starts OAuthActivity for a result.
 * A successful result is saved under the same preference key that onCreate reads, then passed to
 * the settings screen together with the extras this activity received.
 */
package com.dradevio.quarorix.settings.externaldevices;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;

public class LoginActivity extends QuarorixActivity {

    /**
     * Extra key for the device kind; only the values "Nest" and "LP" change behaviour here, and
     * the value is passed on to OAuthActivity and ExtSettingsActivity.
     */
    public static final String EXT_DEVICE = "EXT_DEVICE";
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_LOCATION_DATA = "LOCATION_DATA";

    /**
     * Request code that onActivityResult matches before it reads the OAuth result.
     */
    private static final int RC_OAUTH_LOGIN = 1;
    private static final String TAG = "LoginActivity";
    private String ext_device;
    private boolean isDangerous;
    private UserAuthentication userAuth;
    private DeviceInfoData deviceInfoData;
    private LocationData locationData;
    /**
     * Holds only the token string loaded from preferences; onOAuthLoginSuccess uses its own local
     * AccessToken instead.
     */
    private String accessToken;

    private TextView textViewHeader;
    private TextView textViewDescription;
    private TextView textViewBellow;
    private Button buttonLink;
    private ImageView imageViewLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the lookups below, which read ext_device and userAuth; a launch intent
        // without extras or without EXT_DEVICE fails with a NullPointerException.
        initData();

        //Check for saved preferences prior to display
        if (ext_device.equals("Nest")) {
            // The "Nest" key ends with the user name, so each user keeps a separate token, while
            // the "LP" key below is one shared entry.
            accessToken = Preferences.getPreference(this, "NEST_ACCESS_TOKEN" + userAuth.getUserName());
        } else if (ext_device.equals("LP")) {
            accessToken = Preferences.getPreference(this, "LUXGEO_ACCESS_TOKEN");
        }
        if (accessToken != null && !accessToken.isEmpty()) {
            // A stored token skips OAuth and is wrapped with 0L as its second value; finish()
            // inside goToSettings does not end onCreate, so the layout and buttons below are still
            // set up.
            goToSettings(new AccessToken(accessToken, 0L));
        }

        setContentView(R.layout.activity_ext_login);

        initCloseButton();
        initLinkButton();
        initView();
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        // Defaults to false when the extra is absent, and is only passed on to the settings
        // screen.
        this.isDangerous = extras.getBoolean("IS_DANGEROUS", false);
        this.userAuth = (UserAuthentication) extras.getSerializable("USER_AUTH");
        this.deviceInfoData = (DeviceInfoData) extras.getSerializable(EXTRA_DEVICE_INFO_DATA);
        this.locationData = (LocationData) extras.getSerializable(EXTRA_LOCATION_DATA);
        this.ext_device = extras.getString(EXT_DEVICE);
    }

    private void initView() {
        textViewHeader = (TextView) findViewById(R.id.title_header);
        textViewDescription = (TextView) findViewById(R.id.ext_quarorix_explanation_text_view);
        textViewBellow = (TextView) findViewById(R.id.text_bellow);
        buttonLink = (Button) findViewById(R.id.link_ext_account_button);
        imageViewLogo = (ImageView) findViewById(R.id.logo_ext);

        setView();
    }

    private void setView(){
        // Any other ext_device value leaves the layout's own texts and logo.
        if (ext_device.equals("Nest")){
            textViewHeader.setText(R.string.nest_login_header);
            textViewDescription.setText(R.string.nest_quarorix_explanation);
            buttonLink.setText(R.string.nest_link_account);
            textViewBellow.setText(R.string.nest_redirection);
            imageViewLogo.setImageDrawable(getResources().getDrawable(R.drawable.nest_home_circle));
        }else if (ext_device.equals("LP")){
            textViewHeader.setText(R.string.luxgeo_login_header);
            textViewDescription.setText(R.string.luxgeo_quarorix_explanation);
            buttonLink.setText(R.string.luxgeo_link_account);
            textViewBellow.setText(R.string.luxgeo_redirection);
            imageViewLogo.setImageDrawable(getResources().getDrawable(R.drawable.luxgeo_home));
        }
    }

    private void initCloseButton() {
        ((ImageButton) findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initLinkButton() {
        ((Button) findViewById(R.id.link_ext_account_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkAccount();
            }
        });
    }

    private void linkAccount() {
        Log.i(TAG, "Link Account");
        Intent intent = new Intent(this, OAuthActivity.class);
        intent.putExtra(OAuthActivity.EXT_DEVICE, ext_device);
        // The result comes back through onActivityResult with RC_OAUTH_LOGIN.
        startActivityForResult(intent, RC_OAUTH_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_OAUTH_LOGIN:
                // Only RC_LOGIN_OK_RESULT is handled; a failure result or a cancelled OAuth screen
                // leaves this screen open so the user can try again.
                switch (resultCode) {
                    case OAuthActivity.RC_LOGIN_OK_RESULT:
                        onOAuthLoginSuccess(data);
                        break;
                }
        }
    }

    private void onOAuthLoginSuccess(final Intent data) {
        final AccessToken accessToken = (AccessToken) data.getSerializableExtra(OAuthActivity.EXTRA_ACCESS_TOKEN);
        if (ext_device.equals("Nest")) {
            // Written under the same key onCreate reads, so the next launch goes straight to
            // settings.
            Preferences.setPreference(this, "NEST_ACCESS_TOKEN" + userAuth.getUserName(), accessToken.getAccessToken());
        } else if (ext_device.equals("LP")) {
            Preferences.setPreference(this, "LUXGEO_ACCESS_TOKEN", accessToken.getAccessToken());
        }
        goToSettings(accessToken);
    }

    private void goToSettings(AccessToken accesToken) {
        final Intent settingsIntent = new Intent(LoginActivity.this, ExtSettingsActivity.class);
        settingsIntent.putExtra("IS_DANGEROUS", isDangerous);
        // Passed under OAuthActivity's extra key; userAuth is not forwarded.
        settingsIntent.putExtra(OAuthActivity.EXTRA_ACCESS_TOKEN, accesToken);
        settingsIntent.putExtra(EXTRA_DEVICE_INFO_DATA, this.deviceInfoData);
        settingsIntent.putExtra(EXTRA_LOCATION_DATA, this.locationData);
        settingsIntent.putExtra(EXT_DEVICE, this.ext_device);
        startActivity(settingsIntent);
        // Closes this screen so going back from settings does not return to the login prompt.
        finish();
    }
}
