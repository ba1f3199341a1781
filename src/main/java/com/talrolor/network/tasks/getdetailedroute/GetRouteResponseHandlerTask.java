/*
 * Fetches one vehicle's route for one day and reports it as a list of LatLng points. The
 * constructors set the vehicle, date and hours. The public global dates and times, kilometers and
 * stopsControl are left for callers to assign before run, which passes all of them to
 * TTGetRouteSetup.doGetRouteQuery and then parses the reply.
 */
package com.talrolor.network.tasks.getdetailedroute;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;
import com.lannonia.talrolor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class GetRouteResponseHandlerTask extends ResponseHandlerTask 
{
	protected TTGetRouteSetup setup;
	
	private final String TAG = "GetRouteResponseHandlerTask";
	
	/**
	 * Unassigned strings reach the query as the text null through StringBuilder.append, and the
	 * unassigned ints go in as 0.
	 */
	public String globalEndDate;
	public String globalStartDate;
	
	public String globalEndTime;
	public String globalStartTime;
	
	public int kilometers;
	public int stopsControl;
	
	private String vehicleId;
	private String startDate;
	private String startHour;
	private String endHour;
	
	public GetRouteResponseHandlerTask(Activity act, ResultHandler rh,
			String vehicleId, String startDate, String startHour, String endHour) 
	{
		super(act, rh);
		
		this.setup = new TTGetRouteSetup(act);
		
		this.vehicleId = vehicleId; 
		this.startDate = startDate;
		this.startHour = startHour;
		this.endHour = endHour;
	}
	
	public GetRouteResponseHandlerTask(Activity act, ResultHandler rh,
			String vehicleId, Calendar startTime, String startHour, String endHour)
	{
		// The Calendar is reduced to a yyyy-MM-dd string with Locale.US digits, so any time of day
		// it holds is dropped.
		this(act, rh, vehicleId, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(startTime.getTime()), startHour, endHour);
	}

	@Override
	public void run() 
	{
		try
		{
			String response = null;
			
			try
			{
				response = setup.doGetRouteQuery(vehicleId, startDate, startHour, endHour,
						globalStartDate, globalEndDate, globalStartTime, globalEndTime, kilometers, stopsControl);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Get Data Error", "", e);
			}
			
			if (response == null)
			{
				// A missing reply is reported with the localized no-data message, while a failed
				// parse below and any other exception use fail(null).
				fail(act.getString(R.string.no_data_available_for_this_date));
				return;
			}
			
			Log.d(TAG, "response:" + response);
			ArrayList<LatLng> result = setup.parseData(response);
			if (result == null)
			{
				fail(null);
				return;
			}
			
			success(result);
		}
		catch (Exception e)
		{
			fail(null);
			e.printStackTrace();
		}
	}
}
