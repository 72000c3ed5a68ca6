/*
 * Composite gauge that inflates a layout holding three MainGaugeImageView parts, three value
 * texts, an advanced-info layer and three CircleText labels. It drives them from two states,
 * advanced mode and the active zone. setActiveZone and setAdvancedMode both funnel into
 * updateInterface, which pushes the derived flags to the parts. onDraw records the displayed part
 * width, which getZoneFromCoords later uses to map touch coordinates into the part bitmaps and
 * hit-test their pixels.
 */
package com.dradevio.quarorix.main.gauge;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.model.CarbonDioxide;
import com.dradevio.quarorix.model.ParticulateMatter;
import com.dradevio.quarorix.model.VolatileCompound;
import com.dradevio.quarorix.view.DangerousStyleable;

/**
 * Gauge made of three {@link MainGaugeImageView} parts (left/right/bottom), with
 * {@link CircleText} labels and the values of the left/right/bottom parameters.
 */
public class MainGauge extends RelativeLayout implements DangerousStyleable {

    private LayoutInflater mInflater;

    // Advanced mode toggle state
    private boolean advancedMode = false;

    // Dangerous mode state
    private boolean isDangerous;

    // Where views are updated depending of the current state
    private MainGaugeImageView mainGaugeLeft;
    private MainGaugeImageView mainGaugeRight;
    private MainGaugeImageView mainGaugeBottom;
    private TextView textLeftValue;
    private TextView textRightValue;
    private TextView textBottomValue;

    private RelativeLayout layerAdvancedInfo;

    private CircleText circleTextPM;
    private CircleText circleTextVOC;
    private CircleText circleTextCO2;

    // Click zone support
    @NonNull
    private GaugeZone activeZone = GaugeZone.NONE;
    /**
     * Displayed width of the left part, refreshed on each draw. It starts at 1 so a hit test
     * before the first draw does not divide by zero.
     */
    private int gaugeWidth = 1;

    public MainGauge(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public MainGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public MainGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MainGauge(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default. Clearing this flag lets onDraw run and capture
        // gaugeWidth.
        setWillNotDraw(false);

        // Attaches the layout's views to this gauge. Every findViewById below relies on them being
        // present.
        mInflater.inflate(R.layout.activity_main_gauge, this, true);

        mainGaugeLeft = (MainGaugeImageView) findViewById(R.id.gauge_left);
        mainGaugeRight = (MainGaugeImageView) findViewById(R.id.gauge_right);
        mainGaugeBottom = (MainGaugeImageView) findViewById(R.id.gauge_bottom);

        textLeftValue = (TextView) findViewById(R.id.textViewParticuleMatter);
        textRightValue = (TextView) findViewById(R.id.textViewVolatileCompounds);
        textBottomValue = (TextView) findViewById(R.id.textViewCarbonDioxide);

        layerAdvancedInfo = (RelativeLayout) findViewById(R.id.mainGaugeLayerAdvancedInfo);

        // Label placement must follow inflation, because it looks the labels up by id.
        initCircleTexts();
    }

    /**
     * Reloads the three label strings from resources, for use after the language changes, and
     * keeps references to the labels in the fields.
     */
    public void refreshWordingsLanguage() {
        circleTextVOC = (CircleText) findViewById(R.id.circle_volatile_compounds);
        circleTextCO2 = (CircleText) findViewById(R.id.circle_carbon_dioxide);
        circleTextPM = (CircleText) findViewById(R.id.circle_particulate_matter);

        circleTextVOC.setText(getResources().getString(R.string.volatile_compounds));
        circleTextCO2.setText(getResources().getString(R.string.carbon_dioxide));
        circleTextPM.setText(getResources().getString(R.string.particulate_matter));
    }

    private void initCircleTexts() {
        CircleText textPM = (CircleText) findViewById(R.id.circle_particulate_matter);
        // Offsets are degrees for the canvas rotation in CircleText: 210 for the particulate
        // label, 340 for volatile compounds and 90 for carbon dioxide.
        textPM.setOffset(210);
        textPM.setDirection(Path.Direction.CW);

        CircleText textVOC = (CircleText) findViewById(R.id.circle_volatile_compounds);
        textVOC.setOffset(340);
        textVOC.setDirection(Path.Direction.CW);

        CircleText textCO2 = (CircleText) findViewById(R.id.circle_carbon_dioxide);
        textCO2.setOffset(90);
        // The carbon dioxide label runs counter-clockwise, so CircleText lowers it by half its
        // text height.
        textCO2.setDirection(Path.Direction.CCW);
    }

    public void setActiveZone(@NonNull GaugeZone activeZone) {
        // The annotation is not enforced at runtime, so a null zone is rejected here before it can
        // reach updateInterface.
        if (activeZone == null) {
            throw new IllegalArgumentException("zone parameter must not be null.");
        }

        this.activeZone = activeZone;
        updateInterface();
    }

    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
        updateInterface();
    }

