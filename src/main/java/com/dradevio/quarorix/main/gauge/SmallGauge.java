/*
 * Small progress gauge inflated from its own layout: a CircleDisplay ring, a text and an image.
 * init configures the ring once. setValue animates it to a value out of 100, setText shows a "..."
 * placeholder while loading, and setDangerous passes the flag to the ring.
 */
package com.dradevio.quarorix.main.gauge;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleable;

/**
 * Small circle gauge with a text and an image.
 */
public class SmallGauge extends RelativeLayout implements DangerousStyleable {

    private LayoutInflater mInflater;
    private boolean isDangerous;
    private CircleDisplay circle;
    private TextView text;
    private ImageView image;

    public SmallGauge(Context context) {
        this(context, null);
    }

    public SmallGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);

        mInflater.inflate(R.layout.activity_main_small_gauge, this, true);

        text = (TextView) findViewById(R.id.smallGaugeText);
        circle = (CircleDisplay) findViewById(R.id.smallGaugeCircle);
        image = (ImageView) findViewById(R.id.smallGaugeImage);

        // The ring starts at 90 degrees and has rounded ends. The colour pairs below are raw ARGB
        // ints.
        circle.setStartAngle(90f);
        circle.setRoundedEnabled(true);
        circle.configProgressSize(false);
        circle.setAnimDuration(1000);
        circle.setForegroundColor(Color.WHITE);
        circle.setArcBackgroundColors(-27315, -9123889);
        circle.setBackgroundColors(-35819, -11618624);
        circle.setCircleColors(-3255260, -15822168);
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(boolean isDangerous) {
        if (this.isDangerous != isDangerous) {
            // The circle is restyled with the flag; the image is not.
            this.isDangerous = isDangerous;
            circle.setDangerous(isDangerous);
        }
    }

    public void setValue(double value, Boolean loading) {
        // A loading call leaves the ring at its last value instead of resetting it.
        if (!loading) {
            circle.showValue((float) value, 100f, true);
        }
    }

    public void setText(String value, Boolean loading) {
        // Unlike setValue, a loading call does change the display, replacing the text with "...".
        if (loading) {
            text.setText("...");
        } else {
            text.setText(value);
        }
    }

    public void setImage(int resource) {
        // The resource is set as the image's background, not its source.
        image.setBackgroundResource(resource);
    }
}
