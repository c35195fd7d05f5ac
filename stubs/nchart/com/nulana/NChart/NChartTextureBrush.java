/*
 * Stand-in for the NChart3D chart renderer, which no registry serves: only what the chart classes
 * call. It keeps series, points and their states; it draws nothing.
 */
package com.nulana.NChart;

import android.graphics.Bitmap;

public class NChartTextureBrush extends NChartBrush {
    private final Bitmap bitmap;

    public NChartTextureBrush(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
