/*
 * Alert dialog with a progress bar that fills one step per second from a background thread, then
 * calls an optional listener. show starts a SecondsTimer, which pushes elapsed seconds through
 * setElapsedTime. A Handler made in onCreate redraws the bar on the UI thread, and a second
 * Handler posts the done callback there. onStop flags the timer to stop, and the timer still
 * notifies the listener afterwards.
 */
package com.dradevio.quarorix.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dradevio.quarorix.R;

public class CountDownDialog extends AlertDialog {

    private SecondsTimer timer;
    int duration;
    int elapsedTime;
    private Handler viewUpdateHandler;
    private Handler listenerHandler;
    ProgressBar progressBar;

    private OnDoneListener onDoneListener;


    public CountDownDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An unset duration of 0 becomes 100. The bar max is then 100 and the timer counts 0
        // through 100, about 101 seconds.
        if (duration == 0) {
            duration = 100;
        }
        elapsedTime = 0;

        // Redraws from the elapsedTime field rather than the message, so a pending message always
        // shows the latest value.
        viewUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (progressBar != null) {
                    progressBar.setProgress(elapsedTime);
                }
            }
        };

        // Created on the thread running onCreate, so the timer thread's posts run the listener on
        // that thread.
        listenerHandler = new Handler();

        View v = LayoutInflater.from(getContext()).inflate(R.layout.count_down_dialog, null);
        setView(v);
        progressBar = (ProgressBar) v.findViewById(R.id.timerProgressBar);

        progressBar.setMax(duration);

        // Draws the initial value of 0.
        onProgressChanged();

        super.onCreate(savedInstanceState);
    }

    private void onProgressChanged() {
        // At most one redraw is queued. Updates made before it runs are shown together when it
        // does.
        if (viewUpdateHandler != null && !viewUpdateHandler.hasMessages(0)) {
            viewUpdateHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void show() {
        // The first show runs onCreate, which defaults an unset duration. The timer copies
        // duration after that, so setDuration has to be called before show() to take effect.
        super.show();
        timer = new SecondsTimer(duration, this);
        new Thread(timer).start();
    }

    private void notifyOnDoneListener() {
        if (onDoneListener != null) {
            // Posting moves the callback from the timer thread onto the handler's thread.
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDoneListener.onCountDownDone();
                }
            });
        }
    }

    public void setOnDoneListener(OnDoneListener onDoneListener) {
        this.onDoneListener = onDoneListener;
    }

    private void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
        onProgressChanged();
    }

    public void setDuration(int duration) {
        // Before show, this only sets the value the timer will copy. After show, it rescales the
        // bar, while the running timer keeps its own duration.
        this.duration = duration;
        if (progressBar != null) {
            progressBar.setMax(duration);
        }
    }

    @Override
    public void onStop() {
        // The timer checks stopped once per second, so it exits within about a second and then
        // still calls the done listener.
        if (timer != null) {
            timer.setStopped(true);
        }
        super.onStop();
    }

    public interface OnDoneListener {
        void onCountDownDone();
    }

    private class SecondsTimer implements Runnable {

        int duration;
        CountDownDialog dialog;
        boolean stopped = false;

        public SecondsTimer(int duration, CountDownDialog dialog) {
            this.duration = duration;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // Counts 0 to duration inclusive: duration 3 gives updates 0, 1, 2, 3 and four
            // one-second sleeps before the done callback.
            for (int i = 0; i <= duration; i++) {
                if (stopped) {
                    break;
                }
                dialog.setElapsedTime(i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            dialog.notifyOnDoneListener();
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }
    }
}
