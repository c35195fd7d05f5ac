/*
 * Tests when the detection beep starts and stops. Some tests link a StandInDetector and watch the
 * activity's shared player; others feed hand-built events straight into new surface, column and
 * line charts and watch each chart's own player. The rules tested are these: the beep starts on
 * the sixth detecting event in a row, a quiet event stops it and starts the count again, pause and
 * tab switches stop it, and '@' firmware honours the inhibit and threshold flags that '*' firmware
 * ignores.
 */
package com.norvirix.treasuremonitor;

import static com.norvirix.treasuremonitor.Harness.*;
import static org.junit.Assert.*;

import com.nulana.NChart.NChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInDetector;

/**
 * The detection beep: from the stand-in's frames, and the chart classes' sound rules.
 */
@RunWith(RobolectricTestRunner.class)
public class BeepTest {
    TabsFragmentActivity activity;
    StandInDetector detector;

    @After
    public void unlink() {
        finish(activity, detector);
    }

    private void connect(char firmware) {
        detector = Harness.connect(firmware);
        activity = controller.get();
    }

    private static boolean playing() {
        // Any stream id other than 0 means the looping beep is on.
        return TabsFragmentActivity.player.streamId != 0;
    }

    /**
     * Coil 3 above its sensitivity, with its voltage gate open.
     */
    private void find(int bobina3) {
        // Voltage 10 over offset 5 opens the gate; 60 lies above sensitivity 50 and 10 below it.
        detector.tensao3 = 10;
        detector.offset = 5;
        detector.sensibilidade3 = 50;
        detector.bobina3 = bobina3;
    }

    @Test
    public void beepPlaysOnAFindAndStopsOnQuietFrameAndPause() {
        connect('*');
        find(60);
        waitFor(BeepTest::playing);
        find(10);
        waitFor(() -> !playing());

        find(60);
        waitFor(BeepTest::playing);
        activity.findViewById(R.id.textViewPause).performClick();
        // Pause stops the beep at once, before another frame arrives.
        assertFalse(playing());
        // Six frame intervals of a find, one more than the count needs, still stay silent while
        // paused.
        sleep(6 * StandInDetector.FRAME_INTERVAL);
        assertFalse(playing());
        activity.findViewById(R.id.textViewPause).performClick();
        waitFor(BeepTest::playing);
    }

    @Test
    public void tabSwitchStopsTheBeep() {
        activity = launchPastIntro();
        for (int i = 0; i < 6; i++) {
            // Six events sent straight into the surface chart reach the sixth one, which starts
            // the beep.
            graphics(activity).surfaceGraphic.variableChanged(event(60, 0, 0));
        }
        assertTrue(playing());
        activity.mTabHost.setCurrentTab(1);
        // The switch stops the beep without waiting for a frame.
        assertFalse(playing());
    }

    private static VariableChangedEvent event(int bobina3, int inhibitSound, int threshold) {
        // The fields mirror find(), with voltage 10 over offset 5 and sensitivity 50, and the
        // inhibit and threshold flags come last.
        return new VariableChangedEvent(0, 0, bobina3, 0, 0, 10, 0, 0, 50, 5, 0, 1, 0, inhibitSound, threshold);
    }

    /**
     * Each chart class, fed events directly, with the firmware of the linked detector.
     */
    private VariableListener[] charts() {
        SurfaceGraphic surface = new SurfaceGraphic(new NChartView(activity), activity);
        ColumnGraphic column = new ColumnGraphic(new NChartView(activity), activity);
        LineGraphic line = new LineGraphic(new NChartView(activity), activity);
        // Multiplier 1 keeps each chart's totals equal to the raw coil values.
        surface.setMultiplier(1);
        column.setMultiplier(1);
        line.setMultiplier(1);
        return new VariableListener[] {surface, column, line};
    }

    private static Player player(VariableListener chart) {
        if (chart instanceof SurfaceGraphic) {
            return ((SurfaceGraphic) chart).player;
        }
        if (chart instanceof ColumnGraphic) {
            return ((ColumnGraphic) chart).player;
        }
        return ((LineGraphic) chart).player;
    }

