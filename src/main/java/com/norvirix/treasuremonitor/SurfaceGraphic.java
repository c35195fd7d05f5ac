/*
 * Draws a detector's readings as a 3D chart of four surface series and beeps on sustained
 * detections. variableChanged takes each reading, derives a signal value (bobina) and a scaled
 * depth (profundidade) into shared volatile fields, and raises atualizarGrafico. A background
 * thread started in the constructor polls that flag, recolors and lifts points of series 0 and 1,
 * and streams the change to the chart. The chart gets its starting points from points(), which
 * tells the series apart only by their position in the chart, so the four addSeries calls must
 * stay in order. update() and the drawing thread share one lock and the isUpdating flag, and
 * close() stops the thread before dropping references.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nulana.NChart.NChartBrush;
import com.nulana.NChart.NChartLinearGradientBrush;
import com.nulana.NChart.NChartMargin;
import com.nulana.NChart.NChartPoint;
import com.nulana.NChart.NChartPointState;
import com.nulana.NChart.NChartSeries;
import com.nulana.NChart.NChartSeriesDataSource;
import com.nulana.NChart.NChartSolidColorBrush;
import com.nulana.NChart.NChartSurfaceSeries;
import com.nulana.NChart.NChartView;

import java.util.ArrayList;

/**
 * Series 0 and 1 are 5 by 5 grids whose point index is i*5+j for X i and Z j, so index 12 is the
 * center and the hard-coded border tables list indices in that layout.
 */
public class SurfaceGraphic implements NChartSeriesDataSource, VariableListener {

    volatile NChartView mNChartView;
    volatile Thread threadAtualizarGrafico;
    volatile Context context;
    volatile boolean atualizarGrafico;
    /**
     * Signal value from variableChanged: channel 3 times mMultiplier plus the pulsed parts. It
     * sets the color and height of series 0's center point.
     */
    volatile int bobina;
    /**
     * Defaults to 0 until setMultiplier runs, so every scaled value stays 0 until then.
     */
    volatile int mMultiplier;
    volatile boolean isUpdating;
    volatile boolean close;
    volatile Player player;
    volatile int detectionDuration;
    /**
     * Scaled excess of channels 1 and 2 over their sensitivities, zeroed when pulsed mode is off
     * or either sensitivity is 0.
     */
    volatile int pulsado1, pulsado2;
    /**
     * Next cell written by updateChannelWithHistory; wraps back to 0.
     */
    volatile int currentIndex;
    volatile boolean isPaused;
    /**
     * Height for series 1: either 0 or, after scaling in variableChanged, in the range -1980 to
     * -100.
     */
    volatile int profundidade;

    /**
     * Shared brushes for series 1: red marks visible cells, and the alpha-0 brush hides them.
     */
    final NChartBrush coloredBrush = new NChartSolidColorBrush(Color.rgb(255, 0, 0));
    final NChartBrush invisibleBrush = new NChartSolidColorBrush(Color.argb(0, 0, 0, 0));

