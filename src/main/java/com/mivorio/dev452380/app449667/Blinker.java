/*
 * Wraps a main-looper Handler and a Runnable that reposts itself, so the given tick keeps running
 * until stop() removes the pending post; calling start() again never doubles the loop.
 */
package com.mivorio.dev452380.app449667;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens toggle
 * their time label with it.
 */
final class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {

        @Override
        public void run() {
            tick.run();
            // Reposting after the tick keeps the loop going, and stop() ends it by removing this
            // pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Clearing any pending loop first keeps a repeated start() from running two loops at once;
        // the first tick comes one interval after start, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
