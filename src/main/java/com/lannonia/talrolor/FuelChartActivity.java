/*
 * Shows one vehicle's fuel level for a single calendar day as a line chart, for one of two tanks
 * at a time. initUI wires the tank and day buttons, and each of them changes the shared tank index
 * or the day window before calling setupChart. setupChart fetches the day's readings on a
 * background thread and posts the drawing back to the chart's UI thread. A load counter makes sure
 * that only the most recently requested load is drawn. Points are plotted as percent against
 * minutes since the first reading, and the axis labels turn them back into clock times and liters.
 */
package com.lannonia.talrolor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.lannonia.model.ChartReportItem;
import com.talrolor.network.tasks.graphics.GraphicsApiConnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({ "ResultOfMethodCallIgnored", "Convert2Lambda" })
public class FuelChartActivity extends BaseActivity {
	// Replaced in onCreate by the "vehicleId" intent extra, which is null when the extra is
	// absent; it is passed unchanged to the data fetch.
	private String vehicleId = "";
	// 0 selects the first tank and 1 the second; it is read when results are drawn, not when they
	// are requested.
	private int fuelTankNo = 0;



	// Together with dateEndCal this bounds the shown day, from 00:00:01 to 23:59:59 after initUI
	// runs; the day buttons move both by the same amount.
	private Calendar dateStartCal;
	private Calendar dateEndCal;
	private Button endDateBtn;
	private Button startDateBtn;
	// A fixed 24-hour step in milliseconds, not a calendar-day add.
	private final long dayInMillis = DateUtils.DAY_IN_MILLIS;

	// Shared by the date hint and the no-future message, so that each new toast cancels the one
	// before instead of queueing behind it.
	private Toast currentToast;

	// Counts the loads, so only the latest one is shown.
	private int loads = 0;



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fuel_chart);
        
    this.vehicleId = getIntent().getStringExtra("vehicleId");
    
    // Both calendars must exist before initUI, which writes into dateStartCal and then starts the
    // first load.
    dateStartCal = Calendar.getInstance();
    dateEndCal = Calendar.getInstance();
    
    initUI();       
    initMechanics();
    
  }
  
  
  @Override
  public void initUI() {
	  	// Switching tanks refetches the whole day rather than reusing the last result.
	  	findViewById(R.id.fueltank1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fuelTankNo = 0;
				setupChart();
			}
	  	});

		findViewById(R.id.fueltank2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fuelTankNo = 1;
				setupChart();
			}
		});
		startDateBtn = findViewById(R.id.startDate);
		endDateBtn = findViewById(R.id.endDate);

		// Today from 00:00:01 to 23:59:59.
		dateStartCal.setTime(new Date());
		dateStartCal.set(Calendar.HOUR_OF_DAY, 0);
		dateStartCal.set(Calendar.MINUTE, 0);
		dateStartCal.set(Calendar.SECOND, 1);

		dateEndCal = Calendar.getInstance();
		dateEndCal.setTime(new Date());
		dateEndCal.set(Calendar.HOUR_OF_DAY, 23);
		dateEndCal.set(Calendar.MINUTE, 59);
		dateEndCal.set(Calendar.SECOND, 59);

		startDateBtn.setText(R.string.previous_day);
		endDateBtn.setText(R.string.next_day);

		startDateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back has no lower limit; both bounds shift so the window stays one day
				// long.
				dateStartCal.setTimeInMillis(dateStartCal.getTimeInMillis()-dayInMillis);
				dateEndCal.setTimeInMillis(dateEndCal.getTimeInMillis()-dayInMillis);
				setupChart();

			}

		});
		endDateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long newEndTime = dateEndCal.getTimeInMillis()+dayInMillis;
				long newStartTime = dateStartCal.getTimeInMillis()+dayInMillis;
				// Only the new start is checked: on today, start+1 day is tomorrow 00:00:01, which
				// is later than now, so the toast shows and nothing changes; from yesterday, the
				// new start is today 00:00:01, which is allowed.
				if(newStartTime>System.currentTimeMillis()){
					if (currentToast!=null) currentToast.cancel();
			        currentToast = Toast.makeText(getBaseContext(), R.string.no_future_fuel_chart, Toast.LENGTH_SHORT);
			        currentToast.show();
					return;
				}

				dateStartCal.setTimeInMillis(newStartTime);
				dateEndCal.setTimeInMillis(newEndTime);
				setupChart();
			}
		
		});
		// The first load shows today for tank 0.
		setupChart();

	    
  }
  
  