    private void updateInterface() {
        // An active zone overrides the advanced mode
        mainGaugeLeft.setAdvancedMode(activeZone != GaugeZone.NONE ? false : advancedMode);
        mainGaugeRight.setAdvancedMode(activeZone != GaugeZone.NONE ? false : advancedMode);
        mainGaugeBottom.setAdvancedMode(activeZone != GaugeZone.NONE ? false : advancedMode);

        setViewVisibility(layerAdvancedInfo, activeZone != GaugeZone.NONE ? false : advancedMode);

        // Active part
        mainGaugeLeft.setActive(activeZone == GaugeZone.LEFT);
        mainGaugeRight.setActive(activeZone == GaugeZone.RIGHT);
        mainGaugeBottom.setActive(activeZone == GaugeZone.BOTTOM);
    }

    public void setRightValue(VolatileCompound volatileCompounds, Boolean loading) {
        // A missing value or a loading state shows the "..." placeholder.
        if (volatileCompounds == null || loading) {
            textRightValue.setText("...");
        } else {
            textRightValue.setText(volatileCompounds.toString());
        }
    }

    public void setLeftValue(ParticulateMatter particulateMatter, Boolean loading) {
        if (particulateMatter == null || loading) {
            textLeftValue.setText("...");
        } else {
            textLeftValue.setText(particulateMatter.toString(getContext()));
        }
    }

    public void setBottomValue(CarbonDioxide carbonDioxide, Boolean loading) {
        if (carbonDioxide == null || loading) {
            textBottomValue.setText("...");
        } else {
            // The text must be "..." or an integer, otherwise Integer.valueOf throws
            // NumberFormatException. Values above 2000 are capped for display: "2350" shows
            // "2000+", while "2000" shows as is.
            if (!carbonDioxide.toString().equals("...") && Integer.valueOf(carbonDioxide.toString()) > 2000) {
                textBottomValue.setText("2000+");
            } else {
                textBottomValue.setText(carbonDioxide.toString());
            }
        }
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(boolean isDangerous) {
        // The three gauge parts are restyled with the flag.
        if (this.isDangerous != isDangerous) {
            this.isDangerous = isDangerous;
            mainGaugeLeft.setDangerous(isDangerous);
            mainGaugeRight.setDangerous(isDangerous);
            mainGaugeBottom.setDangerous(isDangerous);
        }
    }

    private static void setViewVisibility(View view, boolean isVisible) {
        // INVISIBLE rather than GONE, so hiding the advanced layer keeps its space and does not
        // shift the layout. The view is only updated on a real change.
        int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            view.invalidate();
        }
    }

    /**
     * OnClick zone support
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        gaugeWidth = mainGaugeLeft.getWidth();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Return the zone from the given pixel coordinates.
     */
    public GaugeZone getZoneFromCoords(float x, float y) {
        // x and y are in this view's coordinates, as the touch listener passes them, and are
        // truncated to whole pixels.
        int xInt = (int) x;
        int yInt = (int) y;

        // In the resources, each part are in different drawable
        Bitmap bitmapLeft = Utils.getBitmap(mainGaugeLeft.getDrawable().getCurrent());
        Bitmap bitmapRight = Utils.getBitmap(mainGaugeRight.getDrawable().getCurrent());
        Bitmap bitmapBottom = Utils.getBitmap(mainGaugeBottom.getDrawable().getCurrent());

        // The left bitmap's width sets the scale for all three parts, so the three drawables are
        // taken to share one size.
        int bitmapSize = bitmapLeft.getWidth();

        // The bitmap size may differ from the displayed width, so scale the coordinates
        // with the width saved in onDraw.
        gaugeWidth = gaugeWidth == 0 ? 1 : gaugeWidth;
        // Both axes are scaled by the width, taking the gauge as square. A 600-pixel bitmap shown
        // 300 wide maps a touch at (150, 90) to pixel (300, 180).
        int bitmapX = xInt * bitmapSize / gaugeWidth;
        int bitmapY = yInt * bitmapSize / gaugeWidth;

        GaugeZone result = GaugeZone.NONE;

        // Rows beyond the left bitmap's height give NONE. Inside, the parts are tested in the
        // order left, right, bottom, and the first non-transparent pixel wins.
        if (bitmapY < bitmapLeft.getHeight()) {
            // When the pixel is transparent, the pixel value is 0.
            if (bitmapLeft.getPixel(bitmapX, bitmapY) != 0) {
                result = GaugeZone.LEFT;
            } else if (bitmapRight.getPixel(bitmapX, bitmapY) != 0) {
                result = GaugeZone.RIGHT;
            } else if (bitmapBottom.getPixel(bitmapX, bitmapY) != 0) {
                result = GaugeZone.BOTTOM;
            }
        }

        // On API 21 and above, the three bitmaps are recycled when the left part currently shows a
        // VectorDrawable; otherwise they are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mainGaugeLeft.getDrawable().getCurrent() instanceof VectorDrawable) {
                bitmapLeft.recycle();
                bitmapRight.recycle();
                bitmapBottom.recycle();
            }
        }

        return result;
    }
}
