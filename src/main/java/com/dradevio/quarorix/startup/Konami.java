package com.dradevio.quarorix.startup;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that recognises a sequence of swipes. Directions are coded 0 = left,
 * 1 = right, 2 = up and 3 = down.
 */
public class Konami implements View.OnTouchListener {

    static final int LEFT = 0;
    static final int RIGHT = 1;
    static final int UP = 2;
    static final int DOWN = 3;

    /**
     * Shortest move, in dp, that counts as a swipe. Shorter moves are taps and are ignored.
     */
    private static final float MIN_SWIPE_DP = 50;

    public interface OnKonamiCodeListener {
        void onSuccess();

        void onError();
    }

    private final int[] sequence;
    private int position = 0;
    private float downX;
    private float downY;
    private OnKonamiCodeListener listener;

    public Konami(int[] sequence) {
        this.sequence = sequence;
    }

    public void setOnKonamiCodeListener(OnKonamiCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                float minDistance = MIN_SWIPE_DP * v.getResources().getDisplayMetrics().density;
                if (Math.abs(dx) >= minDistance || Math.abs(dy) >= minDistance) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        onSwipe(dx < 0 ? LEFT : RIGHT);
                    } else {
                        onSwipe(dy < 0 ? UP : DOWN);
                    }
                }
                break;
        }
        // The down event must be consumed, or the up event never arrives.
        return true;
    }

    /**
     * A swipe that does not continue a started sequence calls onError and starts over. Wrong
     * swipes before the first right one are ignored.
     */
    private void onSwipe(int direction) {
        if (direction == sequence[position]) {
            position++;
            if (position == sequence.length) {
                position = 0;
                listener.onSuccess();
            }
        } else if (position > 0) {
            position = 0;
            listener.onError();
        }
    }
}
