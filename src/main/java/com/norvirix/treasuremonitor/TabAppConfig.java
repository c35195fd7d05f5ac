/*
 * Builds the settings tab, which holds a language spinner, an exit button and a radio group
 * choosing one of three chart types. Tab titles and this tab's labels come from Language and are
 * redrawn whenever a language is picked. On a connected detector with firmware '@', the language
 * is read from and written to the device. The chosen chart type is kept in a static field and
 * written to Chart.dmd by setChartType. Losing the detector connection or pressing Exit ends the
 * process.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;

public class TabAppConfig extends Fragment {

    /**
     * File that holds the chart type as one char at position 0.
     */
    public static final String CHART_FILE = "Chart.dmd";
    public static final int CHART1 = 0;
    public static final int CHART2 = 1;
    public static final int CHART3 = 2;

    /**
     * Static so the radio listener and the static setChartType can reach a context; it holds the
     * context of the view created most recently.
     */
    static Context context;
    Spinner spinnerLanguage;
    Button buttonExit;
    static RadioGroup radioGroupCharts;
    /**
     * Starts at 0 (CHART1) until setChartType runs.
     */
    static int chartType;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so nothing is inflated.
        if(container == null)
            return null;

        context = getContext();

        final RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.tab_app_config_layout, container, false);

        final TabHost tabHost = getActivity().findViewById(android.R.id.tabhost);
        // Tab positions 0, 1 and 2 are labeled charts, control and config.
        TextView tv = tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tv.setText(Language.Charts);
        tv = tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tv.setText(Language.Control);
        tv = tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        tv.setText(Language.Config);

        tv = relativeLayout.findViewById(R.id.textViewLanguageTitle);
        tv.setText(Language.Language);
        RadioButton rb = relativeLayout.findViewById(R.id.radioButtonChart1);
        rb.setText(Language.Chart1);
        rb = relativeLayout.findViewById(R.id.radioButtonChart2);
        rb.setText(Language.Chart2);
        rb = relativeLayout.findViewById(R.id.radioButtonChart3);
        rb.setText(Language.Chart3);

        spinnerLanguage = relativeLayout.findViewById(R.id.spinnerLanguage);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.languages_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(adapter);
        // With firmware '@' on a connected device, the language stored on the device wins over the
        // app setting.
        if(TabGraphics.detector.isConnected() && TabGraphics.detector.getFirmwareVersion() == '@') {
            TabGraphics.detector.readConfigurations();
            spinnerLanguage.setSelection(TabGraphics.detector.getLanguage());
        }
        else
            spinnerLanguage.setSelection(Language.currentLanguage);
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Language.setLanguage(TabAppConfig.this.getContext(), position);
                final TabHost tabHost = getActivity().findViewById(android.R.id.tabhost);
                TextView tv = tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                tv.setText(Language.Charts);
                tv = tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                tv.setText(Language.Control);
                tv = tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
                tv.setText(Language.Config);

                // Looked up through the activity rather than relativeLayout, so these views must
                // already be attached when a selection arrives.
                tv = getActivity().findViewById(R.id.textViewLanguageTitle);
                tv.setText(Language.Language);
                Button button = getActivity().findViewById(R.id.buttonExit);
                button.setText(Language.Exit);

                RadioButton rb = getActivity().findViewById(R.id.radioButtonChart1);
                rb.setText(Language.Chart1);
                rb = getActivity().findViewById(R.id.radioButtonChart2);
                rb.setText(Language.Chart2);
                rb = getActivity().findViewById(R.id.radioButtonChart3);
                rb.setText(Language.Chart3);

                // The new language is written to the device only on firmware '@'.
                if(TabGraphics.detector.getFirmwareVersion() == '@'){
                    TabGraphics.detector.setLanguage((char)position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        buttonExit = relativeLayout.findViewById(R.id.buttonExit);
        buttonExit.setText(Language.Exit);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);
            }
        });

        radioGroupCharts = relativeLayout.findViewById(R.id.radioGroupCharts);
        // Registered before the saved type is checked below, so a check that changes the selection
        // also runs this listener and writes the same type back to Chart.dmd.
        radioGroupCharts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButtonChart1:
                        setChartType(TabAppConfig.context, CHART1);
                        break;
                    case R.id.radioButtonChart2:
                        setChartType(TabAppConfig.context, CHART2);
                        break;
                    // Any other button id falls back to CHART3.
                    default:
                        setChartType(TabAppConfig.context, CHART3);
                        break;
                }

            }
        });

        // Stored values other than CHART1 and CHART2 fall through to the CHART3 button.
        switch (getChartType()){
            case CHART1:
                radioGroupCharts.check(R.id.radioButtonChart1);
                break;
            case CHART2:
                radioGroupCharts.check(R.id.radioButtonChart2);
                break;
            default:
            case CHART3:
                radioGroupCharts.check(R.id.radioButtonChart3);
                break;
        }

        // Ends the whole process when the detector disconnects. A new listener is registered each
        // time this view is created.
        IsConnectedListener isConnectedListener = new IsConnectedListener() {
            @Override
            public void onDisconnect() {
                System.exit(0);
            }
        };

        TabGraphics.detector.registerOnDisconnectListener(isConnectedListener);

        return relativeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up the language stored on the device again each time the tab resumes.
        if(TabGraphics.detector.isConnected() && TabGraphics.detector.getFirmwareVersion() == '@') {
            spinnerLanguage.setSelection(TabGraphics.detector.getLanguage());
        }
    }

    public static int getChartType(){
        return chartType;
    }

    /**
     * Updates memory first and drops any IOException, so a failed write leaves the new type in use
     * for this run but not in the file.
     */
    public static void setChartType(Context context, int type){
        chartType = type;

        try {
            // The type number is cast to a char, so CHART3 is stored as char value 2, not the
            // digit '2'.
            FileWriterReader.writeCharAt(FileWriterReader.getFile(context, CHART_FILE), (char)type, 0, 0);
        } catch (IOException e) {

        }
    }

}
