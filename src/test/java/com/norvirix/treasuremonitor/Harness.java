package com.norvirix.treasuremonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import standin.StandInDetector;

/**
 * Starts the app as its host does, and catches the app's System.exit calls.
 */
final class Harness {
    /**
     * Set by checkExit to the status the app passed to System.exit; null means no exit yet.
     * Volatile because the exit can come from any app thread.
     */
    static volatile Integer exitStatus;

    static {
        // The SecurityException that blocks an exit ends whichever thread called exit; off the
        // test thread it lands here, and only those are kept quiet.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof SecurityException)) {
                e.printStackTrace();
            }
        });
        System.setSecurityManager(new SecurityManager() {
            // An empty check grants every other permission, so the app and test runner work as
            // with no manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The frames of this manager's own class (Harness$1) and its lambda are on the
                // stack during every check, so classes named from Harness are skipped or every
                // exit would be blocked; an exit with no app frame, such as the test runner's,
                // goes through.
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(frame ->
                        frame.getClassName().startsWith("com.norvirix.")
                                && !frame.getClassName().startsWith(Harness.class.getName())))) {
                    exitStatus = status;
                    // Throwing unwinds the app's exit call, so the JVM lives on and the test can
                    // read exitStatus.
                    throw new SecurityException("exit " + status);
                }
            }
        });
    }

    private Harness() {
    }

    static ActivityController<TabsFragmentActivity> controller;

    static TabsFragmentActivity launch() {
        exitStatus = null;
        RealClock.start();
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // steps posted.
        controller = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Ends the intro as the media player would.
     */
    static TabsFragmentActivity launchPastIntro() {
        TabsFragmentActivity activity = launch();
        VideoView video = activity.findViewById(R.id.videoView);
        // The completion listener gets null for its MediaPlayer, so this works only while the
        // app's listener ignores that argument.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 15 seconds, idling the main looper each round so main-thread
        // work the condition waits on can run; the last idle flushes what was posted in the final
        // round.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Runs a call that hangs when it fails on a thread of its own, and fails the test unless the
     * call has returned within five seconds.
     */
    static void returns(Runnable call) {
        Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        // A daemon thread that hangs won't keep the JVM alive; it is left running after a timeout.
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertFalse("the call hangs", thread.isAlive());
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    static TabGraphics graphics(TabsFragmentActivity activity) {
        // Gives null when no fragment has that tag, and closeChart would then throw.
        return (TabGraphics) activity.getSupportFragmentManager().findFragmentByTag("TabGraphics");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String title(TabsFragmentActivity activity, int tab) {
        return ((TextView) activity.mTabHost.getTabWidget().getChildAt(tab)
                .findViewById(android.R.id.title)).getText().toString();
    }

    /**
     * Moves a seek bar and lets go of it, as a user's drag does.
     */
    static void drag(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        // setProgress alone doesn't call onStopTrackingTouch, so listeners that act on release
        // need this call.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /**
     * Pairs the stand-in, starts the app, presses Connect and waits for the first frame.
     */
    static StandInDetector connect(char firmware) {
        StandInDetector detector = StandInDetector.pair(firmware);
        TabsFragmentActivity activity = launchPastIntro();
        activity.findViewById(R.id.buttonConnect).performClick();
        assertTrue(TabGraphics.detector.isConnected());
        waitFor(() -> TabGraphics.detector.getFirmwareVersion() == firmware);
        return detector;
    }

    /**
     * Drops the link and ends the chart's redraw thread, which spins until closed.
     */
    static void finish(TabsFragmentActivity activity, StandInDetector detector) {
        if (detector != null) {
            detector.dropLink();
        }
        if (activity != null) {
            closeChart(activity);
        }
    }

    static void closeChart(TabsFragmentActivity activity) {
        TabGraphics graphics = graphics(activity);
        if (graphics.surfaceGraphic != null) {
            graphics.surfaceGraphic.close = true;
        }
        if (graphics.columnGraphic != null) {
            graphics.columnGraphic.close = true;
        }
        if (graphics.lineGraphic != null) {
            graphics.lineGraphic.close = true;
        }
    }
}
