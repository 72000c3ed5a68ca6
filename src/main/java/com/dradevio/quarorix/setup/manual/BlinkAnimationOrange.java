/*
 * Runs an endless LED chase over three image views of SetupActivityManualTwo on a background
 * thread. Each pass starts the same blink animation on the bottom, middle, top and then middle
 * view again, 100 ms apart, so one pass takes 400 ms. Each start is posted to the UI thread, while
 * the waits and resets run on this worker thread. The loop ends only through an interrupt, such as
 * the one cancel(true) delivers.
 */
package com.dradevio.quarorix.setup.manual;

import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dradevio.quarorix.R;

class BlinkAnimationOrange extends AsyncTask<Void, Integer, Void> {
    SetupActivityManualTwo activity;

    public BlinkAnimationOrange(SetupActivityManualTwo activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Three separate instances, so resetting one step's animation leaves the others alone; the
        // middle view uses animTranslate for both of its steps.
        final Animation animTranslate = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        final Animation animTranslate1 = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        final Animation animTranslate2 = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);


        // Looked up once, so the activity's layout must already be set when the task starts; a
        // missing id gives null, and the posted run then throws on the UI thread.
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
                // Each sleep is where an interrupt takes effect; an interrupt that arrives between
                // sleeps sets the flag, and the next sleep throws at once.
                Thread.sleep(100);
                // Reset after the wait so that this Animation starts from its beginning on the
                // next pass.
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
                // Leaving the loop here is the only way doInBackground returns.
                break;
            }
        }

        return null;
    }
};
