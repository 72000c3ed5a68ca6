/*
 * Background task that restarts the fade_5_times animation on SetupActivitySix's blink image every
 * 5 seconds and never finishes on its own.
 */
package com.dradevio.quarorix.setup;

import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dradevio.quarorix.R;

class AnimationTaskSix extends AsyncTask<Void, Integer, Void> {

    SetupActivitySix activity;

    public AnimationTaskSix(SetupActivitySix activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Animation animation = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.fade_5_times);
        final ImageView imageBlink = (ImageView) activity.findViewById(R.id.imageViewBlink);

        try {
            while (true) {

                // Views may only be touched on the UI thread, so each start is posted there while
                // this loop only paces.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        imageBlink.startAnimation(animation);
                    }
                });
                Thread.sleep(5000);
                // Rewinds the shared Animation so the next start plays from its first frame.
                animation.reset();

            }
        } catch (Exception e) {
            // Any exception, including an interrupt, ends the loop and the task returns null.
            e.printStackTrace();
        }
        return null;
    }
}
