/*
 * Drives a four-column NChart view from detector readings. variableChanged turns each event into a
 * signal strength (bobina) and a depth value (profundidade), plays or stops a beep, and raises a
 * flag. A background thread started in the constructor polls that flag, writes both values into
 * the single points of the first two series, and streams them to the chart. update() and that
 * thread share the chart, kept apart by a lock on the thread object plus the isUpdating flag.
 * close() waits for the thread to end before it drops the view and the player.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nulana.NChart.NChartColumnSeries;
import com.nulana.NChart.NChartLinearGradientBrush;
import com.nulana.NChart.NChartMargin;
import com.nulana.NChart.NChartPoint;
import com.nulana.NChart.NChartPointState;
import com.nulana.NChart.NChartSeries;
import com.nulana.NChart.NChartSeriesDataSource;
import com.nulana.NChart.NChartSolidColorBrush;
import com.nulana.NChart.NChartView;

public class ColumnGraphic implements NChartSeriesDataSource, VariableListener{
	volatile Player player;
	volatile Context context;
	volatile NChartView mNChartView;
	volatile int bobina;
	volatile int profundidade;
	volatile int pulsado1;
	volatile int pulsado2;
	volatile int mMultiplier;
	volatile boolean isPaused;
	volatile boolean isUpdating;
	/**
	 * Counts consecutive events in which at least one coil exceeds its sensitivity; the first
	 * event where none does resets it to 0.
	 */
	volatile int detectionDuration;
	volatile Thread threadAtualizarGrafico;
	/**
	 * Stop request for the background loop; the loop sets it back to false as it exits.
	 */
	volatile boolean close;
	/**
	 * Set by variableChanged and cleared by the thread before it reads the values, so an event
	 * arriving mid-pass causes one more pass rather than being lost.
	 */
	volatile boolean atualizarGrafico;
	
	public ColumnGraphic(final NChartView nChartView, Context context) {
		this.context = context;
		/* background loop that pushes the latest values to the chart whenever they change */
		threadAtualizarGrafico = new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						// Spins without sleeping, checking the flag on every iteration until
						// close() sets close.
						while (!close) {
							if (atualizarGrafico) {
								atualizarGrafico = false;
								// Series 0 is the signal column; its colour and height both come
								// from bobina.
								NChartPoint[] points = mNChartView.getChart().getSeries()[0].getPoints();
								enhancedChannelUpdate(bobina,Color.rgb(0, 128, 0),Color.YELLOW,Color.RED,5,5,points);
								
								// Series 1 is the black depth column, whose height is the
								// profundidade computed in variableChanged.
								points = mNChartView.getChart().getSeries()[1].getPoints();
								points[0].getCurrentState().setIntY(profundidade);
								
								synchronized (threadAtualizarGrafico) {
									while (isUpdating);
									// isUpdating and the lock that update() holds too keep this
									// streaming pass and update() from working on the chart at the
									// same time.
									isUpdating = true;
									mNChartView.getChart().beginTransaction();
									mNChartView.getChart().streamData();
									mNChartView.getChart().endTransaction();
									isUpdating = false;
								}
							}
						}
						close = false;
					}
				});
		// The thread starts before mNChartView is assigned; it only touches the view once
		// atualizarGrafico is set, which only variableChanged does.
		threadAtualizarGrafico.start();
		
		mNChartView = nChartView;
		
		/* try using some chart's options to change the look-n-feel */
		mNChartView.getChart().setShouldAntialias(true);
		mNChartView.getChart().setStreamingMode(true);
		mNChartView.getChart().setPointSelectionEnabled(false);
		mNChartView.getChart().setIncrementalMinMaxMode(false);
		mNChartView.getChart().setDrawIn3D(false);

		/* lets make our chart a bit bigger with more margins */
		mNChartView.getChart().getCartesianSystem().setMargin(new NChartMargin(50f,50f,10f,20f) );
		mNChartView.getChart().getPolarSystem().setMargin(new NChartMargin(50f,50f,10f,20f) );
		
		mNChartView.getChart().setLicenseKey( context.getResources().getText(R.string.NChart3DLicenseKey).toString() );	
		
		// All four series use this object as data source, so points() tells them apart by their
		// position in the chart's series array, in the order they are added below.
		final NChartColumnSeries s1 = new NChartColumnSeries();
		s1.setDataSource(this);
		s1.setBrush(new NChartSolidColorBrush(Color.rgb(0, 128, 0)));
		s1.tag = 0;
		
		final NChartColumnSeries s2 = new NChartColumnSeries();
		s2.setDataSource(this);
		s2.setBrush(new NChartSolidColorBrush(Color.rgb(0, 0, 0)));
		s2.tag = 0;
		
		// Series 2 and 3 get fully transparent brushes (alpha 0) and, in points(), fixed values of
		// 1500 and -1500, so they hold data but are drawn invisible.
		final NChartColumnSeries s3 = new NChartColumnSeries();
		s3.setDataSource(this);
		s3.setBrush(new NChartSolidColorBrush(Color.argb(0, 0, 0, 0)));
		s3.tag = 0;
		
		final NChartColumnSeries s4 = new NChartColumnSeries();
		s4.setDataSource(this);
		s4.setBrush(new NChartSolidColorBrush(Color.argb(0, 0, 0, 0)));
		s4.tag = 0;
			
		mNChartView.getChart().addSeries(s1);
		mNChartView.getChart().addSeries(s2);
		mNChartView.getChart().addSeries(s3);
		mNChartView.getChart().addSeries(s4);
		
		mNChartView.getChart().getCartesianSystem().getXAxis().setHasOffset(true);
		mNChartView.getChart().getCartesianSystem().getYAxis().setHasOffset(true);
		mNChartView.getChart().getCartesianSystem().getZAxis().setHasOffset(true);
		mNChartView.getChart().setBackground(new NChartLinearGradientBrush(Color.rgb(0, 50, 0),Color.rgb(200, 200, 200)));
		mNChartView.getChart().getCartesianSystem().setBorderColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getXAxis().setTextColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getYAxis().setTextColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getZAxis().setTextColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getXAlongY().setColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getXAlongZ().setColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getZAlongY().setColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getYAlongZ().setColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getYAlongX().setColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getZAlongX().setColor(Color.WHITE);
		mNChartView.getChart().getCartesianSystem().getYAxis().setLabelsVisible(false);
		mNChartView.getChart().getCartesianSystem().getXAxis().setLabelsVisible(false);
		
		// Asks the data source for the initial points now that all four series are registered.
		mNChartView.getChart().updateData();
		player = new Player(context);
		
		// The same Player instance is handed to three other classes through static setters.
		TabRemoteControl.setPlayer(player);
		Detector.setPlayer(player);
		TabsFragmentActivity.setPlayer(player);
	}
	
	public void close(){
		player.stopSound();
		close = true;
		while(threadAtualizarGrafico.isAlive());
		player = null;
		context = null;
		threadAtualizarGrafico = null;
		mNChartView = null;
	}


	public void update() {
		// Waits out any streaming pass in progress, so updateData and streamData never run on the
		// chart together.
		synchronized (threadAtualizarGrafico) {
			while (isUpdating);
			isUpdating = true;
			mNChartView.getChart().updateData();
			isUpdating = false;
		}
		
	}
	
	/**
	 * The colour depends on v alone: below 1 uses backColor, 1 to 999 uses midColor, and 1000 or
	 * more uses lowColor. As the thread calls it, v=500 gives yellow and v=1500 gives red.
	 */
	public void enhancedChannelUpdate(int v, int backColor, int midColor, int lowColor, int midThreshold, int lowThreshold, NChartPoint[] points ) {
		int color = 0;
		if (v < 1) {
			color = backColor;
		} else if (v < 1000) {
			color = midColor;
		} else {
			color = lowColor;
		}
		
		points[0].getCurrentState().setBrush( new NChartSolidColorBrush( color ) );
		points[0].getCurrentState().setIntY( v );
	}
	
	public void setMultiplier(int mMultiplier){
		this.mMultiplier = mMultiplier;
	}

	/**
	 * Pausing also silences the player immediately; unpausing leaves the sound to the next event.
	 */
	public void setPaused(boolean paused){
		this.isPaused = paused;
		if (isPaused) {
			player.stopSound();
		}
	}
	
	@Override
	public NChartPoint[] extraPoints(NChartSeries series) {
		return null;
	}

	@Override
	public Bitmap image(NChartSeries series) {
		return null;
	}

	/**
	 * Each series gets one point at X 0. Identity comparison against getSeries() picks its
	 * starting Y: 0 for the two live columns, 1500 and -1500 for the invisible ones, and null for
	 * any other series.
	 */
	@Override
	public NChartPoint[] points(NChartSeries series) {
		
		if (series == mNChartView.getChart().getSeries()[0])
			return new NChartPoint[] { new NChartPoint( NChartPointState.PointStateAlignedToXWithXY(0,0), series) };
			
		else if (series == mNChartView.getChart().getSeries()[1])
			return new NChartPoint[] { new NChartPoint( NChartPointState.PointStateAlignedToXWithXY(0,0), series) };
			
		else if (series == mNChartView.getChart().getSeries()[2])
			return new NChartPoint[] { new NChartPoint( NChartPointState.PointStateAlignedToXWithXY(0,1500), series) };
			
		else if (series == mNChartView.getChart().getSeries()[3])
			return new NChartPoint[] { new NChartPoint( NChartPointState.PointStateAlignedToXWithXY(0,-1500), series) };
			
		return null;

	}

	@Override
	public String name(NChartSeries series) {
		return null;
	}

	public void onResume() {
		mNChartView.onResume();
	}

	public void onPause() {
		mNChartView.onPause();
	}

	@Override
	public void variableChanged(VariableChangedEvent event) {
		// While paused, events are ignored and the chart keeps its last values.
		if (!isPaused) {
			
			// Measures how far each pulsed coil reading exceeds its sensitivity, floored at 0. For
			// example, mBobina1=30 and mSensibilidade1=10 give 20, and with mMultiplier 2 pulsado1
			// becomes 40.
			int min1 = event.mBobina1 > event.mSensibilidade1? event.mBobina1 - event.mSensibilidade1 : 0;
			int min2 = event.mBobina2 > event.mSensibilidade2? event.mBobina2 - event.mSensibilidade2 : 0;
			
			// Coil 3 counts only when mTensao3 exceeds mOffset or mfiltroSolo is 0.
			if (event.mTensao3 > event.mOffset || event.mfiltroSolo == 0) {
				bobina = event.mBobina3 * mMultiplier;
			} else {
				bobina = 0;
			}
			
			pulsado1 = min1 * mMultiplier;
			pulsado2 = min2 * mMultiplier;
			// The pulsed contributions are dropped if either sensitivity is 0 or mPermitirPulsado
			// is 0.
			if ((event.mSensibilidade1 == 0) || (event.mSensibilidade2 == 0) || (event.mPermitirPulsado == 0)) {
				pulsado1 = 0;
				pulsado2 = 0;
			}
			bobina += pulsado1 + pulsado2; 
			
			// The beep starts only on the sixth consecutive over-sensitivity event with bobina
			// positive. Unless the firmware version is '*', a nonzero mInhibitSound silences it
			// and zeroes the values, and a nonzero mThreshold only silences it.
			if (event.mBobina1 > event.mSensibilidade1 || event.mBobina2 > event.mSensibilidade2 || event.mBobina3 > event.mSensibilidade3) {
				detectionDuration++;
				if (detectionDuration > 5 && bobina > 0) {
					if (TabGraphics.detector.getFirmwareVersion()!='*' && event.mInhibitSound!=0) {
						player.stopSound();
						bobina = 0;
						pulsado1 = 0;
						pulsado2 = 0;
					} else if (TabGraphics.detector.getFirmwareVersion()!='*' && event.mThreshold!=0) {
						player.stopSound();
					} else {
						player.playSound(R.raw.bip8);
					}
				}
			}else{
				detectionDuration = 0;
				player.stopSound();
			}
			
			// Depth uses the same coil 3 condition as bobina; a hit from the pulsed coils alone,
			// with no coil 3 reading, is treated as depth 100.
			int prof = (event.mTensao3 > event.mOffset || event.mfiltroSolo == 0)? event.mBobina3:0;
			if ((pulsado1>0 || pulsado2>0) && prof == 0) {
				prof = 100;
			}
			profundidade = prof;
			// Clamps prof to 100, maps it to -(100-prof), caps that at -5, then scales by 20. Thus
			// prof 70 gives -600, prof 100 gives -100, and prof 1 gives -1980.
			if (profundidade > 0) {
				if (profundidade > 100) {
					profundidade = 100;
				}
				profundidade = -(100 - profundidade); //invertendo
				if (profundidade >-5) {
					profundidade = -5;
				}
				profundidade = profundidade * 20;
				// With firmware version '@' and mInhibitSound equal to 1, the depth column is
				// flattened to 0.
				if (TabGraphics.detector.getFirmwareVersion() =='@' && event.mInhibitSound == 1) {
					profundidade = 0;
				}
			}
			
			// Only signals the background thread, which performs the chart update.
			atualizarGrafico = true;
		}
	}

}
