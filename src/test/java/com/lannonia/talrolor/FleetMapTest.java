/*
 * Drives MainActivity under Robolectric and checks the map pins, both side menus, the vehicle
 * panel, routes and the right-menu adapter's ordering. The first four tests start from open(),
 * which cancels the activity's repeating timer, so a poll happens only when poll() runs the
 * timer's task itself. The helpers find pins through the activity's markers map and rows by their
 * shown alias, and they read pin state from an icon pixel. The last test builds a RightMenuAdapter
 * directly, without an activity.
 */
package com.lannonia.talrolor;

import static com.lannonia.talrolor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lannonia.adapters.RightMenuAdapter;
import com.lannonia.holders.TTVehicle;
import com.lannonia.service.GPSLogSenderService;
import com.lannonia.utils.TTAccountManager;
import com.lannonia.utils.TruckComparators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The fleet map, the vehicle panel and directions, on the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class FleetMapTest {

    /** The map screen with the fleet loaded; its timer is stopped, so polls run only through poll(). */
    private static MainActivity open() throws Exception {
        MainActivity a = TestSupport.openMainActivity().get();
        // Cancelled before any waiting, so no timer poll can redraw the markers between a test's
        // steps.
        a.regularTimer.cancel();
        // A non-null rightAdapter is taken as the sign that the first fleet load has reached the
        // screen.
        idleUntil(() -> a.rightAdapter != null);
        return a;
    }

    /** Runs the task the 5-second timer runs, and its redraw. */
    private static void poll(MainActivity a) throws Exception {
        // The first marker is kept by identity, and the wait ends once a different Marker object
        // is first. On an empty map before is null, so any marker then counts.
        Marker before = a.map.getMarkers().isEmpty() ? null : a.map.getMarkers().get(0);
        a.regularTask.run();
        idleUntil(() -> !a.map.getMarkers().isEmpty() && a.map.getMarkers().get(0) != before);
    }

    private static TTVehicle vehicle(MainActivity a, String id) {
        // Changes to the returned vehicle, such as to its points, are seen by the activity, and
        // the tests rely on that. An unknown id fails with an AssertionError naming it.
        for (TTVehicle v : a.initialVehicles) if (v.id.equals(id)) return v;
        throw new AssertionError(id);
    }

    private static Marker pin(MainActivity a, String id) {
        // markers maps a Marker id to its vehicle. Map markers with no entry there are passed
        // over, and null means the vehicle has no pin.
        for (Marker m : a.map.getMarkers()) if (a.markers.get(m.getId()) != null && a.markers.get(m.getId()).id.equals(id)) return m;
        return null;
    }

    /** The colour at the middle of the pin's state icon. */
    private static int state(MainActivity a, String id) {
        Bitmap b = pin(a, id).getIcon().getBitmap(a.getResources());
        // Samples the pixel at x 7, half-way down. The tests compare these values between pins,
        // never against a fixed colour.
        return b.getPixel(7, b.getHeight() / 2);
    }

    /** The shown row of a side-menu list for a vehicle alias. */
    private static View row(MainActivity a, int listId, String alias) {
        ListView lv = (ListView) a.findViewById(listId);
        // Idling first lets the list lay out rows for its current contents. Only rows on screen
        // are children, so an alias outside the visible rows is not found.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View r = lv.getChildAt(i);
            if (text(r, R.id.tv_name).equals(alias)) return r;
        }
        throw new AssertionError(alias);
    }

    private static void tapRight(MainActivity a, String alias) {
        a.findViewById(R.id.btn_slide_right_menu).performClick();
        ListView lv = (ListView) a.findViewById(R.id.lv_right_menu);
        View r = row(a, R.id.lv_right_menu, alias);
        // performItemClick needs the row's adapter position and id, so the list's item listener
        // gets them as it would from a real tap.
        int p = lv.getPositionForView(r);
        lv.performItemClick(r, p, lv.getItemIdAtPosition(p));
    }

    private static List<String> aliases(ListView lv) {
        List<String> out = new ArrayList<>();
        // Reads the adapter rather than the children, so every item left after filtering is
        // listed, shown or not.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((TTVehicle) lv.getAdapter().getItem(i)).alias);
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean drawnAs(View v, int drawable) {
        // Drawables loaded from the same resource share a ConstantState, so this tells whether the
        // view shows that resource. An ImageView is checked by its image, any other view by its
        // background.
        return v.getContext().getDrawable(drawable).getConstantState().equals(
                (v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getConstantState());
    }

    @Test
    public void fleetMapMenusPollingMapTypeAndLogout() throws Exception {
        MainActivity a = open();
        // every vehicle is a pin coloured by its state: 101 and 201 drive, 202 idles, 102 is parked
        assertEquals(4, a.map.getMarkers().size());
        assertEquals(state(a, "101"), state(a, "201"));
        assertNotEquals(state(a, "101"), state(a, "202"));
        assertNotEquals(state(a, "101"), state(a, "102"));
        assertNotEquals(state(a, "202"), state(a, "102"));

        a.findViewById(R.id.btn_slide_left_menu).performClick();
        ListView left = (ListView) a.findViewById(R.id.lv_left_menu);
        EditText filter = (EditText) a.findViewById(R.id.filterVehicles);
        // The filter matches the group as well as the alias: Plovdiv picks both vehicles of that
        // group, and CA1 picks one alias.
        filter.setText("Plovdiv");
        assertEquals(Arrays.asList("PB9012MT", "PB3456HH"), aliases(left));
        filter.setText("CA1");
        assertEquals(Arrays.asList("CA1234AB"), aliases(left));
        // Cleared so the steps that follow see every vehicle in the left list.
        filter.setText("");

        // The first click deselects everything and removes all pins at once. The second selects
        // all again, but the pins come back only with the next poll.
        a.findViewById(R.id.rl_select_all).performClick();
        assertTrue(a.map.getMarkers().isEmpty());
        a.findViewById(R.id.rl_select_all).performClick();
        poll(a);
        assertEquals(4, a.map.getMarkers().size());

        // the right menu: the selected vehicles by group, then by speed, then filtered
        ListView right = (ListView) a.findViewById(R.id.lv_right_menu);
        // The right list refills after the re-selection rather than at once, hence the wait for
        // four rows.
        idleUntil(() -> right.getAdapter().getCount() == 4);
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < 4; i++) groups.add(((TTVehicle) right.getAdapter().getItem(i)).group);
        assertEquals(Arrays.asList("Plovdiv", "Plovdiv", "Sofia", "Sofia"), groups);
        a.findViewById(R.id.rl_speed_sort).performClick();
        assertEquals(Arrays.asList("PB9012MT", "CA1234AB"), aliases(right).subList(0, 2));
        ((EditText) a.findViewById(R.id.filterVehiclesRightMenu)).setText("Sofia");
        // Filtering the speed-sorted list keeps the speed order among the rows left.
        assertEquals(Arrays.asList("CA1234AB", "CB5678KX"), aliases(right));

        // a poll redraws a vehicle that has moved since the last one, now with its heading
        TTVehicle v = vehicle(a, "101");
        LatLng now = v.points.get(0), before = new LatLng(42.6253, 23.3748);
        int width = pin(a, "101").getIcon().getBitmap(a.getResources()).getWidth();
        // Planting an older position as the latest makes the next poll see a move. The poll then
        // puts the polled position at the front and redraws the pin there.
        v.points.set(0, before);
        poll(a);
        assertEquals(Arrays.asList(now, before), v.points);
        assertEquals(now, pin(a, "101").getPosition());
        assertTrue(pin(a, "101").getIcon().getBitmap(a.getResources()).getWidth() > width);

        // Each settings click moves to the next map type, in this order.
        int[] types = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        for (int type : types) {
            a.settings.performClick();
            assertEquals(type, a.map.getMapType());
        }

        // Credentials are stored first so that the logout has an account to remove, which the null
        // username check below then confirms.
        TTAccountManager.setUser(a, TestSupport.USER, TestSupport.PASSWORD);
        a.btnLogout.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Here the negative button is the one that confirms the logout, as the checks after it
        // show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs what the button's handler posted before the account and the next activity
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TTAccountManager.getUsername(a));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void vehiclePanelAddressTraceFocusMarkerDialogAndFuelChart() throws Exception {
        MainActivity a = open();
        TTVehicle v = vehicle(a, "201");
        LatLng latest = v.points.get(0);
        v.points.add(new LatLng(42.142, 24.7496)); // an older position kept by the polls
        tapRight(a, "PB9012MT");
        assertEquals(View.VISIBLE, a.svInfo.getVisibility());
        assertEquals("PB9012MT", a.tvInfoHeader.getText().toString());
        // The tank reads 392 of 500 with two decimals, and 392 / 500 = 0.784 shows as 78.40 %.
        assertEquals("96", a.tvSpeed.getText().toString());
        assertTrue(Double.parseDouble(a.tvOdometer.getText().toString()) > 412077);
        assertEquals("392.00/500.00 (78.40 %)", a.tvRezervoar1.getText().toString());
        assertEquals("--", a.tvRezervoar2.getText().toString());
        assertEquals("4.3", a.tvTemperature.getText().toString());
        assertEquals("2.9", a.tvTemperature2.getText().toString());
        assertTrue(drawnAs(a.imvSignal, R.drawable.signal_excellent));
        assertTrue(drawnAs(a.imvEngine, R.drawable.green_circle));
        assertEquals("Reefer unit", a.tvEv1.getText().toString());
        assertTrue(drawnAs(a.imvEv1, R.drawable.green_circle));
        assertEquals(View.GONE, a.llEv2.getVisibility());
        assertTrue(a.tvGrajdanska.getText().toString().endsWith(" : 60 days left"));
        assertTrue(a.tvOil.getText().toString().endsWith(" km left"));
        // address and elevation of the latest position (Vakarel), not of the older one
        idleUntil(() -> a.tvAdress.getText().length() > 0);
        assertEquals("Vakarel", a.tvAdress.getText().toString());
        // The shown text is parsed back to a number and may differ from 840 by up to 0.5.
        assertEquals(840, Double.parseDouble(a.tvHeight.getText().toString()), 0.5);

        a.findViewById(R.id.openFuelChart).performClick();
        Intent chart = shadowOf(a).getNextStartedActivity();
        assertEquals(FuelChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("201", chart.getStringExtra("vehicleId"));

        // Hiding the panel keeps the vehicle in the footer and centres the camera on its latest
        // point, not on the older one added above.
        a.btnHideInfo.performClick();
        assertEquals(View.VISIBLE, a.rlFooter.getVisibility());
        assertEquals("PB9012MT", a.tvSelectedTruckInfo.getText().toString());
        assertEquals(latest, a.map.getCameraPosition().target);
        a.btnTrace.performClick();
        // The trace is the vehicle's whole point list in order, ending with the older position
        // added above.
        assertEquals(v.points, a.map.getPolylines().get(0).getPoints());

        assertTrue(a.map.performMarkerClick(pin(a, "201")));
        View dialog = a.findViewById(R.id.llSmallDialog);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals("Date: " + v.date + " " + v.time, text(dialog, R.id.tvDialogDate));
        assertEquals("Speed: 96", text(dialog, R.id.tvDialogSpeed));
        assertEquals("Moving since: " + v.travelStartDate + " " + v.travelStartTime, text(dialog, R.id.tvDialogMovingSince));
        assertEquals("Duration: " + v.travelDuration, text(dialog, R.id.tvDialogDuration));
        // its button opens the vehicle in the footer again, still focused
        dialog.findViewById(R.id.traceButton).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        assertTrue(a.focus);
    }

    @Test
    public void routesFromTheVehicleToATapAndFromTheUserToTheVehicle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and the enabled GPS provider are set before open(), so the activity has them
        // from its start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = open();
        LatLng truck = vehicle(a, "101").points.get(0), tap = new LatLng(42.6952, 23.4062);
        tapRight(a, "CA1234AB");
        a.btnHideInfo.performClick();

        // After btnDynamic, the next map click becomes the end of a route from the selected
        // vehicle.
        a.btnDynamic.performClick();
        a.map.performMapClick(tap);
        // The footer shows a km figure only once the route is in, so the wait ends there.
        idleUntil(() -> a.tvSelectedTruckInfo.getText().toString().contains(" km"));
        assertRoute(a, truck, tap);
        // A tap route leaves the route-me button in its normal drawable.
        assertTrue(drawnAs(a.btnRouteMe, R.drawable.footer_normal));

        // "direct me" starts the GPS service; its fixes move the user's marker, the next poll routes from it
        shadowOf(app).clearStartedServices();
        a.findViewById(R.id.btn_slide_left_menu).performClick();
        row(a, R.id.lv_left_menu, "CA1234AB").findViewById(R.id.btn_direct_me).performClick();
        assertTrue(drawnAs(a.btnRouteMe, R.drawable.footer_clicked));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GPSLogSenderService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records startService calls, so the service is created and started by
        // hand before it can receive the simulated fix.
        Robolectric.buildService(GPSLogSenderService.class, service).create().startCommand(0, 1);
        LatLng me = new LatLng(42.6959, 23.3328);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(me.latitude);
        fix.setLongitude(me.longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The fix adds the user's marker, at index 5, for six in all; after the poll below only
        // five are left.
        idleUntil(() -> a.map.getMarkers().size() == 6);
        assertEquals(me, a.map.getMarkers().get(5).getPosition());
        poll(a);
        // The route counts as redrawn once the last line starts at the user's position; a line
        // still starting at the truck does not match.
        idleUntil(() -> me.equals(a.map.getPolylines().get(a.map.getPolylines().size() - 1).getPoints().get(0)));
        assertRoute(a, me, truck);
        assertEquals(5, a.map.getMarkers().size()); // four pins and the user, no end flag

        // A second click turns direct-me off again.
        a.btnRouteMe.performClick();
        assertTrue(drawnAs(a.btnRouteMe, R.drawable.footer_normal));
    }

    /** The last line runs from one point to the other, and the footer gives its length. */
    private static void assertRoute(MainActivity a, LatLng from, LatLng to) {
        // The newest route is taken as the last polyline in the map's list.
        List<LatLng> line = a.map.getPolylines().get(a.map.getPolylines().size() - 1).getPoints();
        assertEquals(from, line.get(0));
        assertEquals(to, line.get(line.size() - 1));
        float[] m = new float[1];
        // distanceBetween gives metres, compared in km with a tolerance of 0.2. Splitting
        // "CA1234AB - 5.93 km" on spaces puts 5.93 at index 2, which passes for 5,930 m.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, m);
        String info = a.tvSelectedTruckInfo.getText().toString();
        assertTrue(info, info.matches("CA1234AB - [0-9.]+ km"));
        assertEquals(m[0] / 1000, Double.parseDouble(info.split(" ")[2]), 0.2);
    }

    @Test
    public void leftMenuCheckboxesSelectPolledVehiclesAndClearTheMapWhenNoneIsLeft() throws Exception {
        MainActivity a = open();
        a.findViewById(R.id.btn_slide_left_menu).performClick();
        // Unticking three of the four leaves PB3456HH (id 202) selected. The map keeps all four
        // pins until the next poll.
        for (String alias : new String[] {"CA1234AB", "CB5678KX", "PB9012MT"}) {
            row(a, R.id.lv_left_menu, alias).findViewById(R.id.cb_vehicle).performClick();
        }
        assertEquals(4, a.map.getMarkers().size());
        assertEquals(1, a.leftAdapter.getSelectedVehicles().size());
        poll(a);
        assertEquals(1, a.map.getMarkers().size());
        assertEquals("202", a.markers.get(a.map.getMarkers().get(0).getId()).id);

        // Unticking the last selected vehicle clears the map at once, without a poll.
        row(a, R.id.lv_left_menu, "PB3456HH").findViewById(R.id.cb_vehicle).performClick();
        assertTrue(a.map.getMarkers().isEmpty());
        // Ticking CB5678KX (id 102) brings its pin back only with the next poll.
        row(a, R.id.lv_left_menu, "CB5678KX").findViewById(R.id.cb_vehicle).performClick();
        poll(a);
        assertEquals("102", a.markers.get(a.map.getMarkers().get(0).getId()).id);
    }

    @Test
    public void speedOrderIsNumericFastestFirstAndSurvivesFiltering() {
        List<TTVehicle> list = new ArrayList<>();
        // Speeds are text. Numeric order must put 100 ahead of 64 and 9, the reverse of string
        // order, and the non-numeric "-" ends last.
        String[][] rows = {{"A9", "G1", "9"}, {"B100", "G2", "100"}, {"C", "G1", "-"}, {"D64", "G2", "64"}};
        for (String[] r : rows) {
            TTVehicle v = new TTVehicle();
            v.alias = r[0];
            v.group = r[1];
            v.speed = r[2];
            list.add(v);
        }
        // The copy leaves list in its input order whatever the adapter's sort and filter do.
        RightMenuAdapter adapter = new RightMenuAdapter(RuntimeEnvironment.getApplication(), R.layout.right_menu_item, new ArrayList<>(list));
        adapter.sort(new TruckComparators.TruckSpeedComparator());
        assertEquals(Arrays.asList("B100", "D64", "A9", "C"), Arrays.asList(adapter.getItem(0).alias, adapter.getItem(1).alias, adapter.getItem(2).alias, adapter.getItem(3).alias));
        // Filtering after the sort keeps its order: within G2, B100 stays ahead of D64.
        adapter.setFilterText("G2");
        assertEquals(2, adapter.getCount());
        assertEquals("B100", adapter.getItem(0).alias);
    }
}
