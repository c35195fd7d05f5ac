/*
 * Starts at most one clock thread for the whole process; every later call returns at once.
 */
package com.norvirix.treasuremonitor;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Host setting for the start and the tests: Robolectric's SystemClock stands still until a test
 * moves it, while the app times its waits and keep-alives with SystemClock.elapsedRealtime(). This
 * daemon thread moves it on with real time, as on a device.
 */
final class RealClock {
    private static Thread thread;

    private RealClock() {
    }

    static synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            // Advancing by the measured gap rather than the 5 ms asked for keeps the clock from
            // falling behind when a sleep runs long.
            long last = System.nanoTime();
            while (true) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        }, "real clock");
        // As a daemon, the thread never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
