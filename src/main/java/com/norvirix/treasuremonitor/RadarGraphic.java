/*
 * Plots the last 100 readings of three coil channels as radar series over a bitmap background.
 * variableChanged stores each event's three coil and three voltage readings at the same ring slot
 * and raises atualizarGrafico. The worker thread then copies the three coil buffers into the
 * chart's first three series and streams the chart. points() supplies the starting points and two
 * fixed guide points, and name() labels the data series.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.nulana.NChart.NChartMargin;
import com.nulana.NChart.NChartPoint;
import com.nulana.NChart.NChartPointState;
import com.nulana.NChart.NChartRadarSeries;
import com.nulana.NChart.NChartSeries;
import com.nulana.NChart.NChartSeriesDataSource;
import com.nulana.NChart.NChartSolidColorBrush;
import com.nulana.NChart.NChartTextureBrush;
import com.nulana.NChart.NChartView;

import java.util.ArrayList;

public class RadarGraphic implements NChartSeriesDataSource, VariableListener 
{
	/**
	 * Size of every ring buffer and of series 0-2. The x position of a point is its buffer slot,
	 * so new readings sweep round the radar: event 101 overwrites slot 0.
	 */
	static final int BUFFER_SIZE=100;

	/**
	 * Coil readings by ring slot; these are the only buffers copied into the chart.
	 */
	int[] bobina_0=new int[BUFFER_SIZE];
	int[] bobina_1=new int[BUFFER_SIZE];
	int[] bobina_2=new int[BUFFER_SIZE];	

	/**
	 * Voltage readings, stored in the same slot as the coil readings of the same event.
	 */
	int[] tensao_0=new int[BUFFER_SIZE];
	int[] tensao_1=new int[BUFFER_SIZE];
	int[] tensao_2=new int[BUFFER_SIZE];

	volatile boolean atualizarGrafico;
	/**
	 * Stops the worker thread; see close().
	 */
	volatile boolean close;
	
	/**
	 * Next slot to write; it wraps to 0 before the write once it reaches BUFFER_SIZE.
	 */
	int indexBobina;
	// Assigned after the worker has started, so the worker must see the assignment.
	volatile NChartView mNChartView;
	long timeSinceUpdate;
	
	/**
	 * After each event, the worker copies all three bobina buffers into series 0-2 and streams the
	 * chart. Series 3 and 4 are never rewritten here. It runs until close().
	 */
	Thread threadAtualizarGrafico=new Thread(new Runnable(){
		public void run() {
			while(!close)
			{					
				if(atualizarGrafico)
				{
					atualizarGrafico=false;								
					
					// Series i takes bobina_i; default covers i == 2.
					for(int i=0;i<3;i++)
					{
						NChartPoint[] series=RadarGraphic.this.mNChartView.getChart().getSeries()[i].getPoints();
						
						// series.length is the 100 points made by points(), equal to BUFFER_SIZE,
						// so bobina_x[k] stays in range.
						for(int k=0;k<series.length;k++)
						{						
						
							int valor=0;
							
							switch(i)
							{
								case 0:
								{
									valor=bobina_0[k];
									break;	
								}
								case 1:
								{
									valor=bobina_1[k];
									break;
								}
								default:
									valor=bobina_2[k];
							}							
						
							series[k].getCurrentState().setIntY(valor);
						}						
					}
					
					RadarGraphic.this.mNChartView.getChart().beginTransaction();
					RadarGraphic.this.mNChartView.getChart().streamData();
					RadarGraphic.this.mNChartView.getChart().endTransaction();
				}				
			}
		}
	});	
	

	public RadarGraphic(NChartView mNChartView,Context context)
	{
		threadAtualizarGrafico.start();
		this.mNChartView=mNChartView;
		this.mNChartView.getChart().setShouldAntialias(true);
		// Streaming mode lets the worker change Y values in place and push them with streamData.
		this.mNChartView.getChart().setStreamingMode(true);
		this.mNChartView.getChart().setPointSelectionEnabled(false);
		this.mNChartView.getChart().setIncrementalMinMaxMode(false);
		this.mNChartView.getChart().setDrawIn3D(false);
		this.mNChartView.getChart().getCartesianSystem().setMargin(new NChartMargin(50, 50, 10, 20));
		this.mNChartView.getChart().getPolarSystem().setMargin(new NChartMargin(50, 50, 10, 20));
		this.mNChartView.getChart().setLicenseKey(context.getResources().getText(R.string.NChart3DLicenseKey).toString());


		NChartRadarSeries seriesCan1=new NChartRadarSeries();
		seriesCan1.setDataSource(this);
		seriesCan1.setBrush(new NChartSolidColorBrush(Color.rgb(255, 0, 0)));
		seriesCan1.tag=0;
		
		NChartRadarSeries seriesCan2=new NChartRadarSeries();
		seriesCan2.setDataSource(this);
		seriesCan2.setBrush(new NChartSolidColorBrush(Color.rgb(0, 255, 0)));
		seriesCan2.tag=0;
		
		NChartRadarSeries seriesCapa=new NChartRadarSeries();
		seriesCapa.setDataSource(this);
		seriesCapa.setBrush(new NChartSolidColorBrush(Color.rgb(230, 210, 0)));		
		seriesCapa.tag=0;	
		
		// Two white guide series, each with one fixed point from points().
		NChartRadarSeries seriesGuia1=new NChartRadarSeries();
		seriesGuia1.setDataSource(this);
		seriesGuia1.setBrush(new NChartSolidColorBrush(Color.WHITE));
		seriesGuia1.tag=0;	
		
		NChartRadarSeries seriesGuia2=new NChartRadarSeries();
		seriesGuia2.setDataSource(this);
		seriesGuia2.setBrush(new NChartSolidColorBrush(Color.WHITE));
		seriesGuia2.tag=0;		
		
		// The order of addition sets the indexes: yellow seriesCapa is series 0 and shows
		// bobina_0, green seriesCan2 is 1 with bobina_1, and red seriesCan1 is 2 with bobina_2.
		// The guides are 3 and 4.
		this.mNChartView.getChart().addSeries(seriesCapa);
		this.mNChartView.getChart().addSeries(seriesCan2);
		this.mNChartView.getChart().addSeries(seriesCan1);		
		this.mNChartView.getChart().addSeries(seriesGuia1);
		this.mNChartView.getChart().addSeries(seriesGuia2);


		this.mNChartView.getChart().getCartesianSystem().getXAxis().setHasOffset(true);
		this.mNChartView.getChart().getCartesianSystem().getYAxis().setHasOffset(true);
		this.mNChartView.getChart().getCartesianSystem().getZAxis().setHasOffset(true);

		// The background is a texture decoded from a drawable resource.
		this.mNChartView.getChart().setBackground(new NChartTextureBrush(BitmapFactory.decodeResource(context.getResources(), R.drawable.cacaouro4)));
		
		// Makes the chart call points() for each series, building the arrays the worker later
		// changes in place.
		this.mNChartView.getChart().updateData();
	}	

	@Override
	public void variableChanged(VariableChangedEvent mVarChangedEvent) 
	{
		// After 100 events indexBobina is 100, so the next event is stored in slot 0.
		if(indexBobina>=BUFFER_SIZE)
		{
			indexBobina=0;
		}
		tensao_0[indexBobina]=mVarChangedEvent.mTensao1;
		tensao_1[indexBobina]=mVarChangedEvent.mTensao2;
		tensao_2[indexBobina]=mVarChangedEvent.mTensao3;
		bobina_0[indexBobina]=mVarChangedEvent.mBobina1;
		bobina_1[indexBobina]=mVarChangedEvent.mBobina2;
		bobina_2[indexBobina]=mVarChangedEvent.mBobina3;
		indexBobina++;
		// Raised after all six buffers are written for this event.
		atualizarGrafico=true;
	}
	
	public void onResume()
	{
		mNChartView.onResume();
	}
	
	public void onPause()
	{
		mNChartView.onPause();
	}	

	/**
	 * Ends the worker thread and waits until it has ended.
	 */
	public void close()
	{
		close=true;
		while(threadAtualizarGrafico.isAlive())
		{

		}
	}

	/**
	 * Returns labels for series 0-2 and null for the guide series.
	 */
	@Override
	public String name(NChartSeries series) 
	{
		String result=null;
		
		if(series==mNChartView.getChart().getSeries()[0])
		{
			result="Bobina 0";
		}
		else
		{
			if(series==mNChartView.getChart().getSeries()[1])
			{
				result="Bobina 1";
			}
			else
			{
				if(series==mNChartView.getChart().getSeries()[2])
				{
					result="Bobina 2";
				}				
			}
		}

		return result;
	}

	@Override
	public Bitmap image(NChartSeries series) 
	{
		return null;
	}

	@Override
	public NChartPoint[] points(NChartSeries series) 
	{		
		NChartPoint[] points=null;
		
		// Series 0-2 get 100 points with x as the slot and y as the current buffer value. Series 3
		// gets the single point (100,20), and every other series falls to the last branch with
		// (100,0).
		if(series==mNChartView.getChart().getSeries()[0])
		{
			ArrayList<NChartPoint> pointsArray=new ArrayList<NChartPoint>();				
		
			for(int i=0;i<BUFFER_SIZE;i++)
			{										
				NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(i, bobina_0[i]);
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
			
				for(int i=0;i<BUFFER_SIZE;i++)
				{										
					NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(i, bobina_1[i]);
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
				
					for(int i=0;i<BUFFER_SIZE;i++)
					{										
						NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(i, bobina_2[i]);
						pointsArray.add(new NChartPoint(state, series));
					}
					
					if(pointsArray.size()>0)
					{
						points=pointsArray.toArray(new NChartPoint[pointsArray.size()]);
					}
				}
				else 
				{
					if(series==mNChartView.getChart().getSeries()[3])//Guia 1
					{
						ArrayList<NChartPoint> pointsArray=new ArrayList<NChartPoint>();
						// x is BUFFER_SIZE, one past the last data slot of 99, so each guide point
						// sits apart from the readings.
						NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(BUFFER_SIZE, 20);
						pointsArray.add(new NChartPoint(state, series));
						
						if(pointsArray.size()>0)
						{
							points=pointsArray.toArray(new NChartPoint[pointsArray.size()]);
						}
					}
					else//Guia 2
					{
						ArrayList<NChartPoint> pointsArray=new ArrayList<NChartPoint>();
						NChartPointState state=NChartPointState.PointStateAlignedToXWithXY(BUFFER_SIZE, 0);
						pointsArray.add(new NChartPoint(state, series));
						
						if(pointsArray.size()>0)
						{
							points=pointsArray.toArray(new NChartPoint[pointsArray.size()]);
						}
					}
				}				
			}
		}		

		return points;
	}

	@Override
	public NChartPoint[] extraPoints(NChartSeries series) {
		return null;
	}

}
