/*
 * Lets the user pick a vehicle, a start date (plus an end date in mode 3) and four radio options,
 * then requests a report and opens a screen that shows it. onCreate reads the mode from
 * TTConstants.REPORT_MODE and the vehicles from TTConstants.trucksArray, and groups the vehicles
 * by their group field. It then calls initUI to bind the views and initMechanics to wire the
 * listeners. The two Calendars chosenDate and chosenEndDate are shared with DatePickerFragment,
 * which writes them back through setChosenDate. doGetReportCall checks the input, sends a
 * day-report task in mode 1 or a month-report task in modes 2 and 3, and on success stores the
 * response in a static field and starts the next activity.
 */
package com.lannonia.talrolor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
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

public class ReportActivity extends BaseActivity {

    // UI controls
    private Button btnPickDate;
    private Button btnPickEndDate;
    Button btnPickGroup;
    Button btnStartReport;

    private TextView tvPickedDate;
    private TextView tvPickedEndDate;
    TextView tvPickedGroup;
    TextView lblSelect;
    private EditText filterReportVehicles;

    SeekBar sbTime;
    TextView tvSeekTime;
    ListView lv;

    RadioGroup rgReDistance;
    RadioGroup rgMode;
    RadioGroup rgEngineMode;
    private RadioGroup rgAddress;
    RadioGroup rgNonCity;

