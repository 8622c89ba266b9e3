/*
 * Repeats a task on the main thread every 500 milliseconds until stopped. The constructor wraps
 * the task in a runnable that runs it and then posts itself again, and start() and stop() add or
 * remove that single runnable from the handler's queue.
 */
package com.ralvitro.ardila;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens flip
 * the current-time text with it.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        // The next run is posted only after the task finishes, so the real period is 500 ms plus
        // the task's own time.
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starts blinking; a second start while blinking changes nothing but the timing.
     */
    public void start() {
        // Removing the pending run first keeps at most one chain of ticks alive.
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /**
     * Stops blinking.
     */
    public void stop() {
        // Removes only a run that is still waiting.
        handler.removeCallbacks(tick);
    }
}
