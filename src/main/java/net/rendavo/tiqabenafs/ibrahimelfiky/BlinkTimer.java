/*
 * Keeps one self-reposting tick on a main-looper Handler: start schedules it, each tick runs the
 * action and then schedules itself again, and stop removes whichever tick is pending.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second between start and stop.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposted after the action returns, so each wait is counted from the end of the
                // previous run.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Stops a second start from queueing a second, parallel chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