    public SurfaceGraphic(NChartView chartView, Context context){
        this.context = context;

        // Polls atualizarGrafico in a tight loop with no sleep. Each raised flag yields at most
        // one redraw, so readings that arrive between two passes collapse into the latest values.
        threadAtualizarGrafico = new Thread(new Runnable()
        {
            public void run()
            {
                while (!close) {
                    if (atualizarGrafico) {
                        // Cleared before bobina and profundidade are read, so a reading that lands
                        // during this pass raises the flag again and gets its own pass.
                        atualizarGrafico = false;
                        NChartPoint[] points = mNChartView.getChart().getSeries()[0].getPoints();

                        // Series 0's center goes green, yellow or red at bobina thresholds 1 and
                        // 1000, and is lifted to bobina.
                        enhancedChannelUpdate(bobina, Color.rgb(0, 128, 0), Color.YELLOW, Color.RED, 5, 5, points);

                        points = mNChartView.getChart().getSeries()[1].getPoints();
                        // Read once, so every point and the size choice use the same value while
                        // variableChanged may keep writing the field.
                        int depthY = profundidade;
                        for (NChartPoint p : points) {
                            NChartPointState state = p.getCurrentState();
                            state.setIntY(depthY );
                        }

                        // Example: raw depth 30 maps to -1400, above -1500, so the center and its
                        // ring of eight show. Raw depth 25 maps to exactly -1500, so only the
                        // center shows. A depth of 0 also shows the 3 by 3 block.
                        if (depthY > -1500)
                            adjustSize(points, 2);
                        else
                            adjustSize(points, 1);

                        // Holds the same lock as update(), so only one of them checks and sets
                        // isUpdating at a time.
                        synchronized (threadAtualizarGrafico) {
                            // spin until no other update is in progress
                            while (isUpdating){ ; }
                            isUpdating = true;
                            mNChartView.getChart().beginTransaction();
                            // Wrapped in a transaction so the point-state changes made above go to
                            // the chart as one streamed update.
                            mNChartView.getChart().streamData();
                            mNChartView.getChart().endTransaction();
                            isUpdating = false;
                        }
                    }
                }
                // Leaves the flag false once the loop has ended; close() waits until the thread is
                // no longer alive.
                close =false;
            }
        });
        threadAtualizarGrafico.start();

        mNChartView = chartView;
        mNChartView.getChart().setShouldAntialias(true);
        mNChartView.getChart().setStreamingMode(true);
        mNChartView.getChart().setPointSelectionEnabled(false);
        mNChartView.getChart().setIncrementalMinMaxMode(false);
        mNChartView.getChart().setDrawIn3D(true);
        mNChartView.getChart().getCartesianSystem().setMargin(new NChartMargin(50,50,10,20));
        mNChartView.getChart().getPolarSystem().setMargin(new NChartMargin(50,50,10,20));
        mNChartView.getChart().setLicenseKey(context.getResources().getText(R.string.NChart3DLicenseKey).toString());

        // All four series use this object as data source and share tag 0, so points() can tell
        // them apart only by their index in the chart, which comes from the addSeries order below.
        NChartSurfaceSeries channel1bobina = new NChartSurfaceSeries();
        channel1bobina.setDataSource(this);
        channel1bobina.setBrush(new NChartSolidColorBrush(Color.rgb(0,128,0)));
        channel1bobina.tag = 0;
        NChartSurfaceSeries channel1sensibilidade = new NChartSurfaceSeries();
        channel1sensibilidade.setDataSource(this);
        channel1sensibilidade.setBrush(new NChartSolidColorBrush(Color.rgb(255,0,0)));
        channel1sensibilidade.tag = 0;

        NChartSurfaceSeries channel2bobina = new NChartSurfaceSeries();
        channel2bobina.setDataSource(this);
        channel2bobina.setBrush(new NChartSolidColorBrush(Color.GREEN));
        channel2bobina.tag = 0;
        NChartSurfaceSeries channel2sensibilidade = new NChartSurfaceSeries();
        channel2sensibilidade.setDataSource(this);
        channel2sensibilidade.setBrush(new NChartSolidColorBrush(Color.GREEN));
        channel2sensibilidade.tag = 0;

        // Indices 0 to 3 given here must match the branches in points() and the indices the
        // drawing thread reads.
        mNChartView.getChart().addSeries(channel1bobina);
        mNChartView.getChart().addSeries(channel1sensibilidade);

        mNChartView.getChart().addSeries(channel2bobina);
        mNChartView.getChart().addSeries(channel2sensibilidade);

        mNChartView.getChart().getCartesianSystem().getXAxis().setHasOffset(true);
        mNChartView.getChart().getCartesianSystem().getYAxis().setHasOffset(true);
        mNChartView.getChart().getCartesianSystem().getZAxis().setHasOffset(true);
        mNChartView.getChart().setBackground(new NChartLinearGradientBrush(Color.rgb(0,50,0), Color.rgb(200,200,200)));
        mNChartView.getChart().getCartesianSystem().setBorderColor(Color.WHITE);

        //XAxis Labels
        mNChartView.getChart().getCartesianSystem().getXAxis().setTextColor(Color.WHITE);
        //YAxis Labels
        mNChartView.getChart().getCartesianSystem().getYAxis().setTextColor(Color.WHITE);

        //ZAxis Labels
        mNChartView.getChart().getCartesianSystem().getZAxis().setTextColor(Color.WHITE);

        //XAlongY
        mNChartView.getChart().getCartesianSystem().getXAlongY().setColor(Color.WHITE);
        mNChartView.getChart().getCartesianSystem().getXAlongZ().setColor(Color.WHITE);
        mNChartView.getChart().getCartesianSystem().getZAlongY().setColor(Color.WHITE);
        mNChartView.getChart().getCartesianSystem().getYAlongZ().setColor(Color.WHITE);
        mNChartView.getChart().getCartesianSystem().getYAlongX().setColor(Color.WHITE);
        mNChartView.getChart().getCartesianSystem().getZAlongX().setColor(Color.WHITE);

        // First full load, which builds every series' points through points().
        mNChartView.getChart().updateData();

        // The same Player goes to three other classes through static setters, so they share this
        // instance; close() clears only this class's reference.
        player = new Player(context);
        TabRemoteControl.setPlayer(player);
        Detector.setPlayer(player);
        TabsFragmentActivity.setPlayer(player);
    }

