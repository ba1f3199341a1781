/*
 * Runs the month report request and reports either a TTReportResponse or a failure.
 * TTGetMonthReportSetup builds and posts the query and parses the XML. The task then stamps the
 * vehicle id on the result, since the parser does not set it. A null reply fails with the no-data
 * string, while a parse failure or any exception fails with no message.
 */
package com.talrolor.network.tasks.getmonthreport;

import android.app.Activity;
import android.util.Log;

import com.lannonia.holders.TTReportResponse;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;
import com.lannonia.talrolor.R;

import java.util.Calendar;

/**
 * Fetches one vehicle's report with a row per day, for the month of startDate (endDate null) or
 * for startDate to endDate, and tags the result with that vehicle id.
 */
public class GetMonthReportResponseHandlerTask extends ResponseHandlerTask {

	protected TTGetMonthReportSetup setup;
	private String vehicleId;
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * kilometers and the int options after it are passed through to the query string unchanged,
	 * where the first appears as kilometres.
	 */
	private int kilometers;
	private int includeCityNonCityDistance;
	private int accuracy;
	private int stopsControl;
	private int stopPlaces;

	public GetMonthReportResponseHandlerTask(Activity act, ResultHandler h,
			String vehicleId, Calendar startDate, Calendar endDate, int kilometers,
			int includeCityNonCityDistance, int accuracy, int stopsControl, int stopPlaces) {
		super(act, h);
		setup = new TTGetMonthReportSetup(act);
		this.vehicleId = vehicleId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.kilometers = kilometers;
		this.includeCityNonCityDistance = includeCityNonCityDistance;
		this.accuracy = accuracy;
		this.stopsControl = stopsControl;
		this.stopPlaces = stopPlaces;
	}

	private static final String TAG = "GetMonthReportResponseHandlerTask";

	@Override
	public void run() {
		try {
			String response = setup.doGetMonthReportQuery(vehicleId, startDate, endDate, kilometers,
					includeCityNonCityDistance, accuracy, stopsControl, stopPlaces);
			// A null reply is reported as no data for the period rather than as a failure with no
			// message.
			if (response == null) {
				fail(act.getString(R.string.no_data_available_for_this_date));
				return;
			}
			TTReportResponse monthReport = setup.parseData(response);
			if (monthReport == null) {
				fail(null);
				return;
			}
			// Set here after parsing, because the parsed rows carry no vehicle id.
			monthReport.vehicleId = vehicleId;
			success(monthReport);
		} catch (Exception e) {
			// Any runtime error also ends as a failure with no message, for example a null
			// startDate while the query is built; fail runs before the error is logged.
			fail(null);
			Log.e(TAG, "", e);
		}
	}
}
