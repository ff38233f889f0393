/*
 * Ticks come from one self-reposting Runnable on a main-looper handler. The running flag and the
 * single pending post together are the state: start posts only when not already running, each run
 * reposts before calling the listener, and stop clears the flag and removes the pending post. The
 * listener therefore always runs on the main thread.
 */
package com.teltazo.tcgooutdriver.CustomView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that calls its tick listener once a second on the main looper while started.
 * The callers set the text themselves on each tick.
 */
public class MyChronometer extends TextView {

    public interface OnTickListener {
        void onTick(MyChronometer chronometer);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTickListener tickListener;
    private boolean running;

    /**
     * Only this one Runnable instance is ever posted, so removeCallbacks in stop finds it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Ends the chain when stop has cleared the flag before this run.
            if (!running) {
                return;
            }
            // Next tick is posted first, so a listener that calls stop() cancels it.
            handler.postDelayed(this, 1000);
            if (tickListener != null) {
                tickListener.onTick(MyChronometer.this);
            }
        }
    };

    public MyChronometer(Context context) {
        super(context);
    }

    public MyChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChronometerTickListener(OnTickListener listener) {
        tickListener = listener;
    }

    public void start() {
        // Without this guard a second start would post a second chain and tick twice a second.
        if (!running) {
            running = true;
            // The first tick comes one second after start, not at once.
            handler.postDelayed(tick, 1000);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending post means a later start waits a full second again.
        handler.removeCallbacks(tick);
    }
}
