/*
 * Builds the route request from a fixed servlet path and sends it with the activity's session
 * cookie; parseData hands the reply to TTGetRouteParser. Values are appended as given, so a null
 * string other than the two hours becomes the text null.
 */
package com.talrolor.network.tasks.getdetailedroute;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.network.PostQueryMaker;
import com.lannonia.utils.TTSessionCookieManager;

import java.util.ArrayList;

public class TTGetRouteSetup
{
	public Activity		act;
	
	private static final String	TAG	= "TTGetRouteSetup";
	
	private final static	String		getRoutePath	=
			"https://fleet-service.example/GPS/TraceServlet?firmName=&type=road_reports_trace&partChecked=0";

	public TTGetRouteSetup(Activity act)
	{
		this.act = act;
	}
	
	/**
	 * kmPart is sent as kilometers and stopsControl as dreif. For vehicle 12 on day D with both
	 * hours null, the query ends in
	 * &vehicleId=12&endDate=D&startDate=D&startHour=00:00:00&endHour=23:59:59.
	 */
	public String doGetRouteQuery(String vehicleId, String startDate, String startHour, String endHour,
			String globalStartDate, String globalEndDate, String globalStartTime, String globalEndTime,
			int kmPart, int stopsControl)
	{
		StringBuilder query = new StringBuilder(getRoutePath);
		
		query.append("&dreif=");
		query.append(stopsControl);
		
		query.append("&kilometers=");
		query.append(kmPart);
		
		query.append("&globalStartDate=");
		query.append(globalStartDate);
		
		query.append("&globalEndDate=");
		query.append(globalEndDate);
		
		query.append("&globalStartTime=");
		query.append(globalStartTime);
		
		query.append("&globalEndTime=");
		query.append(globalEndTime);
		
		query.append("&vehicleId=");
		query.append(vehicleId);
		
		// single-day route: end date is the start date
		query.append("&endDate=");
		query.append(startDate);

		query.append("&startDate=");
		query.append(startDate);
		
		query.append("&startHour=");
		// A null start or end hour widens the window to the whole day, from 00:00:00 to 23:59:59.
		String startTime = startHour;
		if (startTime == null)
			startTime = "00:00:00";
		query.append(startTime);
		
		query.append("&endHour=");
		String endTime = endHour;
		if (endTime == null)
			endTime = "23:59:59";
		query.append(endTime);
		
		// The full query, including the vehicle and the dates, is written to the debug log.
		Log.d(TAG, "doGetRouteQuery:" + query.toString());
		
		return PostQueryMaker.makeUnencodedQuery(query.toString(), new ArrayList<>(),
				TTSessionCookieManager.getSessionCookie(act));
	}

	public ArrayList<LatLng> parseData(String data)
	{
		TTGetRouteParser parser = new TTGetRouteParser(data);
		return parser.parseReport();
	}
}