    /**
     * Stops sound, then busy-waits until the drawing thread sees close and ends. Only after that
     * does it clear the chart and context the thread reads, so a pass in progress still has them.
     */
    public void close(){
        player.stopSound();
        close = true;
        while(threadAtualizarGrafico.isAlive());
        context = null;
        threadAtualizarGrafico = null;
        mNChartView =null;
        player = null;
    }

    /**
     * Unlike the thread's streamData(), updateData() replaces the points with fresh ones from
     * points(), so colors and heights set by earlier passes start over.
     */
    public void update(){
        // Full reload through the data source. It holds the same lock and waits on the same
        // isUpdating guard as the drawing thread.
        synchronized(threadAtualizarGrafico) {
            while (isUpdating){ ; }
            isUpdating = true;
            mNChartView.getChart().updateData();
            isUpdating = false;
        }
    }

    /**
     * Hides the 16 perimeter cells of a 5 by 5 grid by giving them the transparent brush. It is
     * applied once to series 1's new points.
     */
    public void removeOuterBorder(NChartPoint[] points){
        // Indices i*5+j of the first and last X column and of the first and last Z row, 16 in all.
        final int[] OUTER_BORDER = { 0, 5, 10, 15, 20, 1, 21, 2,22, 3,23, 4,9, 14,19, 24 }; //outer border
        for(int index: OUTER_BORDER){
            NChartPointState state = points[index].getCurrentState();
            state.setBrush(invisibleBrush);
        }
    }

    /**
     * Size 1 shows only the center, 2 adds the ring of eight around it, and 3 adds the 16-cell
     * perimeter; any other size leaves the brushes unchanged. Each valid call sets all 25 cells,
     * so shrinking hides cells shown earlier.
     */
    public void adjustSize(NChartPoint[] points, int size){
        if(size <= 0 || size > 3)
            return;

        final int[] OUTER_BORDER2 = { 0, 5, 10, 15, 20, 1, 21, 2,22, 3,23, 4,9, 14,19, 24 }; //borda externa
        final int[] INNER_BORDER2 = { 6, 11, 16, 7, 17, 8, 13, 18}; //borda interna
        // Center index 12 for the 5 by 5 grid. INNER_BORDER2 holds the same cells
        // getContornoCentroQuadrado(5, 5, 1) returns.
        int centroQuadrado = getCentroQuadrado(5, 5, 1);

        points[centroQuadrado].getCurrentState().setBrush(coloredBrush);

        NChartBrush brush2 = size > 1 ? coloredBrush : invisibleBrush;
        for(int index: INNER_BORDER2){
            NChartPointState state = points[index].getCurrentState();
            state.setBrush(brush2);
        }
        NChartBrush brush = size > 2 ? coloredBrush : invisibleBrush;
        for(int index: OUTER_BORDER2){
            NChartPointState state = points[index].getCurrentState();
            state.setBrush(brush);
        }
    }

