/*
 * Turns a finger-down on a MainGauge or a RoundedGauge into a GaugeZone, reports it to one
 * OnZoneSelectedListener, and triggers the view's click when a zone is hit. The last RoundedGauge
 * result is kept so that a MainGauge miss is reported as NONE only when the RoundedGauge missed
 * too.
 */
package com.dradevio.quarorix.main.gauge;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener reporting the touched zone of a MainGauge or RoundedGauge.
 */
public class GaugeOnTouchListener implements View.OnTouchListener {

    private OnZoneSelectedListener listener;

    /**
     * Null until the first RoundedGauge touch, so before then a MainGauge miss reports nothing.
     */
    private GaugeZone lastRoundedGaugeZone;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is examined. Every path returns false, so the touch is never consumed
        // here and other handlers still see it.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        if (v instanceof MainGauge) {
            MainGauge mainGauge = (MainGauge) v;
            GaugeZone zone = mainGauge.getZoneFromCoords(event.getX(), event.getY());
            if (zone != GaugeZone.NONE) {
                // Standard handling
                if (listener != null) {
                    listener.onZoneSelected(zone);
                }

                mainGauge.performClick();
            } else {
                // Only report NONE when the last RoundedGauge touch did not hit a zone either
                if (lastRoundedGaugeZone == GaugeZone.NONE) {
                    if (listener != null) {
                        listener.onZoneSelected(zone);
                    }
                }
            }
        } else if (v instanceof RoundedGauge) {
            RoundedGauge roundedGauge = (RoundedGauge) v;
            GaugeZone zone = roundedGauge.getZoneFromCoords(event.getX(), event.getY());
            lastRoundedGaugeZone = zone;
            if (zone != GaugeZone.NONE) {
                // Standard handling
                if (listener != null) {
                    listener.onZoneSelected(zone);
                }

                roundedGauge.performClick();
            }
        }

        return false;
    }

    public void setListener(OnZoneSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnZoneSelectedListener {
        void onZoneSelected(GaugeZone zone);
    }

}
