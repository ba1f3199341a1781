/*
 * Robolectric tests that drive the map screen's report and events menus, fill in the report forms,
 * and check what the resulting screens list or draw. menuItem taps a menu button and returns the
 * intent that was started. open checks which screen that intent targets and builds it, while
 * chooseVehicle and pickDate fill in a form. start presses "start" and waits until a screen is
 * started. The day, month and range tests also read BaseActivity.STATIC_FIELD_CURRENT_REPORT, a
 * static that the report screens share. Expected dates are computed from today with day(offset),
 * so several expectations change near month and year boundaries.
 */
package com.lannonia.talrolor;

import static com.lannonia.talrolor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lannonia.adapters.MonthlyReportAdapter;
import com.lannonia.holders.TTReport;
import com.lannonia.holders.TTVehicle;
import com.lannonia.utils.CompatPopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** Events, day, month and range reports and the fuel chart, from the map screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Formats dates as year-month-day, for example 2024-05-02, the form the check rows and month
     * table rows are compared in.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** Taps the menu button and the popup item as CompatPopupMenu's listener receives it; returns the started intent. */
    private static Intent menuItem(MainActivity main, Button button, int index) {
        // The click shows the popup, which Robolectric then records as the latest popup menu for
        // the next line to fetch.
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The test calls the popup's listener directly with the item instead of clicking a row.
        // getNextStartedActivity consumes the intent, so two calls in a row return two successive
        // starts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early, with both class names, if the menu started some other screen; a null intent
        // or component throws instead of building an activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The regex drops everything from the first " (" to the end when the text ends in ")", so
        // "PB9012MT speeding (x)" is compared as "PB9012MT speeding".
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString().replaceAll(" \\(.*\\)$", ""));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the current time of day and moves the date by offset days; Calendar.add carries over
     * months and years, so day(-1) on the 1st lands on the previous month's last day.
     */
    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    private static void chooseVehicle(ReportActivity report, String group, String alias) {
        report.findViewById(R.id.btnPickGroup).performClick();
        // The group dialog is the newest dialog; the group is picked by finding the index of its
        // label among the dialog's items.
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(groups).clickOnItem(Arrays.asList(shadowOf(groups).getItems()).indexOf(group));
        ListView list = report.findViewById(R.id.lvVehicles);
        // Every group these tests pick must list exactly two vehicles.
        assertEquals(2, list.getCount());
        for (int p = 0; p < list.getCount(); p++) {
            // Clicks each row whose vehicle alias matches, passing a null view because the list's
            // click listener is expected not to need it.
            if (((TTVehicle) list.getItemAtPosition(p)).alias.equals(alias)) list.performItemClick(null, p, p);
        }
    }

    private static void pickDate(ReportActivity report, int button, Calendar date) {
        report.findViewById(button).performClick();
        // Runs the main looper's posted work so the picker dialog exists before it is read as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // The positive button hands the chosen date to the form; idling afterwards lets the form
        // update before the next step reads it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses "start" and returns the screen the answer opens. */
    private static Intent start(Activity report) throws Exception {
        report.findViewById(R.id.btnStartReport).performClick();
        // The answer arrives asynchronously. peek does not consume the intent, so the next line
        // can still take it.
        idleUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
        return shadowOf(report).getNextStartedActivity();
    }

    @Test
    public void eventsMenuListsChecksOfSelectedVehiclesAndEachTriggeredEventOnce() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.openMainActivity();
        MainActivity main = controller.get();
        // The same menu item is tapped twice, giving two intents for one screen; both are opened
        // below to check that a second instance still lists each event once.
        Intent first = menuItem(main, main.btnEvents, 1), second = menuItem(main, main.btnEvents, 1);
        for (int i = 0; i < main.leftAdapter.getCount(); i++) {
            // Toggles that vehicle's checkbox in the left menu; the checks list opened below must
            // then leave it out.
            if (main.leftAdapter.getItem(i).alias.equals("CB5678KX")) main.leftAdapter.getView(i, null, main.lvLeftMenu).findViewById(R.id.cb_vehicle).performClick();
        }
        Intent checks = menuItem(main, main.btnEvents, 0);
        // Pauses and stops the map screen so it starts no new poll while the lists are read.
        controller.pause().stop();
        // a poll of the map screen already under way finishes before the lists are read
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch polled = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch opens only after
        // any poll queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(polled::countDown);
        polled.await();

        open(TriggeredEventsActivity.class, first);
        TriggeredEventsActivity events = open(TriggeredEventsActivity.class, second);
        assertEquals(main.getString(R.string.option_checks), ((TextView) events.findViewById(R.id.tvEventsTitle)).getText().toString());
        // Each triggered event appears exactly once and in this order, even though the screen was
        // opened twice.
        assertEquals(Arrays.asList("CA1234AB : PTO", "CB5678KX fuel drain", "PB3456HH temperature alarm", "PB9012MT : Reefer unit",
                "PB9012MT speeding", "PB9012MT high revolutions"), rows((ListView) events.findViewById(R.id.lvEvents)));

        List<String> checkRows = rows((ListView) open(CheckEventsActivity.class, checks).findViewById(R.id.lvEvents));
        // The expected text is built from today: day(12) gives the inspection date and "12 days
        // left".
        assertTrue(checkRows.contains("CA1234AB Sofia Technical inspection " + DAY.format(day(12).getTime()) + " : 12 days left"));
        assertTrue(checkRows.contains("PB9012MT Plovdiv Technical inspection " + DAY.format(day(150).getTime()) + " : 150 days left"));
        for (String row : checkRows) assertFalse(row, row.contains("CB5678KX"));

        // a menu made without dialog items still renames its items
        CompatPopupMenu menu = new CompatPopupMenu(main.btnEvents, R.menu.events, null);
        menu.setItemTitle(2, "Saved routes");
        menu.show();
        assertEquals("Saved routes", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(2).getTitle().toString());
    }

    @Test
    public void dayReportDrawsRouteFlagsAndStopsAndShowsItsInfo() throws Exception {
        MainActivity main = TestSupport.openMainActivity().get();
        ReportActivity report = open(ReportActivity.class, menuItem(main, main.btnReport, 0));
        report.findViewById(R.id.btnStartReport).performClick();
        // Pressing start before a vehicle is chosen only shows this toast.
        assertEquals("Please Choose Vehicle", ShadowToast.getTextOfLatestToast());

        chooseVehicle(report, "Sofia", "CA1234AB");
        // Reports on yesterday.
        pickDate(report, R.id.btnPickDate, day(-1));
        ((SeekBar) report.findViewById(R.id.seekTime)).setProgress(60);
        report.findViewById(R.id.rbStopSpeed).performClick();
        VisualiseReportActivity visual = open(VisualiseReportActivity.class, start(report));

        GoogleMap map = ((SupportMapFragment) visual.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The route is drawn asynchronously, so the test waits for the first polyline.
        idleUntil(() -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(10, route.size());
        // Marker order is fixed: start flag, end flag, then stops; the flags sit on the route's
        // first and tenth points.
        assertEquals(3, map.getMarkers().size()); // start flag, end flag, stop 1
        assertEquals(route.get(0), map.getMarkers().get(0).getPosition());
        assertEquals(route.get(9), map.getMarkers().get(1).getPosition());
        assertEquals(new LatLng(42.1380, 24.8030), map.getMarkers().get(2).getPosition());

        visual.findViewById(R.id.btnInfo).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        View root = info.getWindow().getDecorView();
        assertEquals("CA1234AB", text(root, R.id.plateNumberTextView));
        assertEquals("06:30:00", text(root, R.id.textStartTime));
        assertEquals("15:40:00", text(root, R.id.textEndTime));
        // The distance needs a non-zero integer part without a leading zero and exactly two
        // decimals, for example "12.34 km".
        assertTrue(text(root.findViewById(R.id.item21), R.id.textView).matches("[1-9]\\d*\\.\\d\\d km"));
        assertEquals("97.0L", text(root.findViewById(R.id.item31), R.id.textView));
        ListView segments = info.findViewById(R.id.listView);
        assertEquals(3, segments.getCount());
        // Row 1 of the three segments is the stop. From 08:20:00 to 13:00:00 is 4 h 40 min, which
        // is the 04:40:00 expected in text3.
        View stop = segments.getAdapter().getView(1, null, segments);
        assertEquals("08:20:00 - 13:00:00", text(stop, R.id.text1));
        assertEquals("04:40:00", text(stop, R.id.text3));

        // without its city distance the header's own total distance is shown
        BaseActivity.STATIC_FIELD_CURRENT_REPORT.header.cityDistance = null;
        VisualiseReportActivity again = open(VisualiseReportActivity.class, visual.getIntent());
        again.findViewById(R.id.btnInfo).performClick();
        View item21 = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.item21);
        // The fallback text is the header's distance field followed by " km".
        assertEquals(BaseActivity.STATIC_FIELD_CURRENT_REPORT.header.distance + " km", text(item21, R.id.textView));
    }

    @Test
    public void monthAndRangeReportsListDaysWithTotalsAndOpenADay() throws Exception {
        MainActivity main = TestSupport.openMainActivity().get();
        ReportActivity month = open(ReportActivity.class, menuItem(main, main.btnReport, 1));
        // The month form preselects the first day of a month, so the shown date ends in "-01".
        assertTrue(((TextView) month.findViewById(R.id.tvPickedDate)).getText().toString().endsWith("-01"));
        chooseVehicle(month, "Sofia", "CA1234AB");
        Intent table = start(month);
        int inMonth = 0;
        // Counts which of today, yesterday and the day before fall in this month. On the 2nd that
        // is 2 (the 2nd and the 1st), on the 1st it is 1, and otherwise 3.
        for (int d = 0; d >= -2; d--) if (day(d).get(Calendar.MONTH) == day(0).get(Calendar.MONTH)) inMonth++;
        ActivityController<MonthlyReportActivity> monthTable = Robolectric.buildActivity(MonthlyReportActivity.class, table).setup();
        // Recreating the table checks that it keeps its rows across a configuration change; the
        // two extra rows are the header and the totals.
        monthTable.recreate();
        assertEquals(inMonth + 2, ((ListView) monthTable.get().findViewById(R.id.lvReport)).getCount());

        ReportActivity range = open(ReportActivity.class, menuItem(main, main.btnReport, 2));
        chooseVehicle(range, "Sofia", "CA1234AB");
        pickDate(range, R.id.btnPickDate, day(0));
        pickDate(range, R.id.btnPickEndDate, day(-1));
        range.findViewById(R.id.btnStartReport).performClick();
        // An end date before the start date is refused with this toast.
        assertEquals(main.getString(R.string.alert_start_newer_end_date), ShadowToast.getTextOfLatestToast());
        Calendar lastYear = day(0);
        lastYear.set(lastYear.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        pickDate(range, R.id.btnPickDate, lastYear);
        pickDate(range, R.id.btnPickEndDate, day(0));
        range.findViewById(R.id.btnStartReport).performClick();
        // A range from 31 December to today crosses a year and is refused, and no screen is
        // started.
        assertEquals(main.getString(R.string.alert_start_end_different_years), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(range).peekNextStartedActivity() == null);

        Calendar from = day(-2);
        if (from.get(Calendar.YEAR) != day(0).get(Calendar.YEAR)) from.set(Calendar.DAY_OF_YEAR, 1);
        pickDate(range, R.id.btnPickDate, from);
        MonthlyReportActivity result = open(MonthlyReportActivity.class, start(range));
        ListView list = result.findViewById(R.id.lvReport);
        // Counts the days inclusively. Adding one hour before the whole-day division absorbs a
        // 23-hour daylight-saving day and the few milliseconds between the two Calendar instances.
        // Two days back gives (2·86400000 + 3600000) / 86400000 = 2, plus 1 = 3.
        int days = 1 + (int) ((day(0).getTimeInMillis() - from.getTimeInMillis() + 3600000) / 86400000L);
        // The list has one row per day plus the header row at 0 and the totals row at days + 1.
        assertEquals(days + 2, list.getCount());
        assertEquals(main.getString(R.string.total), text(list.getAdapter().getView(days + 1, null, list), R.id.c1));
        String first = text(list.getAdapter().getView(1, null, list), R.id.c1);
        assertEquals(DAY.format(from.getTime()), first);

        // Clicking the first day row opens the day view in day mode and sets the shared report to
        // that day.
        list.performItemClick(null, 1, 1);
        idleUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        Intent dayView = shadowOf(result).getNextStartedActivity();
        assertEquals(VisualiseReportActivity.class.getName(), dayView.getComponent().getClassName());
        assertTrue(dayView.getBooleanExtra(VisualiseReportActivity.KEY_VIEW_DAY_MODE, false));
        assertEquals(first, BaseActivity.STATIC_FIELD_CURRENT_REPORT.header.startWorkDay);

        // the report form turned while its end date picker is open shows the picker again
        ActivityController<SimpleReportActivityParams> form = Robolectric.buildActivity(SimpleReportActivityParams.class).setup();
        form.get().findViewById(R.id.datePicker).performClick();
        // Item 1 of the form's date dialog opens the end date picker.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating while the picker is open checks that the new instance shows the picker again.
        form.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fuelChartShowsTanksAndDaysButNoFutureDay() throws Exception {
        MainActivity main = TestSupport.openMainActivity().get();
        // The right menu fills asynchronously; the test waits for an adapter with exactly four
        // vehicles.
        idleUntil(() -> main.lvRightMenu.getAdapter() != null && main.lvRightMenu.getCount() == 4);
        for (int p = 0; p < 4; p++) {
            // Selects the vehicle with id "101" before opening the chart.
            if (((TTVehicle) main.lvRightMenu.getItemAtPosition(p)).id.equals("101")) main.lvRightMenu.performItemClick(null, p, p);
        }
        main.findViewById(R.id.openFuelChart).performClick();
        FuelChartActivity chart = open(FuelChartActivity.class, shadowOf(main).getNextStartedActivity());
        LineChart lineChart = chart.findViewById(R.id.lineChart);
        idleUntil(() -> lineChart.getData() != null);
        // Each check gives the data set's label, its number of samples and its first value: tank
        // one has 13 samples starting at 75.
        assertTank(lineChart, R.string.fuel_tank_one, 13, 75f);
        assertTank(click(chart, R.id.fueltank2), R.string.fuel_tank_two, 13, 86f);
        // The startDate button loads another day's data (10 samples from 95), and endDate brings
        // back the 13-sample data.
        assertTank(click(chart, R.id.startDate), R.string.fuel_tank_two, 10, 95f);
        assertTank(click(chart, R.id.endDate), R.string.fuel_tank_two, 13, 86f);
        LineData today = lineChart.getData();
        chart.findViewById(R.id.endDate).performClick();
        // A further endDate press is refused with a toast.
        assertEquals(chart.getString(R.string.no_future_fuel_chart), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Checks by identity that the refused press left the same LineData object in place.
        assertTrue(today == lineChart.getData());
    }

    private static LineChart click(FuelChartActivity chart, int button) throws Exception {
        LineChart lineChart = chart.findViewById(R.id.lineChart);
        // Keeps the current LineData so the wait below can tell, by identity, when a new object
        // replaces it.
        LineData before = lineChart.getData();
        chart.findViewById(button).performClick();
        idleUntil(() -> lineChart.getData() != before);
        return lineChart;
    }

    private static void assertTank(LineChart chart, int label, int samples, float firstPercent) {
        // Only the selected tank is drawn, as a single data set.
        assertEquals(1, chart.getData().getDataSetCount());
        LineDataSet set = chart.getData().getDataSetByIndex(0);
        assertEquals(chart.getContext().getString(label), set.getLabel());
        assertEquals(samples, set.getEntryCount());
        // A tolerance of 0.01 allows for float rounding of the first percentage.
        assertEquals(firstPercent, set.getEntryForIndex(0).getY(), 0.01f);
    }

    private static TTReport dayRow(String difference, String fuel, String km, String movement, String rest) {
        TTReport r = new TTReport();
        // The stored date keeps literal quote marks; the adapter must show it without them.
        r.startDate = "\"2024-05-02\"";
        r.difference = difference;
        r.fuelConsumptionDay = fuel;
        r.travelledDistanceTotal = km;
        r.totalDurationMovement = movement;
        r.totalDurationRest = rest;
        return r;
    }

    @Test
    public void monthTableFiguresFuelPerWorkingHourAndTotals() {
        // A bare Activity is enough here, because the adapter is used directly.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Rows 0 and 4 are empty TTReports in the header and totals positions; the adapter fills
        // the totals from the three day rows.
        ArrayList<TTReport> reports = new ArrayList<>(Arrays.asList(new TTReport(),
                dayRow("1:30", "30.0", "200.0", "01:10:00", "00:20:00"), dayRow("0:45", "10.0", "100.0", "00:55:00", "00:40:00"),
                dayRow("0:00", "0.0", "0.0", "00:00:00", "00:00:00"), new TTReport()));
        ListView list = new ListView(activity);
        ListAdapter adapter = new MonthlyReportAdapter(activity, R.layout.monthly_event, reports);
        View day = adapter.getView(1, null, list);
        assertEquals("2024-05-02", text(day, R.id.c1));
        // The value is fuel over the difference in hours: 30.0 L over 1:30 (1.5 h) gives 20.0, and
        // 10.0 over 0:45 (0.75 h) gives 13.3.
        assertEquals("20.0", text(day, R.id.c9));
        assertEquals("13.3", text(adapter.getView(2, null, list), R.id.c9));
        // A zero difference gives 0.0 rather than a division error.
        assertEquals("0.0", text(adapter.getView(3, null, list), R.id.c9));
        View total = adapter.getView(4, null, list);
        // Worked totals: movement 01:10 + 00:55 = 2:05, rest 00:20 + 00:40 = 1:00, distance 300.0,
        // fuel 40.0; 13.3 equals 40 × 100 / 300, and 11.1 equals the mean of the daily figures
        // 20.0, 13.3 and 0.0.
        String[] expected = {"2:05", "1:00", "300.0", "40.0", "13.3", "11.1"};
        int[] cells = {R.id.c4, R.id.c5, R.id.c6, R.id.c7, R.id.c8, R.id.c9};
        for (int i = 0; i < cells.length; i++) assertEquals(expected[i], text(total, cells[i]));
        // the totals row's view reused for the header keeps the column names readable
        View header = adapter.getView(0, total, list);
        // The totals row's view is passed back as convertView for position 0; its background must
        // not stay white.
        assertNotEquals(Color.WHITE, ((ColorDrawable) header.getBackground()).getColor());
    }
}