    /**
     * Colors the center by mBobina below 1, below 1000, or above. The ring gets lowerColor only
     * when the center is lowerColor and upperColor otherwise, and only the center is lifted. With
     * the thread's colors: 0 gives all green, 500 all yellow, and 1500 a red center on a yellow
     * ring.
     */
    public void enhancedChannelUpdate(int mBobina, int lowerColor, int upperColor, int top, int columns, int rows, NChartPoint[] points){
        int bobinaColor = lowerColor;
        if(mBobina < 1)
            bobinaColor = lowerColor;
        else if (mBobina < 1000)
            bobinaColor = upperColor;
        else
            bobinaColor = top;

        final int centroQuadrado = getCentroQuadrado(columns, rows, 1);
        NChartPointState state = points[centroQuadrado].getCurrentState();
        NChartBrush filledBrush = new NChartSolidColorBrush(bobinaColor);
        state.setBrush(filledBrush);

        final int[] INNER_BORDER = getContornoCentroQuadrado(columns, rows,1);
        final NChartBrush brush = bobinaColor == lowerColor ? new NChartSolidColorBrush(lowerColor) : new NChartSolidColorBrush(upperColor);
        for(int index: INNER_BORDER){
            NChartPointState borderState = points[index].getCurrentState();
            borderState.setBrush(brush);
        }
        state.setIntY(mBobina);
    }

    /**
     * Same scheme as enhancedChannelUpdate, but the upper band starts at 100 and rowIndex picks
     * which center getCentroQuadrado returns.
     */
    public void updateChannel(int mBobina, int lowerColor, int upperColor, int top, int columns, int rows, int rowIndex, NChartPoint[] points){
        int bobinaColor;
        if(mBobina < 1)
            bobinaColor = lowerColor;
        else if (mBobina < 100)
            bobinaColor = upperColor;
        else
            bobinaColor = top;

        final int centroQuadrado = getCentroQuadrado(columns, rows, rowIndex);
        NChartPointState  state = points[centroQuadrado].getCurrentState();
        NChartBrush filledBrush = new NChartSolidColorBrush(bobinaColor);
        state.setBrush(filledBrush);

        int[] INNER_BORDER = getContornoCentroQuadrado(columns, rows,rowIndex);
        if(bobinaColor != lowerColor){
            final NChartBrush brush = new NChartSolidColorBrush(upperColor);
            for(int index: INNER_BORDER){
                points[index].getCurrentState().setBrush(brush);
            }
        }
        else{
            final NChartBrush brush = new NChartSolidColorBrush(lowerColor);
            for(int index: INNER_BORDER){
                points[index].getCurrentState().setBrush(brush);
            }
        }
        state.setIntY(mBobina);
    }

    /**
     * Writes each reading into the next cell in index order instead of the center, so the grid
     * holds the last columns*rows readings. With 5 by 5, calls 1 to 25 fill cells 0 to 24 and the
     * 26th wraps back to cell 0. The color thresholds are 1 and 1000.
     */
    public void updateChannelWithHistory(int mBobina, int lowerColor, int upperColor, int top, int columns, int rows, NChartPoint[] points){

        if(currentIndex >= columns*rows)
            currentIndex = 0;

        int bobinaColor = lowerColor;
        if(mBobina < 1)
            bobinaColor = lowerColor;
        else if (mBobina < 1000)
            bobinaColor = upperColor;
        else
            bobinaColor = top;

        NChartPointState state = points[currentIndex].getCurrentState();
        NChartBrush filledBrush = new NChartSolidColorBrush(bobinaColor);
        state.setBrush(filledBrush);
        state.setIntY(mBobina);
        currentIndex++;

    }


    /**
     * Middle index of a columns*rows grid, (5*5-1)/2 = 12 for 5 by 5. rowIndex 0 moves back by
     * columns+2*rows, and any value other than 0 or 1 moves forward by the same amount.
     */
    public int getCentroQuadrado(int columns, int rows, int rowIndex){
        int ANCHORPOINT = (columns*rows-1)/2;
        switch(rowIndex){
            case 0: return ANCHORPOINT -(columns+2*rows);
            case 1: return ANCHORPOINT ;
            default: return ANCHORPOINT + columns+2*rows;
        }
    }

