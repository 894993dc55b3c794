package com.mivorio.dev886230.app1014075;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(); the screens use it
 * to blink the paused time.
 */
final class BlinkTimer {
    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after each run keeps the task repeating until stop() removes it. The
                // first run comes half a second after start(), not at once.
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        };
    }

    /** Starts blinking; a second start does not run the task twice as often. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
