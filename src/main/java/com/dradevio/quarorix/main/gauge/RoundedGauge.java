/*
 * Central score gauge that inflates a layout with a centre image, a CircleDisplay arc, a ticker
 * for the score text, plain-text fallbacks and two loading-dot views. setValue animates the arc to
 * the score out of 100 and chooses what text to show. It shows the dots when the text or label
 * carries an ellipsis, otherwise the ticker on API 21 and above or the plain TextView below that.
 * getZoneFromCoords reports CENTER for touches within a fixed circle around the image's centre.
 */
package com.dradevio.quarorix.main.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.view.DangerousStyleable;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import pl.tajchert.waitingdots.DotsTextView;

/**
 * Round score gauge: a {@link MainGaugeImageView} in the center, a {@link CircleDisplay}
 * showing the value and a ticker for the score text.
 */
public class RoundedGauge extends RelativeLayout implements DangerousStyleable {

    private LayoutInflater mInflater;

    // Dangerous mode state
    private boolean isDangerous;

    private MainGaugeImageView mainGaugeCenter;
    private TextView gaugeCenterValue;
    private TextView gaugeCenterLabel;
    private CircleDisplay mainGaugeValue;
    private TickerView tickerView;
    private DotsTextView loadingDotsScore;
    private DotsTextView loadingDotsText;

    private int gaugeWidth = 0;
    private float currentValue;

    public RoundedGauge(Context context) {
        this(context, null);
    }

    public RoundedGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);

        mInflater.inflate(R.layout.activity_main_rounded_gauge, this, true);

        mainGaugeCenter = (MainGaugeImageView) findViewById(R.id.gauge_center);
        gaugeCenterValue = (TextView) findViewById(R.id.gauge_center_value);
        gaugeCenterLabel = (TextView) findViewById(R.id.gauge_center_label);
        tickerView = (TickerView) findViewById(R.id.tickerView);
        loadingDotsScore = (DotsTextView) findViewById(R.id.loadingDotsScore);
        loadingDotsText = (DotsTextView) findViewById(R.id.loadingDotsText);
        mainGaugeValue = (CircleDisplay) findViewById(R.id.circleDisplay);

        // Below API 21 the dots and ticker are not used: both dot views leave the layout and the
        // plain texts show "..." instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            loadingDotsScore.setVisibility(View.GONE);
            loadingDotsText.setVisibility(View.GONE);
            tickerView.setText("");
            gaugeCenterValue.setText("...");
            gaugeCenterLabel.setText("...");
        }

        // Arc and ticker set-up happens only when the layout provides the CircleDisplay, since the
        // ticker is configured inside that call too.
        if (mainGaugeValue != null) {
            initCircleDisplay(mainGaugeValue);
        }
    }

    private void initCircleDisplay(CircleDisplay circleDisplay) {
        // The ticker rolls through digits only, over 600 ms with an overshoot, while the arc
        // animates over 1000 ms.
        tickerView.setCharacterList(TickerUtils.getDefaultNumberList());
        tickerView.setTextColor(Color.WHITE);
        tickerView.setTypeface(Typeface.DEFAULT_BOLD);
        tickerView.setAnimationDuration(600);
        tickerView.setAnimationInterpolator(new OvershootInterpolator());
        tickerView.setGravity(Gravity.CENTER);

        circleDisplay.setAnimDuration(1000);
        circleDisplay.setForegroundColor(Color.WHITE);
        circleDisplay.setArcBackgroundColors(-543094, -6301477);
        circleDisplay.setBackgroundColors(-35819, -11618624);
        circleDisplay.setCircleColors(-3255260, -15822168);
        // The arc starts at 100 degrees and sweeps 340, leaving a 20-degree gap.
        circleDisplay.setStartAngle(100f);
        circleDisplay.setTotalAngle(340f);
        circleDisplay.enableGraduation(true);
        // Need to force the CircleDisplay drawables update
        circleDisplay.setDangerous(isDangerous);
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(boolean isDangerous) {
        // The circle display and the centre image are restyled with the flag.
        if (this.isDangerous != isDangerous) {
            this.isDangerous = isDangerous;
            if (mainGaugeValue != null) {
                mainGaugeValue.setDangerous(isDangerous);
            }
            mainGaugeCenter.setDangerous(isDangerous);
        }
    }

    public void setValue(float score, String text, String label, Boolean loading) {
        // While loading nothing changes, not even currentValue, so the previous score and text
        // stay on screen.
        if (!loading) {
            this.currentValue = score;
            if (mainGaugeValue != null) {
                // The score is drawn against a maximum of 100, with animation.
                mainGaugeValue.showValue(score, 100f, true);
            }

            // Both three dots and the single ellipsis character count as the loading mark, in
            // either argument. Label and text must therefore be non-null.
            if (label.contains("...") || label.contains("…") || text.contains("...") || text.contains("…")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    loadingDotsScore.setVisibility(View.GONE);
                    loadingDotsText.setVisibility(View.GONE);
                    tickerView.setText("");
                    gaugeCenterValue.setText("...");
                    gaugeCenterLabel.setText("...");
                } else {
                    loadingDotsScore.setVisibility(View.VISIBLE);
                    loadingDotsText.setVisibility(View.VISIBLE);
                    // Only the score dots are checked, because both dot views are always started
                    // and stopped together.
                    if (!loadingDotsScore.isPlaying()) {
                        loadingDotsScore.showAndPlay();
                        loadingDotsText.showAndPlay();
                    }
                    tickerView.setText("");
                    gaugeCenterValue.setText("");
                    gaugeCenterLabel.setText("");
                }
            } else {
                loadingDotsScore.setVisibility(View.GONE);
                loadingDotsText.setVisibility(View.GONE);
                if (loadingDotsScore.isPlaying()) {
                    loadingDotsScore.hideAndStop();
                    loadingDotsText.hideAndStop();
                }
                // Below API 21 the text goes to the plain TextView and the ticker is cleared. From
                // 21 the ticker animates it and the TextView is cleared, so only one of them shows
                // the score.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    gaugeCenterValue.setText(text);
                    tickerView.setText("");
                } else {
                    tickerView.setText(text);
                    gaugeCenterValue.setText("");
                }
                gaugeCenterLabel.setText(label);
            }
        }
    }

    /**
     * OnClick zone support
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        gaugeWidth = mainGaugeCenter.getWidth();
    }

    /**
     * Return the zone from the given pixel coordinates.
     */
    public GaugeZone getZoneFromCoords(float x, float y) {
        GaugeZone zone = GaugeZone.NONE;
        // The hit circle is centred at (radius, radius) in this view's coordinates, derived from
        // the centre image width. The hit radius is a fixed 50 dp.
        int radius = this.mainGaugeCenter.getWidth() / 2;
        float actualRadius = Utils.convertDpToPixel(getResources(), 50);

        // Distance between the center of the view and the press area
        int disWidth = radius - (int) x;
        int disHeight = radius - (int) y;

        // Check if the interior of the circle
        return disWidth * disWidth + disHeight * disHeight < actualRadius * actualRadius ? GaugeZone.CENTER : zone;
    }
}
