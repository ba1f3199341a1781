/*
 * Shows a monthly report list and opens a per-day view when a day row is tapped. The report comes
 * from the static field report, which a caller must set before starting the activity; with no
 * report or no rows the activity shows a message and finishes. initMechanics wraps the report rows
 * with an empty header row and an empty total row. A tap on a day parses its start date, asks the
 * API connector for that day's report, stores the result in STATIC_FIELD_CURRENT_REPORT and starts
 * VisualiseReportActivity, passing on kilometre and stop settings read from this activity's
 * intent.
 */
package com.lannonia.talrolor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lannonia.adapters.MonthlyReportAdapter;
import com.lannonia.holders.TTReport;
import com.lannonia.holders.TTReportResponse;
import com.lannonia.network.ResultHandler;
import com.talrolor.network.tasks.getdayreport.GetDayReportResponseHandlerTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonthlyReportActivity extends BaseActivity {

	private ListView lvReport;
	public static final String KEY_VEHICLES = "vehicles";
	/**
	 * Shared across instances; it is read here, not cleared, so it stays set after this screen
	 * closes.
	 */
	public static TTReportResponse report;

 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.monthly_reports_activity);

		// initUI and initMechanics are skipped on this path, so lvReport stays unset when the
		// activity finishes early.
		if (report == null || report.reports.size() == 0) {
			Toast.makeText(this, R.string.no_vehicles_provided,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		initUI();
		initMechanics();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void initUI() {
		lvReport = (ListView) findViewById(R.id.lvReport);
	}

	@Override
	public void initMechanics() {
		// header and total rows go into a copy, so a recreated screen does not add them again
		ArrayList<TTReport> rows = new ArrayList<TTReport>(report.reports);
		// With three report rows the adapter list has five entries: position 0 is the empty
		// header, positions 1 to 3 are days, and position 4 is the empty total row.
		rows.add(0, new TTReport());
		rows.add(rows.size(), new TTReport());
		final MonthlyReportAdapter adapter = new MonthlyReportAdapter(this, R.layout.monthly_event, rows);
		lvReport.setAdapter(adapter);
		lvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Header and total rows have no date to load, so taps on them do nothing.
					if(position == adapter.getCount()-1 || position == 0)
						return;
					TTReport item = adapter.getItem(position);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // Quote characters are stripped before parsing as yyyy-MM-dd; a value that
                    // still does not match throws ParseException, which is caught below and only
                    // printed, so no request is sent.
                    Date minDate = sdf.parse(item.startDate.replace("\"", ""));
                    Calendar minCal = Calendar.getInstance();
					minCal.setTime(minDate);
					ResultHandler handler = new ResultHandler() {

						@Override
						public void onSuccess(Object object) {
							// The day result reaches the next screen through this static field, so
							// it has to be set before startActivity.
							STATIC_FIELD_CURRENT_REPORT = (TTReportResponse) object;
							Intent showMapIntent = new Intent(MonthlyReportActivity.this, VisualiseReportActivity.class);
							showMapIntent.putExtra(VisualiseReportActivity.KEY_VIEW_DAY_MODE, true);
                            Intent thisIntent = getIntent();
                            int kilometers = thisIntent.getIntExtra("kilometers", 0);
                            int stopsControl = thisIntent.getIntExtra("stopsControl", 0);

                            showMapIntent.putExtra("kilometers", kilometers);
                            showMapIntent.putExtra("stopsControl", stopsControl);
							startActivity(showMapIntent);
						}

						@Override
						public void onFailure(Object error) {
							Log.e("error", "" + error);
							if(error!=null){
								// A failure object that is not null is cast to a String and shown
								// as a toast.
								String errMsg = (String)error;
								Toast.makeText(MonthlyReportActivity.this, errMsg, Toast.LENGTH_SHORT).show();
							}
						}
					};

                    Intent thisIntent = getIntent();
                    int kilometers = thisIntent.getIntExtra("kilometers", 0);
                    int stopsAccuracy = thisIntent.getIntExtra("accuracy", 0);
                    int stopsControl = thisIntent.getIntExtra("stopsControl", 0);
                    int stopPlaces = thisIntent.getIntExtra("stopPlaces", 0);

					// Uses the vehicle id of the whole report and the tapped day's start as a
					// Calendar; the intent values are passed through unchanged.
					GetDayReportResponseHandlerTask dayReportTask= new GetDayReportResponseHandlerTask(MonthlyReportActivity.this, handler, report.vehicleId, minCal, 10, kilometers, stopsAccuracy, stopsControl, stopPlaces, 0);
					apiConnector.executeGetDayReportTaks(dayReportTask);

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
