/*
 * Keeps one self-reposting runnable on the main looper, whatever thread calls start() or reset():
 * each tick runs blink and schedules itself again, so the loop lasts until reset() removes the
 * pending tick.
 */
package com.zenrizo.dhevyreggaecover;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at once and then every half second, from start() until
 * reset(): the screens blink their current time with it while the player is paused.
 */
public class BlinkHandler {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHandler(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two chains at once, which would
        // blink twice per interval.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void reset() {
        handler.removeCallbacks(tick);
    }
}
