/*
 * Support screen shown during setup. It checks internet connectivity once on creation and uses the
 * result to choose its wording: chat wording when online and email wording when offline. Either
 * button sets a result code for the calling activity and finishes. The support button opens an
 * email draft whichever wording is shown.
 */
package com.dradevio.quarorix.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Utils;

/**
 * Activity offering support during device configuration
 */
public class ConfigSupportActivity extends QuarorixActivity {

    public final static int GO_TO_SUPPORT_RESULT = 1;
    public final static int SUPPORT_NO_THANKS_RESULT = 2;
    public static final int ASK_SUPPORT_REQUEST = 1;
    private boolean online;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_support);

        // Must run before the texts below are chosen, because they read online.
        checkOnlineSupport();

        TextView tv = (TextView) findViewById(R.id.hereForSupportText);
        Button goBack = (Button) findViewById(R.id.goBackToConfigButton);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoBackToConfigClicked();
            }
        });
        Button goToSupport = (Button) findViewById(R.id.goToSupportButton);
        goToSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoToSupportClicked();
            }
        });
        // Only the texts depend on online. Both buttons' actions stay the same.
        if (online) {
            tv.setText(R.string.online_for_you);
            goToSupport.setText(R.string.chat_with_us);
        } else {
            tv.setText(R.string.reply_shortly);
            goToSupport.setText(R.string.send_email);
        }
    }

    private void checkOnlineSupport() {
        online = Utils.isConnectedToInternet(this);
    }

    /**
     * Action when user clicked on "go back to config"
     */
    private void onGoBackToConfigClicked() {
        // The result is set before finish, since it is delivered to the caller when this activity
        // finishes.
        setResult(SUPPORT_NO_THANKS_RESULT);
        finish();
    }

    /**
     * Action when user clicked on "go to support"
     */
    private void onGoToSupportClicked() {
        // The result is set first, then the email draft is launched, then this screen closes.
        setResult(GO_TO_SUPPORT_RESULT);
        sendEmail();
        finish();
    }

    /**
     * Same kind of send intent as the setup error dialog, but with a manual-config subject.
     */
    private void sendEmail() {
        Log.d("ConfigSupportActivity", "send email");
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@device-maker.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Manual_config_android]");
        startActivity(emailIntent);
    }
}
