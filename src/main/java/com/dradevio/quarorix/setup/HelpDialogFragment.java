/*
 * Builds a full-screen dialog from four argument strings. onCreate picks the dialog theme, and
 * onStart stretches the window over the screen. onCreateView fills the reused error layout, hides
 * its right button and wires the left one to sendEmail. The caller puts all four keys in the
 * arguments before show, as SetupActivityManualLogin.showInfos does.
 */
package com.dradevio.quarorix.setup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Preferences;

/**
 * Full-screen help of a setup step: a title, a help text and one button that writes to support
 * with the MAIL argument as the subject. All four strings come from the arguments.
 */
public class HelpDialogFragment extends DialogFragment {

    /**
     * Keys of the argument bundle; callers put their strings under these names and the views read
     * them back.
     */
    public static String TITLE = "TITLE";
    public static String HELP = "HELP";
    public static String BUTTON = "BUTTON";
    public static String MAIL = "MAIL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, so it is called here and not in
        // onCreateView.
        setStyle(STYLE_NORMAL, R.style.DialogSetting);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The window only exists once the dialog is created, so its size is set here;
            // getDialog is null when the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_error_setup, container, false);

        TextView title = (TextView) v.findViewById(R.id.textViewTitle);
        // TITLE and HELP go through Html.fromHtml, so they may carry markup; BUTTON and MAIL are
        // used as plain text.
        title.setText(Html.fromHtml(getArguments().getString(TITLE)));

        TextView textView = (TextView) v.findViewById(R.id.textViewText);
        textView.setText(Html.fromHtml(getArguments().getString(HELP)));

        Button button = (Button) v.findViewById(R.id.buttonLeft);
        button.setText(getArguments().getString(BUTTON));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });

        // The layout has two buttons, and this dialog uses only the left one.
        v.findViewById(R.id.buttonRight).setVisibility(View.GONE);
        return v;
    }

    /**
     * startActivity throws ActivityNotFoundException if no installed app accepts message/rfc822.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of addresses; here it holds only the support address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Preferences.MAIL_SUPPORT});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getArguments().getString(MAIL));
        startActivity(emailIntent);
    }
}
