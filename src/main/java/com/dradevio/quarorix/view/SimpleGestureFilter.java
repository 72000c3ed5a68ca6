package com.dradevio.quarorix.view;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events it is given into swipes and double taps. A swipe is reported once per
 * gesture, as soon as the finger has moved far enough, so the up event is not needed for it.
 */
public class SimpleGestureFilter {

    private static final int SWIPE_UP = 1;
    private static final int SWIPE_DOWN = 2;
    private static final int SWIPE_LEFT = 3;
    private static final int SWIPE_RIGHT = 4;

    /**
     * Shortest move, in dp, that counts as a swipe.
     */
    private static final float MIN_SWIPE_DP = 50;

    /**
     * Directions: 1 = up, 2 = down, 3 = left, 4 = right.
     */
    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }

    private final GestureDetector detector;
    private final SimpleGestureListener listener;
    private final float minDistance;
    private boolean swiped;

    public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
        this.listener = listener;
        this.minDistance = MIN_SWIPE_DP * activity.getResources().getDisplayMetrics().density;
        this.detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                swiped = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
                if (swiped || start == null) {
                    return false;
                }
                float dx = current.getX() - start.getX();
                float dy = current.getY() - start.getY();
                if (Math.abs(dx) < minDistance && Math.abs(dy) < minDistance) {
                    return false;
                }
                swiped = true;
                if (Math.abs(dy) > Math.abs(dx)) {
                    listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
                } else {
                    listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap();
                return true;
            }
        });
    }

    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }
}
