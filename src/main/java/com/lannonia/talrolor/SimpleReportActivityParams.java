/*
 * Lets the user pick a vehicle, a date or date range, and a GPS or CAN data source, then requests
 * a day, month or range report and opens the screen that shows it. onCreate reads the report mode
 * and vehicle list from shared constants and closes early when either is missing. Otherwise it
 * builds the layout, binds views in initUI and wires listeners in initMechanics. Vehicle clicks,
 * date dialogs and the source toggle store their choices in fields; the next button and every
 * accepted date pick lead to executeQuery, which validates through doGetReportCall and sends the
 * network task. On success the report is put in static fields and handed to the next activity.
 */
package com.lannonia.talrolor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannonia.adapters.DailyReportAdapter;
import com.lannonia.constants.TTConstants;
import com.lannonia.holders.TTReportResponse;
import com.lannonia.holders.TTVehicle;
import com.lannonia.network.ResultHandler;
import com.lannonia.utils.Utils;
import com.talrolor.network.tasks.getdayreport.GetDayReportResponseHandlerTask;
import com.talrolor.network.tasks.getmonthreport.GetMonthReportResponseHandlerTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class SimpleReportActivityParams extends BaseActivity{

	/**
	 * Validates the selection for the current mode and starts the matching request. Missing inputs
	 * are thrown as NullPointerException with a user-facing message, which executeQuery turns into
	 * a toast; ordering and year problems toast here and return without sending anything.
	 */
	private void doGetReportCall(String id, Calendar chosenStartDateCalendar, Calendar chosenEndDateCalendar) throws NullPointerException{
		log("doGetReportCall " + id + ";mode=" +mode);
		
		if(id == null)
		{
			throw new NullPointerException("Please Choose Vehicle");
		}
		
		if(chosenStartDateCalendar == null)
		{
			throw new NullPointerException("Please Choose Date");
		}
		
		// mode 3: date range
		if(mode == 3L)
		{
			if(chosenEndDateCalendar == null)
			{
				throw new NullPointerException("Please Choose End Date");
			}
			
			else {
				//end date before start date?
				if(chosenEndDateCalendar.compareTo(chosenStartDateCalendar) == -1)
				{
					log("start date>end date");
					
					Toast.makeText(getBaseContext(), R.string.alert_start_newer_end_date, Toast.LENGTH_SHORT).show();
					return;
				}
				
				else {
					//start and end date must be in the same year.
					SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy",Locale.US);	
					// Comparing the formatted four-digit years rejects a range such as late
					// December to early January, even though the end is after the start.
					String startYear = sdfYear.format(chosenStartDateCalendar.getTime());
					String endYear = sdfYear.format(chosenEndDateCalendar.getTime());
					
					if(!startYear.equals(endYear))
					{
						log("start end in different years");
						
						Toast.makeText(getBaseContext(), R.string.alert_start_end_different_years, Toast.LENGTH_SHORT).show();
						return;
					}
					
					//OK: start end date are in the same year. we validated them.
					//start date <= end date && startYear == endYear
					//nothing to do here
				}
				
			}

		}
		
		else 
		{
			//either day selected or one month selected
			//we don't need end date for the server call - don't send it
			chosenEndDateCalendar = null;
		}		
		// One handler serves both the day and month tasks; it reads mode again when the response
		// arrives, so mode decides both which request is sent and which screen opens.
		ResultHandler resultHandler = new ResultHandler() {
			
			@Override
			public void onSuccess(Object result) {
				// The cast assumes both tasks deliver a TTReportResponse. The Intent extras carry
				// only integer parameters, so the report itself travels through static fields.
				TTReportResponse report = (TTReportResponse)result;
				
				//set global static value
				STATIC_FIELD_CURRENT_REPORT = report;
				// Re-read at response time, so switching GPS/CAN while the request runs changes
				// the kilometers extra but not the request already sent.
				int kilometersParam = getKilometersParam();
				int stopsParam = getStopsControlParam();
				int accuracyValue = getAccuracyValue();
				int stopPlaces = getStopPlacesParam();
				
				if(mode == 1L)
				{
					//day report: show it in VisualiseReportActivity
					Intent i = new Intent(SimpleReportActivityParams.this, VisualiseReportActivity.class);
					//add extras to Intent
					i.putExtra("kilometers", kilometersParam);
					// Only the day path sets the day-mode flag, and it sends no accuracy or
					// stop-place extras.
					i.putExtra(VisualiseReportActivity.KEY_VIEW_DAY_MODE, true);
					i.putExtra("stopsControl", stopsParam);
					startActivity(i);
				}	
				
				else if(mode == 2L || mode == 3L)
				{
					// take report and pass it to MonthlyReportActivity
					MonthlyReportActivity.report = report;
					// Month and range results share MonthlyReportActivity; its static report field
					// is set before startActivity so the report is in place when that activity
					// starts.
					Intent monthlyReportActIntent = new Intent(SimpleReportActivityParams.this, MonthlyReportActivity.class);
					//add extras
					monthlyReportActIntent.putExtra("kilometers", kilometersParam);
					monthlyReportActIntent.putExtra("stopsControl", stopsParam);
					monthlyReportActIntent.putExtra("accuracy", accuracyValue);
					monthlyReportActIntent.putExtra("stopPlaces", stopPlaces);
					startActivity(monthlyReportActIntent);
				}	
			}
			
			@Override
			public void onFailure(Object error) {
				Log.e("error", "" + error);
				if(error != null)
				{
					// A non-null error is assumed to be a String; a null error is only logged.
					String errorStr = (String)error;
					Toast.makeText(SimpleReportActivityParams.this, errorStr, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		if(mode == 1L)
		{
			int kilometersParam = getKilometersParam();
			int accuracyValue = getAccuracyValue();
			int stopsControlParam = getStopsControlParam();
			int stopPlaces = getStopPlacesParam();
			// The day request takes only the start date. kilometersParam is 0 for GPS and 1 for
			// CAN, and the accuracy, stops-control and stop-place values are fixed at 0 by their
			// getters.
			GetDayReportResponseHandlerTask dayReportRequest = new GetDayReportResponseHandlerTask(this, resultHandler, id, chosenStartDateCalendar, 10, kilometersParam, accuracyValue, stopsControlParam, stopPlaces, 0);
			apiConnector.executeGetDayReportTaks(dayReportRequest);
		}
		
		else if(mode == 2L || mode == 3L)
		{				
				int kilometersParam = getKilometersParam();
				int accuracyValue = getAccuracyValue();
				int stopsControlParam = getStopsControlParam();
				int stopPlaces = getStopPlacesParam();
				// In mode 2 the end date is null here, cleared above, so the server receives only
				// the month's start; in mode 3 it carries the validated end date.
				GetMonthReportResponseHandlerTask monthReportRequest = new GetMonthReportResponseHandlerTask(this, resultHandler, id, chosenStartDateCalendar, chosenEndDateCalendar, kilometersParam, 0, accuracyValue, stopsControlParam, stopPlaces);
				apiConnector.executeGetMonthReportTaks(monthReportRequest);
		}		
	}

	private int getKilometersParam() {
		// isGps starts true and changes only in setupGpsSetting.
		return isGps? 0 : 1;
	}
	
	private int getAccuracyValue() {
		return 0;
	}
	
	private int getStopPlacesParam() {		
		return 0;
	}

	private int getStopsControlParam() {
		return 0;
	}

	private ArrayList<TTVehicle> initialVehicles;
	
	private ListView listView; 
	private EditText filterReportVehicles;
	private ImageView icExpand;
	private TextView datePickerTextView;
	private ImageView icNext;
	private TextView selectedVehiclePlate;
	private View datePicker;
	private View selectedCarHolder;
	private TextView settingGpsView;
	private TextView settingCanView;
	
	/**
	 * Vehicles keyed by their group value, each list in the order of initialVehicles.
	 */
	public HashMap<String, ArrayList<TTVehicle>> map;

	private boolean isGps = true;
	
	/**
	 * 1 = single day, 2 = single month, 3 = date range, copied from TTConstants.REPORT_MODE in
	 * onCreate; -1 closes the activity.
	 */
	public long mode;
	
	/**
	 * Starts at the current moment, so day and month modes have a date before the picker is
	 * opened; the pickers replace this object rather than change it.
	 */
	private Calendar chosenStartDateCalendar = Calendar.getInstance();
	/**
	 * Null until an end date is picked in range mode; doGetReportCall clears only its local copy,
	 * so this field keeps its value.
	 */
	private Calendar chosenEndDateCalendar = null;
	
	private boolean isListViewExpanded = true;
	/**
	 * Id of the vehicle last clicked in the list; null until the first click, which makes
	 * doGetReportCall ask for a vehicle.
	 */
	private String selectedVehidleId = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mode = TTConstants.REPORT_MODE;
		
		// Without a mode the activity shows the message and closes.
		if(mode == -1)
			{
				Toast.makeText(this, R.string.error_please_select_report_mode, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		
		// The shared vehicle list must be loaded before this screen. When it is null or empty the
		// activity finishes without a layout, so initUI and initMechanics never run.
		initialVehicles = TTConstants.trucksArray;
		
		if(initialVehicles == null || initialVehicles.size() == 0)
		{
			Toast.makeText(this, R.string.error_could_not_get_list_of_vehicles_pleace_try_again, Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			//initialVehicles exist and validated.
			//simple group by map
			map = new HashMap<String, ArrayList<TTVehicle>>();
			// Groups in one pass: the first vehicle of a group creates its list and later ones
			// append to it.
			for(TTVehicle v : initialVehicles){
				if(!map.containsKey(v.group)){
					map.put(v.group, new ArrayList<TTVehicle>());
				}
				map.get(v.group).add(v);
			}
			
			//inflate layout / setupUI / registerUI for events
			
			setContentView(R.layout.activity_simple_report_params);
			
			// Order matters: setContentView must precede initUI, and initUI must fill the view
			// fields before initMechanics attaches listeners to them.
			initUI();
			
			initMechanics();
		}	
	}


	@Override
	public void initUI() {
		datePicker = findViewById(R.id.datePicker);
		selectedCarHolder = findViewById(R.id.selectedCarHolder);
		settingGpsView = (TextView) findViewById(R.id.settingGps);
		settingCanView = (TextView) findViewById(R.id.settingCan);
		filterReportVehicles = (EditText) findViewById(R.id.editText);
		icExpand = (ImageView) findViewById(R.id.icExpand);
		listView = (ListView) findViewById(R.id.listView);
		datePickerTextView = (TextView) findViewById(R.id.datePickerTextView);
		selectedVehiclePlate = (TextView) findViewById(R.id.selectedVehiclePlate);
		icNext = (ImageView) findViewById(R.id.icNext);
		icExpand = (ImageView) findViewById(R.id.icExpand);
	}


	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void initMechanics() {
		filterReportVehicles.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// The filter is applied only when the 200 ms pulse animation ends, so the list
				// changes after the pulse rather than on the keystroke.
				String filterTxt = editable.toString();
				ListAdapter adapter=listView.getAdapter();
				// Only a DailyReportAdapter can filter; with any other adapter typing has no
				// effect.
				if(adapter instanceof DailyReportAdapter) {
					Animation anim = AnimationUtils.loadAnimation(SimpleReportActivityParams.this, R.anim.pulse);
					anim.setDuration(200);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							DailyReportAdapter drAdapter = (DailyReportAdapter)adapter;
							drAdapter.setFilterText(filterTxt);
							drAdapter.notifyDataSetChanged();
						}
					});
					listView.startAnimation(anim);
				}
			}
		});
		
		// The adapter gets its own copy of the list, so changes it makes to its list do not reach
		// initialVehicles.
		ArrayList<TTVehicle> listToShow = new ArrayList<TTVehicle>(initialVehicles);
		DailyReportAdapter adapter = new DailyReportAdapter(this.ctx, R.layout.report_item, listToShow);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Uses the adapter's item at the clicked position, which after filtering may
				// differ from the same index in initialVehicles.
				TTVehicle selectedVehicle = (TTVehicle)parent.getItemAtPosition(position);
				
				//set selected vehicle id for future search call
				selectedVehidleId = selectedVehicle.id;
				
				//afterSelection animation
				selectedVehiclePlate.setText(selectedVehicle.alias);
				animateText(selectedVehiclePlate);
				Utils.hideKeyboard(SimpleReportActivityParams.this);
			}
		});
		
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 // Down stops the parent from taking the gesture so the list can scroll inside it;
				 // up hands control back. The event is then passed to the list and always reported
				 // as consumed.
				 int action = event.getAction();
			        switch (action) 
			        {
			          case MotionEvent.ACTION_DOWN:
			        	  v.getParent().requestDisallowInterceptTouchEvent(true);
			        	 break;
			          
			          case MotionEvent.ACTION_UP:
			             // Allow ScrollView to intercept touch events.
			             v.getParent().requestDisallowInterceptTouchEvent(false);
			             break;
			        }

			        // Handle ListView touch events.
			        v.onTouchEvent(event);
			        return true;
			}
		});
		
		//
		//datePicker interaction logic
		//
		
		datePicker.setClickable(true);
		datePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		// Shows the initial start date before any pick.
		refreshPickedDate();
		
		//
		//Setting Gps : interaction logic
		//
		settingGpsView.setClickable(true);
		settingCanView.setClickable(true);
		
		View.OnClickListener gpsCanClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One listener serves both labels: tapping the GPS label selects GPS and any other
				// view selects CAN.
				boolean shoudlActivateGps = (v == settingGpsView);
				setupGpsSetting(shoudlActivateGps);
			}
		};
		
		settingCanView.setOnClickListener(gpsCanClickListener);
		settingGpsView.setOnClickListener(gpsCanClickListener);
		// GPS is the initial source, matching isGps's starting value.
		setupGpsSetting(true);
		
		//
		//list expansion
		//
		
		icExpand.setClickable(true);
		icExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isListViewExpanded = !isListViewExpanded;
				setupListViewExpansion();
			}
		});
		setupListViewExpansion();
		
		
		//call to network process
		//
		icNext.setClickable(true);
		icNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeQuery();
			}
		});
	}
	
	private void executeQuery(){
		try{
			// Missing vehicle or date arrive as NullPointerException carrying the text to show.
			doGetReportCall(selectedVehidleId, chosenStartDateCalendar, chosenEndDateCalendar);
			
		}
		catch(NullPointerException e){
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}		
	}

	private void setupListViewExpansion() {
	}

	/**
	 * Colors the chosen label pink and the other gray, pulses the chosen one and stores the choice
	 * in isGps, which getKilometersParam turns into the request parameter.
	 */
	private void setupGpsSetting(boolean shoudlActivateGps) {
		String pinkHex = "#db205f"; //pink
		String grayHex = "#888888"; //gray
		int pinkCol = Color.parseColor(pinkHex);
		int grayCol = Color.parseColor(grayHex);
		
		int activeColor = pinkCol;
		int passiveColor = grayCol;
		
		//calculate logic
		TextView activeView = (shoudlActivateGps) ? settingGpsView : settingCanView;
		TextView passiveView = (shoudlActivateGps) ? settingCanView : settingGpsView;
		
		//set state
		activeView.setTextColor(activeColor);
		animateText(activeView);
		passiveView.setTextColor(passiveColor);
		
		isGps = shoudlActivateGps;
	}


	private void refreshPickedDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		// In range mode the label reads start, a dash, then end, with nothing after the dash until
		// an end date is picked; other modes show only the start date as dd.MM.yyyy.
		if(mode == 3L){
			String startDate = sdf.format(this.chosenStartDateCalendar.getTime());
			String endDate = this.chosenEndDateCalendar != null? sdf.format(this.chosenEndDateCalendar.getTime()) : "";
			datePickerTextView.setText(startDate + " - " + endDate);
		}
		else{
			datePickerTextView.setText(sdf.format(this.chosenStartDateCalendar.getTime()));
		}
			
		animateText(datePickerTextView);
	}


	/**
	 * Restarts the pulse animation on the given view; any failure while loading or starting it is
	 * printed and ignored, so the caller goes on.
	 */
	private void animateText(TextView tView) {
		try{
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.pulse);
			anim.reset();
			tView.clearAnimation();
			tView.startAnimation(anim);
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}


	private void showDatePicker() {
		// Range mode first asks which end to set: choice 0 opens the start picker and any other
		// choice the end picker.
		if(mode == 3L){
			//show choose dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] choiceArray = new String[]{getString(R.string.set_start_date), getString(R.string.set_end_date)};
			builder.setItems(choiceArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int choice) {
					dialog.dismiss();
					if(choice == 0){
						showStartDatePicker();	
					}
					else{
						showEndDatePicker();
					}
				}
			});
			
			builder.show();
		}
		else{
			//logic for two other cases, single day and single month choosing!
			showStartDatePicker();
		}
	}
	
	
	private void showEndDatePicker() {
		// Today only seeds the dialog's initial date; a cancelled dialog leaves the end date unset,
		// so mode 3 still reports a missing end date.
		Calendar initialEndDate = this.chosenEndDateCalendar != null ? this.chosenEndDateCalendar : Calendar.getInstance();
		DatePickerDelegate delegate = new DatePickerDelegate() {
			@Override
			public void onDateSelected(Calendar calendar) {
				// An end earlier than the start is dropped without a message, leaving the previous
				// end date. The millis comparison includes the time of day each Calendar got when
				// it was created.
				if(calendar.getTimeInMillis() >= chosenStartDateCalendar.getTimeInMillis()){
					SimpleReportActivityParams.this.chosenEndDateCalendar = calendar;
					refreshPickedDate();
					// Each accepted pick sends the request at once, so picking a date also
					// submits; with no vehicle chosen this shows the vehicle prompt instead.
					executeQuery();
				}
				else{
					return;
				}
			}
		};
		// Always false here, since this picker is opened only from the range-mode branch.
		boolean monthly = mode == 2L;
		DatePickerFragment fragment = DatePickerFragment.instantiate(delegate, initialEndDate, monthly);
		fragment.show(getSupportFragmentManager(), "datePicker");
	}


	private void showStartDatePicker()
	{
		DatePickerDelegate delegate = new DatePickerDelegate() {
			@Override
			public void onDateSelected(Calendar calendar) {
				// The new Calendar replaces the field; the one passed to the fragment earlier is
				// left as it was.
				SimpleReportActivityParams.this.chosenStartDateCalendar = calendar;
				refreshPickedDate();
				executeQuery();
			}
		};
		boolean monthly = mode == 2L;
		// In month mode the dialog opens on day 1 of the start date's month, and the returned date
		// is also forced to day 1.
		DatePickerFragment fragment = DatePickerFragment.instantiate(delegate, this.chosenStartDateCalendar, monthly);
		fragment.show(getSupportFragmentManager(), "datePicker");
	}


	/**
	 * Callback through which DatePickerFragment hands back the picked date.
	 */
	public interface DatePickerDelegate{
		public void onDateSelected(Calendar calendar);
	}
	
	/**
	 * Date dialog that reports the chosen day to a delegate, optionally snapping it to the first
	 * of the month.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener 
	{
	    private DatePickerDelegate delegate;
	    private Calendar calendar;
	    /**
	     * When true, both the dialog's initial day and the reported day become 1.
	     */
	    private boolean fixMonthStart = false;
	    
	    /**
	     * The fields are set directly and are not stored in arguments, so a fragment recreated by
	     * the system has a null calendar and delegate. onCreateDialog then opens on today, and
	     * onDateSet does nothing.
	     */
	    public static DatePickerFragment instantiate(DatePickerDelegate delegate, Calendar calendar, boolean fixMonthStart){
	    	DatePickerFragment fragment = new DatePickerFragment();
	    	fragment.delegate = delegate;
	    	fragment.calendar = calendar;
	    	fragment.fixMonthStart = fixMonthStart;
	    	return fragment;
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	        // Use the given date as the default date in the picker
	        final Calendar c = this.calendar != null ? this.calendar : Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	        
	        // in monthly mode - setup day = first day of month
	        if(fixMonthStart){
	        	day = 1;
	        }
	        
	        
	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }
	    
	    
	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) 
	    {
	    	if(this.delegate != null){
	    		// Starts from the current moment and sets only year, month and day, so the result
	    		// keeps the time of day of the confirmation. With fixMonthStart, picking the 17th
	    		// of a month yields the 1st.
	    		Calendar result = Calendar.getInstance();
	    		result.set(Calendar.YEAR, year);
	    		result.set(Calendar.MONTH, month);
	    		
	    		// dependent on fixMonthStart
	    		if(this.fixMonthStart){
	    			result.set(Calendar.DAY_OF_MONTH, 1); //first day
	    		}
	    		else{
	    			result.set(Calendar.DAY_OF_MONTH, day); //pickedDay
	    		}
	    		
	    		// Dismisses before calling the delegate, which may send the report request and
	    		// later open another activity.
	    		this.dismiss();
	    		this.delegate.onDateSelected(result);
	    	}
	    }
	}
	
	
	
}
