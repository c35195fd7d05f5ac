/*
 * Edits the detector's settings from a tab: sensitivity, volume, reflex, noise reduction and
 * detection mode. When the firmware version reads '@', it also edits ground mineralization and
 * ground balance mode. The sliders show the device value in their labels, and once the user lets
 * go they send the settings through writeConfigurations (mineralization is sent on its own).
 * readConfigurations pulls the device values back into the controls on every onStart and on
 * demand. Both static references, the detector and the player, must be set through their setters
 * before the view is created or the buttons are used; any reported disconnection ends the process.
 */
package com.norvirix.treasuremonitor;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

public class TabRemoteControl extends Fragment {

    /**
     * Used only by groundBalance, to silence sound during balancing.
     */
    static Player player;
    private static Detector detector;

    TextView textViewSensitivityTitle;
    TextView textViewVolumeTitle;
    TextView textViewNoiseReductionTitle;
    TextView textViewGroundMineralizationTitle;

    TextView textViewSensitivity;
    TextView textViewVolume;
    TextView textViewReflex;
    TextView textViewNoiseReduction;
    TextView textViewGroundMineralization;

    Button buttonReadConfigurations;
    Button buttonGroundBalance;
    RadioGroup radioGroupGroundBalanceMode;
    RadioButton radioButtonAutomaticGroundBalance;
    RadioButton radioButtonManualGroundBalance;

    SeekBar seekBarSensitivity;
    SeekBar seekBarVolume;
    SeekBar seekBarReflex;
    SeekBar seekBarNoiseReduction;
    SeekBar seekBarGroundMineralization;

