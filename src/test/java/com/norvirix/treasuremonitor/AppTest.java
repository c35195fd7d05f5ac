/*
 * Tests the activity with no detector linked: tab titles, chart kinds and the language read from
 * and written to their files, fragments kept across tab switches and recreation, the intro, the
 * radar chart's ring of points and the voice command parser. Each test keeps its activity in a
 * field so that the @After method can close that activity's chart.
 */
package com.norvirix.treasuremonitor;

import static com.norvirix.treasuremonitor.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.nulana.NChart.NChartPoint;
import com.nulana.NChart.NChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * Start, tabs, language, chart type, exit, intro, radar chart and voice commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    TabsFragmentActivity activity;

    @After
    public void closeChart() {
        if (activity != null) {
            // The call is qualified because this method's own name hides the closeChart statically
            // imported from Harness.
            Harness.closeChart(activity);
        }
    }

    private static File file(String name) throws IOException {
        // Looks a file name up through FileWriterReader in the test application's context.
        return FileWriterReader.getFile(RuntimeEnvironment.getApplication(), name);
    }

    @Test
    public void startShowsPortugueseTabsWithTheSurfaceChartAttached() {
        activity = launch();
        // With no language file written, the titles come out in Portuguese and the surface chart
        // is the one built.
        assertEquals("Gráficos", title(activity, 0));
        assertEquals("Controle", title(activity, 1));
        assertEquals("Config.", title(activity, 2));
        assertEquals("TabGraphics", activity.mTabHost.getCurrentTabTag());
        assertTrue(graphics(activity).isAdded());
        assertNotNull(graphics(activity).surfaceGraphic);
        // The window flag keeps the display on while the activity runs.
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void startReadsLanguageAndChartTypeFromTheirFiles() throws IOException {
        // The character '1' selects English, as the spinner test confirms by reading it back after
        // choosing English.
        FileWriterReader.writeCharAt(file(Language.LANGUAGE_FILE), '1', 0, 0);
        // The chart file holds the raw value 2, not the digit, and the line chart is built from
        // it.
        FileWriterReader.writeCharAt(file(TabAppConfig.CHART_FILE), (char) 2, 0, 0);
        activity = launch();
        assertEquals("Charts", title(activity, 0));
        assertEquals("Control", title(activity, 1));
        assertNotNull(graphics(activity).lineGraphic);
    }

    @Test
    public void switchingTabsDetachesTheOldFragmentAndReattachesTheSameOne() {
        activity = launchPastIntro();
        TabGraphics first = graphics(activity);
        activity.mTabHost.setCurrentTab(1);
        Fragment control = activity.getSupportFragmentManager().findFragmentByTag("TabRemoteControl");
        assertTrue(control.isAdded() && !control.isDetached());
        // Tab switches detach the old fragment rather than remove it, so the same instance and its
        // chart come back.
        assertTrue(first.isDetached());
        activity.mTabHost.setCurrentTab(0);
        assertSame(first, graphics(activity));
        assertFalse(first.isDetached());
        // Once past the intro, the video stays hidden and the connect button shown across the
        // switches.
        assertEquals(View.GONE, activity.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnect).getVisibility());

        activity.mTabHost.setCurrentTab(2);
        // Taken before recreate() so the old chart's redraw thread can still be checked after the
        // activity is rebuilt.
        Thread redraw = first.surfaceGraphic.threadAtualizarGrafico;
        controller.recreate();
        idle();
        // Tearing the old activity down must have ended that thread by the time the looper is
        // idle.
        assertFalse(redraw.isAlive());
        activity = controller.get();
        // The rebuilt activity opens on the tab that was current before, here the settings tab.
        assertEquals("TabAppConfig", activity.mTabHost.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TabAppConfig").isVisible());
    }

    @Test
    public void languageSpinnerRelabelsTheScreenAndIsKeptForTheNextStart() throws IOException {
        activity = launchPastIntro();
        activity.mTabHost.setCurrentTab(2);
        Spinner spinner = activity.findViewById(R.id.spinnerLanguage);
        spinner.setSelection(Language.ENGLISH);
        // Spinner selections reach their listener through the main looper, so nothing is
        // relabelled before idle().
        idle();
        assertEquals("Charts", title(activity, 0));
        assertEquals("Config.", title(activity, 2));
        assertEquals("Language", text(activity.getWindow().getDecorView(), R.id.textViewLanguageTitle));
        assertEquals("Exit", text(activity.getWindow().getDecorView(), R.id.buttonExit));
        // Relabelling reaches the settings view itself, down to the third chart's radio button.
        assertEquals("2D Chart with waves", text(activity.getWindow().getDecorView(), R.id.radioButtonChart3));
        assertEquals('1', FileWriterReader.readCharAt(file(Language.LANGUAGE_FILE), 0, 0));

        spinner.setSelection(Language.SPANISH);
        idle();
        assertEquals("Salir", text(activity.getWindow().getDecorView(), R.id.buttonExit));
        Harness.closeChart(activity);
        // The first activity's chart is closed before a second launch reads the saved language.
        activity = launch();
        // 'Control' together with 'Gráficos' can only be Spanish, because English shows 'Charts'
        // and Portuguese shows 'Controle'.
        assertEquals("Control", title(activity, 1));
        assertEquals("Gráficos", title(activity, 0));
    }

    @Test
    public void chartRadioButtonIsSavedAndBuildsThatChartNext() throws IOException {
        activity = launchPastIntro();
        activity.mTabHost.setCurrentTab(2);
        ((RadioButton) activity.findViewById(R.id.radioButtonChart2)).performClick();
        // A click saves at once, without idle(), and stores the CHART2 value itself as a char.
        assertEquals((char) TabAppConfig.CHART2, FileWriterReader.readCharAt(file(TabAppConfig.CHART_FILE), 0, 0));
        activity.mTabHost.setCurrentTab(0);
        // Coming back to the charts tab builds the chosen kind and leaves the surface chart
        // unbuilt.
        assertNotNull(graphics(activity).columnGraphic);
        assertNull(graphics(activity).surfaceGraphic);

        activity.mTabHost.setCurrentTab(2);
        ((RadioButton) activity.findViewById(R.id.radioButtonChart3)).performClick();
        activity.mTabHost.setCurrentTab(0);
        assertNotNull(graphics(activity).lineGraphic);
    }

    @Test
    public void exitButtonEndsTheProcessWithStatusZero() {
        activity = launchPastIntro();
        activity.mTabHost.setCurrentTab(2);
        // Ending the process reaches the test as a SecurityException from the click, while
        // exitStatus keeps the status that was given.
        assertThrows(SecurityException.class, () -> activity.findViewById(R.id.buttonExit).performClick());
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    @Test
    public void introHidesTheControlsUntilTheVideoEndsAndPlaysOnce() {
        activity = launch();
        VideoView video = activity.findViewById(R.id.videoView);
        // Pinning the intro's resource id keeps the path literal below in step with it.
        assertEquals(2131492873, R.raw.intro);
        assertEquals("android.resource://com.norvirix.treasuremonitor/2131492873", shadowOf(video).getVideoPath());
        // The video is already started as soon as the activity is set up.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // These are the controls kept hidden while the intro plays; every one must show once it
        // ends.
        int[] controls = {R.id.buttonConnect, R.id.imageViewBluetooth, R.id.seekBarMultiplier,
                R.id.textViewMultiplier, R.id.textViewBattery, R.id.progressBarBattery, R.id.nchart3d,
                R.id.textViewPause};
        for (int id : controls) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.mTabHost.getTabWidget().getVisibility());

        // Calling the completion listener is how the video's end reaches the activity here.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        for (int id : controls) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.mTabHost.getTabWidget().getVisibility());
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void radarChartKeepsTheLastHundredEventsInSeriesZeroToTwo() {
        activity = launchPastIntro();
        // Checks that the drawable decodes under Robolectric at all.
        assertNotNull(BitmapFactory.decodeResource(activity.getResources(), R.drawable.cacaouro4));
        NChartView view = new NChartView(activity);
        RadarGraphic radar = new RadarGraphic(view, activity);
        // The radar chart builds five series, and only the first three are fed below.
        assertEquals(5, view.getChart().getSeries().length);
        sleep(1000); // the chart's worker has run a while before a detector's frames arrive
        for (int i = 1; i <= RadarGraphic.BUFFER_SIZE + 1; i++) {
            // Event i puts i, 2i and 3i in its first three fields, which feed series 0, 1 and 2.
            radar.variableChanged(new VariableChangedEvent(i, 2 * i, 3 * i, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        }
        NChartPoint[][] series = new NChartPoint[3][];
        for (int i = 0; i < 3; i++) {
            series[i] = view.getChart().getSeries()[i].getPoints();
        }
        // Points change on the chart's worker thread, so the test waits for the last series to
        // show event 101's value.
        waitFor(() -> series[2][0].getCurrentState().getIntY() == 3 * 101);
        // With a hundred slots, event 101 overwrites slot 0, while slots 1 and 99 still hold
        // events 2 and 100.
        assertEquals(101, series[0][0].getCurrentState().getIntY());
        assertEquals(2 * 101, series[1][0].getCurrentState().getIntY());
        assertEquals(2, series[0][1].getCurrentState().getIntY());
        assertEquals(100, series[0][99].getCurrentState().getIntY());
        Thread worker = radar.threadAtualizarGrafico;
        // close() must return and must leave the worker thread ended.
        returns(radar::close);
        assertFalse(worker.isAlive());
    }

    @Test
    public void voiceControllerParsesSpeaksAndListens() {
        activity = launchPastIntro();
        VoiceController voice = new VoiceController(graphics(activity));
        VoiceAction action = voice.identifyVoiceAction("Sensibilidade 7");
        // A trailing number becomes the parameter.
        assertEquals(VoiceAction.SENSITIVITY, action.getCommand());
        assertEquals(7, action.getParameter());
        action = voice.identifyVoiceAction("volume alto");
        assertEquals(VoiceAction.VOLUME, action.getCommand());
        // With no number, the parameter is -1.
        assertEquals(-1, action.getParameter());
        assertEquals(VoiceAction.CONNECT, voice.identifyVoiceAction("conectar").getCommand());

        voice.speak("Bateria baixa");
        idle();
        // speak() shows the text as a toast and also hands it to text to speech.
        assertEquals("Bateria baixa", ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech tts = shadowOf(voice.textToSpeech);
        assertEquals("Bateria baixa", tts.getLastSpokenText());

        voice.listen();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // listen() starts speech recognition for a result, in free-form mode.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

        // From here on, Robolectric starts only intents that some installed activity resolves;
        // none resolves speech recognition, so listen() falls back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        voice.listen();
        assertEquals("Desculpe! Reconhecimento de fala não é suportado nesse dispositivo.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceParserChecksInItsOrder() {
        activity = launch();
        VoiceController voice = new VoiceController(graphics(activity));
        // The automatic phrases must win over plain sensitivity.
        assertEquals(VoiceAction.AUTOSENSITIVITY, voice.identifyVoiceAction("sensibilidade automática").getCommand());
        assertEquals(VoiceAction.AUTOSENSITIVITY, voice.identifyVoiceAction("balanço de solo").getCommand());
        // A number that is not at the end of the phrase is not taken, which leaves -1.
        assertEquals(-1, voice.identifyVoiceAction("sensibilidade 7 agora").getParameter());
        VoiceAction threshold = voice.identifyVoiceAction("ajuste de threshold 30");
        assertEquals(VoiceAction.THRESHOLD_ADJUSTMENT, threshold.getCommand());
        assertEquals(30, threshold.getParameter());
        // 'threshold' alone selects detection mode 1, while with 'ajuste de' and a number it is an
        // adjustment.
        VoiceAction mode = voice.identifyVoiceAction("modo threshold");
        assertEquals(VoiceAction.DETECTION_MODE, mode.getCommand());
        assertEquals(1, mode.getParameter());
        assertEquals(0, voice.identifyVoiceAction("modo pin pointer").getParameter());
        // A mode name the parser does not know gives -1.
        assertEquals(-1, voice.identifyVoiceAction("modo pulsado").getParameter());
        assertEquals(VoiceAction.READ_CONFIGURATIONS, voice.identifyVoiceAction("ler configurações").getCommand());
        assertEquals(VoiceAction.WRITE_CONFIGURATIONS, voice.identifyVoiceAction("enviar configurações").getCommand());
        // 'como conectar' stays CONNECT even though 'como funciona' asks for equipment help.
        assertEquals(VoiceAction.CONNECT, voice.identifyVoiceAction("como conectar").getCommand());
        assertEquals(VoiceAction.HELP_EQUIPMENT, voice.identifyVoiceAction("como funciona").getCommand());
        assertEquals(VoiceAction.LOCATION, voice.identifyVoiceAction("onde estou").getCommand());
        assertEquals(VoiceAction.COMPLIMENT, voice.identifyVoiceAction("muito bom, não é pior").getCommand());
        // 'não' alone does not make criticism, as the compliment above shows, but 'não funciona'
        // does.
        assertEquals(VoiceAction.CRITICISM, voice.identifyVoiceAction("não funciona").getCommand());
        // Phrases that match nothing give INVALID_COMMAND.
        assertEquals(VoiceAction.INVALID_COMMAND, voice.identifyVoiceAction("bom dia").getCommand());
    }
}
