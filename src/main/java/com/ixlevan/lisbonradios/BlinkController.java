/*
 * Repeats a task on the main thread every 500 ms between start and stop: tick runs the task and
 * then posts itself again, so the loop lasts until stop removes the queued tick.
 */
package com.ixlevan.lisbonradios;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(); the stations use it
 * to blink the time while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first makes a repeated start restart the wait rather than run two loops; the
        // first run comes after half a second, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
