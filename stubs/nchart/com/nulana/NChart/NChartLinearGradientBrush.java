/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

public class NChartLinearGradientBrush extends NChartBrush {
    /**
     * Both colors are ignored, so this brush holds no colors, unlike the library's linear gradient
     * brush, which paints a gradient from one color to the other.
     */
    public NChartLinearGradientBrush(int from, int to) {
    }
}
