/*
 * Runs the app once under Robolectric and prints its visible text. It pairs a detector with
 * firmware '*', starts RealClock so that timed waits pass, builds the activity, runs the main
 * looper's queued work, ends the intro and then walks the view tree.
 */
package com.norvirix.treasuremonitor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInDetector;

/**
 * The start: launches TabsFragmentActivity under its host, Robolectric, with the stand-in
 * detector paired, lets the intro end as the media player would, and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        StandInDetector.pair('*');
        RealClock.start();
        TabsFragmentActivity activity = Robolectric.setupActivity(TabsFragmentActivity.class);
        // Work the activity posted to the main thread runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        VideoView intro = activity.findViewById(R.id.videoView);
        // The listener is called with null because no media player exists here.
        shadowOf(intro).getOnCompletionListener().onCompletion(null);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning before the recursion skips a hidden view's whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
