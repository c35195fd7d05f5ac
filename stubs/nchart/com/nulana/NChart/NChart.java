/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

import java.util.ArrayList;
import java.util.List;

public class NChart {
    private final List<NChartSeries> series = new ArrayList<>();
    private final NChartCoordinateSystem cartesianSystem = new NChartCoordinateSystem();
    private final NChartCoordinateSystem polarSystem = new NChartCoordinateSystem();
    private String licenseKey;
    private NChartBrush background;

    /**
     * Settings like this are dropped here; in NChart3D they change how it renders.
     */
    public void setShouldAntialias(boolean value) {
    }

    public void setStreamingMode(boolean value) {
    }

    public void setPointSelectionEnabled(boolean value) {
    }

    public void setIncrementalMinMaxMode(boolean value) {
    }

    public void setDrawIn3D(boolean value) {
    }

    public NChartCoordinateSystem getCartesianSystem() {
        return cartesianSystem;
    }

    public NChartCoordinateSystem getPolarSystem() {
        return polarSystem;
    }

    public void setLicenseKey(String key) {
        licenseKey = key;
    }

    public void setBackground(NChartBrush brush) {
        background = brush;
    }

    public synchronized void addSeries(NChartSeries value) {
        series.add(value);
    }

    public synchronized NChartSeries[] getSeries() {
        return series.toArray(new NChartSeries[0]);
    }

    /**
     * Asks each series' data source for its points.
     */
    public void updateData() {
        for (NChartSeries s : getSeries()) {
            s.points = s.dataSource.points(s);
        }
    }

    public void beginTransaction() {
    }

    public void streamData() {
    }

    public void endTransaction() {
    }
}