private void setupChart() {
	showCurrentDayHint();
     	final LineChart lineChart = findViewById(R.id.lineChart);
     	// The chart stays hidden behind the progress bar until a result for this load is drawn.
     	lineChart.setVisibility(View.GONE);
     	final ProgressBar progressBar = findViewById(R.id.progressBar);
     	progressBar.setVisibility(View.VISIBLE);
		// The thread works on copies of the day, which the buttons change on this thread.
		final Calendar dayStart = (Calendar) dateStartCal.clone(), dayEnd = (Calendar) dateEndCal.clone();
		// Each call takes the next number; a result whose number is no longer the latest is
		// dropped when it arrives.
		final int load = ++loads;
		new Thread(new Runnable() {
			@Override
			public void run() {
     		GraphicsApiConnector connector = new GraphicsApiConnector();
		    // The network fetch runs off the UI thread; post hands the result back to the chart's
		    // UI thread, where loads and fuelTankNo are read.
		    final List<ChartReportItem> list = connector.getGraphicsData(FuelChartActivity.this, vehicleId, dayStart, dayEnd);
		    lineChart.post(new Runnable() {
				@Override
				public void run() {
					 if (load != loads) {
						 return;
					 }
					 try {
				    	if(!list.isEmpty()){
					    	 
			    			lineChart.setVisibility(View.VISIBLE);
			    			progressBar.setVisibility(View.GONE);
			    			ArrayList<Entry> entries1 = new ArrayList<Entry>();
			    			ArrayList<Entry> entries2 = new ArrayList<Entry>();
			    			// The x origin is the first reading in list order.
			    			long start = -1;
			    			int fuelCapacity = 0;
			    			for (ChartReportItem r : list) {
			    			    	long time = r.getTime();
			    			    	if(start == -1) start = time;

			    			    	// Example: a first reading at 08:00 and this one at 09:30 give
			    			    	// x = 90.
			    			    	long minutes = (time-start)/DateUtils.MINUTE_IN_MILLIS;
			    			    	
			    			    	// A negative level counts as no reading and adds no point.
			    			    	if(r.getFuel()>=0){
			    			    		// Example: a level of 25 with a capacity of 80 stores 20
			    			    		// as the entry data.
			    			    		Entry e1 = new Entry(minutes, r.getFuel());
			    			    		// entry data holds the fill level in liters
			    			    		e1.setData(r.getFuel1CapacityLiters()*r.getFuel()/100);
			    			    		entries1.add(e1);
			    			    		// The y-axis capacity ends up as that of the last reading
			    			    		// with a level for the selected tank, and it stays 0 if
			    			    		// there is none.
			    			    		if(fuelTankNo==0) {
			    			    			fuelCapacity = (int) r.getFuel1CapacityLiters();
										}
			    			    	}
			    			    	if(r.getFuel2()>=0){
			    			    		Entry e2 = new Entry(minutes, r.getFuel2());
			    			    		e2.setData(r.getFuel2CapacityLiters()*r.getFuel2()/100);
			    			    		entries2.add(e2);
			    			    		if(fuelTankNo==1) {
			    			    			fuelCapacity = (int) r.getFuel2CapacityLiters();
										}
			    			    	}
			    			}
							// Only the selected tank's entries are kept: index 0 keeps entries1,
							// any other value keeps entries2.
							if(fuelTankNo!=0){
								entries1.clear();
							}else if(fuelTankNo!=1){
								entries2.clear();
							}
		    			     LineData data = new LineData();
							if(fuelTankNo==0) {
								// A single (0,0) point keeps the data set non-empty when the day
								// has no readings for this tank.
								if(entries1.isEmpty()) entries1.add(new Entry(0f, 0f));
								LineDataSet lineDataSet1 = new LineDataSet(entries1, getString(R.string.fuel_tank_one));
								lineDataSet1.setColor(Color.BLUE);
								lineDataSet1.setValueTextColor(Color.BLUE);
								lineDataSet1.setCircleColor(Color.BLUE);
								lineDataSet1.setDrawCircles(false);

								// Tank one draws no value labels at all.
								lineDataSet1.setValueFormatter(new IValueFormatter() {
									@Override
									public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
										return "";
									}
								});
								data.addDataSet(lineDataSet1);
							}
							if(fuelTankNo==1) {
								if(entries2.isEmpty()) entries2.add(new Entry(0f,0f));
								LineDataSet lineDataSet2 = new LineDataSet(entries2, getString(R.string.fuel_tank_two));
								lineDataSet2.setColor(Color.RED);
								lineDataSet2.setValueTextColor(Color.RED);
								lineDataSet2.setCircleColor(Color.RED);
								lineDataSet2.setDrawCircles(false);
								lineDataSet2.setValueFormatter(new IValueFormatter() {
									@Override
									public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
										// Tank two labels each point with its stored liters, or
										// with nothing when an entry has no data.
										return entry != null && entry.getData() != null ? entry.getData().toString() : "";
									}
								});
								data.addDataSet(lineDataSet2);
							}
						    		    	
			    			XAxis xAxis = lineChart.getXAxis();
			    			xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
			    			xAxis.setTextSize(10f);
			    			xAxis.setTextColor(Color.BLACK);
			    			xAxis.setDrawAxisLine(false);
			    			xAxis.setDrawGridLines(false);
			    			xAxis.setLabelCount(15);
			    			xAxis.setCenterAxisLabels(false);

							final long startTime = start;
			    			
			    			xAxis.setValueFormatter(new IAxisValueFormatter() {

			    				private SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm");

			    				@Override
			    			    public String getFormattedValue(float value, AxisBase axis) {
			    			        
									// Reverses the x mapping: with a start of 08:00, the value 90
									// formats as "09:30".
									long time = (long) (startTime + value * DateUtils.MINUTE_IN_MILLIS);
				    				return mFormat.format(new Date(time));
			    			    }
			    			});	
			    			
			    			
			    			
			 				YAxis yAxis = lineChart.getAxisLeft();
							yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
							yAxis.setDrawGridLines(true);
							yAxis.setGranularityEnabled(true);
							yAxis.setAxisMinimum(0f);
							// The top of 110 leaves room above a full 100% tank.
							yAxis.setAxisMaximum(110f);
			 				// This later call wins, so the left axis ends up without grid lines.
			 				yAxis.setDrawGridLines(false);

							final int capacityLiters = fuelCapacity;
							// axis values are percentages, labels show liters
							yAxis.setValueFormatter(new IAxisValueFormatter() {
								@Override
								public String getFormattedValue(float value, AxisBase axis) {
									// Example: with a capacity of 60, the axis value 50 is
									// labelled "30.0".
									return String.valueOf(value * capacityLiters /100);
								}
							});

							lineChart.setData(data);
			    			// Forces a redraw with the new data.
			    			lineChart.invalidate();
				    	}else{
							// With no readings at all the chart is shown again without setData, so
							// it keeps whatever data it last held.
							lineChart.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}
			    	} catch(Exception e){
			    		// A failure while building is only printed; the views keep whatever
			    		// visibility they had reached by then.
			    		e.printStackTrace();
			    	}
				}
			});

			}
        }).start();

  }
	// Shows the start day as dd.MM.yyyy; it is called before every load, so each tank or day
	// change announces the day being fetched.
	private void showCurrentDayHint() {
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
			String  time = sdf.format(dateStartCal.getTime());
	        if (currentToast!=null) currentToast.cancel();
	        currentToast = Toast.makeText(this, time, Toast.LENGTH_SHORT);
	        currentToast.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// Left empty; all wiring happens in initUI.
	@Override
	public void initMechanics() {
		
	}

}
