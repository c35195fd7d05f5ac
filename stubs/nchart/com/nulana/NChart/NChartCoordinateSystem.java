/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

public class NChartCoordinateSystem {
    private final NChartAxis xAxis = new NChartAxis();
    private final NChartAxis yAxis = new NChartAxis();
    private final NChartAxis zAxis = new NChartAxis();
    private final NChartAxisGrid grid = new NChartAxisGrid();

    public void setMargin(NChartMargin margin) {
    }

    public void setBorderColor(int color) {
    }

    public NChartAxis getXAxis() {
        return xAxis;
    }

    public NChartAxis getYAxis() {
        return yAxis;
    }

    public NChartAxis getZAxis() {
        return zAxis;
    }

    /**
     * All six getters share one grid here; NChart3D gives each plane its own.
     */
    public NChartAxisGrid getXAlongY() {
        return grid;
    }

    public NChartAxisGrid getXAlongZ() {
        return grid;
    }

    public NChartAxisGrid getYAlongX() {
        return grid;
    }

    public NChartAxisGrid getYAlongZ() {
        return grid;
    }

    public NChartAxisGrid getZAlongX() {
        return grid;
    }

    public NChartAxisGrid getZAlongY() {
        return grid;
    }
}