    ToggleButton toggleButtonThrRef;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.tab_remote_control_layout, container, false);
        radioButtonAutomaticGroundBalance = layout.findViewById(R.id.radioButtonAutomaticGroundBalance);
        radioButtonAutomaticGroundBalance.setText(Language.AutomaticGroundBalance);
        radioButtonManualGroundBalance = layout.findViewById(R.id.radioButtonManualGroundBalance);
        radioButtonManualGroundBalance.setText(Language.ManualGroundBalance);
        radioGroupGroundBalanceMode = layout.findViewById(R.id.radioGroupGroundBalanceMode);
        // The mode group, mineralization title, bar and value are shown only when the firmware
        // version is '@'; readConfigurations applies their values under the same test.
        radioGroupGroundBalanceMode.setVisibility(detector.getFirmwareVersion() == '@' ? View.VISIBLE : View.GONE);
        radioGroupGroundBalanceMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, such as the one reported when the check is cleared, sends nothing.
                switch (checkedId) {
                    case R.id.radioButtonAutomaticGroundBalance:
                        detector.setGroundBalanceMode(Detector.AUTOMATIC_GROUND_BALANCE);
                        break;
                    case R.id.radioButtonManualGroundBalance:
                        detector.setGroundBalanceMode(Detector.MANUAL_GROUND_BALANCE);
                        break;
                }
            }
        });
        textViewSensitivityTitle = layout.findViewById(R.id.textViewSensitivityTitle);
        textViewSensitivityTitle.setText(Language.Sensitivity);
        textViewVolumeTitle = layout.findViewById(R.id.textViewVolumeTitle);
        textViewVolumeTitle.setText(Language.Volume);
        textViewNoiseReductionTitle = layout.findViewById(R.id.textViewNoiseReductionTitle);
        textViewNoiseReductionTitle.setText(Language.NoiseReduction);
        textViewGroundMineralizationTitle = layout.findViewById(R.id.textViewGroundMineralizationTitle);
        textViewGroundMineralizationTitle.setText(Language.GroundMineralization);
        textViewGroundMineralizationTitle.setVisibility(detector.getFirmwareVersion() == '@' ? View.VISIBLE : View.GONE);
        buttonGroundBalance = layout.findViewById(R.id.buttonGroundBalance);
        buttonGroundBalance.setText(Language.GroundBalance);
        buttonReadConfigurations = layout.findViewById(R.id.buttonReadConfigurations);
        buttonReadConfigurations.setText(Language.ReadConfigurations);
        seekBarSensitivity = layout.findViewById(R.id.seekBarSensitivity);
        seekBarSensitivity.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.OVERLAY);
        seekBarVolume = layout.findViewById(R.id.seekBarVolume);
        seekBarReflex = layout.findViewById(R.id.seekBarReflex);
        seekBarReflex.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.OVERLAY);
        seekBarNoiseReduction = layout.findViewById(R.id.seekBarNoiseReduction);
        seekBarNoiseReduction.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.OVERLAY);
        seekBarGroundMineralization = layout.findViewById(R.id.seekBarGroundMineralization);
        seekBarGroundMineralization.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.OVERLAY);
        seekBarGroundMineralization.setVisibility(detector.getFirmwareVersion() == '@' ? View.VISIBLE : View.GONE);
        textViewSensitivity = layout.findViewById(R.id.textViewSensitivity);
        textViewVolume = layout.findViewById(R.id.textViewVolume);
        textViewReflex = layout.findViewById(R.id.textViewReflex);
        textViewNoiseReduction = layout.findViewById(R.id.textViewNoiseReduction);
        textViewGroundMineralization = layout.findViewById(R.id.textViewGroundMineralization);
        textViewGroundMineralization.setVisibility(detector.getFirmwareVersion() == '@' ? View.VISIBLE : View.GONE);
        toggleButtonThrRef = layout.findViewById(R.id.toggleButtonThrRef);
        // Progress is zero-based and each label shows the device value. Sensitivity and volume map
        // progress 0..49 to 1..50, reflex maps 0..5 to 1..6, noise reduction maps 0..10 to 0..1000
        // in steps of 100, and mineralization maps 0..9 to 1..10.
        seekBarSensitivity.setMax(49);
        textViewSensitivity.setText("01");
        seekBarVolume.setMax(49);
        textViewVolume.setText("01");
        seekBarReflex.setMax(5);
        textViewReflex.setText("1");
        seekBarNoiseReduction.setMax(10);
        textViewNoiseReduction.setText("0000");
        seekBarGroundMineralization.setMax(9);
        textViewGroundMineralization.setText("01");
        seekBarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // writeConfigurations parses this label, so it must hold a plain number; for
                // example, progress 9 shows "10".
                textViewSensitivity.setText(String.format("%02d", progress + 1));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Settings go to the detector only when the finger lifts, not on every step of the
                // drag.
                writeConfigurations();
            }
        });
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewVolume.setText(String.format("%02d", progress + 1));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                writeConfigurations();
            }
        });
        seekBarReflex.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewReflex.setText(String.format("%01d", progress + 1));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                writeConfigurations();
            }
        });
        seekBarNoiseReduction.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 3 shows "0300"; writeConfigurations takes this value from
                // the bar, not from the label.
                textViewNoiseReduction.setText(String.format("%04d", progress * 100));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                writeConfigurations();
            }
        });
        seekBarGroundMineralization.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewGroundMineralization.setText(String.format("%02d", progress + 1));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Mineralization is sent alone and at once, outside writeConfigurations, as a char
                // value 1..10 from progress 0..9.
                detector.setGroundMineralization((char)(seekBar.getProgress() + 1));
            }
        });
        // Clicking the toggle resends all settings; its checked state selects THR, unchecked
        // selects PIN.
        toggleButtonThrRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeConfigurations();
            }
        });
        buttonReadConfigurations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readConfigurations();
            }
        });
        buttonGroundBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groundBalance();
            }
        });
        // A disconnection reported while this fragment's listener is registered ends the process
        // at once.
        detector.registerOnDisconnectListener(new IsConnectedListener() {
            @Override
            public void onDisconnect() {
                System.exit(0);
            }
        });
        return layout;
    }

    @Override  public void onStart() {
        super.onStart();
        // Refreshes the controls from the device each time the fragment starts.
        readConfigurations();
    }

    public void writeConfigurations() {
        // Sensitivity and volume are parsed from the labels, which hold progress + 1; the other
        // values come straight from the bars.
        detector.setSensitivity(Integer.parseInt(textViewSensitivity.getText().toString()));
        detector.setVolume(Integer.parseInt(textViewVolume.getText().toString()));
        if (toggleButtonThrRef.isChecked()) {
            detector.setDetectionMode(Detector.THR);
        }
        else {
            detector.setDetectionMode(Detector.PIN);
        }
        detector.setReflex(seekBarReflex.getProgress() + 1);
        detector.setNoiseReduction(seekBarNoiseReduction.getProgress() * 100);
        // The setters above stage the values on the detector, and this call sends them together.
        detector.writeConfigurations();
    }

    public void readConfigurations() {
        // Fetches the device values first so the getters below return them. setProgress fires each
        // bar's onProgressChanged and refreshes its label, but not onStopTrackingTouch, so loading
        // the bars does not write them back.
        detector.readConfigurations();
        // Device values are 1-based, hence the minus one; for example, sensitivity 10 sets
        // progress 9.
        seekBarSensitivity.setProgress(detector.getSensitivity() - 1);
        seekBarVolume.setProgress(detector.getVolume() - 1);
        toggleButtonThrRef.setChecked(detector.getDetectionMode() == Detector.THR);
        seekBarReflex.setProgress(detector.getReflex() - 1);
        // Integer division, so for example 350 sets progress 3.
        seekBarNoiseReduction.setProgress(detector.getNoiseReduction() / 100);
        if (detector.getFirmwareVersion() == '@') {
            seekBarGroundMineralization.setProgress(detector.getGroundMineralization() - 1);
            // check() fires the group listener, which passes the mode just read back to
            // setGroundBalanceMode.
            radioGroupGroundBalanceMode.check(detector.getGroundBalanceMode() == Detector.AUTOMATIC_GROUND_BALANCE ? R.id.radioButtonAutomaticGroundBalance : R.id.radioButtonManualGroundBalance);
            // On this firmware the interface language follows the detector's setting, and every
            // title set in onCreateView is applied again in the new language.
            Language.setLanguage(getContext(), detector.getLanguage());
            textViewSensitivityTitle.setText(Language.Sensitivity);
            textViewVolumeTitle.setText(Language.Volume);
            textViewNoiseReductionTitle.setText(Language.NoiseReduction);
            buttonGroundBalance.setText(Language.GroundBalance);
            buttonReadConfigurations.setText(Language.ReadConfigurations);
            radioButtonManualGroundBalance.setText(Language.ManualGroundBalance);
            radioButtonAutomaticGroundBalance.setText(Language.AutomaticGroundBalance);
            textViewGroundMineralizationTitle.setText(Language.GroundMineralization);
        }
    }

    public void groundBalance() {
        // Sound is blocked and stopped for the balancing call and allowed again afterwards; if
        // groundBalance throws, sound stays blocked.
        player.allowSound(false);
        player.stopSound();
        detector.groundBalance();
        player.allowSound(true);
    }

    /**
     * Must be set before the ground balance button is used; shared by all instances.
     */
    public static void setPlayer(Player value) {
        player = value;
    }

    /**
     * Must be set before the view is created, since onCreateView reads the firmware version and
     * registers a listener on it.
     */
    public static void setDetector(Detector value) {
        detector = value;
    }
}
