/*
 * Shows live detector readings as one of three chart kinds and lets the user pause the chart,
 * scale it and reconnect. onCreateView builds the view, closes any chart left from an earlier
 * view, and registers a fresh chart plus this fragment with the static detector, which setDetector
 * must supply first. onStart plays an intro video once per fragment instance with the controls
 * hidden, then shows them; later starts show them at once. The detector then calls variableChanged
 * for readings, and every sixth call refreshes the link icon and battery display on the UI thread.
 * The lifecycle and control callbacks go to whichever chart TabAppConfig.getChartType() selects.
 */
package com.norvirix.treasuremonitor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.nulana.NChart.NChartView;

public class TabGraphics extends Fragment implements IsConnectedListener, VariableListener {

    /**
     * Shared by every instance and set through setDetector. onCreateView, the connect button and
     * onDestroy use it without a null check, so it must be set before the view is created.
     */
    static Detector detector;

    /**
     * Counts readings since the last display refresh. It is reset to zero once it passes 5, so the
     * display updates on every sixth reading.
     */
    int connectionCounter;
    /**
     * When true, the connect button closes the detector before connecting again.
     */
    boolean announcedDisconnection;
    /**
     * Flips after each display refresh, so the link icon alternates between two drawables while
     * readings keep arriving.
     */
    boolean connectionToggle;
    /**
     * An instance field, so the intro plays once per fragment instance rather than once per
     * process.
     */
    boolean playedIntro;
    /**
     * Pause state forwarded to the active chart; while it is true the pause label reads Continue.
     */
    boolean isPaused;

