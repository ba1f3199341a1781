/*
 * Shows one vehicle work report on a Google Map, with an info dialog that summarises and lists its
 * segments. onCreate takes the report from saved state or from STATIC_FIELD_CURRENT_REPORT, then
 * initUI finds the buttons and initMechanics sets up the map, the dialog and the click listeners.
 * When the map has loaded, showPoints asks GetRouteResponseHandlerTask for route points through
 * apiConnector. Its ResultHandler then draws the route line, start and end markers and numbered
 * stop markers. In the list dialog, idxTracesStart turns a tapped row back into an index in
 * report.reports, so a tap can redraw one moving segment or mark one stop.
 */
package com.lannonia.talrolor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lannonia.holders.TTReport;
import com.lannonia.holders.TTReportResponse;
import com.lannonia.network.ResultHandler;
import com.talrolor.network.tasks.getdetailedroute.GetRouteResponseHandlerTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class VisualiseReportActivity extends BaseActivity
{
	private static final String TAG = "VisualiseReportActivity";
	/**
	 * Boolean intent extra read by isViewDayMode; when true the full-screen daily dialog is built
	 * instead of the plain list dialog.
	 */
	public static final String KEY_VIEW_DAY_MODE = "view_day_mode";
	/**
	 * Built once in initMechanics, either by initInfoDialogDaily or by initInfoDialog, and only
	 * shown when btnInfo is tapped.
	 */
	private Dialog infoDialog;

	private GoogleMap map;
	private Button btnOverlaySwitch;
	private Button btnInfo;

	private static final String KEY_CAMERA_POSITION = "cameraPosKey";
	private static final String KEY_REPORT = "report";
	private TTReportResponse report;
	/**
	 * Position of the first segment row in the list dialog; -1 until addToInfoList counts the
	 * header lines, and the row click handler ignores segment lookups while it is negative.
	 */
	private int idxTracesStart = -1;
	/**
	 * Read from the launching intent (0 when absent) and copied onto every route task that
	 * showPoints builds.
	 */
	private int kilometers;
	private int stopsControl;

	public boolean isViewDayMode()
	{
		// False when there is no intent or the extra was never set.
		return getIntent()!=null && getIntent().getBooleanExtra(KEY_VIEW_DAY_MODE, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visualise_report);
		
		Intent intent = getIntent();
		if (intent != null) {
			kilometers = intent.getIntExtra("kilometers", 0);
			stopsControl = intent.getIntExtra("stopsControl", 0);
		}

		if (savedInstanceState != null) {
			// After recreation the report comes from the parcel written in onSaveInstanceState, so
			// the static field is not needed.
			report = (TTReportResponse) savedInstanceState.getParcelable(KEY_REPORT);
		}
		else {
			report = STATIC_FIELD_CURRENT_REPORT;
			// A missing report or one with no segments ends the activity; the return keeps initUI
			// and initMechanics from running without data.
			if (report == null || report.reports.size() == 0) {
				Toast.makeText(this, R.string.error_could_not_get_list_of_reports_pleace_try_again_, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}

		// initUI must run first, because initMechanics sets listeners on the buttons it finds.
		initUI();
		initMechanics();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the camera position and the report so the activity can rebuild after a
		// configuration change.
		outState.putParcelable(KEY_CAMERA_POSITION, map.getCameraPosition());
		outState.putParcelable(KEY_REPORT, report);
	}

	private void initilizeMap()
	{
		// Only looks up the map once; later calls do nothing while map is set.
		if (map == null) {
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			map = fm.getMap();

			// When no map can be obtained, the user gets a toast and the activity finishes.
			if (map == null) {
				Toast.makeText(getApplicationContext(), R.string.unable_to_create_maps, Toast.LENGTH_SHORT).show();
				finish();
			}
			else {
				// disable map rotation
	            map.getUiSettings().setRotateGesturesEnabled(false);
	            
	            // Drawing waits for the map to load, because showPoints ends by fitting the camera
	            // to bounds, which needs a laid-out map. Passing null times asks for the full
	            // route.
	            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						showPoints(null, null);
					}
				});
			}
		}
	}

	@Override
	public void initUI()
	{
		btnInfo = (Button) findViewById(R.id.btnInfo);
		btnOverlaySwitch = (Button) findViewById(R.id.btnOverlay);
	}

	@Override
	public void initMechanics()
	{
		initilizeMap();
		if (isViewDayMode()) {
			initInfoDialogDaily();
		}
		else {
			initInfoDialog();
		}

		// change map type
		btnOverlaySwitch.setOnClickListener(new View.OnClickListener()
		{
			// Cycles on each tap: the counter starts at 0, so taps give hybrid (1), terrain (2),
			// then normal again (0).
			int[] mapTypes = new int[]{
					GoogleMap.MAP_TYPE_NORMAL,
					GoogleMap.MAP_TYPE_HYBRID,
					GoogleMap.MAP_TYPE_TERRAIN
			};
			int mapCounter = 0;

			@Override
			public void onClick(View v)
			{
				mapCounter = (mapCounter + 1) % mapTypes.length;
				if (map != null) {
					map.setMapType(mapTypes[mapCounter]);
				}
			}
		});

		btnInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// infoDialog is always assigned in initMechanics before this listener is set.
				infoDialog.show();
			}
		});
	}

	public void initInfoDialogDaily()
	{
		// The daily dialog is full screen: times in the header, one list row per segment, and the
		// shared statistics grid.
		final Dialog dialog = new Dialog(this, R.style.FullScreenDialogStyle);
		dialog.setContentView(R.layout.dialog_day_report);

		// set information
		TextView textViewStartTime = (TextView)dialog.findViewById(R.id.textStartTime);
		TextView textViewEndTime = (TextView)dialog.findViewById(R.id.textEndTime);
		textViewStartTime.setText(report.header.startWorkTime);
		textViewEndTime.setText(report.header.endWorkTime);

		// Set after setContentView so the window fills the screen in both directions.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		ListView lv = (ListView) dialog.findViewById(R.id.listView);

		// close button
		View b = dialog.findViewById(R.id.closeBtn);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Set Close On Back
		dialog.setCancelable(true);
		dialog.setTitle("Report Information");

		lv.setAdapter(new BaseAdapter()
		{
			private LayoutInflater inflater = LayoutInflater.from(getBaseContext());
			// Segment cells hold clock times in HH:mm:ss, parsed here to work out each row's
			// duration.
			private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss",Locale.US);
			@Override
			public int getCount()
			{
				if (report == null || report.reports == null) {
					return 0;
				}
				return report.reports.size();
			}

			@Override
			public Object getItem(int position)
			{
				return report.reports.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = convertView;
				if (convertView == null) {
					view = inflater.inflate(R.layout.view_report_day_row, parent, false);
				}
				// This local shadows the activity's report field inside getView.
				TTReport report = (TTReport)getItem(position);

				TextView text1 = (TextView)view.findViewById(R.id.text1);
				TextView text2 = (TextView)view.findViewById(R.id.text2);
				TextView text3 = (TextView)view.findViewById(R.id.text3);

				// A row with fewer than two cells shows the cells it has.
				text1.setText(report.cells.size() > 1 ? report.cells.get(0)+" - "+report.cells.get(1)
						: TextUtils.join(" - ", report.cells));
				try {
					// Moving segments show their duration in the second column with green
					// underlines; any other status uses the third column with red underlines.
					boolean moving = report.movingStatus.equals("move");

					Date startTime = simpleDateFormat.parse(report.cells.get(0));
					Date endTime = simpleDateFormat.parse(report.cells.get(1));
					// Example: cells 08:00:00 and 09:30:15 give diff 5415000 ms, so hours 1,
					// minutes (5415000-3600000)/60000 = 30, seconds (5415000-1800000)/1000 % 100 =
					// 15, printed as 01:30:15.
					long diff = endTime.getTime() - startTime.getTime();

					int hours = (int)(diff / (1000 * 60 * 60));
					int minutes = (int)((diff - hours * 1000 * 60 * 60) / (1000 * 60));
					int seconds = (int)((diff - minutes * 1000 * 60) / (1000)) % 100;
					String diffString = leadingZeros(String.valueOf(hours),2)+":"+
										leadingZeros(String.valueOf(minutes),2)+":"+
										leadingZeros(String.valueOf(seconds),2);


					if (moving) {
						text2.setText(diffString);
						text3.setText("");

						text1.setBackgroundResource(R.drawable.underline_green);
						text2.setBackgroundResource(R.drawable.underline_green);
						text3.setBackgroundResource(0);
					}
					else {
						text2.setText("");
						text3.setText(diffString);

						text1.setBackgroundResource(R.drawable.underline_red);
						text2.setBackgroundResource(R.drawable.underline_red);
						text3.setBackgroundResource(R.drawable.underline_red);
					}

				} catch (Exception e) {
					// A parse failure or a missing cell only leaves the duration columns as they
					// were; the start–end text is already set.
					Log.e(TAG, "", e);
				}

				return view;
			}
		});

		// Fills the shared time, distance and fuel grid; the layout ids it looks up must exist in
		// dialog_day_report.
		setupCommonElements(dialog);

		// set info
		TextView tvPlateNumber = (TextView)dialog.findViewById(R.id.plateNumberTextView);
		TextView tvDate = (TextView)dialog.findViewById(R.id.dateTextView);

		tvPlateNumber.setText(report.header.vehicleAlias);
		tvDate.setText(report.header.startWorkDay);

		this.infoDialog = dialog;
	}

	public String leadingZeros(String s, int length) {
	  	// Pads with zeros on the left: leadingZeros("7", 2) formats "%01d%s" with 0 and "7",
	  	// giving "07"; "12" is returned unchanged.
	  	if (s.length() >= length) return s;

	    return String.format("%0"+(length-s.length())+"d%s", 0, s);
	}

	public void initInfoDialog()
	{
		ArrayList<String> infoList = new ArrayList<String>();
		// Must run before the dialog is used, since it also sets idxTracesStart, which the row
		// click handler depends on.
		addToInfoList(infoList);

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("Report Information");
		// Back does not close this dialog; only the OK button or tapping a row does.
		build.setCancelable(false);
		build.setItems(
				infoList.toArray(new String[infoList.size()]),
				new DialogInterface.OnClickListener()
				{
					// Remembers, across taps, whether the map shows one segment or stop, so a tap
					// on a header row reloads the full route only when needed.
					private boolean shownRestOrTrace = false;

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Example: with 12 header lines idxTracesStart is 12, so tapping row 14
						// selects report.reports.get(2).
						if (which >= idxTracesStart && idxTracesStart >= 0) {
							TTReport repCurrent = report.reports.get(
									which - idxTracesStart);
							ArrayList<String> cells = repCurrent.cells;

							if ("move".equals(repCurrent.movingStatus)) {
								// rest or trace was selected
								if (cells.size() > 1) {
									// show rest on map and center the map
									String rest_start_time = cells.get(0);
									String rest_end_time = cells.get(1);

									shownRestOrTrace = true;
									// Requests a new route limited to this segment's start and end
									// times; the handler replaces everything drawn on the map.
									showPoints(rest_start_time, rest_end_time);
								}
							}
							else if ("stop".equals(repCurrent.movingStatus)) {
								shownRestOrTrace = true;
								// A stop needs no network call: the map is cleared and one flag is
								// placed at the stop's point.
								map.clear();
								map.addMarker(new MarkerOptions()
											.position(repCurrent.point)
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_flag))
											.anchor(0.1f,1));
							}
						}
						else {
							// anything else was selected, document and statistics, show full route and center the map
							if (shownRestOrTrace) {
								shownRestOrTrace = false;
								// Null times request the whole day's route again.
								showPoints(null, null);
							}
						}
					}
				}
		);
		build.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		// Only created here; btnInfo shows it.
		infoDialog = build.create();
	}

	/**
	 * Fills eight cells of a three-by-three grid; item33 is made invisible rather than gone, so it
	 * keeps its space and the grid stays aligned.
	 */
	public void setupCommonElements(Dialog dialog)
	{
		// set time
		setupCommonInfoElem(dialog.findViewById(R.id.item11), report.header.allTime, R.drawable.ic_total_time);
		setupCommonInfoElem(dialog.findViewById(R.id.item12), report.header.movingTime, R.drawable.ic_total_moving);
		setupCommonInfoElem(dialog.findViewById(R.id.item13), report.header.idleTime,R.drawable.ic_route_stop);

		// set distance
		setupCommonInfoElem(dialog.findViewById(R.id.item21), totalDistance() + " km", R.drawable.ic_total_km);
		setupCommonInfoElem(dialog.findViewById(R.id.item22), report.header.cityDistance + " km", R.drawable.ic_total_city);
		setupCommonInfoElem(dialog.findViewById(R.id.item23), report.header.nonCityDistance + " km", R.drawable.ic_total_highway);

		// set fuel
		setupCommonInfoElem(dialog.findViewById(R.id.item31), report.header.fuel + "L", R.drawable.ic_total_consumption);
		setupCommonInfoElem(dialog.findViewById(R.id.item32), report.header.fuel100 + "L", R.drawable.ic_total_per_100_km);

		// not used
		dialog.findViewById(R.id.item33).setVisibility(View.INVISIBLE);
	}

	/**
	 * City plus non-city distance with two decimals; the header's own distance when either is
	 * missing or not a number.
	 */
	private String totalDistance() {
		// Example: "12.5" and "30.25" give "42.75", formatted with the default locale. A null
		// value or a non-number throws, and the catch returns the header's distance.
		try {
			return String.format("%.2f", Double.parseDouble(report.header.cityDistance)
					+ Double.parseDouble(report.header.nonCityDistance));
		} catch (RuntimeException e) {
			return report.header.distance;
		}
	}

	private void setupCommonInfoElem(View container, String textViewValue, int imageResId) {
		// Each grid cell must hold a view with id textView and one with id imageView.
		TextView textView = (TextView)container.findViewById(R.id.textView);
		ImageView imageView = (ImageView)container.findViewById(R.id.imageView);

		textView.setText(textViewValue);
		imageView.setImageResource(imageResId);
	}

	/**
	 * Builds the header summary as text and stores offset plus the number of header lines shown in
	 * idxTracesStart, so that count lines up with the segment rows.
	 */
	private void setupTextView(TextView textView, int offset)
	{
		StringBuilder sb = new StringBuilder();

		if (report.header.startWorkDay != null) {
			offset++;
			sb.append(getString(R.string.start_work_day_) + " "
					+ report.header.startWorkDay + "\n");
		}
		if (report.header.startWorkTime != null) {
			offset++;
			sb.append(getString(R.string.start_work_time_) + " "
					+ report.header.startWorkTime + "\n");
		}
		if (report.header.endWorkDay != null) {
			offset++;
			sb.append(getString(R.string.end_work_day_) + " "
					+ report.header.endWorkDay + "\n");
		}
		if (report.header.endWorkTime != null) {
			offset++;
			sb.append(getString(R.string.end_work_time_) + " "
					+ report.header.endWorkTime + "\n");
		}
		if (report.header.allTime != null) {
			offset++;
			sb.append(getString(R.string.full_time_) + " "
					+ report.header.allTime + "\n");
		}
		if (report.header.movingTime != null) {
			offset++;
			sb.append(getString(R.string.moving_time_) + " "
					+ report.header.movingTime + "\n");
		}
		if (report.header.idleTime != null) {
			offset++;
			sb.append(getString(R.string.idle_time_) + " "
					+ report.header.idleTime + "\n");
		}
		// Shown only when distance is non-null; the value printed is city plus non-city distance.
		if (report.header.distance != null) {
			offset++;
			sb.append(getString(R.string.covered_distance_) + " "
					+ totalDistance()
					+ "\n");
		}
		if (report.header.cityDistance != null) {
			offset++;
			sb.append(getString(R.string.covered_city_distance_) + " "
					+ report.header.cityDistance + "\n");
		}
		if (report.header.nonCityDistance != null) {
			offset++;
			sb.append(getString(R.string.covered_non_city_distance_) + " "
					+ report.header.nonCityDistance + "\n");
		}
		if (report.header.fuel != null) {
			offset++;
			sb.append(getString(R.string.fuel_used_) + " "
					+ report.header.fuel + "\n");
		}
		if (report.header.fuel100 != null) {
			offset++;
			sb.append(getString(R.string.fuel_used_per_100_km_) + " "
					+ report.header.fuel100);
		}

		textView.setText(sb.toString());
		idxTracesStart = offset;
	}
	
	
	/**
	 * Adds one line per non-null header field, then one line per segment, in the order the row
	 * click handler expects.
	 */
	public void addToInfoList(ArrayList<String> infoList) {
		if (report.header.startWorkDay != null) {
			infoList.add(getString(R.string.start_work_day_) + " "
					+ report.header.startWorkDay);
		}
		if (report.header.startWorkTime != null) {
			infoList.add(getString(R.string.start_work_time_) + " "
					+ report.header.startWorkTime);
		}
		if (report.header.endWorkDay != null) {

			infoList.add(getString(R.string.end_work_day_) + " "
					+ report.header.endWorkDay);
		}
		if (report.header.endWorkTime != null) {

			infoList.add(getString(R.string.end_work_time_) + " "
					+ report.header.endWorkTime);
		}
		if (report.header.allTime != null) {

			infoList.add(getString(R.string.full_time_) + " "
					+ report.header.allTime);
		}
		if (report.header.movingTime != null) {

			infoList.add(getString(R.string.moving_time_) + " "
					+ report.header.movingTime);
		}
		if (report.header.idleTime != null) {

			infoList.add(getString(R.string.idle_time_) + " "
					+ report.header.idleTime);
		}
		if (report.header.distance != null) {
			infoList.add(getString(R.string.covered_distance_) + " "
					+ totalDistance());
		}
		if (report.header.cityDistance != null) {
			infoList.add(getString(R.string.covered_city_distance_) + " "
					+ report.header.cityDistance);
		}
		if (report.header.nonCityDistance != null) {
			infoList.add(getString(R.string.covered_non_city_distance_) + " "
					+ report.header.nonCityDistance);
		}
		if (report.header.fuel != null) {
			infoList.add(getString(R.string.fuel_used_) + " "
					+ report.header.fuel);
		}
		if (report.header.fuel100 != null) {
			infoList.add(getString(R.string.fuel_used_per_100_km_) + " "
					+ report.header.fuel100);
		}
		
		
		// The number of header lines is recorded before any segment row is added, so row positions
		// map onto report.reports by this offset; every segment adds exactly one row.
		idxTracesStart = infoList.size();
		
		// Numbers only non-moving segments, so move, stop, move, stop become Moving, Rest 1,
		// Moving, Rest 2.
		int restCounter = 1;
		for (TTReport r : report.reports) {
			try {
				if (r.movingStatus.equals("move")) {
					infoList.add(""
							+ getString(R.string.day_report_moving)
							+ " "
							+ " : " + r.cells.get(0)
							+ " - " + r.cells.get(1));
				}
				else {
					infoList.add(""
							+ getString(R.string.day_report_rest)
							+ " "
							+ "" + restCounter + " : " + r.cells.get(0)
							+ " - " + r.cells.get(1));
					restCounter++;
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "", ex);
				// A segment with a null status or fewer than two cells still gets a row made of
				// its joined cells.
				infoList.add(TextUtils.join(" - ", r.cells));
			}
		}
	}

	/**
	 * Loads route points for the whole day (both times null) or for one time window, then redraws
	 * the map once the handler gets the result.
	 */
	public void showPoints(String rest_start_time, String rest_end_time)
	{
		// Indeterminate and not cancelable; only onSuccess or onFailure dismisses it.
		final ProgressDialog dia = ProgressDialog.show(
				ctx,
				getString(R.string.getting_directions_information),
				getString(R.string.getting_directions_information),
				true,
				false);
		
		// Made anew on each call and read by the info window adapter, so it links markers from the
		// latest drawing to their segments.
		final Hashtable<Marker, TTReport> markerReportsMapping = new Hashtable<Marker, TTReport>();

		ResultHandler handler = new ResultHandler()
		{
			public void onSuccess(Object result)
			{
				// Clears old marker links before map.clear, since those markers stop existing.
				markerReportsMapping.clear();
				@SuppressWarnings("unchecked")
				ArrayList<LatLng> preLocations = (ArrayList<LatLng>)result;
				map.clear();
				map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
				{
					@Override
					public View getInfoWindow(Marker marker)
					{
						// Returning null keeps the default window frame and asks getInfoContents
						// for its body.
						return null;
					}

					@Override
					public View getInfoContents(Marker marker)
					{
						TextView tv = new TextView(ctx);
						// Markers with no entry, such as the start and end markers, get an empty
						// text view.
						TTReport itemReport = markerReportsMapping.get(marker);
						if (itemReport != null) {
							tv.setText("От: " + itemReport.startDate + " / " + itemReport.startTime + "\n"
									+ "До: " + itemReport.endDate + " / " + itemReport.endTime + "\n"
									+ "Продължителност:" + itemReport.difference);
						}
						return tv;
					}
				});
				PolylineOptions opt = new PolylineOptions();
				opt.color(Color.GREEN);
				opt.width(6);
				LatLngBounds.Builder centerBuilder = new LatLngBounds.Builder();
				boolean hasPreLocations = false;
				// Each point goes into both the line and the bounds, so the camera can later fit
				// the whole route.
				for (LatLng latLng : preLocations) {
					opt.add(latLng);
					centerBuilder.include(latLng);
					hasPreLocations = true;
				}
				map.addPolyline(opt);

				// The first point gets the start icon and the last gets the end flag; with one
				// point both sit at the same spot.
				if (preLocations.size() > 0) {				
					map.addMarker(
							new MarkerOptions()
								.position(preLocations.get(0))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_icon))
								.anchor(0.1f,1));

					map.addMarker(
							new MarkerOptions()
								.position(preLocations.get(preLocations.size()-1))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_flag))
								.anchor(0.1f, 1));
				}

				ArrayList<TTReport> reps = report.reports;
				int markerCounter = 1;
				// Stop segments get midstop markers numbered 1, 2, 3 in report order, whatever
				// time window was drawn.
				for (int i=0; i<reps.size(); i++) {
					TTReport repCurrent = reps.get(i);
					if (repCurrent.movingStatus.equals("stop")) {
						Marker mNew = map.addMarker(new MarkerOptions()
								.position(repCurrent.point)
								.icon(BitmapDescriptorFactory.fromBitmap(
										writeTextOnDrawable(R.drawable.midstop, String.valueOf(markerCounter)))
								)
								.anchor(0.1f, 1));
						markerReportsMapping.put(mNew, repCurrent);
						markerCounter++;
					}
				}
				
				dia.dismiss();
				// Bounds are only built when at least one point was included, because
				// LatLngBounds.Builder.build needs one; 18 is the padding in pixels.
				if (hasPreLocations == true) {
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(centerBuilder.build(), 18));
				}
			}

			public void onFailure(Object result)
			{
				dia.dismiss();
				// The map is left as it was before the request.
				Toast.makeText(ctx,
						R.string.could_not_take_directions,
						Toast.LENGTH_SHORT).show();
			}
		};

		// The vehicle, the day and the optional time window pick the route to fetch; null window
		// times mean the full day.
		GetRouteResponseHandlerTask routeTask = new GetRouteResponseHandlerTask(
				this,
				handler,
				report.vehicleId,
				report.header.startWorkDay,
				rest_start_time,
				rest_end_time);
		// The whole report's start and end day and time go on every task, even when only one
		// segment is requested.
		routeTask.globalStartDate = report.header.startWorkDay;
		routeTask.globalEndDate = report.header.endWorkDay;
		routeTask.globalStartTime = report.header.startWorkTime;
		routeTask.globalEndTime = report.header.endWorkTime;
		routeTask.kilometers = kilometers;
		routeTask.stopsControl = stopsControl;

		// execute these tasks
		apiConnector.executeGetRouteTask(routeTask);
	}
	
	/**
	 * Draws a short label, centred and white, on a copy of a drawable; showPoints uses it for stop
	 * numbers.
	 */
	private Bitmap writeTextOnDrawable(int drawableId, String text) {

	    // Copied to a mutable ARGB_8888 bitmap, since a Canvas can only draw on a mutable bitmap.
	    Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId)
	                    .copy(Bitmap.Config.ARGB_8888, true);

	    Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.FILL);
	    paint.setColor(Color.WHITE);
	    paint.setTypeface(tf);
	    paint.setTextAlign(Paint.Align.CENTER);
	    paint.setTextSize(convertToPixels(this, 11));

	    //  determine the width  
	    Rect textRect = new Rect();
	    // The text is measured at 11 dp; if it is as wide as the bitmap minus 4 px, the size drops
	    // to 7 dp before drawing.
	    paint.getTextBounds(text, 0, text.length(), textRect);

	    Canvas canvas = new Canvas(bm);

	    //If the text is bigger than the canvas , reduce the font size
	    if(textRect.width() >= (canvas.getWidth() - 4))     //the padding on either sides is considered as 4, so as to appropriately fit in the text
	        paint.setTextSize(convertToPixels(this, 7));        //Scaling needs to be used for different dpi's

	    //Calculate the positions
	    int xPos = (canvas.getWidth() / 2) - 2;     //-2 is for regulating the x position offset

	    //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
	    int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;        

	    // The text is centred on xPos because of Align.CENTER, and its baseline sits at yPos.
	    canvas.drawText(text, xPos, yPos, paint);

	    return  bm;
	}

	public static int convertToPixels(Context context, int nDP)
	{
	    final float conversionScale = context.getResources().getDisplayMetrics().density;

	    // Rounds to the nearest pixel: 11 dp at density 1.5 gives 16.5 + 0.5 = 17, and at density
	    // 2 gives 22.
	    return (int) ((nDP * conversionScale) + 0.5f) ;

	}
}