    private static void close(VariableListener[] charts) {
        ((SurfaceGraphic) charts[0]).close();
        ((ColumnGraphic) charts[1]).close();
        ((LineGraphic) charts[2]).close();
    }

    /**
     * Sends six events; the first five must stay silent.
     */
    private static boolean beepsOnSixth(VariableListener chart, VariableChangedEvent event) {
        for (int i = 0; i < 5; i++) {
            chart.variableChanged(event);
            assertEquals(0, player(chart).streamId);
        }
        chart.variableChanged(event);
        // true only if the sixth event started this chart's beep.
        return player(chart).streamId != 0;
    }

    @Test
    public void chartsBeepFromTheSixthDetectingEventAndAQuietEventResetsTheCount() {
        activity = launchPastIntro();
        VariableListener[] charts = charts();
        for (VariableListener chart : charts) {
            for (int i = 0; i < 4; i++) {
                chart.variableChanged(event(60, 0, 0));
            }
            // Four detecting events and then a quiet one start the count again, so six more are
            // needed.
            chart.variableChanged(event(10, 0, 0));
            assertTrue(beepsOnSixth(chart, event(60, 0, 0)));
            chart.variableChanged(event(10, 0, 0));
            // A quiet event stops a beep that is already playing straight away.
            assertEquals(0, player(chart).streamId);
            // Above sensitivity, but a total of 0 stays silent.
            assertFalse(beepsOnSixth(chart, new VariableChangedEvent(0, 0, 60, 0, 0, 5, 0, 0, 50, 5, 0, 1, 0, 0, 0)));
        }
        close(charts);
    }

    @Test
    public void inhibitAndThresholdSilenceTheBeepOnAtFirmware() {
        connect('@');
        // Live frames are stopped and 700 ms let any frames in flight pass, so only the events fed
        // below drive the beep.
        detector.streaming = false;
        sleep(700);
        VariableListener[] charts = charts();
        for (VariableListener chart : charts) {
            // On '@' firmware, an inhibit flag of 1 keeps all six events silent.
            assertFalse(beepsOnSixth(chart, event(60, 1, 0)));
            chart.variableChanged(event(10, 0, 0));
            // A threshold flag of 1 does the same, and the quiet event in between resets the
            // count.
            assertFalse(beepsOnSixth(chart, event(60, 0, 1)));
            chart.variableChanged(event(10, 0, 0));
            assertTrue(beepsOnSixth(chart, event(60, 0, 0)));
            chart.variableChanged(event(10, 0, 0));
        }
        // The surface chart drops totals below two multiplier steps when a threshold is set.
        SurfaceGraphic surface = (SurfaceGraphic) charts[0];
        surface.setMultiplier(40);
        surface.variableChanged(event(1, 0, 1));
        // Multiplier 40 makes bobina3 1 a total of 40, under the 80 of two steps, so it is dropped
        // to 0.
        assertEquals(0, surface.bobina);
        surface.variableChanged(event(2, 0, 1));
        // bobina3 2 gives 80, which reaches two steps and is kept.
        assertEquals(80, surface.bobina);
        close(charts);
    }

    @Test
    public void starFirmwareIgnoresInhibitAndThreshold() {
        connect('*');
        detector.streaming = false;
        sleep(700);
        VariableListener[] charts = charts();
        for (VariableListener chart : charts) {
            // With both flags set, '*' firmware still beeps on the sixth event.
            assertTrue(beepsOnSixth(chart, event(60, 1, 1)));
            chart.variableChanged(event(10, 0, 0));
        }
        close(charts);
    }

    @Test
    public void soundHeldOffStaysSilentUntilAllowedAgain() {
        activity = launchPastIntro();
        Player player = TabsFragmentActivity.player;
        player.allowSound(false);
        player.playSound(R.raw.bip8);
        // While sound is held off, playSound() returns without starting a stream.
        assertEquals(0, player.streamId);
        player.allowSound(true);
        player.playSound(R.raw.bip8);
        assertNotEquals(0, player.streamId);
        player.stopSound();
        assertEquals(0, player.streamId);
    }
}
