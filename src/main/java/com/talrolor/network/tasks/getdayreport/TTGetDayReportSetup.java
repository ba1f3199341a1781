/*
 * Builds the day report request from the chosen options and turns the XML reply into a
 * TTReportResponse through TTGetDayReportParser.
 */
package com.talrolor.network.tasks.getdayreport;

import android.app.Activity;
import android.util.Log;

import com.lannonia.holders.TTReportResponse;
import com.lannonia.network.PostQueryMaker;
import com.lannonia.utils.TTSessionCookieManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TTGetDayReportSetup {
	
	public Activity act;
	private static final String getDayReportPath = "https://tracking.example/GPS/RouteReportsServlet?firmName=&&type=dayRoadList";
	
	public TTGetDayReportSetup(Activity act) {
		super();
		this.act = act;
	}
	
	public String doGetDayReportQuery(String vehicleId, Calendar date, int filterTime, int stopsControl, int stopPlaces, int kilometers, int inludeCityNonCityDistance, int accuracy) {
		 // yyyy-MM-dd gives a zero-padded numeric date, and Locale.US keeps its digits ASCII
		 // whatever the device locale.
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		 // The filter minutes fill the minutes slot without padding: 15 gives 0:15:00, 5 gives
		 // 0:5:00 and 90 gives 0:90:00.
		 String time = "0:" + filterTime + ":00";
		 
		 // The options go into the query string by plain concatenation while the post carries an
		 // empty parameter list; the distance key is spelled kilometres.
		 String query = getDayReportPath
				 +"&accuracy=" + accuracy
					+"&vehicleId=" + vehicleId
					+"&startDate=" + sdf.format(date.getTime())
					+"&filterTime=" + time
					+"&stopsControl=" + stopsControl
					+"&stopPlaces=" + stopPlaces
					+"&kilometres=" + kilometers
					+"&includeCityNonCityDistance=" + inludeCityNonCityDistance;
		return PostQueryMaker.makeUnencodedQuery(query, new ArrayList<>(), TTSessionCookieManager.getSessionCookie(act));
	}
	
	private static final String TAG = "TTGetDayReportSetup";
	public TTReportResponse parseData(String response) {
		Log.d(TAG, "response:"+response);
		TTGetDayReportParser parser = new TTGetDayReportParser(response);
		return parser.parseReport();
	}
}
