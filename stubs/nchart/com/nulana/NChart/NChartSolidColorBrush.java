/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

public class NChartSolidColorBrush extends NChartBrush {
    private final int color;

    public NChartSolidColorBrush(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
