/*
 * Runs an endless LED chase over the three image views of SetupActivityManualFour, which starts it
 * after setContentView and cancels it in onDestroy. Each pass starts the same blink animation on
 * the bottom, middle, top and then middle view again, 100 ms apart, so one pass takes 400 ms.
 * Starts are posted to the UI thread, while the waits and resets stay on this worker thread. Only
 * an interrupt ends the loop.
 */
package com.dradevio.quarorix.setup.manual;

import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dradevio.quarorix.R;

class BlinkAnimationOrange2 extends AsyncTask<Void, Integer, Void> {
    SetupActivityManualFour activity;

    public BlinkAnimationOrange2(SetupActivityManualFour activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Separate instances per step, so a reset touches only its own step; the middle view uses
        // animTranslate twice per pass.
        final Animation animTranslate = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        final Animation animTranslate1 = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        final Animation animTranslate2 = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);


        // Resolved once, at task start; this works because the activity sets its layout before
        // starting the task, and a missing id would give null and fail inside the posted run.
        final ImageView ledTop = (ImageView) activity.findViewById(R.id.imageViewTop);
        final ImageView ledMiddle = (ImageView) activity.findViewById(R.id.imageViewMiddle);
        final ImageView ledBottom = (ImageView) activity.findViewById(R.id.imageViewBottom);



        while(true) {
            try {

                activity.runOnUiThread ( new Runnable ()
                {
                        public void run ()
                        {
                            ledBottom.startAnimation(animTranslate1);
                        }
                    } );
                // An interrupt that arrives while the loop is not sleeping sets the thread's flag,
                // and this sleep then throws immediately, so the loop stops within one step.
                Thread.sleep(100);
                // The wait comes before the reset, so the reset leaves the animation ready to
                // start again from its beginning on the next pass.
                animTranslate1.reset();
                activity.runOnUiThread ( new Runnable ()
                {
                                                 public void run ()
                                                 {
                                                         ledMiddle.startAnimation(animTranslate);
                                                 }
                           } );
                Thread.sleep(100);
                animTranslate.reset();
                activity.runOnUiThread ( new Runnable ()
                {
                        public void run ()
                        {
                                ledTop.startAnimation(animTranslate2);
                        }
                } );
                Thread.sleep(100);
                animTranslate2.reset();
                activity.runOnUiThread ( new Runnable ()
                {
                                                     public void run ()
                                                     {
                                                             ledMiddle.startAnimation(animTranslate);

                                                     }
                                             } );
                             Thread.sleep(100);
                             animTranslate.reset();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // break is the only exit, so doInBackground returns only after an interrupt.
                break;
            }
        }

        return null;
    }
};
