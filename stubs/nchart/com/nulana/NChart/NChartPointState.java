/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

public class NChartPointState {
    private final double x;
    private final double z;
    private volatile double y;
    private volatile NChartBrush brush;

    private NChartPointState(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static NChartPointState PointStateWithXYZ(double x, double y, double z) {
        return new NChartPointState(x, y, z);
    }

    public static NChartPointState PointStateAlignedToXWithXY(double x, double y) {
        return new NChartPointState(x, y, 0);
    }

    public void setIntY(int value) {
        y = value;
    }

    public int getIntY() {
        return (int) y;
    }

    public void setBrush(NChartBrush value) {
        brush = value;
    }

    public NChartBrush getBrush() {
        return brush;
    }
}
