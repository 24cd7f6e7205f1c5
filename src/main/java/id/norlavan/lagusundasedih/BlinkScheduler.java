/*
 * Repeats a task every 500 ms on the main looper. Each tick runs the task and then posts itself
 * again, so the chain keeps going until stop() removes the pending tick.
 */
package id.norlavan.lagusundasedih;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
class BlinkScheduler {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkScheduler(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starting again restarts the interval rather than adding a second one. */
    void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start(), not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
