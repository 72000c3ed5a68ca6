/*
 * Shows an alert dialog whose body is the loading/upgrading layout.
 */
package com.dradevio.quarorix.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dradevio.quarorix.R;

public class LoadingUpgradeDialog extends AlertDialog {

    public LoadingUpgradeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(R.layout.loading_upgrading_dialog, null);

        // The view is set before super.onCreate, because AlertDialog builds its content in
        // onCreate.
        setView(contentView);

        super.onCreate(savedInstanceState);
    }
}
