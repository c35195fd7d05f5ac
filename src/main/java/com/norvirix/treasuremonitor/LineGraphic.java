/*
 * Draws a scrolling 2D line chart of three detector channels and plays a beep while a detection
 * lasts. variableChanged receives each reading and derives the scaled values bobina, pulsado1 and
 * pulsado2. It also starts or stops the sound and raises atualizarGrafico. A worker thread started
 * in the constructor polls that flag, writes the latest values into the next slot of a 200-point
 * ring in series 0-2, and streams the chart. update() and the worker both lock on the thread
 * object and share isUpdating, so a full reload and a stream step do not overlap. close() stops
 * the worker and drops the chart, player and context.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nulana.NChart.NChartLineSeries;
import com.nulana.NChart.NChartLinearGradientBrush;
import com.nulana.NChart.NChartMargin;
import com.nulana.NChart.NChartPoint;
import com.nulana.NChart.NChartPointState;
import com.nulana.NChart.NChartSeries;
import com.nulana.NChart.NChartSeriesDataSource;
import com.nulana.NChart.NChartSolidColorBrush;
import com.nulana.NChart.NChartView;

import java.util.ArrayList;

public class LineGraphic implements NChartSeriesDataSource, VariableListener{

	/**
	 * Point count of series 0-2 and size of the index ring: after slot 199 is written, index is
	 * 200, and the worker resets it to 0 before the next write.
	 */
	public static final int TAMANHO_HISTORICO=200;	

	/**
	 * Latest scaled values set by variableChanged and read by the worker; volatile so the worker
	 * thread sees each new value.
	 */
	volatile int bobina;
	volatile int pulsado1;
	volatile int pulsado2;
	/**
	 * Raised by variableChanged and cleared by the worker when it takes the values. Several events
	 * between two worker passes become a single point holding the latest values.
	 */
	volatile boolean atualizarGrafico;
	volatile Thread threadAtualizarGrafico;
	volatile NChartView mNChartView;
	volatile Player player;
	volatile Context context;
	volatile boolean close=false;	
	/**
	 * Next ring slot to write; only the worker thread reads or changes it.
	 */
	int index;
	volatile boolean isUpdating;
	/**
	 * Defaults to 0, so every plotted value is 0 until setMultiplier is called. With a multiplier
	 * of 3, a raw reading of 40 plots as 120.
	 */
	volatile int mMultiplier;
	volatile boolean isPaused;
	/**
	 * Number of consecutive events with a raw reading above its sensitivity. It is reset to 0 by
	 * any event where no channel is above.
	 */
	volatile int detectionDuration;
	volatile int profundidade;

	public LineGraphic(NChartView mNChartView,Context context)
	{
		this.context=context;
		// The worker starts before mNChartView is assigned below. It only touches the chart after
		// atualizarGrafico is raised, so no event must arrive before the constructor has finished
		// setting up the chart.
		threadAtualizarGrafico =new Thread(new Runnable(){
			public void run() {
				// Polls without sleeping until close() raises close, then clears the flag again on
				// the way out.
				while(!close)
				{
					if(atualizarGrafico)
					{
						atualizarGrafico=false;



						// The wrap happens before the write, so index is always 0-199 when it is
						// used on the points below.
						if(index>=LineGraphic.TAMANHO_HISTORICO) 
						{
							index=0;
						}

						// Series 0-2 are the three coloured lines, added in that order in the
						// constructor. Their 200-point arrays come from points().
						NChartPoint[] seriesBobina=LineGraphic.this.mNChartView.getChart().getSeries()[0].getPoints();
						NChartPoint[] seriesPulsado1=LineGraphic.this.mNChartView.getChart().getSeries()[1].getPoints();
						NChartPoint[] seriesPulsado2=LineGraphic.this.mNChartView.getChart().getSeries()[2].getPoints();

						seriesBobina[index].getCurrentState().setIntY(bobina);
						seriesPulsado1[index].getCurrentState().setIntY(pulsado1);
						seriesPulsado2[index].getCurrentState().setIntY(pulsado2);
						index++;

						// update() holds the same lock, so only one of them checks and sets
						// isUpdating at a time.
						synchronized(threadAtualizarGrafico)
						{
							while(isUpdating)
							{

							}

							isUpdating=true;
							// In streaming mode, streamData inside a transaction redraws the Y
							// values just changed instead of asking points() for new data.
							LineGraphic.this.mNChartView.getChart().beginTransaction();
							LineGraphic.this.mNChartView.getChart().streamData();
							LineGraphic.this.mNChartView.getChart().endTransaction();
							isUpdating=false;
						}

					}					
				}
				close=false;
			}
		});

		threadAtualizarGrafico.start();
		this.mNChartView=mNChartView;
		this.mNChartView.getChart().setShouldAntialias(true);
		// Streaming mode lets the worker change point values in place and call streamData rather
		// than rebuilding every series.
		this.mNChartView.getChart().setStreamingMode(true);
		this.mNChartView.getChart().setPointSelectionEnabled(false);
		this.mNChartView.getChart().setIncrementalMinMaxMode(false);
		this.mNChartView.getChart().setDrawIn3D(false);
		this.mNChartView.getChart().getCartesianSystem().setMargin(new NChartMargin(50, 50, 10, 20));
		this.mNChartView.getChart().getPolarSystem().setMargin(new NChartMargin(50, 50, 10, 20));
		this.mNChartView.getChart().setLicenseKey(context.getResources().getText(R.string.NChart3DLicenseKey).toString());


		NChartLineSeries seriesBobina =new NChartLineSeries();
		seriesBobina.setDataSource(this);
		seriesBobina.setBrush(new NChartSolidColorBrush(Color.rgb(255, 0, 0)));
		seriesBobina.tag=0;

		NChartLineSeries seriesPulsado1 =new NChartLineSeries();
		seriesPulsado1.setDataSource(this);
		seriesPulsado1.setBrush(new NChartSolidColorBrush(Color.rgb(0, 255, 0)));
		seriesPulsado1.tag=0;

		NChartLineSeries seriesPulsado2 =new NChartLineSeries();
		seriesPulsado2.setDataSource(this);
		seriesPulsado2.setBrush(new NChartSolidColorBrush(Color.rgb(0, 0, 255)));
		seriesPulsado2.tag=0;

		// Two fully transparent series whose only points are (0,0) and (0,900), from points().
		// They add those values to the chart's data without drawing a visible line.
		NChartLineSeries serieEspacador1 =new NChartLineSeries();
		serieEspacador1.setDataSource(this);
		serieEspacador1.setBrush(new NChartSolidColorBrush(Color.argb(0, 0, 0, 0)));
		serieEspacador1.tag=0;

		NChartLineSeries serieEspacador2 =new NChartLineSeries();
		serieEspacador2.setDataSource(this);
		serieEspacador2.setBrush(new NChartSolidColorBrush(Color.argb(0,0, 0, 0)));
		serieEspacador2.tag=0;

		// The order of addition gives the series indexes 0-4 that points() and the worker compare
		// against.
		this.mNChartView.getChart().addSeries(seriesBobina);
		this.mNChartView.getChart().addSeries(seriesPulsado1);
		this.mNChartView.getChart().addSeries(seriesPulsado2);
		this.mNChartView.getChart().addSeries(serieEspacador1);
		this.mNChartView.getChart().addSeries(serieEspacador2);


		this.mNChartView.getChart().getCartesianSystem().getXAxis().setHasOffset(true);
		this.mNChartView.getChart().getCartesianSystem().getYAxis().setHasOffset(true);
		this.mNChartView.getChart().getCartesianSystem().getZAxis().setHasOffset(true);

		this.mNChartView.getChart().setBackground(new NChartLinearGradientBrush(Color.rgb(0, 50, 0),Color.rgb(200, 200, 200)));
		this.mNChartView.getChart().getCartesianSystem().setBorderColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getXAxis().setTextColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getYAxis().setTextColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getZAxis().setTextColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getXAlongY().setColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getXAlongZ().setColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getZAlongY().setColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getYAlongZ().setColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getYAlongX().setColor(Color.WHITE);
		this.mNChartView.getChart().getCartesianSystem().getZAlongX().setColor(Color.WHITE);

		// updateData makes the chart call points() for every series, which creates the point
		// arrays the worker later changes in place.
		this.mNChartView.getChart().updateData();
		// The Player built here is handed to other classes through their static setters, so they
		// all control the same sound output.
		player=new Player(context);
		TabRemoteControl.setPlayer(player);
		Detector.setPlayer(player);
		TabsFragmentActivity.setPlayer(player);
	}		

	/**
	 * Stops the sound, signals the worker and spins until it has ended. Only then are the
	 * references cleared, so the worker never finds mNChartView null halfway through a pass.
	 */
	public void close()
	{
		player.stopSound();
		this.close=true;
		while(threadAtualizarGrafico.isAlive())
		{

		}

		context=null;
		threadAtualizarGrafico=null;
		mNChartView=null;
		player=null;
	}

	/**
	 * Asks the chart to reload every series through points(). Because points() returns zero
	 * values, the plotted history goes back to flat lines, while index keeps its position.
	 */
	public void update()
	{
		synchronized(threadAtualizarGrafico)
		{
			while(isUpdating)
			{

			}
			isUpdating=true;
			mNChartView.getChart().updateData();
			isUpdating=false;
		}
	}

	
	/**
	 * Picks the brush for the first point of the given series: a value below 1 keeps color, 1-999
	 * uses color1, and 1000 or more uses color2. For example, 500 gives color1. It then sets that
	 * point's Y to value.
	 */
	public void enhancedChannelUpdate(int value,int color,int color1,int color2,int color3,int color4,NChartPoint[] series)
	{
		if(value>=1)
		{
			if(value<1000)
			{
				color=color1;	
			}else
			{
				color=color2;
			}				
		}		
		series[0].getCurrentState().setBrush(new NChartSolidColorBrush(color));
		series[0].getCurrentState().setIntY(value);
	}
	
	public void setMultiplier(int mMultiplier)
	{
		this.mMultiplier=mMultiplier;
	}
	
	/**
	 * Pausing silences the player at once, and variableChanged ignores every event while paused.
	 */
	public void setPaused(boolean mPaused)
	{
		isPaused=mPaused;
		if(isPaused)
		{
			player.stopSound();
		}
	}
	
	public void variableChanged(VariableChangedEvent mVarChangedEvent) 
	{
		if(!isPaused)
		{
			// Each pulsed channel is how far its reading is above its sensitivity, or 0 otherwise.
			// For example, a reading of 120 with a sensitivity of 100 gives 20, which is then
			// multiplied by mMultiplier.
			int pulsado1=0;
			int pulsado2=0;
				
			if(mVarChangedEvent.mBobina1>mVarChangedEvent.mSensibilidade1)
			{
				pulsado1=mVarChangedEvent.mBobina1-mVarChangedEvent.mSensibilidade1;
			}
			if(mVarChangedEvent.mBobina2>mVarChangedEvent.mSensibilidade2)
			{
				pulsado2=mVarChangedEvent.mBobina2-mVarChangedEvent.mSensibilidade2;
			}				
					

			// The main channel plots 0 when mTensao3 is at or below mOffset and mfiltroSolo is
			// non-zero. Otherwise it plots mBobina3 times the multiplier.
			if((mVarChangedEvent.mTensao3 <=mVarChangedEvent.mOffset)&&(mVarChangedEvent.mfiltroSolo!=0))
			{
				bobina=0;
			}
				else
				{
					bobina=mVarChangedEvent.mBobina3*mMultiplier;
				}

				this.pulsado1=pulsado1*mMultiplier;
				this.pulsado2=pulsado2*mMultiplier;

				// Both pulsed values are forced to 0 if either sensitivity is 0 or
				// mPermitirPulsado is 0.
				if((mVarChangedEvent.mSensibilidade1==0)||(mVarChangedEvent.mSensibilidade2==0))
				{
					this.pulsado1=0;
					this.pulsado2=0;
				}

				if((mVarChangedEvent.mPermitirPulsado==0))
				{
					this.pulsado1=0;
					this.pulsado2=0;
				}

				// Uses the raw readings, not the values zeroed above, so a detection is counted
				// even when the pulsed lines are suppressed.
				if((mVarChangedEvent.mBobina1>mVarChangedEvent.mSensibilidade1)||(mVarChangedEvent.mBobina2>mVarChangedEvent.mSensibilidade2)||(mVarChangedEvent.mBobina3>mVarChangedEvent.mSensibilidade3))
				{
					detectionDuration++;		
					// The beep can start only from the sixth consecutive detecting event, when
					// detectionDuration reaches 6.
					if(detectionDuration>5)
					{
						if(bobina>0)
						{
							// With firmware version '*', both checks are skipped and the beep
							// always plays. With any other version, a non-zero mInhibitSound
							// silences the sound and zeroes all three plotted values. Otherwise, a
							// non-zero mThreshold silences the sound but keeps the values.
							if((TabGraphics.detector.getFirmwareVersion()!='*')&&(mVarChangedEvent.mInhibitSound!=0))
							{
								player.stopSound();
								bobina=0;
								this.pulsado1=0;
								this.pulsado2=0;								
							}
							else
							{
								if((TabGraphics.detector.getFirmwareVersion()!='*')&&(mVarChangedEvent.mThreshold!=0))
								{
									player.stopSound();
								}
								else
								{
									player.playSound(R.raw.bip8);
								}
							}
						}
					}
				}
				else
				{
					// A quiet event restarts the count, so six more detecting events are needed
					// before the next beep.
					detectionDuration=0;
					player.stopSound();
				}
				// Raised only after all three values are final, so the worker never takes a
				// half-updated set.
				atualizarGrafico=true;				
			}
	}
	

	public void onResume()
	{
		mNChartView.onResume();
	}

	public void onPause()
	{
		mNChartView.onPause();
	}

	@Override
	public String name(NChartSeries series) {
		return null;
	}

	@Override
	public Bitmap image(NChartSeries series) {
		return null;
	}

	/**
	 * Series 0-2 each get 200 points at x 0-199 with Y 0, series 3 gets the single point (0,0),
	 * and series 4 gets (0,900). Any other series gets null.
	 */
	@Override
	public NChartPoint[] points(NChartSeries series) 
	{		
		NChartPoint[] points=null;
		// Compares by identity with the chart's own series array, so the index order set in the
		// constructor decides which branch runs.
		if(series==mNChartView.getChart().getSeries()[0])
		{
			ArrayList<NChartPoint> pointsArray=new ArrayList<NChartPoint>();		
			for(int i=0;i<TAMANHO_HISTORICO;i++)
			{								
				NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(i, 0);
				pointsArray.add(new NChartPoint(state, series));
			}
			
			if(pointsArray.size()>0)
			{
				points=pointsArray.toArray(new NChartPoint[pointsArray.size()]);
			}	
		}
		else
		{
			if(series==mNChartView.getChart().getSeries()[1])
			{
				ArrayList<NChartPoint> pointsArray=new ArrayList<NChartPoint>();		
				for(int i=0;i<TAMANHO_HISTORICO;i++)
				{								
					NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(i, 0);
					pointsArray.add(new NChartPoint(state, series));
				}
				
				if(pointsArray.size()>0)
				{
					points=pointsArray.toArray(new NChartPoint[pointsArray.size()]);
				}
			}
			else
			{
				if(series==mNChartView.getChart().getSeries()[2])
				{
					ArrayList<NChartPoint> pointsArray=new ArrayList<NChartPoint>();		
					for(int i=0;i<TAMANHO_HISTORICO;i++)
					{								
						NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(i, 0);
						pointsArray.add(new NChartPoint(state, series));
					}
					
					if(pointsArray.size()>0)
					{
						points=pointsArray.toArray(new NChartPoint[pointsArray.size()]);
					}
				}
				else
				{
					if(series==mNChartView.getChart().getSeries()[3])
					{
						ArrayList<NChartPoint> pointsArray=new ArrayList<NChartPoint>();		
						NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(0, 0);
						pointsArray.add(new NChartPoint(state, series));
						
						if(pointsArray.size()>0)
						{
							points=pointsArray.toArray(new NChartPoint[pointsArray.size()]);
						}
					}
					else
					{
						if(series==mNChartView.getChart().getSeries()[4])
						{
							ArrayList<NChartPoint> pointsArray=new ArrayList<NChartPoint>();		
							NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(0, 900);
							pointsArray.add(new NChartPoint(state, series));
							
							if(pointsArray.size()>0)
							{
								points=pointsArray.toArray(new NChartPoint[pointsArray.size()]);
							}
						}
					}
				}
			}
		}

		return points;
	}

	@Override
	public NChartPoint[] extraPoints(NChartSeries series) 
	{
		return null;
	}
	
		
}
