package com.weldero.nispeyhussle;

import android.os.Handler;
import android.os.Looper;

/** Runs its runnable on the main thread every half second from start() until stop(). */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable runnable) {
        this.tick = new Runnable() {
            @Override
            public final void run() {
                runnable.run();
                // Reposted only after the runnable returns, so a tick that throws ends the cycle,
                // and a stop() called from inside the runnable is undone here.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removed first so a second start does not double the rate.
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
    }

    void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
