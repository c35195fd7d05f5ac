/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NChartView extends View {
    private final NChart chart = new NChart();

    public NChartView(Context context) {
        super(context);
    }

    public NChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NChart getChart() {
        return chart;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
