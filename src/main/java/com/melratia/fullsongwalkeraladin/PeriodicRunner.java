package com.melratia.fullsongwalkeraladin;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the thread that created it. Its owner starts it by posting
 * runnable on handler and setting running; runnable then posts itself again after each run for as
 * long as running stays set. The owner stops it by removing runnable from handler and clearing
 * running.
 */
final class PeriodicRunner {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable runnable;

    PeriodicRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
