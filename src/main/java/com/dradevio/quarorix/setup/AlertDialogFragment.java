/*
 * Full-screen dialog fragment whose title, HTML body and two button labels come from an argument
 * bundle under the TITLE, HELP, BUTTONLEFT and BUTTONRIGHT keys. setArguments copies the four
 * strings into fields, and onCreateView later puts them into the layout. Each button's action is
 * chosen by comparing its label with a string resource. The left button dismisses when labeled ok
 * and otherwise opens an email draft. The right button opens the Wi-Fi settings when labeled with
 * the Wi-Fi-settings string and otherwise asks the host SetupActivitySix to restart setup.
 */
package com.dradevio.quarorix.setup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dradevio.quarorix.R;

public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {

    public static String TITLE = "TITLE";
    public static String HELP = "HELP";
    public static String BUTTONLEFT = "BUTTONLEFT";
    public static String BUTTONRIGHT = "BUTTONRIGHT";
    private String helpText;
    private String leftButtonText;
    private String rightButtonText;
    private String titleText;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The labels are read as soon as arguments are given, so they must be set before the view
        // is created. A null bundle throws here.
        titleText = args.getString(TITLE);
        helpText = args.getString(HELP);
        leftButtonText = args.getString(BUTTONLEFT);
        rightButtonText = args.getString(BUTTONRIGHT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogSetting);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // getDialog is null when the fragment is not shown as a dialog, hence the check before
            // stretching the window to full screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for the dialog
        View v = inflater.inflate(R.layout.dialog_error_setup, container, false);

        // Creates the links with XML layouts
        v.findViewById(R.id.buttonRight).setOnClickListener(this);
        v.findViewById(R.id.buttonLeft).setOnClickListener(this);

        Button buttonLeft = (Button) v.findViewById(R.id.buttonLeft);
        buttonLeft.setText(leftButtonText);

        Button buttonRight = (Button) v.findViewById(R.id.buttonRight);
        buttonRight.setText(rightButtonText);

        TextView title = (TextView) v.findViewById(R.id.textViewTitle);
        // Title and body are parsed as HTML, so tags in the argument strings render as formatting.
        title.setText(Html.fromHtml(titleText));

        TextView textView = (TextView) v.findViewById(R.id.textViewText);
        textView.setText(Html.fromHtml(helpText));

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLeft:
                // The label, not the button, decides the action. A null label throws here.
                if (leftButtonText.equals(getString(R.string.ok))) {
                    dismiss();
                } else {
                    sendEmail();
                }
                break;
            case R.id.buttonRight:
                if (rightButtonText.equals(getString(R.string.button_wifi_setting))) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } else {
                    ((SetupActivitySix) getActivity()).restartSetup();
                }
                break;
        }
    }

    /**
     * Typed message/rfc822 so email apps can handle it, with a fixed address and subject.
     * startActivity throws if no app accepts the intent.
     */
    public void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@device-maker.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Problem setup Quarorix]");
        startActivity(emailIntent);
    }
}
