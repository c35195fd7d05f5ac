/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

import android.graphics.Bitmap;

public interface NChartSeriesDataSource {
    NChartPoint[] points(NChartSeries series);

    NChartPoint[] extraPoints(NChartSeries series);

    String name(NChartSeries series);

    Bitmap image(NChartSeries series);
}