    // mechanics
    public Dialog pickGroupDialog;
    /**
     * Filled once in onCreate, with one list per distinct group value; the group dialog takes its
     * entries from these keys.
     */
    public HashMap<String, ArrayList<TTVehicle>> map;//groups and vehicles in groups
    /**
     * Holds the same list object as TTConstants.trucksArray, so the adapter is always handed a
     * copy of it rather than this list.
     */
    private ArrayList<TTVehicle> initialVehicles;// full array of vehicles
    /**
     * Mode 1 uses the day task and the time-interval seek bar, mode 2 hides the seek bar, and mode
     * 3 adds the end-date picker; -1 stops setup early.
     */
    public long mode;
    /**
     * Both Calendars start at the current moment, and setChosenDate changes only year, month and
     * day, so their time of day stays from activity creation.
     */
    private Calendar chosenDate = Calendar.getInstance();
    private Calendar chosenEndDate = Calendar.getInstance();
    /**
     * Stays null until a list item is tapped; doGetReportCall refuses to run while it is null.
     */
    String chosenVehicleId = null;
    /**
     * Sent only with day reports; in mode 1 the seek bar overwrites it with its progress value.
     */
    private int timeIntervalMinutes = 10;
    DailyReportAdapter trucksAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);
        mode = TTConstants.REPORT_MODE;
        // Returns without finish(), so the layout stays on screen with no views bound and no
        // listeners set.
        if (mode == -1) {
            Toast.makeText(this, R.string.error_please_select_report_mode, Toast.LENGTH_SHORT).show();
            return;
        }
        initialVehicles = TTConstants.trucksArray;
        // A null or empty list ends the activity, so the grouping and setup below never run on an
        // empty vehicle list.
        if (initialVehicles == null || initialVehicles.size() == 0) {
            Toast.makeText(this, R.string.error_could_not_get_list_of_vehicles_pleace_try_again, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            map = new HashMap<>();
            // For example, vehicles A and C in group "North" and B in "South" give {"North": [A,
            // C], "South": [B]}, keeping each vehicle's list order.
            for (TTVehicle vehicle : initialVehicles) {
                if (!map.containsKey(vehicle.group)) {
                    map.put(vehicle.group, new ArrayList<TTVehicle>());
                }
                map.get(vehicle.group).add(vehicle);
            }
            // initUI must come first, because initMechanics uses the views it binds and the map
            // built above.
            initUI();
            initMechanics();
        }
    }

    @Override
    public void initUI() {
        btnPickDate = (Button) findViewById(R.id.btnPickDate);
        btnPickEndDate = (Button) findViewById(R.id.btnPickEndDate);
        btnPickGroup = (Button) findViewById(R.id.btnPickGroup);
        btnStartReport = (Button) findViewById(R.id.btnStartReport);

        tvPickedDate = (TextView) findViewById(R.id.tvPickedDate);
        tvPickedEndDate = (TextView) findViewById(R.id.tvPickedEndDate);
        tvPickedGroup = (TextView) findViewById(R.id.tvPickedGroup);
        lblSelect = (TextView) findViewById(R.id.lblSelect);
        filterReportVehicles = (EditText) findViewById(R.id.filterReportVehicles);

        sbTime = (SeekBar) findViewById(R.id.seekTime);
        tvSeekTime = (TextView) findViewById(R.id.tvSeekPeriod);

        lv = (ListView) findViewById(R.id.lvVehicles);

        rgReDistance = (RadioGroup) findViewById(R.id.rgGPS);
        rgMode = (RadioGroup) findViewById(R.id.rgTimeSpan);
        rgEngineMode = (RadioGroup) findViewById(R.id.rgStop);
        rgAddress = (RadioGroup) findViewById(R.id.rgAddress);
        // filter the vehicle list by the typed text
        filterReportVehicles.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Each change passes the whole current text to the adapter; nothing is filtered if the
            // list holds some other adapter type.
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                ListAdapter listAdapter = lv.getAdapter();
                if (listAdapter instanceof DailyReportAdapter) {
                    DailyReportAdapter adapter = (DailyReportAdapter) listAdapter;
                    adapter.setFilterText(text);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Items come from the map keys, whose order follows HashMap iteration, so groups can appear in
     * any order; the select-all entry is put at index 0 ahead of them.
     */
    public void initGroupsDialog() {
        final ArrayList<String> infoList = new ArrayList<String>(map.keySet());
        infoList.add(0, getString(R.string._select_all));// and select all option

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Report Information");
        // The back button can't close the dialog; it closes only when an item is chosen.
        builder.setCancelable(false);
        builder.setItems(infoList.toArray(new String[infoList.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // clear the trucksAdapter and add new items
                if (which == 0) {
                    // Select-all refills the adapter with a fresh copy of the full list, so later
                    // changes inside the adapter never touch initialVehicles.
                    trucksAdapter.clear();
                    ArrayList<TTVehicle> copy = new ArrayList<TTVehicle>(initialVehicles);
                    Log.e("DEVLOG", "" + copy.size());
                    trucksAdapter.addAll(copy);
                    tvPickedGroup.setText(infoList.get(0));
                } else {
                    // which matches the infoList index because the item array was built from
                    // infoList in the same order; chosenVehicleId is left as it was.
                    String key = infoList.get(which);
                    Log.d("picked Group", key);
                    trucksAdapter.clear();
                    trucksAdapter.addAll(map.get(key));
                    trucksAdapter.notifyDataSetChanged();
                    tvPickedGroup.setText(key);
                }
            }
        });
        pickGroupDialog = builder.create();
    }

    @Override
    public void initMechanics() {
        initGroupsDialog();
        // In mode 1 the start date keeps today's day; in other modes it starts on the 1st, so on
        // the 17th a monthly report shows the current month's -01.
        int dayDate = 1;
        if (mode == 1) {
            dayDate = chosenDate.get(Calendar.DAY_OF_MONTH);
        }
        setChosenDate(chosenDate.get(Calendar.YEAR), chosenDate.get(Calendar.MONTH), dayDate, true);
        // The end date keeps today's full date and is only shown and editable in mode 3.
        setChosenDate(chosenEndDate.get(Calendar.YEAR), chosenEndDate.get(Calendar.MONTH), chosenEndDate.get(Calendar.DAY_OF_MONTH), false);
        btnPickDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDatePicker(false);
            }
        });
        // Only mode 3 gives the end-date button a listener, matching the visibility change further
        // down.
        if (mode == 3) {
            btnPickEndDate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDatePicker(true);
                }
            });
        }
        btnPickGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickGroupDialog.show();
            }
        });

        btnStartReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start report generation activity
                try {
                    log("generate report from " + chosenDate.getTime() + ";to=" + chosenEndDate.getTime());
                    // doGetReportCall reports missing input by throwing NullPointerException with
                    // a readable message, which this catch turns into a toast.
                    doGetReportCall(chosenVehicleId, chosenDate, chosenEndDate);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(ReportActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (mode == 1) {
            sbTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Progress maps straight to minutes, so a progress of 25 sends a 25-minute
                    // interval.
                    timeIntervalMinutes = i;
                    tvSeekTime.setText(getString(R.string.prefix_time_interval_) + " " + timeIntervalMinutes + " " + getString(R.string.suffix_minutes));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Called after the listener is attached, so when the bar's progress differs from 10
            // the listener fills the label and sets timeIntervalMinutes.
            sbTime.setProgress(10);
        } else if (mode == 2) {
            tvSeekTime.setVisibility(View.INVISIBLE);
            sbTime.setVisibility(View.INVISIBLE);
        } else if (mode == 3) {
            tvPickedEndDate.setVisibility(View.VISIBLE);
            btnPickEndDate.setVisibility(View.VISIBLE);
        }

        ArrayList<TTVehicle> copy = new ArrayList<TTVehicle>(initialVehicles);
        // The adapter gets its own copy, so group changes and filtering act on that copy and not
        // on the shared vehicle list.
        trucksAdapter = new DailyReportAdapter(ctx, R.layout.report_item, copy);//listview of all vehicles
        lv.setAdapter(trucksAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View our_view, int position, long id) {
                TTVehicle item = (TTVehicle) parent.getItemAtPosition(position);
                // The id comes from the tapped row's item, which may be a filtered or
                // group-limited row.
                chosenVehicleId = item.id;// get vehicle id
                lblSelect.setText(getString(R.string.selected_vehicle_) + " " + item.alias);
                Toast.makeText(ReportActivity.this, getString(R.string.selected_vehicle_) + " " + item.alias, Toast.LENGTH_SHORT).show();
                // hide keyboard
                Utils.hideKeyboard(ReportActivity.this);
            }
        });

        lv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The list sits inside a scrolling parent; on touch-down the parent is told not to
                // intercept, so the list can scroll itself, and on touch-up that is released.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The event is passed to the list by hand and then marked as consumed, so the list
                // still gets taps and scrolls.
                return true;
            }
        });
    }

    /**
     * Checks the inputs in a fixed order (vehicle, start date, then end date in mode 3), builds
     * the result handler and starts one network task that matches the mode.
     */
    private void doGetReportCall(String vehicleId, Calendar from, Calendar to) throws NullPointerException {
        log("doGetReportCall " + vehicleId + ";mode=" + mode);
        if (vehicleId == null) {
            throw new NullPointerException("Please Choose Vehicle");
        }
        if (from == null) {
            throw new NullPointerException("Please Choose Date");
        }

        if (mode == 3) {
            if (to == null) {
                throw new NullPointerException("Please Choose End Date");
            } else if (to.compareTo(from) == -1) {//end date smaller than start date
                log("start date>end date");
                Toast.makeText(getBaseContext(), R.string.alert_start_newer_end_date, Toast.LENGTH_SHORT).show();
                return;
            } else {
                SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy", Locale.US);
                //get years if that is the same
                String yearFrom = yearDateFormat.format(from.getTime());
                String yearTo = yearDateFormat.format(to.getTime());
                // Ranges that cross a year boundary, such as December of one year to January of
                // the next, are turned away with a toast.
                if (!yearFrom.equals(yearTo)) {
                    log("start end in different years");
                    Toast.makeText(getBaseContext(), R.string.alert_start_end_different_years, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } else {
            // Only mode 3 uses an end date; the others always pass null to the task.
            to = null;
        }

        // The next screen gets the option values the report was requested with.
        final int[] options = {getKilemetersParam(), getStopsControlParam(), getAccuracyValue(), getStopPlacesParam()};
        ResultHandler resultHandler = new ResultHandler() {
            @Override
            public void onSuccess(Object resultObj) {
                TTReportResponse response = (TTReportResponse) resultObj;
                // The response is put in the shared static field before any activity starts, so
                // the next screen can read it there.
                STATIC_FIELD_CURRENT_REPORT = response;
                int kilometers = options[0];
                int stopsControl = options[1];
                int accuracy = options[2];
                int stopsLoc = options[3];
                // The day view gets only kilometers, stopsControl and the day-mode flag; accuracy
                // and stop places go only to the monthly screen.
                if (mode == 1) {
                    Intent i = new Intent(ReportActivity.this, VisualiseReportActivity.class);
                    i.putExtra("kilometers", kilometers);
                    i.putExtra(VisualiseReportActivity.KEY_VIEW_DAY_MODE, true);
                    i.putExtra("stopsControl", stopsControl);

                    startActivity(i);
                } else if (mode == 2 || mode == 3) {
                    MonthlyReportActivity.report = response;
                    Intent i = new Intent(ReportActivity.this, MonthlyReportActivity.class);
                    i.putExtra("kilometers", kilometers);
                    i.putExtra("stopsControl", stopsControl);
                    i.putExtra("accuracy", accuracy);
                    i.putExtra("stopPlaces", stopsLoc);
                    startActivity(i);
                }
            }

            @Override
            public void onFailure(Object resultObj) {
                Log.e("error", "" + resultObj);
                // A failure result is expected to be a String message; a null result is only
                // logged.
                if (resultObj != null) {
                    String err = (String) resultObj;
                    Toast.makeText(ReportActivity.this, err, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The day task takes the start date and timeIntervalMinutes, while the month task takes
        // both dates, with the end date null in mode 2.
        if (mode == 1) {
            int kilometers = getKilemetersParam();
            int accuracy = getAccuracyValue();
            int stopsControl = getStopsControlParam();
            int stopsLocation = getStopPlacesParam();
            GetDayReportResponseHandlerTask reportCall = new GetDayReportResponseHandlerTask(this, resultHandler, vehicleId, from,
                    timeIntervalMinutes, kilometers, accuracy, stopsControl, stopsLocation, 0);
            apiConnector.executeGetDayReportTaks(reportCall);
        } else if (mode == 2 || mode == 3) {
            int kilometers = getKilemetersParam();
            int accuracy = getAccuracyValue();
            int stopsControl = getStopsControlParam();
            int stopsLocation = getStopPlacesParam();
            GetMonthReportResponseHandlerTask reportCall = new GetMonthReportResponseHandlerTask(this, resultHandler,
                    vehicleId, from, to, kilometers, 0, accuracy, stopsControl, stopsLocation);
            apiConnector.executeGetMonthReportTaks(reportCall);
        }

    }

    /**
     * These four getters return the position of the checked button among the group's children, so
     * the third button gives 2; reordering buttons in the layout changes the values sent.
     */
    private int getStopPlacesParam() {
        RadioGroup radioGroup = rgAddress;
        View rb = findViewById(radioGroup.getCheckedRadioButtonId());
        return radioGroup.indexOfChild(rb);
    }

    private int getStopsControlParam() {
        RadioGroup radioGroup = rgEngineMode;
        View rb = findViewById(radioGroup.getCheckedRadioButtonId());
        return radioGroup.indexOfChild(rb);
    }

    private int getAccuracyValue() {
        RadioGroup radioGroup = rgMode;
        View rb = findViewById(radioGroup.getCheckedRadioButtonId());
        return radioGroup.indexOfChild(rb);
    }

    private int getKilemetersParam() {
        RadioGroup radioGroup = rgReDistance;
        View rb = findViewById(radioGroup.getCheckedRadioButtonId());
        return radioGroup.indexOfChild(rb);
    }

    /**
     * Only the end-date picker gets arguments; a start-date fragment has none and falls back to
     * type 0.
     */
    public void showDatePicker(boolean isEndDate) {
        DialogFragment newFragment = new DatePickerFragment();
        if (isEndDate) {
            Bundle args = new Bundle();
            args.putInt(DatePickerFragment.DATE_TYPE, 1);
            newFragment.setArguments(args);
        }
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Reads and writes the host's calendars through getActivity(), so it only works when shown by
     * a ReportActivity.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        public static final String DATE_TYPE = "picker_date_type";// 0-start date,1-end date
        private int dateType;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the currently chosen date as the default date in the picker
            Bundle bundle = getArguments();
            if (bundle != null) {
                dateType = bundle.getInt(DATE_TYPE, 0);// by default use start date
            } else {
                dateType = 0;// by default use start date
            }
            ReportActivity activity = (ReportActivity) getActivity();
            // Type 0 opens on the start date and type 1 on the end date, so the picker shows the
            // date currently chosen.
            final Calendar c = dateType == 0 ? activity.chosenDate : activity.chosenEndDate;
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day;
            // Outside mode 1 the picker always opens on day 1, whatever day was stored.
            if (activity.mode == 1) {// only in this mode we need the day of month
                day = c.get(Calendar.DAY_OF_MONTH);
            } else {// all the other modes has 1 for day a default
                day = 1;
            }
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            ReportActivity activity = (ReportActivity) getActivity();
            // dateType is set in onCreateDialog, which runs before the user can confirm a date.
            if (dateType == 0) {// start date
                activity.setChosenDate(year, month, day, true);
            } else if (dateType == 1) {
                activity.setChosenDate(year, month, day, false);
            }
        }
    }

    /**
     * The picker's month is zero-based, like Calendar.MONTH, so it is passed through unchanged:
     * picking March gives 2 and the label reads -03-.
     */
    public void setChosenDate(int year, int month, int day, boolean start) {
        Calendar calendar = start ? chosenDate : chosenEndDate;
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The label always uses yyyy-MM-dd with the US locale, whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        TextView tvPickedDat = start ? tvPickedDate : tvPickedEndDate;
        tvPickedDat.setText(getString(R.string.chosen_date_) + " " + format.format(calendar.getTime()));
    }

    public void showGroupPicker() {
    }
}