    /**
     * Returns the eight neighbours of that center in the order NW, N, NE, E, SE, S, SW, W,
     * stepping by rows between grid lines. For 5 by 5 with rowIndex 1 that is 6, 7, 8, 13, 18, 17,
     * 16, 11.
     */
    public int[] getContornoCentroQuadrado(int columns, int rows, int rowIndex) {
        int[] INNER_BORDER = new int[8];
        int centroQuadrado = getCentroQuadrado(columns, rows, rowIndex);
        int w = centroQuadrado - 1;
        int nw = centroQuadrado - rows - 1;
        int n = centroQuadrado - rows;
        int ne = centroQuadrado - rows + 1;
        int e = centroQuadrado + 1;
        int se = centroQuadrado + rows + 1;
        int s = centroQuadrado + rows;
        int sw = centroQuadrado + rows - 1;

        INNER_BORDER[0] = nw;
        INNER_BORDER[1] = n;
        INNER_BORDER[2] = ne;
        INNER_BORDER[3] = e;
        INNER_BORDER[4] = se;
        INNER_BORDER[5] = s;
        INNER_BORDER[6] = sw;
        INNER_BORDER[7] = w;

        return INNER_BORDER;
    }

    /**
     * Scales every channel value in variableChanged.
     */
    public void setMultiplier(int multiplier){
        mMultiplier = multiplier;
    }

    /**
     * Pausing silences the player at once, because variableChanged ignores events while paused and
     * so would not stop it.
     */
    public void setPaused(boolean b){
        isPaused = b;
        if(isPaused)
            player.stopSound();
    }

    @Override
    public void variableChanged(VariableChangedEvent variableChangedEvent) {
        if(!isPaused) {
            int diff1 = variableChangedEvent.mBobina1 > variableChangedEvent.mSensibilidade1 ?
                    variableChangedEvent.mBobina1 - variableChangedEvent.mSensibilidade1 : 0;
            int diff2 = variableChangedEvent.mBobina2 > variableChangedEvent.mSensibilidade2 ?
                    variableChangedEvent.mBobina2 - variableChangedEvent.mSensibilidade2 : 0;
            // Channel 3 counts only when mTensao3 exceeds mOffset or mfiltroSolo is 0.
            bobina = variableChangedEvent.mTensao3 > variableChangedEvent.mOffset || variableChangedEvent.mfiltroSolo == 0 ?
                    variableChangedEvent.mBobina3 * mMultiplier : 0;
            // Example: mBobina1 120 and mSensibilidade1 100 with multiplier 3 give pulsado1 = 20 *
            // 3 = 60.
            pulsado1 = diff1 * mMultiplier;
            pulsado2 = diff2 * mMultiplier;
            if(variableChangedEvent.mSensibilidade1 == 0 || variableChangedEvent.mSensibilidade2 == 0 ||
                    variableChangedEvent.mPermitirPulsado == 0){
                pulsado1 = 0;
                pulsado2 = 0;
            }
            // Example: mBobina3 10 and pulsed excesses 20 and 0 with multiplier 3 give 30 + 60 + 0
            // = 90.
            bobina += (pulsado1 + pulsado2);

            // On firmware '@' with a threshold set, totals below two multiplier steps are
            // dropped to 0.
            if(TabGraphics.detector.getFirmwareVersion() == '@' && variableChangedEvent.mThreshold > 0 && bobina < 2 * mMultiplier)
                bobina = 0;

            // Any of the three channels over its own sensitivity counts here, even when the gating
            // above has left bobina at 0.
            if (variableChangedEvent.mBobina1 > variableChangedEvent.mSensibilidade1 || variableChangedEvent.mBobina2 > variableChangedEvent.mSensibilidade2
                    || variableChangedEvent.mBobina3 > variableChangedEvent.mSensibilidade3) {
                detectionDuration++;
                // Sound can start only from the sixth consecutive reading over sensitivity. One
                // reading below resets the count and stops sound, and with bobina at 0 the player
                // is left as it is.
                if (detectionDuration > 5) {
                    if(bobina > 0) {
                        // Firmware '*' skips both the inhibit and threshold checks and
                        // always beeps here.
                        if(TabGraphics.detector.getFirmwareVersion() != '*' && variableChangedEvent.mInhibitSound != 0) {
                            // Inhibit also zeroes the values that drive the chart, and clearing
                            // pulsado1 and pulsado2 keeps the depth fallback to 100 below from
                            // firing.
                            player.stopSound();
                            bobina = 0;
                            pulsado1 = 0;
                            pulsado2 = 0;
                        }
                        else if(TabGraphics.detector.getFirmwareVersion() != '*' && variableChangedEvent.mThreshold != 0){
                            player.stopSound();
                        }
                        else
                            player.playSound(R.raw.bip8);
                    }
                }
            } else {
                detectionDuration = 0;
                player.stopSound();
            }

            // Raw depth is channel 3 under the same gating as bobina. With firmware '@' and a
            // threshold, values below 2 are also dropped.
            profundidade = (variableChangedEvent.mTensao3 > variableChangedEvent.mOffset || variableChangedEvent.mfiltroSolo == 0)
                    && (variableChangedEvent.mThreshold <= 0 || TabGraphics.detector.getFirmwareVersion() != '@'
                    || variableChangedEvent.mBobina3 >= 2) ?
                    variableChangedEvent.mBobina3 : 0;
            if((pulsado1 > 0 || pulsado2 > 0) && profundidade == 0)
                profundidade = 100; //pulsed channels active without a depth reading

            // Example: raw 30 becomes -(100 - 30) = -70, stays below -5, and times 20 gives -1400.
            // Raw 100 becomes 0, is raised to -5, and gives -100. Raw 1 gives -1980. A value of 0
            // is left at 0.
            if(profundidade > 0){
                if (profundidade > 100) {
                    profundidade = 100;
                }
                profundidade = -(100 - profundidade);
                if (profundidade > -5) {
                    profundidade = -5;
                }
                profundidade *= 20;
            }
            // Set last, so the drawing thread sees bobina and profundidade only after both are
            // final.
            atualizarGrafico = true;
        }
    }

