/*
 * Background task that blinks three LED images of SetupActivityFour in a bouncing order: bottom,
 * middle, top, middle. It starts one every 100 ms and loops until its thread is interrupted. Each
 * start is posted to the UI thread, and the background thread only sleeps and resets the
 * animations.
 */
package com.dradevio.quarorix.setup;

import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dradevio.quarorix.R;

class BlinkAnimation extends AsyncTask<Void, Integer, Void> {

    SetupActivityFour activity;

    public BlinkAnimation(SetupActivityFour activity) {
        this.activity = activity;
    }

    protected Void doInBackground(Void... params) {

        // Three instances of the same resource. animTranslate2 drives the bottom LED,
        // animTranslate1 the middle one (twice per cycle) and animTranslate3 the top one.
        final Animation animTranslate1 = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        final Animation animTranslate2 = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        final Animation animTranslate3 = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);

        final ImageView ledTop = (ImageView) activity.findViewById(R.id.imageViewTop);
        final ImageView ledMiddle = (ImageView) activity.findViewById(R.id.imageViewMiddle);
        final ImageView ledBottom = (ImageView) activity.findViewById(R.id.imageViewBottom);

        try {
            while (true) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ledBottom.startAnimation(animTranslate2);
                    }
                });
                // Each 100 ms sleep spaces the LEDs, so a four-step cycle takes about 400 ms.
                Thread.sleep(100);

                // Rewinds the animation just started so its next start plays from the beginning.
                animTranslate2.reset();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ledMiddle.startAnimation(animTranslate1);
                    }
                });
                Thread.sleep(100);

                animTranslate1.reset();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ledTop.startAnimation(animTranslate3);
                    }
                });
                Thread.sleep(100);

                animTranslate3.reset();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ledMiddle.startAnimation(animTranslate1);
                    }
                });
                Thread.sleep(100);

                animTranslate1.reset();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
