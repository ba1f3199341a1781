/*
 * Fetches one vehicle's day report and hands it to the inherited success or fail calls. The
 * constructor stores the report options, and run passes them to TTGetDayReportSetup for the
 * request and the parsing, then tags the parsed report with the vehicle id.
 */
package com.talrolor.network.tasks.getdayreport;

import android.app.Activity;
import android.util.Log;

import com.lannonia.holders.TTReportResponse;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;
import com.lannonia.talrolor.R;

import java.util.Calendar;

public class GetDayReportResponseHandlerTask extends ResponseHandlerTask {

	protected TTGetDayReportSetup setup;
	private Calendar startDate;
	private String vehicleId;
	private int stopsControl;
	private int filterTimeMinutes;
	private int kilometers;
	private int stopPlaces;
	private int includeCityNonCityDistance;
	private int accuracy;

	/**
	 * The options arrive in a different order here than doGetDayReportQuery takes them, so callers
	 * and the call in run must match each one by name, not by position.
	 */
	public GetDayReportResponseHandlerTask(Activity act, ResultHandler h,
			String vehicleId, Calendar date, int filterTimeMinutes,
			int kilometers, int accuracy, int stopsControl,
			int stopPlaces, int includeCityNonCityDistance) {
		super(act, h);
		setup = new TTGetDayReportSetup(act);
		this.vehicleId = vehicleId;
		this.startDate = date;
		this.filterTimeMinutes = filterTimeMinutes;
		this.stopPlaces = stopPlaces;
		this.stopsControl = stopsControl;
		this.kilometers = kilometers;
		this.includeCityNonCityDistance = includeCityNonCityDistance;
		this.accuracy = accuracy;
	}

	private static final String TAG = "GetDayReportResponseHandlerTask";

	@Override
	public void run() {
		try{
		String response = null;
		try {
			response = setup.doGetDayReportQuery(vehicleId, startDate,
					filterTimeMinutes, stopsControl, stopPlaces, kilometers,
					includeCityNonCityDistance, accuracy);
		} catch (IllegalArgumentException e) {
			Log.e("Get Data Error", e.getMessage());
		}
		if (response == null) {
			// A null reply fails with the localized no-data-for-this-date message; the other
			// failures pass null.
			fail(act.getString(R.string.no_data_available_for_this_date));
			return;
		}
		TTReportResponse detailedReport = setup.parseData(response);
		if (detailedReport == null) {// error
			fail(null);
			return;
		}
		// The parser does not set the vehicle id, so it is set here for the receiver.
		detailedReport.vehicleId = vehicleId;
		// report ok - send
		success(detailedReport);
		}catch(Exception e){
			// Any other exception, such as one thrown while parsing, also ends as fail(null) and
			// is logged with its stack trace.
			fail(null);
			Log.e(TAG, "", e);
		}
	}
	
	

}