    /**
     * After onCreateView, at most one of the three chart fields is non-null: the one chosen by
     * TabAppConfig.getChartType() at that moment.
     */
    SurfaceGraphic surfaceGraphic;
    ColumnGraphic columnGraphic;
    LineGraphic lineGraphic;
    NChartView nChartView;
    VideoView videoView;
    TabHost tabHost;
    Button buttonConnect;
    ImageView imageViewBluetooth;
    SeekBar seekBarMultiplier;
    TextView textViewMultiplier;
    TextView textViewBattery;
    TextView textViewPause;
    ProgressBar progressBarBattery;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment has nowhere to show a view, so it returns none.
        if (container == null) {
            return null;
        }
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.tab_graphics_layout, container, false);
        textViewBattery = layout.findViewById(R.id.textViewBattery);
        // Placeholder shown until variableChanged posts the first battery value.
        textViewBattery.setText(Language.Battery + "000%");
        buttonConnect = layout.findViewById(R.id.buttonConnect);
        buttonConnect.setText(Language.Connect);
        activity = getActivity();
        // Locks the activity to the sensor variant of its current orientation, so the screen may
        // turn 180 degrees but not switch between portrait and landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        textViewMultiplier = layout.findViewById(R.id.textViewMultiplier);
        seekBarMultiplier = layout.findViewById(R.id.seekBarMultiplier);
        seekBarMultiplier.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.OVERLAY);
        // The start value 30 matches the "030" label and the setMultiplier(30) given to the new
        // chart below.
        seekBarMultiplier.setProgress(30);
        textViewMultiplier.setText("030");
        textViewPause = layout.findViewById(R.id.textViewPause);
        textViewPause.setText(isPaused ? Language.Continue : Language.Pause);
        textViewPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chart type is read again at click time, so it must still match the chart
                // built in onCreateView, or the field used here is null.
                isPaused = !isPaused;
                textViewPause.setText(isPaused ? Language.Continue : Language.Pause);
                if (TabAppConfig.getChartType() == TabAppConfig.CHART1) {
                    surfaceGraphic.setPaused(isPaused);
                }
                else if (TabAppConfig.getChartType() == TabAppConfig.CHART2) {
                    columnGraphic.setPaused(isPaused);
                }
                else {
                    lineGraphic.setPaused(isPaused);
                }
            }
        });
        seekBarMultiplier.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is zero-padded to three digits; for example, progress 7 shows "007".
                textViewMultiplier.setText(String.format("%03d", progress));
                // Zero never reaches a chart. setProgress(1) fires this listener again with 1,
                // which then goes to the chart, so the multiplier stays at least 1 while the label
                // briefly shows "000" then "001".
                if (progress == 0) {
                    seekBar.setProgress(1);
                }
                else if (TabAppConfig.getChartType() == TabAppConfig.CHART1) {
                    surfaceGraphic.setMultiplier(progress);
                }
                else if (TabAppConfig.getChartType() == TabAppConfig.CHART2) {
                    columnGraphic.setMultiplier(progress);
                }
                else {
                    lineGraphic.setMultiplier(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a disconnection has been recorded, the old link is closed before a new
                // connect attempt.
                if (announcedDisconnection) {
                    detector.close();
                }
                detector.connect();
            }
        });
        imageViewBluetooth = layout.findViewById(R.id.imageViewBluetooth);
        progressBarBattery = layout.findViewById(R.id.progressBarBattery);
        // MULTIPLY tints the bar red at first; variableChanged later replaces the tint according
        // to the battery level.
        progressBarBattery.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        progressBarBattery.setMax(100);
        // Fields survive when onCreateView runs again on the same instance. The old chart and this
        // fragment's registrations are removed and the chart is closed, so it stops receiving
        // readings before the new registrations below.
        if (surfaceGraphic != null) {
            detector.unregisterListener(surfaceGraphic);
            detector.unregisterListener(this);
            detector.unregisterOnDisconnectListener(this);
            surfaceGraphic.close();
            surfaceGraphic = null;
        }
        if (columnGraphic != null) {
            detector.unregisterListener(columnGraphic);
            detector.unregisterListener(this);
            detector.unregisterOnDisconnectListener(this);
            columnGraphic.close();
            columnGraphic = null;
        }
        if (lineGraphic != null) {
            detector.unregisterListener(lineGraphic);
            detector.unregisterListener(this);
            detector.unregisterOnDisconnectListener(this);
            lineGraphic.close();
            lineGraphic = null;
        }
        // Each branch builds the chart on the nchart3d view, gives it the default multiplier 30,
        // draws it once with update(), then registers the chart for readings and this fragment for
        // both readings and disconnects.
        if (TabAppConfig.getChartType() == TabAppConfig.CHART1) {
            surfaceGraphic = new SurfaceGraphic(layout.findViewById(R.id.nchart3d), getContext());
            surfaceGraphic.setMultiplier(30);
            surfaceGraphic.update();
            detector.registerListener(surfaceGraphic);
            detector.registerOnDisconnectListener(this);
            detector.registerListener(this);
        }
        else if (TabAppConfig.getChartType() == TabAppConfig.CHART2) {
            columnGraphic = new ColumnGraphic(layout.findViewById(R.id.nchart3d), getContext());
            columnGraphic.setMultiplier(30);
            columnGraphic.update();
            detector.registerListener(columnGraphic);
            detector.registerOnDisconnectListener(this);
            detector.registerListener(this);
        }
        else {
            lineGraphic = new LineGraphic(layout.findViewById(R.id.nchart3d), getContext());
            lineGraphic.setMultiplier(30);
            lineGraphic.update();
            detector.registerListener(lineGraphic);
            detector.registerOnDisconnectListener(this);
            detector.registerListener(this);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The video view, chart view and tab host are first looked up here, through the activity.
        // The controls are fetched again by id.
        nChartView = activity.findViewById(R.id.nchart3d);
        videoView = activity.findViewById(R.id.videoView);
        tabHost = activity.findViewById(android.R.id.tabhost);
        buttonConnect = activity.findViewById(R.id.buttonConnect);
        imageViewBluetooth = activity.findViewById(R.id.imageViewBluetooth);
        seekBarMultiplier = activity.findViewById(R.id.seekBarMultiplier);
        textViewMultiplier = activity.findViewById(R.id.textViewMultiplier);
        textViewBattery = activity.findViewById(R.id.textViewBattery);
        progressBarBattery = activity.findViewById(R.id.progressBarBattery);
        // First start of this instance: everything except the video is hidden until the intro
        // finishes.
        if (!playedIntro) {
            playedIntro = true;
            textViewPause.setVisibility(View.GONE);
            buttonConnect.setVisibility(View.GONE);
            imageViewBluetooth.setVisibility(View.GONE);
            seekBarMultiplier.setVisibility(View.GONE);
            textViewMultiplier.setVisibility(View.GONE);
            textViewBattery.setVisibility(View.GONE);
            progressBarBattery.setVisibility(View.GONE);
            nChartView.setVisibility(View.GONE);
            // The video is addressed as a raw resource of this package by a numeric resource id in
            // an android.resource URI.
            Uri path = Uri.parse("android.resource://" + activity.getPackageName() + "/2131492873");
            videoView.setVideoPath(path.toString());
            // When playback ends, the video is hidden and every control hidden above, plus the tab
            // bar, becomes visible.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    videoView.setVisibility(View.GONE);
                    textViewPause.setVisibility(View.VISIBLE);
                    nChartView.setVisibility(View.VISIBLE);
                    tabHost.getTabWidget().setVisibility(View.VISIBLE);
                    buttonConnect.setVisibility(View.VISIBLE);
                    imageViewBluetooth.setVisibility(View.VISIBLE);
                    seekBarMultiplier.setVisibility(View.VISIBLE);
                    textViewMultiplier.setVisibility(View.VISIBLE);
                    textViewBattery.setVisibility(View.VISIBLE);
                    progressBarBattery.setVisibility(View.VISIBLE);
                }
            });
            // The immersive sticky fullscreen flags hide the status and navigation bars during the
            // video. LAYOUT_STABLE with the layout flags keeps the layout from resizing as the
            // bars hide or reappear.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            videoView.setSystemUiVisibility(uiOptions);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
            // Centres the video in its parent for the intro.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(params);
            // The tab bar is hidden during the intro, so tabs cannot be switched until playback
            // completes.
            tabHost.getTabWidget().setVisibility(View.GONE);
            videoView.start();
        }
        else {
            // Later starts skip the intro and show the same set of views as the completion
            // listener, so the two lists must stay in step.
            videoView.setVisibility(View.GONE);
            textViewPause.setVisibility(View.VISIBLE);
            nChartView.setVisibility(View.VISIBLE);
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
            buttonConnect.setVisibility(View.VISIBLE);
            imageViewBluetooth.setVisibility(View.VISIBLE);
            seekBarMultiplier.setVisibility(View.VISIBLE);
            textViewMultiplier.setVisibility(View.VISIBLE);
            textViewBattery.setVisibility(View.VISIBLE);
            progressBarBattery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called before any view is created; the value is shared by all instances.
     */
    public static void setDetector(Detector value) {
        detector = value;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded to the chart created in onCreateView; the chart type must be unchanged since
        // then, or the selected field is null.
        if (TabAppConfig.getChartType() == TabAppConfig.CHART1) {
            surfaceGraphic.onResume();
        }
        else if (TabAppConfig.getChartType() == TabAppConfig.CHART2) {
            columnGraphic.onResume();
        }
        else {
            lineGraphic.onResume();
        }
    }

    @Override
    public void onPause() {
        // The chart pauses before super.onPause, the reverse of onResume, where super runs first.
        if (TabAppConfig.getChartType() == TabAppConfig.CHART1) {
            surfaceGraphic.onPause();
        }
        else if (TabAppConfig.getChartType() == TabAppConfig.CHART2) {
            columnGraphic.onPause();
        }
        else {
            lineGraphic.onPause();
        }
        super.onPause();
    }

    /**
     * The static detector outlives this fragment, so the chart and this fragment leave it here and
     * the chart's redraw thread ends.
     */
    @Override
    public void onDestroy() {
        detector.unregisterListener(this);
        detector.unregisterOnDisconnectListener(this);
        // Only the chart created in onCreateView is non-null, so only its block runs; unlike
        // onCreateView's cleanup, the fields are left set.
        if (surfaceGraphic != null) {
            detector.unregisterListener(surfaceGraphic);
            surfaceGraphic.close();
        }
        if (columnGraphic != null) {
            detector.unregisterListener(columnGraphic);
            columnGraphic.close();
        }
        if (lineGraphic != null) {
            detector.unregisterListener(lineGraphic);
            lineGraphic.close();
        }
        super.onDestroy();
    }

    @Override
    public void onDisconnect() {
        // A disconnection ends the whole process at once.
        System.exit(0);
        announcedDisconnection = true;
    }

    @Override
    public void variableChanged(VariableChangedEvent event) {
        // View changes below are posted through runOnUiThread, so this method only counts,
        // captures values and flips the toggle on the thread it is called on.
        ++connectionCounter;
        // The counter climbs 1 through 6. On the sixth call it exceeds 5 and resets, giving one
        // refresh per six readings.
        if (connectionCounter > 5) {
            connectionCounter = 0;
            // The icon id and battery value are captured as finals when the Runnable is posted, so
            // a later reading cannot change what it shows.
            final int id = (connectionToggle ? R.drawable.vermelho : R.drawable.verde);
            final int battery = event.mBattery;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageViewBluetooth.setImageResource(id);
                    progressBarBattery.setProgress(battery);
                    // For example, battery 7 shows the Battery label followed by "007%".
                    textViewBattery.setText(Language.Battery + String.format("%03d", battery) + "%");
                    int color;
                    // Bands are: 75 and up green, 50–74 yellow, 25–49 orange, below 25 red. For
                    // example, 60 gives yellow for both the text and the bar tint.
                    if (battery >= 75) {
                        color = Color.GREEN;
                    }
                    else if (battery >= 50) {
                        color = Color.YELLOW;
                    }
                    else if (battery >= 25) {
                        color = Color.rgb(255, 128, 0);
                    }
                    else {
                        color = Color.RED;
                    }
                    textViewBattery.setTextColor(color);
                    progressBarBattery.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            });
            // Flipped after posting, so the next refresh picks the other icon.
            connectionToggle = !connectionToggle;
        }
    }
}
