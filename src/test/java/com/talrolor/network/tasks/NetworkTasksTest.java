/*
 * Runs each request task the way the app's screens build it, against the backend
 * TestSupport.awaitBackend waits for, and checks the parsed results against that backend's fixed
 * data. The tasks post their answer back to the main looper; Result records the first answer and
 * await idles the looper until it arrives, failing the test on onFailure. The fleet, report, route
 * and chart tests log in as the demo user first, while the address and directions tests do not.
 * Expected dates are built relative to the day the test runs, through day and date.
 */
package com.talrolor.network.tasks;

import static com.lannonia.talrolor.TestSupport.idleUntil;
import static com.lannonia.talrolor.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.holders.DirectionsResponse;
import com.lannonia.holders.TTReport;
import com.lannonia.holders.TTReportResponse;
import com.lannonia.holders.TTVehicle;
import com.lannonia.model.ChartReportItem;
import com.lannonia.network.ResultHandler;
import com.lannonia.network.TTApiConnector;
import com.lannonia.talrolor.TestSupport;
import com.lannonia.utils.TTSessionCookieManager;
import com.talrolor.network.tasks.getadress.GetAdressAndElevationResponseHandlerTask;
import com.talrolor.network.tasks.getdata.GetDataResponseHandlerTask;
import com.talrolor.network.tasks.getdayreport.GetDayReportResponseHandlerTask;
import com.talrolor.network.tasks.getdetailed.GetDetailsResponseHandlerTask;
import com.talrolor.network.tasks.getdetailedroute.GetRouteResponseHandlerTask;
import com.talrolor.network.tasks.getdirections.GetDirectionsResponseHandlerTask;
import com.talrolor.network.tasks.getmonthreport.GetMonthReportResponseHandlerTask;
import com.talrolor.network.tasks.graphics.GraphicsApiConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Each network task against the stand-in backend (stubs/server/data.json), run as the screens run it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest {

    /**
     * A bare Activity built anew for each test; it is handed to every task and supplies the
     * application context for the connector.
     */
    private Activity act;
    /**
     * The connector instance from TTApiConnector.getInstance, used to start each task.
     */
    private TTApiConnector api;

    /** Records the first answer a task posts to the main looper. */
    static class Result extends ResultHandler {
        /**
         * Stays null until the first answer, then true for onSuccess or false for onFailure.
         */
        Boolean ok;
        /**
         * The first answer's payload; on failure it ends up in the assertion message.
         */
        Object obj;

        @Override
        public void onSuccess(Object o) {
            // Answers after the first are ignored, so a task that reports twice cannot change the
            // recorded result.
            if (ok == null) { ok = true; obj = o; }
        }

        @Override
        public void onFailure(Object o) {
            if (ok == null) { ok = false; obj = o; }
        }

        /**
         * Idles the main looper until an answer arrives or idleUntil's 30-second limit runs out,
         * asserts success and returns the payload for the caller to cast.
         */
        Object await() throws Exception {
            idleUntil(() -> ok != null);
            assertTrue("failed: " + obj, ok);
            return obj;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Waits up to 60 seconds for the backend's port before building the activity.
        TestSupport.awaitBackend();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        api = TTApiConnector.getInstance(act.getApplicationContext());
    }

    private void loginDemo() throws Exception {
        // TestSupport.login turns onSuccess into Boolean.TRUE, so anything else here means the
        // login failed.
        assertEquals(Boolean.TRUE, login(act, "demo", "demo123", "test-device"));
    }

    /**
     * Keeps the current time of day; Calendar.add rolls over months and years, so on the 1st of a
     * month day(-1) is the previous month's last day.
     */
    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    private static String date(Calendar c) {
        // Locale.US keeps the digits ASCII whatever the device locale, to match the dates the
        // backend returns.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static void assertPoint(double lat, double lng, LatLng p) {
        // A tolerance of 1e-6 degrees absorbs rounding from parsing coordinate text into doubles.
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lng, p.longitude, 1e-6);
    }

    @Test
    public void loginStoresTheCookieOnlyOnSuccess() throws Exception {
        // A wrong password reaches onFailure with null, which login turns into FALSE; the same
        // account from an unregistered device id gets the payload "ERR" instead.
        assertEquals(Boolean.FALSE, login(act, "demo", "wrong", "test-device"));
        assertEquals("ERR", login(act, "ivan", "ivan123", "another-device"));
        assertNull(TTSessionCookieManager.getSessionCookie(act));
        // The same account with its registered device id succeeds, and only now is a session
        // cookie stored.
        assertEquals(Boolean.TRUE, login(act, "ivan", "ivan123", "3f2a9c1e7b5d4a60"));
        assertTrue(TTSessionCookieManager.getSessionCookie(act).startsWith("JSESSIONID="));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void fleetThenDetailsPoll() throws Exception {
        loginDemo();
        Result r = new Result();
        api.executeGetDataTask(new GetDataResponseHandlerTask(act, r));
        ArrayList<TTVehicle> fleet = (ArrayList<TTVehicle>) r.await();
        List<String> ids = new ArrayList<>();
        for (TTVehicle v : fleet) ids.add(v.id);
        assertEquals(Arrays.asList("201", "202", "101", "102"), ids); // sorted by group
        TTVehicle v201 = fleet.get(0), v202 = fleet.get(1), v101 = fleet.get(2), v102 = fleet.get(3);
        assertEquals("CA1234AB", v101.alias);
        assertEquals(1, v101.points.size());
        assertPoint(42.68, 23.27, v101.points.get(0));
        assertEquals("64", v101.speed);
        assertEquals("362.0", v101.fuelTankLevel);
        assertEquals("90.5", v101.fuelTankLevelPercent);
        assertEquals("83.0", v101.fuelTankLevelPercent2);
        assertTrue(v101.event2trigger && !v101.event1trigger && v101.sondaSupport2);
        assertEquals("none", v101.event3);
        assertEquals("25", v101.grajdanskaDaysLeft);
        // The date is 25 days from today, matching grajdanskaDaysLeft of "25".
        assertEquals(date(day(25)), v101.grajdanskaDate);
        assertEquals("off", v102.engine);
        assertTrue(v102.eventTankDrainTrigger && !v102.sondaSupport2);
        assertTrue(v201.eventSpeedTrigger && v201.eventRevolutionsTrigger && v201.event1trigger);
        assertEquals(4.3, v201.temperature, 1e-9);
        assertTrue(v202.eventTemperatureTrigger && !v202.eventSpeedTrigger);
        assertEquals("on", v202.engine);

        // the 5-s poll of the selected vehicles, last seen at their first position of the day
        v102.selected = false;
        v201.selected = false;
        // Filled in fleet order, so with 201 and 102 deselected it holds v202 then v101.
        ArrayList<TTVehicle> selected = new ArrayList<>();
        for (TTVehicle v : fleet) if (v.selected) selected.add(v);
        // Each vehicle is reset to one known position so the poll's effect can be counted: 101's
        // reply position differs and is added in front, 202's does not.
        v101.points = new ArrayList<>(Arrays.asList(new LatLng(42.6253, 23.3748)));
        v202.points = new ArrayList<>(Arrays.asList(new LatLng(42.1380, 24.8030)));
        Result d = new Result();
        api.executeGetDetailsTask(new GetDetailsResponseHandlerTask(act, d, selected));
        // The task hands back the same list it was given.
        assertSame(selected, d.await());
        assertEquals(Arrays.asList(v202, v101), selected);
        assertEquals(2, v101.points.size()); // moved: newest first
        assertPoint(42.68, 23.27, v101.points.get(0));
        assertEquals(1, v202.points.size()); // idling in place: no new point
    }

    private TTReportResponse dayReport() throws Exception {
        Result r = new Result();
        // as ReportActivity mode 1, with the time filter set to 60 minutes
        api.executeGetDayReportTaks(new GetDayReportResponseHandlerTask(act, r, "101", day(0), 60, 0, 0, 0, 0, 0));
        return (TTReportResponse) r.await();
    }

    @Test
    public void dayReport101Today() throws Exception {
        loginDemo();
        TTReportResponse rep = dayReport();
        assertEquals("101", rep.vehicleId);
        assertEquals("CA1234AB", rep.header.vehicleAlias);
        assertEquals(date(day(0)), rep.header.startWorkDay);
        assertEquals("05:50:00", rep.header.startWorkTime);
        assertEquals("12:10:00", rep.header.endWorkTime);
        assertEquals("34.0", rep.header.fuel);
        // the 55-min stop at 06:45 is under the filter and joins its two moves
        assertEquals("03:20:00", rep.header.movingTime);
        assertEquals("03:00:00", rep.header.idleTime);
        List<String> status = new ArrayList<>();
        for (TTReport t : rep.reports) status.add(t.movingStatus);
        // With the short stop merged, four segments remain; the second is the first move, and its
        // two cells are its start and end times.
        assertEquals(Arrays.asList("stop", "move", "stop", "move"), status);
        assertEquals(Arrays.asList("06:05:00", "08:45:00"), rep.reports.get(1).cells);
        // The second stop's position.
        assertPoint(42.6052, 23.0378, rep.reports.get(2).point);
    }

    @Test
    public void monthReportWholeMonthAndRange() throws Exception {
        loginDemo();
        Result m2 = new Result();
        // mode 2 without an end date: SimpleReportActivityParams' default start is today, the task takes its whole month
        api.executeGetMonthReportTaks(new GetMonthReportResponseHandlerTask(act, m2, "101", day(0), null, 0, 0, 0, 0, 0));
        // The backend has rows for the last three days, but a whole-month request cannot reach the
        // previous month. If the test runs on the 2nd, day(-2) falls in the previous month and is
        // dropped, leaving day(-1) and day(0).
        List<String> expected = new ArrayList<>();
        for (int d = -2; d <= 0; d++) {
            if (day(d).get(Calendar.MONTH) == day(0).get(Calendar.MONTH)) expected.add(date(day(d)));
        }
        List<String> dates = new ArrayList<>();
        for (TTReport t : ((TTReportResponse) m2.await()).reports) dates.add(t.startDate);
        assertEquals(expected, dates);

        Result m3 = new Result();
        api.executeGetMonthReportTaks(new GetMonthReportResponseHandlerTask(act, m3, "101", day(-1), day(0), 0, 0, 0, 0, 0));
        TTReportResponse rep = (TTReportResponse) m3.await();
        assertEquals("101", rep.vehicleId);
        // The explicit range from yesterday to today gives exactly those two days.
        assertEquals(2, rep.reports.size());
        TTReport y = rep.reports.get(0), t = rep.reports.get(1);
        assertEquals(date(day(-1)), y.startDate);
        assertEquals("97.0", y.fuelConsumptionDay);
        assertEquals(date(day(0)), t.startDate);
        assertEquals("05:50:00", t.startTime);
        assertEquals("12:10:00", t.endTime);
        // 05:50 to 12:10 is 6:20, which also equals 02:25 of movement plus 03:55 of rest. Without
        // the 60-minute filter, movement is 55 minutes less than the day report's 03:20, the
        // length of the stop that filter joined.
        assertEquals("6:20", t.difference);
        assertEquals("02:25:00", t.totalDurationMovement);
        assertEquals("03:55:00", t.totalDurationRest);
        assertEquals("34.0", t.fuelConsumptionDay);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void traceOfTheDayAndOfASegment() throws Exception {
        loginDemo();
        TTReportResponse rep = dayReport();
        // as VisualiseReportActivity.showPoints: the whole day (null hours), then the first move's cells
        String[][] hours = {{null, null}, {rep.reports.get(1).cells.get(0), rep.reports.get(1).cells.get(1)}};
        // 13 points for the whole day and 9 for the first move; both traces start at 101's first
        // position of the day.
        int[] sizes = {13, 9};
        for (int i = 0; i < 2; i++) {
            Result r = new Result();
            GetRouteResponseHandlerTask task = new GetRouteResponseHandlerTask(act, r, rep.vehicleId, rep.header.startWorkDay, hours[i][0], hours[i][1]);
            // The report's whole working window is set on the task's global fields after
            // construction, as the visualising screen does.
            task.globalStartDate = rep.header.startWorkDay;
            task.globalEndDate = rep.header.endWorkDay;
            task.globalStartTime = rep.header.startWorkTime;
            task.globalEndTime = rep.header.endWorkTime;
            api.executeGetRouteTask(task);
            ArrayList<LatLng> points = (ArrayList<LatLng>) r.await();
            assertEquals(sizes[i], points.size());
            assertPoint(42.6253, 23.3748, points.get(0));
        }
    }

    @Test
    public void fuelChartOfToday() throws Exception {
        loginDemo();
        // the window FuelChartActivity.initUI sets for today
        Calendar start = day(0), end = day(0);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 1);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        // Returns the list directly, with no Result or looper idling.
        List<ChartReportItem> list = new GraphicsApiConnector().getGraphicsData(act, "101", start, end);
        // 13 samples, as many as the whole-day trace.
        assertEquals(13, list.size());
        ChartReportItem a = list.get(0), z = list.get(12);
        Calendar t = day(0);
        t.set(Calendar.HOUR_OF_DAY, 5);
        t.set(Calendar.MINUTE, 50);
        t.set(Calendar.SECOND, 0);
        // Milliseconds are cleared because Calendar.getInstance keeps the current ones; the first
        // sample falls at 05:50:00, the start of work in the day report.
        t.set(Calendar.MILLISECOND, 0);
        assertEquals(t.getTimeInMillis(), a.getTime());
        assertEquals(400, a.getFuel1CapacityLiters(), 0);
        assertEquals(200, a.getFuel2CapacityLiters(), 0);
        assertEquals(75.0f, a.getFuel(), 0);
        assertEquals(86.0f, a.getFuel2(), 0);
        assertEquals(0, a.getEngine());
        // The last sample's raw fuel and speed match 101's fleet values, fuelTankLevel "362.0" and
        // speed "64", with the engine now on.
        assertEquals(362f, z.getRawFuel(), 0);
        assertEquals(64f, z.getSpeed(), 0);
        assertEquals(1, z.getEngine());
    }

    @Test
    public void addressAndElevationOfAPosition() throws Exception {
        // This task runs without a login.
        Result r = new Result();
        // 101's latest position: nearest place Boyana (700 m), nearest sample the point itself (580 m)
        api.executeGetAdressAndElevationTaks(new GetAdressAndElevationResponseHandlerTask(act, r, new LatLng(42.68, 23.27)));
        // The task answers with a Bundle holding both strings under its own keys.
        Bundle b = (Bundle) r.await();
        assertEquals("Sofia, Boyana", b.getString(GetAdressAndElevationResponseHandlerTask.KEY_ADDRESS));
        // The elevation text is parsed, so both "580" and "580.0" pass.
        assertEquals(580.0, Double.parseDouble(b.getString(GetAdressAndElevationResponseHandlerTask.KEY_ELEVATION)), 0);
    }

    @Test
    public void directionsFromTruckToPoint() throws Exception {
        Result r = new Result();
        // from is 101's first position of the day, the same point the traces start at.
        LatLng from = new LatLng(42.6253, 23.3748), to = new LatLng(42.6952, 23.4062);
        api.executeGetDirectionsTask(new GetDirectionsResponseHandlerTask(act, r, from, to));
        DirectionsResponse d = (DirectionsResponse) r.await();
        // Five points whose ends equal the two requested positions.
        assertEquals(5, d.points.size());
        assertPoint(from.latitude, from.longitude, d.points.get(0));
        assertPoint(to.latitude, to.longitude, d.points.get(4));
        float[] m = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, m);
        assertTrue(d.distance, d.distance.endsWith(" km"));
        // Location.distanceBetween gives the straight-line distance in metres; divided by 1000 it
        // must match the reply's kilometres within 0.1 km.
        assertEquals(m[0] / 1000, Double.parseDouble(d.distance.replace(" km", "")), 0.1);
    }
}
