package com.zalriBex.remixenak;

import android.os.Handler;

/**
 * Runs a task every {@link #interval} milliseconds on the thread that created it, while
 * {@link #running} is set. The owner starts it by posting {@link #runnable} to {@link #handler}
 * and setting {@link #running}; {@link #stop()} ends it.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    volatile boolean running;

    /** Runs the task, then posts itself again while the blinker runs. */
    final Runnable runnable;

    Blinker(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
