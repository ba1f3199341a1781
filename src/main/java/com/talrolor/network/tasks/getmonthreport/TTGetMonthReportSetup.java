/*
 * Builds the month report request and parses its reply. doGetMonthReportQuery formats the dates as
 * yyyy-MM-dd, adds the options as query parameters, and posts the URL through PostQueryMaker with
 * no form fields and the session cookie. parseData logs the raw reply and hands it to
 * TTGetMonthReportParser.
 */
package com.talrolor.network.tasks.getmonthreport;

import android.app.Activity;
import android.util.Log;

import com.lannonia.holders.TTReportResponse;
import com.lannonia.network.PostQueryMaker;
import com.lannonia.utils.TTSessionCookieManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Builds the month report URL (one row per day) and posts it with the session cookie.
 */
public class TTGetMonthReportSetup {

	public Activity act;
	private static final String getMonthReportPath = "https://tracking.example/GPS/RouteReportsServlet?firmName=&type=monthRoadList";

	public TTGetMonthReportSetup(Activity act) {
		super();
		this.act = act;
	}

	/**
	 * Without an end date the report covers the whole month of the start date, first to last day.
	 */
	public String doGetMonthReportQuery(String vehicleId, Calendar startDate, Calendar endDate, int kilometers,
			int includeCityNonCityDistance, int accuracy, int stopsControl, int stopPlaces) {
		// Locale.US keeps ASCII digits whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// When an end date is given, the caller's calendars are used as they are, including the
		// day of the start date.
		Calendar start = startDate;
		Calendar end = endDate;
		// The clones leave the caller's Calendar unchanged. A start on the 17th of a 30-day month
		// becomes the 1st to the 30th, and getActualMaximum follows leap years for February.
		if (end == null) {
			start = (Calendar) startDate.clone();
			start.set(Calendar.DAY_OF_MONTH, 1);
			end = (Calendar) start.clone();
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		}

		// Parameters are joined here with no encoding, so vehicleId goes in exactly as given.
		String query = getMonthReportPath
				+ "&vehicleId=" + vehicleId
				+ "&startDate=" + sdf.format(start.getTime())
				+ "&endDate=" + sdf.format(end.getTime())
				+ "&kilometres=" + kilometers
				+ "&includeCityNonCityDistance=" + includeCityNonCityDistance
				+ "&accuracy=" + accuracy
				+ "&stopsControl=" + stopsControl
				+ "&stopPlaces=" + stopPlaces;
		return PostQueryMaker.makeUnencodedQuery(query, new ArrayList<>(), TTSessionCookieManager.getSessionCookie(act));
	}

	private static final String TAG = "TTGetMonthReportSetup";
	public TTReportResponse parseData(String response) {
		// The whole reply is written to the debug log before it is parsed.
		Log.d(TAG, "response:" + response);
		TTGetMonthReportParser parser = new TTGetMonthReportParser(response);
		return parser.parseReport();
	}
}
