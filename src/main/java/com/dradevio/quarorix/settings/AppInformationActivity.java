package com.dradevio.quarorix.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleableHelper;

import java.util.Calendar;

public class AppInformationActivity extends QuarorixActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_information);
        TextView copyrightView = (TextView) findViewById(R.id.app_copyright);
        TextView versionView = (TextView) findViewById(R.id.app_information_version);
        copyrightView.setText(getCopyrightText());
        versionView.setText(getVersionText());
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateDangerousStyle();
    }

    private String getCopyrightText() {
        // The year is read from the device calendar each time the screen is created.
        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        return String.format(getString(R.string.app_information_copyright), currentYear);
    }

    private void updateDangerousStyle() {
        DangerousStyleableHelper.updateActivityDangerousStyle(this, getIntent().getBooleanExtra("IS_DANGEROUS", false));
    }

    public String getVersionText() {
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, version name "2.1" and version code 14 give "2.1.14".
            version = packageInfo.versionName + "." + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.format(getString(R.string.app_information_version), version);

    }
}
