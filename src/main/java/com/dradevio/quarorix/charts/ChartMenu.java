/*
 * Drop-down menu of six measure items that slides in from above the top edge to pick which chart
 * is shown. The item views are looked up and wired on the first onDraw, once the menu's height is
 * known and can serve as the hidden offset. Tapping an item closes the menu, clears the selection
 * and passes the measure to the host ChartActivity. The dangerous theme and the selected measure
 * may be set before that first draw; they are stored and applied to the items when init runs.
 * isClosed guards open and close so each animation runs only on a real change of state.
 */
package com.dradevio.quarorix.charts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.view.LinearLayoutDangerous;
import com.dradevio.quarorix.view.TextViewDangerous;

public class ChartMenu extends LinearLayoutDangerous {

    TextViewDangerous globalAirIndexItem;
    TextViewDangerous volatileCompoundsItem;
    TextViewDangerous particulateMatterItem;
    TextViewDangerous carbonDioxideItem;
    TextViewDangerous humidityItem;
    TextViewDangerous temperatureItem;

    /**
     * Starts true to match the hidden offset that init applies.
     */
    boolean isClosed = true;
    /**
     * Negative menu height taken at the first draw; the closed position, with 0 as the open one.
     */
    int hiddenTranslationY;

    private MeasureType selectedMeasure;

    public ChartMenu(Context context) {
        this(context, null);
    }

    public ChartMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this, init would never run and the items
        // would stay unwired.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Runs on every draw but draws nothing itself; init returns at once after the first time.
        init();
    }

    private void init() {
        // A found globalAirIndexItem marks init as done.
        if (globalAirIndexItem != null) return;

        // The menu must be inflated in a ChartActivity or this cast throws.
        final ChartActivity activity = (ChartActivity) getContext();

        // start hidden above the top edge
        hiddenTranslationY = -getHeight();
        this.setTranslationY(hiddenTranslationY);

        globalAirIndexItem = (TextViewDangerous) findViewById(R.id.globalAirIndexItem);
        globalAirIndexItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                deselectAllItems();
                // This handler alone marks the clicked view selected; the others only clear the
                // items and pass the measure on.
                v.setSelected(true);
                activity.setSelectedMeasure(MeasureType.RAWL);
            }
        });

        volatileCompoundsItem = (TextViewDangerous) findViewById(R.id.volatileCompoundsItem);
        volatileCompoundsItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                deselectAllItems();
                activity.setSelectedMeasure(MeasureType.VOC);
            }
        });

        particulateMatterItem = (TextViewDangerous) findViewById(R.id.particulateMatterItem);
        particulateMatterItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                deselectAllItems();
                activity.setSelectedMeasure(MeasureType.PM);
            }
        });

        carbonDioxideItem = (TextViewDangerous) findViewById(R.id.carbonDioxideItem);
        carbonDioxideItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                deselectAllItems();
                activity.setSelectedMeasure(MeasureType.CO2);
            }
        });

        humidityItem = (TextViewDangerous) findViewById(R.id.humidityItem);
        humidityItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                deselectAllItems();
                activity.setSelectedMeasure(MeasureType.HUM);
            }
        });

        temperatureItem = (TextViewDangerous) findViewById(R.id.temperatureItem);
        temperatureItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                deselectAllItems();
                activity.setSelectedMeasure(MeasureType.TMP);
            }
        });

        // Applies a theme or measure set before the items were found, since setDangerous and
        // setSelectedMeasure skip null items.
        cascadeDangerousState();
        updateSelectedItem();
    }

    /**
     * Null checks let it run before init has found the items.
     */
    private void deselectAllItems() {
        if (globalAirIndexItem != null) {
            globalAirIndexItem.setSelected(false);
        }
        if (volatileCompoundsItem != null) {
            volatileCompoundsItem.setSelected(false);
        }
        if (particulateMatterItem != null) {
            particulateMatterItem.setSelected(false);
        }
        if (carbonDioxideItem != null) {
            carbonDioxideItem.setSelected(false);
        }
        if (humidityItem != null) {
            humidityItem.setSelected(false);
        }
        if (temperatureItem != null) {
            temperatureItem.setSelected(false);
        }
    }

    public void open() {
        if (!isClosed) return;
        isClosed = false;

        Log.i("bigint", "open menu");

        this.setVisibility(View.VISIBLE);
        // Raises the menu above its siblings so it covers the chart while open.
        this.bringToFront();

        openAnimation();
    }

    public void close() {
        if (isClosed) return;
        isClosed = true;

        Log.i("bigint", "close menu");

        closeAnimation();
    }

    private void openAnimation() {
        // Slides from the hidden offset down to 0, for example from -300 to 0 over 500 ms for a
        // 300 px menu.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", hiddenTranslationY, hiddenTranslationY + getHeight());
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.start();
    }

    private void closeAnimation() {
        // The reverse slide; the view stays VISIBLE but ends above the top edge.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", hiddenTranslationY + getHeight(), hiddenTranslationY);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.start();
    }

    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void setDangerous(boolean dangerous) {
        super.setDangerous(dangerous);
        cascadeDangerousState();
    }

    private void cascadeDangerousState() {
        if (globalAirIndexItem != null) {
            globalAirIndexItem.setDangerous(isDangerous());
        }
        if (volatileCompoundsItem != null) {
            volatileCompoundsItem.setDangerous(isDangerous());
        }
        if (particulateMatterItem != null) {
            particulateMatterItem.setDangerous(isDangerous());
        }
        if (carbonDioxideItem != null) {
            carbonDioxideItem.setDangerous(isDangerous());
        }
        if (humidityItem != null) {
            humidityItem.setDangerous(isDangerous());
        }
        if (temperatureItem != null) {
            temperatureItem.setDangerous(isDangerous());
        }
    }

    /**
     * Before init this only stores the measure; init marks the item later.
     */
    public void setSelectedMeasure(MeasureType selectedMeasure) {
        this.selectedMeasure = selectedMeasure;
        deselectAllItems();
        updateSelectedItem();
    }

    private void updateSelectedItem() {
        // A null measure leaves every item deselected.
        if (selectedMeasure != null) {
            switch (selectedMeasure) {
                case TMP:
                    if (temperatureItem != null) {
                        temperatureItem.setSelected(true);
                    }
                    break;
                case VOC:
                    if (volatileCompoundsItem != null) {
                        volatileCompoundsItem.setSelected(true);
                    }
                    break;
                case PM:
                    if (particulateMatterItem != null) {
                        particulateMatterItem.setSelected(true);
                    }
                    break;
                case CO2:
                    if (carbonDioxideItem != null) {
                        carbonDioxideItem.setSelected(true);
                    }
                    break;
                case HUM:
                    if (humidityItem != null) {
                        humidityItem.setSelected(true);
                    }
                    break;
                case RAWL:
                    if (globalAirIndexItem != null) {
                        globalAirIndexItem.setSelected(true);
                    }
                    break;
            }
        }
    }

}