    /**
     * Passes the host's lifecycle on to the chart view.
     */
    public void onResume() {

        mNChartView.onResume();

    }

    public void onPause() {

        mNChartView.onPause();

    }

    /*
     * NChartSeriesDataSource  method implementations.
     */

    @Override
    public Bitmap image(NChartSeries series)
    {
        // No image, name or extra points are supplied for any series.
        return null;
    }

    @Override
    public String name(NChartSeries series)
    {
        return null;
    }


    @Override
    public NChartPoint[] extraPoints(NChartSeries series)
    {
        return null;
    }

    /**
     * Builds each series' starting points, matched by identity against the chart's series array.
     * Series 0 is a 5 by 5 grid at Y 0, series 1 the same grid at Y -5 with its perimeter hidden,
     * and series 2 and 3 a single point at Y 1500 and -1500. Any other series gets null.
     */
    @Override
    public NChartPoint[] points(NChartSeries series)
    {

        if(series == mNChartView.getChart().getSeries()[0]) {
            ArrayList<NChartPoint> pnts = new ArrayList<NChartPoint>();
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    // Point index comes out as i*5+j, which the border tables and center index 12
                    // rely on.
                    NChartPoint point = new NChartPoint(NChartPointState.PointStateWithXYZ(i, 0.0d, j), series);
                    pnts.add(point);
                }
            }
            return pnts.size() > 0 ? pnts.toArray(new NChartPoint[pnts.size()]) : null;
        }
        if(series == mNChartView.getChart().getSeries()[1]) {
            ArrayList<NChartPoint> pnts = new ArrayList<NChartPoint>();
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    NChartPoint point = new NChartPoint(NChartPointState.PointStateWithXYZ(i, -5.0, j), series);
                    pnts.add(point);
                }
            }
            NChartPoint[] points =  pnts.size() > 0 ? pnts.toArray(new NChartPoint[pnts.size()]) : null;
            // Only the initial points have the perimeter hidden here; adjustSize with size 1 or 2
            // hides it again on every pass.
            removeOuterBorder(points);
            return points;
        }
        if(series == mNChartView.getChart().getSeries()[2]) {
            NChartPoint[] points = new NChartPoint[1];

            // Lone fixed points on series the drawing thread never touches.
            NChartPointState state = NChartPointState.PointStateWithXYZ(0, 1500, 0);
            NChartPoint point = new NChartPoint(state, series);

            points[0] = point;
            return points;
        }
        if(series == mNChartView.getChart().getSeries()[3]) {
            NChartPoint[] points = new NChartPoint[1];

            NChartPointState state = NChartPointState.PointStateWithXYZ(0, -1500, 0);
            NChartPoint point = new NChartPoint(state, series);

            points[0] = point;
            return points;
        }
        return null;
    }

}
