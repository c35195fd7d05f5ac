/*
 * Tests the app against a StandInDetector paired over Bluetooth, whose fields shape the frames it
 * sends and record what the app sent to it. Tests set those fields and wait for the screen or the
 * charts to follow, or act on the control and settings tabs and then read the detector's fields
 * back. Two firmware characters are used, '*' and '@'; only the '@' tests exchange language and
 * ground balance settings.
 */
package com.norvirix.treasuremonitor;

import static com.norvirix.treasuremonitor.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nulana.NChart.NChartPoint;
import com.nulana.NChart.NChartPointState;
import com.nulana.NChart.NChartSolidColorBrush;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.locks.LockSupport;

import standin.StandInDetector;

/**
 * Connect and live view, chart values and controls, settings, ground balance, keep-alive and the
 * lost link, with the stand-in detector.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorLinkTest {
    TabsFragmentActivity activity;
    StandInDetector detector;

    @After
    public void unlink() {
        finish(activity, detector);
    }

    private void connect(char firmware, int chartType) throws IOException {
        // Written before linking so that the activity builds this kind of chart.
        FileWriterReader.writeCharAt(FileWriterReader.getFile(RuntimeEnvironment.getApplication(),
                TabAppConfig.CHART_FILE), (char) chartType, 0, 0);
        detector = Harness.connect(firmware);
        activity = controller.get();
    }

    /**
     * A find: coil 3 at 40 over its voltage gate, coils 1 and 2 at 20 and 10 over sensitivity.
     */
    private void find() {
        // Voltage 10 over offset 5 is what opens the gate, and permitirPulsado 1 lets the pulsed
        // coils 1 and 2 add to the total.
        detector.tensao3 = 10;
        detector.offset = 5;
        detector.filtroSolo = 1;
        detector.bobina3 = 40;
        detector.sensibilidade3 = 50;
        detector.bobina1 = 30;
        detector.sensibilidade1 = 10;
        detector.bobina2 = 20;
        detector.sensibilidade2 = 10;
        detector.permitirPulsado = 1;
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private static int color(NChartPointState state) {
        // Assumes a solid colour brush; any other kind fails the cast.
        return ((NChartSolidColorBrush) state.getBrush()).getColor();
    }

    private int iconResource() {
        // Gives the resource id that the icon's current drawable was created from, which changes
        // as the icon blinks.
        return shadowOf(((ImageView) activity.findViewById(R.id.imageViewBluetooth)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void connectShowsTheBatteryEverySixthFrameAndBlinksTheIcon() throws IOException {
        connect('*', TabAppConfig.CHART1);
        detector.battery = 60;
        // Battery 60 shows as three digits with a percent sign, in the yellow band.
        waitFor(() -> text(root(), R.id.textViewBattery).equals("Bateria: 060%"));
        assertEquals(Color.YELLOW, ((TextView) activity.findViewById(R.id.textViewBattery)).getCurrentTextColor());
        assertEquals(60, ((ProgressBar) activity.findViewById(R.id.progressBarBattery)).getProgress());
        int icon = iconResource();
        waitFor(() -> iconResource() != icon);
        // The icon blinks between the green and red drawables, whichever one was caught first.
        assertTrue(icon == R.drawable.verde || icon == R.drawable.vermelho);
        assertTrue(iconResource() == R.drawable.verde || iconResource() == R.drawable.vermelho);
    }

    @Test
    public void connectWithNoDetectorPairedStaysDisconnected() {
        activity = launchPastIntro();
        activity.findViewById(R.id.buttonConnect).performClick();
        // With nothing paired, the link is never made and the battery stays at zero.
        assertFalse(TabGraphics.detector.isConnected());
        assertEquals("Bateria: 000%", text(root(), R.id.textViewBattery));
    }

    @Test
    public void surfaceChartShowsTheFindAndFollowsMultiplierAndPause() throws IOException {
        connect('*', TabAppConfig.CHART1);
        find();
        // Series 0 carries the coil total and series 1 the depth.
        NChartPoint[] coil = graphics(activity).nChartView.getChart().getSeries()[0].getPoints();
        NChartPoint[] depth = graphics(activity).nChartView.getChart().getSeries()[1].getPoints();
        // 40 x 30 + (20 + 10) x 30
        waitFor(() -> coil[12].getCurrentState().getIntY() == 2100);
        // At this total, point 12 is red and point 6 is yellow.
        assertEquals(Color.RED, color(coil[12].getCurrentState()));
        assertEquals(Color.YELLOW, color(coil[6].getCurrentState()));
        // depth 40 gives -(100 - 40) x 20
        waitFor(() -> depth[0].getCurrentState().getIntY() == -1200);
        assertEquals(Color.rgb(255, 0, 0), color(depth[6].getCurrentState()));

        // Progress 45 gives multiplier 45, so the total 40 + 20 + 10 = 70 becomes 3150.
        drag((SeekBar) activity.findViewById(R.id.seekBarMultiplier), 45);
        assertEquals("045", text(root(), R.id.textViewMultiplier));
        waitFor(() -> coil[12].getCurrentState().getIntY() == 70 * 45);
        // Progress 0 is raised to multiplier 1, leaving the bare total of 70, which shows yellow.
        drag((SeekBar) activity.findViewById(R.id.seekBarMultiplier), 0);
        assertEquals("001", text(root(), R.id.textViewMultiplier));
        waitFor(() -> coil[12].getCurrentState().getIntY() == 70);
        assertEquals(Color.YELLOW, color(coil[12].getCurrentState()));

        activity.findViewById(R.id.textViewPause).performClick();
        assertEquals("Continuar", text(root(), R.id.textViewPause));
        // While paused, a change of coil 3 to 45 must not reach the chart.
        detector.bobina3 = 45;
        sleep(5 * StandInDetector.FRAME_INTERVAL);
        assertEquals(70, coil[12].getCurrentState().getIntY());
        activity.findViewById(R.id.textViewPause).performClick();
        assertEquals("Pausar", text(root(), R.id.textViewPause));
        // Once resumed, the new total is 45 + 20 + 10 = 75 at multiplier 1.
        waitFor(() -> coil[12].getCurrentState().getIntY() == 75);
    }

    @Test
    public void columnChartShowsTheFindAndItsDepthBar() throws IOException {
        connect('*', TabAppConfig.CHART2);
        find();
        NChartPoint[] coil = graphics(activity).nChartView.getChart().getSeries()[0].getPoints();
        NChartPoint[] depth = graphics(activity).nChartView.getChart().getSeries()[1].getPoints();
        // The column chart puts the same total of 2100 in point 0 and the depth bar in series 1.
        waitFor(() -> coil[0].getCurrentState().getIntY() == 2100);
        assertEquals(Color.RED, color(coil[0].getCurrentState()));
        waitFor(() -> depth[0].getCurrentState().getIntY() == -1200);
    }

    @Test
    public void lineChartKeepsAHistoryPerChannel() throws IOException {
        connect('*', TabAppConfig.CHART3);
        find();
        LineGraphic line = graphics(activity).lineGraphic;
        NChartPoint[] coil = graphics(activity).nChartView.getChart().getSeries()[0].getPoints();
        NChartPoint[] pulsed1 = graphics(activity).nChartView.getChart().getSeries()[1].getPoints();
        NChartPoint[] pulsed2 = graphics(activity).nChartView.getChart().getSeries()[2].getPoints();
        // The coil series has one point per history slot.
        assertEquals(LineGraphic.TAMANHO_HISTORICO, coil.length);
        // index is the next slot to write, so the newest value sits at index - 1; 1200 is coil 3's
        // 40 × 30 on its own.
        waitFor(() -> line.index > 0 && coil[line.index - 1].getCurrentState().getIntY() == 1200);
        int last = line.index - 1;
        // The pulsed channels keep series of their own, at 20 × 30 and 10 × 30.
        assertEquals(600, pulsed1[last].getCurrentState().getIntY());
        assertEquals(300, pulsed2[last].getCurrentState().getIntY());
        assertEquals(0, coil[0].getCurrentState().getIntY());
    }

    @Test
    public void controlTabReadsTheDetectorSettings() throws IOException {
        connect('*', TabAppConfig.CHART1);
        detector.sensitivity = 7;
        detector.volume = 12;
        detector.detectionMode = 1;
        detector.reflex = 3;
        detector.noiseReduction = 300;
        activity.mTabHost.setCurrentTab(1);
        // Sensitivity and volume show two digits, reflex one and noise reduction four.
        assertEquals("07", text(root(), R.id.textViewSensitivity));
        assertEquals("12", text(root(), R.id.textViewVolume));
        assertEquals("3", text(root(), R.id.textViewReflex));
        assertEquals("0300", text(root(), R.id.textViewNoiseReduction));
        // Detection mode 1 leaves the toggle checked.
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButtonThrRef)).isChecked());
        // On '*' firmware the ground mineralization bar stays hidden; the '@' test shows its
        // value.
        assertEquals(View.GONE, activity.findViewById(R.id.seekBarGroundMineralization).getVisibility());
    }

    @Test
    public void controlTabWithNoDetectorShowsTheLowestValues() {
        activity = launchPastIntro();
        activity.mTabHost.setCurrentTab(1);
        // Without a detector, each field shows its lowest value, which is 1 everywhere except
        // noise reduction.
        assertEquals("01", text(root(), R.id.textViewSensitivity));
        assertEquals("01", text(root(), R.id.textViewVolume));
        assertEquals("1", text(root(), R.id.textViewReflex));
        assertEquals("0000", text(root(), R.id.textViewNoiseReduction));
    }

    @Test
    public void controlTabWritesSettingsAndReadsThemBackOnAtFirmware() throws IOException {
        connect('@', TabAppConfig.CHART1);
        detector.language = Language.ENGLISH;
        detector.groundBalanceMode = 1;
        detector.groundMineralization = 4;
        activity.mTabHost.setCurrentTab(1);
        // An '@' detector set to English relabels the control tab through its own language
        // setting, and mode 1 checks manual ground balance.
        assertEquals("04", text(root(), R.id.textViewGroundMineralization));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonManualGroundBalance)).isChecked());
        assertEquals("Sensitivity", text(root(), R.id.textViewSensitivityTitle));
        assertEquals("Read Configurations", text(root(), R.id.buttonReadConfigurations));

        drag((SeekBar) activity.findViewById(R.id.seekBarSensitivity), 9);
        // The bars count from zero: progress 9 sends sensitivity 10, and progress 5 on
        // mineralization sends 6.
        assertEquals(10, detector.sensitivity);
        drag((SeekBar) activity.findViewById(R.id.seekBarNoiseReduction), 5);
        // Noise reduction moves in steps of 100, so progress 5 sends 500.
        assertEquals(500, detector.noiseReduction);
        activity.findViewById(R.id.toggleButtonThrRef).performClick();
        assertEquals(1, detector.detectionMode);
        drag((SeekBar) activity.findViewById(R.id.seekBarGroundMineralization), 5);
        assertEquals(6, detector.groundMineralization);
        activity.findViewById(R.id.radioButtonAutomaticGroundBalance).performClick();
        assertEquals(0, detector.groundBalanceMode);

        detector.volume = 20;
        // Reading back fetches every setting, including the volume changed on the detector's side.
        activity.findViewById(R.id.buttonReadConfigurations).performClick();
        assertEquals("10", text(root(), R.id.textViewSensitivity));
        assertEquals("20", text(root(), R.id.textViewVolume));
        assertEquals("0500", text(root(), R.id.textViewNoiseReduction));
        assertEquals("06", text(root(), R.id.textViewGroundMineralization));
    }

    @Test
    public void groundBalanceSendsGAndAllowsSoundAgain() throws IOException {
        connect('*', TabAppConfig.CHART1);
        activity.mTabHost.setCurrentTab(1);
        activity.findViewById(R.id.buttonGroundBalance).performClick();
        // One click makes exactly one ground balance on the detector.
        assertEquals(1, detector.groundBalances);
        // Sound is allowed again once the balance is done.
        assertTrue(TabsFragmentActivity.player.soundAllowed);
    }

    @Test
    public void keepAliveIsSentAtMostEveryHalfSecond() throws IOException {
        connect('*', TabAppConfig.CHART1);
        long start = SystemClock.elapsedRealtime();
        int before = detector.keepAlives;
        sleep(2000);
        int sent = detector.keepAlives - before;
        assertTrue(sent >= 2);
        // At most one keep-alive goes out per 500 ms, plus one, so over 2000 ms that is at most 5,
        // and at least 2 must have gone out.
        assertTrue(sent <= (SystemClock.elapsedRealtime() - start) / 500 + 1);
    }

    @Test
    public void lostLinkStopsTheBeepAndEndsTheApp() throws IOException {
        connect('*', TabAppConfig.CHART1);
        find();
        waitFor(() -> TabsFragmentActivity.player.streamId != 0);
        detector.dropLink();
        // Losing the link ends the app with status 0.
        waitFor(() -> exitStatus != null);
        assertEquals(Integer.valueOf(0), exitStatus);
        // The beep that was playing is stopped as well.
        assertEquals(0, TabsFragmentActivity.player.streamId);
    }

    @Test
    public void languageGoesToAndComesFromAnAtDetector() throws IOException {
        connect('@', TabAppConfig.CHART1);
        detector.language = Language.SPANISH;
        activity.mTabHost.setCurrentTab(2);
        Spinner spinner = activity.findViewById(R.id.spinnerLanguage);
        // The spinner shows the detector's language on opening the settings tab.
        assertEquals(Language.SPANISH, spinner.getSelectedItemPosition());
        spinner.setSelection(Language.ENGLISH);
        idle();
        // Choosing a language on the phone sends it to an '@' detector.
        assertEquals(Language.ENGLISH, detector.language);
        assertEquals("Charts", title(activity, 0));
    }

    @Test
    public void frameWithAWrongClosingCharIsDropped() throws IOException {
        detector = StandInDetector.pair('*');
        // Frames closing with '!' instead of '#' are dropped whole.
        detector.closing = '!';
        detector.battery = 80;
        activity = launchPastIntro();
        activity.findViewById(R.id.buttonConnect).performClick();
        sleep(12 * StandInDetector.FRAME_INTERVAL);
        // Twelve frame intervals of wrong frames count no connection and leave the battery unread.
        assertEquals(0, graphics(activity).connectionCounter);
        assertEquals("Bateria: 000%", text(root(), R.id.textViewBattery));
        detector.closing = '#';
        waitFor(() -> text(root(), R.id.textViewBattery).equals("Bateria: 080%"));
    }

    @Test
    public void batteryRefreshesOnEverySixthEventInFourColourBands() {
        activity = launchPastIntro();
        TabGraphics graphics = graphics(activity);
        TextView battery = activity.findViewById(R.id.textViewBattery);
        // These are the edges of the bands: 75 and up green, 50 to 74 yellow, 25 to 49 orange,
        // below 25 red.
        int[][] bands = {{75, Color.GREEN}, {74, Color.YELLOW}, {50, Color.YELLOW},
                {49, Color.rgb(255, 128, 0)}, {25, Color.rgb(255, 128, 0)}, {24, Color.RED}};
        for (int[] band : bands) {
            VariableChangedEvent event = new VariableChangedEvent(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, band[0], 0, 0);
            for (int i = 0; i < 5; i++) {
                graphics.variableChanged(event);
            }
            idle();
            // The first five events leave the text as it was, and the sixth refreshes it.
            assertNotEquals(String.format("Bateria: %03d%%", band[0]), battery.getText().toString());
            graphics.variableChanged(event);
            // The refresh is posted to the main thread, so idle() comes before reading it.
            idle();
            assertEquals(String.format("Bateria: %03d%%", band[0]), battery.getText().toString());
            assertEquals(band[1], battery.getCurrentTextColor());
        }
    }

    @Test
    public void depthMapsOneToHundredOntoTheChartAndGatesChannelThree() {
        activity = launchPastIntro();
        SurfaceGraphic surface = graphics(activity).surfaceGraphic;
        int[][] cases = {
                // bobina1, sensibilidade1, bobina3, tensao3, offset, filtroSolo, depth
                {0, 0, 1, 10, 5, 1, -1980},
                {0, 0, 40, 10, 5, 1, -1200},
                {0, 0, 98, 10, 5, 1, -100},
                {0, 0, 150, 10, 5, 1, -100},
                {0, 0, 40, 5, 5, 1, 0},
                {0, 0, 40, 5, 5, 0, -1200},
                {0, 0, 0, 10, 5, 1, 0},
        };
        // Depth is -(100 - d) × 20, so coil 3 at 1 gives -1980 and at 40 gives -1200, while 98 and
        // 150 both clip to -100. Voltage 5, which is not above offset 5, shuts the gate to 0 when
        // filtroSolo is 1, but with filtroSolo 0 the gate is skipped and -1200 comes back; coil 3
        // at 0 gives 0.
        for (int[] c : cases) {
            surface.variableChanged(new VariableChangedEvent(c[0], 0, c[2], 0, 0, c[3], c[1], 0, 0, c[4], 0, c[5], 0, 0, 0));
            assertEquals(c[6], surface.profundidade);
        }
        // Pulsed channels without a depth reading show as the shallowest layer.
        surface.variableChanged(new VariableChangedEvent(30, 30, 0, 0, 0, 0, 10, 10, 0, 0, 1, 1, 0, 0, 0));
        assertEquals(-100, surface.profundidade);
    }

    @Test
    public void requestsGiveUpAfterTwoSecondsWhenTheDetectorIsSilent() throws IOException {
        connect('*', TabAppConfig.CHART1);
        detector.sensitivity = 9;
        activity.mTabHost.setCurrentTab(1);
        // A request answered while frames flow shows the detector's value.
        assertEquals("09", text(root(), R.id.textViewSensitivity));
        detector.streaming = false;
        // Two frame intervals let frames already sent arrive before the requests start.
        sleep(2 * StandInDetector.FRAME_INTERVAL);
        long start = SystemClock.elapsedRealtime();
        activity.findViewById(R.id.buttonReadConfigurations).performClick();
        long waited = SystemClock.elapsedRealtime() - start;
        // With the detector silent, a request waits its 2000 ms, gives up, and is done within 4000
        // ms.
        assertTrue(waited >= 2000 && waited < 4000);
        // A read that gave up leaves sensitivity at its lowest shown value.
        assertEquals("01", text(root(), R.id.textViewSensitivity));

        start = SystemClock.elapsedRealtime();
        drag((SeekBar) activity.findViewById(R.id.seekBarVolume), 4);
        waited = SystemClock.elapsedRealtime() - start;
        assertTrue(waited >= 2000 && waited < 4000);
        // The volume request gave up too, so the detector's volume is unchanged at 1.
        assertEquals(1, detector.volume);

        // The detector speaks again and serves the requests that gave up; the next ones still
        // wait for their own answers.
        detector.streaming = true;
        // Volume 5 is progress 4 plus one, sent by the request that had given up.
        waitFor(() -> TabGraphics.detector.getVolume() == 5);
        detector.sensitivity = 11;
        activity.findViewById(R.id.buttonReadConfigurations).performClick();
        assertEquals("11", text(root(), R.id.textViewSensitivity));
        drag((SeekBar) activity.findViewById(R.id.seekBarVolume), 7);
        // Progress 7 sends 8, which shows that this answer belongs to this request.
        assertEquals(8, detector.volume);
    }

    @Test
    public void listenersRegisteredWhileFramesArriveKeepTheLink() throws IOException {
        connect('*', TabAppConfig.CHART1);
        // One listener takes a while over each frame; another comes and goes meanwhile.
        TabGraphics.detector.registerListener(event -> LockSupport.parkNanos(2000000));
        VariableListener listener = event -> { };
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            TabGraphics.detector.registerListener(listener);
            TabGraphics.detector.unregisterListener(listener);
        }
        sleep(2 * StandInDetector.FRAME_INTERVAL);
        // The link must survive that churn, with no exit and the detector still connected.
        assertNull(exitStatus);
        assertTrue(TabGraphics.detector.isConnected());
    }

    @Test
    public void closeEndsTheLinkAndConnectLinksAgain() throws IOException {
        connect('*', TabAppConfig.CHART1);
        // close() must return, and it leaves the driver unlinked.
        returns(TabGraphics.detector::close);
        assertFalse(TabGraphics.detector.isConnected());
        detector.battery = 90;
        activity.findViewById(R.id.buttonConnect).performClick();
        // The connect button links again over the same pairing, and frames flow as before.
        assertTrue(TabGraphics.detector.isConnected());
        waitFor(() -> text(root(), R.id.textViewBattery).equals("Bateria: 090%"));
    }

    /**
     * A detector with no disconnect listener, which goes on after a lost link.
     */
    @Test
    public void lostLinkIsMadeAgainOrEndsTheDriverUntilTheNextConnect() {
        detector = StandInDetector.pair('*');
        // No activity runs in this test, so the driver's player is given directly.
        Detector.setPlayer(new Player(RuntimeEnvironment.getApplication()));
        Detector bare = new Detector();
        int[] battery = new int[1];
        bare.registerListener(event -> battery[0] = event.mBattery);
        assertTrue(bare.connect());
        detector.sensitivity = 7;
        bare.readConfigurations();
        assertEquals(7, bare.getSensitivity());

        // Linked again at once: a read after it waits for its answer.
        detector.dropLink();
        // Relinking resets the cached sensitivity to 0.
        waitFor(() -> bare.getSensitivity() == 0);
        detector.battery = 50;
        waitFor(() -> battery[0] == 50);
        bare.readConfigurations();
        // The read waits for the detector's answer and gets 7 again.
        assertEquals(7, bare.getSensitivity());

        // Nothing paired: the driver ends, and the next connect links to the detector paired then.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        detector.dropLink();
        waitFor(() -> !bare.isConnected());
        // Pairing again only after the driver has ended shows that the next connect, not the
        // driver, makes the new link.
        sleep(200);
        detector = StandInDetector.pair('*');
        detector.battery = 70;
        // connect() must return, and it links to the detector paired now.
        returns(() -> assertTrue(bare.connect()));
        waitFor(() -> battery[0] == 70);
    }
}
