/*
 * Screen that explains the chart legend and closes itself when its close button is tapped. The
 * close button, title and legend are drawn in the dangerous or normal theme, chosen from the
 * global index of the last datapoint.
 */
package com.dradevio.quarorix.charts;

import android.os.Bundle;
import android.view.View;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.view.ImageButtonDangerous;
import com.dradevio.quarorix.view.LinearLayoutDangerous;
import com.dradevio.quarorix.view.TextViewDangerous;

public class ChartInfoActivity extends QuarorixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_info);

        final ImageButtonDangerous closeButton = (ImageButtonDangerous) findViewById(R.id.closeChartInfoButton);
        final TextViewDangerous titleTextView = (TextViewDangerous) findViewById(R.id.textViewChartInfoTitle);
        final LinearLayoutDangerous legendDescriptionLayout = (LinearLayoutDangerous) findViewById(R.id.legendDescriptionLayout);

        Datapoint lastDatapoint = Datapoint.getLast();
        // Read once in onCreate, so a later change of the datapoint doesn't restyle an open
        // screen.
        boolean dangerous = lastDatapoint.getGlobalIndex().isDangerous();

        closeButton.setDangerous(dangerous);
        titleTextView.setDangerous(dangerous);
        legendDescriptionLayout.setDangerous(dangerous);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the screen that opened this one.
                finish();
            }
        });
    }
}
