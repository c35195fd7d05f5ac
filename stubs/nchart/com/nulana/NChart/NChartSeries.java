/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

public class NChartSeries {
    public int tag;
    NChartSeriesDataSource dataSource;
    volatile NChartPoint[] points;
    private NChartBrush brush;

    public void setDataSource(NChartSeriesDataSource value) {
        dataSource = value;
    }

    public void setBrush(NChartBrush value) {
        brush = value;
    }

    public NChartPoint[] getPoints() {
        return points;
    }
}
