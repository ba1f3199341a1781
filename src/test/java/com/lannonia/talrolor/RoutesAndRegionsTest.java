/*
 * Robolectric tests, using native graphics, for what the map screen's events menu opens: following
 * a saved route, recording one, drawing and saving regions, and uploading place photos. setUp
 * grants location permissions and enables GPS, and gps() delivers a fix through the shadow
 * LocationManager and then runs the main looper. Screens are opened from the intent their parent
 * last started, and rowOf waits for asynchronously loaded list rows. The recording test runs
 * IGLocationTrackerJob requests on worker threads through JobProxy, as the scheduler would, and
 * coordinates them with pause, resume and finish on the screen. The photo test plays the camera
 * and gallery apps' part, and redirects the ftp.host system property and external storage.
 */
package com.lannonia.talrolor;

import static com.lannonia.talrolor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import raltavel.com.igcomponents.IGSdk;
import raltavel.com.igcomponents.db.RouteInteractor;
import raltavel.com.igcomponents.model.IGPoint;
import raltavel.com.igcomponents.network.IGCallback;
import raltavel.com.igcomponents.service.IGExecutor;
import raltavel.com.igcomponents.service.IGLocationTrackerJob;

/** Saved routes, route recording, regions and place photos, from the map screen's events menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesAndRegionsTest {

    /**
     * Set in setUp before each test: the application, and the location manager that gps() feeds.
     */
    private Application app;
    private LocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants both location permissions so the screens' location requests go through.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled for simulated fixes to reach the screens' listeners.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Picks an item of the map screen's events menu and opens the screen it starts. */
    private static <T extends Activity> T openFromEvents(MainActivity main, int item, Class<T> screen) {
        main.btnEvents.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        // Uses the intent the menu just started, taking it off the recorded queue.
        return open(main, screen);
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with both class names if the menu started a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static GoogleMap mapOf(FragmentActivity activity, int id) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMap();
    }

    /** RegionActivity sets its map up a second after it starts. */
    private static GoogleMap regionMap(RegionActivity screen) {
        // Advances the main looper's clock by 1.1 s so the map setup delayed by a second runs; the
        // extra 100 ms is a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return mapOf(screen, R.id.location_map);
    }

    private void gps(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix carries the wall-clock time, so the gap between two fixes is real elapsed time;
        // the speed check depends on this.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // Idles so listeners have handled the fix before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's row whose text starts with the given text; returns its position. */
    private static int rowOf(ListView list, Function<View, CharSequence> text, String start) throws Exception {
        // A one-element array lets the lambda store the found position.
        int[] at = {-1};
        idleUntil(() -> {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Rows are rebuilt on every poll, and the last matching row wins; a missing
                // adapter counts as not loaded yet.
                if (text.apply(adapter.getView(i, null, list)).toString().startsWith(start)) at[0] = i;
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    private static CharSequence line(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    private static Marker markerAt(GoogleMap map, LatLng at) {
        for (Marker m : map.getMarkers()) {
            // Matches within 1e-4 degrees, about 11 m of latitude, so positions that went through
            // a round trip still count as equal.
            if (Math.abs(m.getPosition().latitude - at.latitude) < 1e-4 && Math.abs(m.getPosition().longitude - at.longitude) < 1e-4) return m;
        }
        return null;
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedRouteIsFollowedWithPassedAndPendingLinesCompassAndSpeed() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer and a magnetic sensor so the route screen has compass inputs
        // to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        MainActivity main = TestSupport.openMainActivity().get();
        RoutesListingActivity listing = openFromEvents(main, 2, RoutesListingActivity.class);
        ListView list = listing.findViewById(R.id.listView);
        int at = rowOf(list, row -> line(row, R.id.line1), "Depot - Airport");
        // the server keeps metres (8240)
        assertEquals(String.format("%.2f km.", 8.24), line(list.getAdapter().getView(at, null, list), R.id.line5).toString());

        list.performItemClick(null, at, at);
        RouteViewActivity route = open(listing, RouteViewActivity.class);
        GoogleMap map = mapOf(route, R.id.map);
        // Polyline 0 holds the points already passed and polyline 1 the points still ahead; at
        // first only the start counts as passed.
        Polyline passed = map.getPolylines().get(0), pending = map.getPolylines().get(1);
        idleUntil(() -> pending.getPoints().size() == 3);
        assertEquals(1, passed.getPoints().size());

        // the user stands at the middle point; compass readings come in
        gps(42.6605, 23.3905);
        idleUntil(() -> {
            // Readings are resent on each poll until the screen animates its north marker; 9.81 on
            // the z axis is gravity on a device lying flat.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{0f, 30f, -40f}).build());
            return route.findViewById(R.id.northMarker).getAnimation() != null;
        });
        assertNotNull(route.findViewById(R.id.arrowMarker).getAnimation());
        assertEquals(2, passed.getPoints().size());
        // Once the user is at the middle point, the pending line runs from the user's position to
        // the last point.
        assertEquals(Arrays.asList(new LatLng(42.6605, 23.3905), new LatLng(42.6952, 23.4062)), pending.getPoints());
        Marker next = null;
        // The last marker titled "Point" is taken as the next target.
        for (Marker m : map.getMarkers()) if ("Point".equals(m.getTitle())) next = m;
        assertEquals(new LatLng(42.6952, 23.4062), next.getPosition());

        // a fix at once after the first gives no speed from a zero interval, a later one does
        TextView speed = route.findViewById(R.id.speedView);
        // This fix comes almost at once after the previous one. A cast to int of an infinite speed
        // would give Integer.MAX_VALUE, so the text must not start with it.
        gps(42.66051, 23.3905);
        assertFalse(speed.getText().toString().startsWith(String.valueOf(Integer.MAX_VALUE)));
        // Real time must pass because fix times come from System.currentTimeMillis.
        Thread.sleep(1100);
        gps(42.6614, 23.3905);
        Matcher kmh = Pattern.compile("(\\d+) km/h").matcher(speed.getText());
        assertTrue(speed.getText().toString(), kmh.matches());
        // about 100 m in more than 1.1 s
        assertTrue(Integer.parseInt(kmh.group(1)) > 0 && Integer.parseInt(kmh.group(1)) <= 330);
    }

    /** Starts the newest scheduled tracking job as the system would, on a worker thread. */
    private static Thread startTrackingJob() {
        JobRequest next = null;
        for (JobRequest r : JobManager.instance().getAllJobRequestsForTag(IGLocationTrackerJob.Companion.getTAG())) {
            // The request with the highest job id is taken as the newest one.
            if (next == null || r.getJobId() > next.getJobId()) next = r;
        }
        JobRequest request = next;
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        // The job waits for a location fix, so it runs on its own thread while the test keeps
        // feeding fixes on the main thread.
        Thread runner = new Thread(() -> new JobProxy.Common(service, new JobCat("test"), request.getJobId()).executeJobRequest(request, null));
        runner.start();
        return runner;
    }

    private static boolean tracking() {
        // Recording counts as active while any request with the tracker's tag is scheduled.
        return !JobManager.instance().getAllJobRequestsForTag(IGLocationTrackerJob.Companion.getTAG()).isEmpty();
    }

    @Test
    public void recordedRouteIsTrackedDrawnPausedAndSaved() throws Exception {
        AtomicReference<Boolean> cleared = new AtomicReference<>(false);
        // Clears stored route points on the SDK's disk executor, and the test waits for that, so
        // earlier points don't leak into this recording.
        IGExecutor.INSTANCE.getDiskExecutor().execute(() -> {
            new RouteInteractor(app).removeAllRoutePoints();
            cleared.set(true);
        });
        idleUntil(cleared::get);
        MainActivity main = TestSupport.openMainActivity().get();
        NewRouteCreateActivity screen = openFromEvents(main, 3, NewRouteCreateActivity.class);
        GoogleMap map = mapOf(screen, R.id.map);
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 152 is shown while recording; it must be gone after finishing.
        assertNotNull(shadowOf(notifications).getNotification(152));
        Button pause = screen.findViewById(R.id.pauseRoute);
        assertEquals(screen.getString(R.string.pause_route), pause.getText().toString());

        Polyline line = map.getPolylines().get(0);
        Thread run = startTrackingJob();
        // Fixes are sent repeatedly until the running job has stored one and the line shows it.
        idleUntil(() -> {
            gps(42.6977, 23.3219);
            return line.getPoints().size() == 1;
        });
        // Waits up to 30 s for the first job run to end before its results are checked.
        run.join(30000);
        assertEquals(1, map.getMarkers().size());
        // track-me is on: the camera follows
        assertEquals(new LatLng(42.6977, 23.3219), map.getCameraPosition().target);
        // Turns track-me off; the camera is expected to stay at the first point after later fixes.
        screen.findViewById(R.id.trackMeMode).performClick();

        // as if the throttle's 15 s had passed; paused while the next run waits for a fix
        new IGLocationTrackerJob().updateLastLocationHandled(0);
        Thread waiting = startTrackingJob();
        idleUntil(() -> {
            // Any unfinished job for the tag means the second run has started and is waiting.
            for (Job job : JobManager.instance().getAllJobsForTag(IGLocationTrackerJob.Companion.getTAG())) {
                if (!job.isFinished()) return true;
            }
            return false;
        });
        // Pausing while the job is waiting must still let the pending fix be drawn.
        pause.performClick();
        assertEquals(screen.getString(R.string.resume_route), pause.getText().toString());
        idleUntil(() -> {
            gps(42.7077, 23.3219);
            // Waits until the job thread has ended and the second point is on the line.
            return !waiting.isAlive() && line.getPoints().size() == 2;
        });
        // A paused recording leaves no tracking request scheduled.
        assertFalse(tracking());
        assertNotNull(markerAt(map, new LatLng(42.6977, 23.3219)));
        assertNotNull(markerAt(map, new LatLng(42.7077, 23.3219)));
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(42.6977, 23.3219), map.getCameraPosition().target);
        pause.performClick();
        assertEquals(screen.getString(R.string.pause_route), pause.getText().toString());
        // Resuming schedules tracking again.
        assertTrue(tracking());
        // resuming keeps the one receiver of the tracked points
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(IGLocationTrackerJob.Companion.getTAG())).size());

        screen.findViewById(R.id.finishRoute).performClick();
        // Confirms the finish dialog, which ends recording, removes the notification and opens the
        // save form.
        confirm();
        assertNull(shadowOf(notifications).getNotification(152));
        assertTrue(screen.isFinishing());
        FormStartNewRouteActivity form = open(screen, FormStartNewRouteActivity.class);
        // A nanoTime suffix keeps the name unique, so rowOf cannot match a route saved in an
        // earlier run.
        String name = "route " + System.nanoTime();
        ((EditText) form.findViewById(R.id.routeName)).setText(name);
        form.findViewById(R.id.saveRoute).performClick();
        idleUntil(form::isFinishing);
        assertEquals(form.getString(R.string.route_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(tracking());
        AtomicReference<List<IGPoint>> left = new AtomicReference<>();
        IGSdk.INSTANCE.getRoutingViewModelRegistry().getNewRouteCreateViewModel().getSavedRoutePoints(new IGCallback<List<IGPoint>>() {
            public void onResult(List<IGPoint> points) { left.set(points); }
            // On failure nothing is set, so the wait below continues.
            public void onFailure(Throwable exception) { }
        });
        idleUntil(() -> left.get() != null);
        // Saving the route empties the stored recording points.
        assertTrue(left.get().isEmpty());

        // listed with its length: 0.01 degrees of latitude, about 1.11 km
        RoutesListingActivity listing = openFromEvents(main, 2, RoutesListingActivity.class);
        ListView list = listing.findViewById(R.id.listView);
        int at = rowOf(list, row -> line(row, R.id.line1), name);
        assertEquals(String.format("%.2f km.", 1.11), line(list.getAdapter().getView(at, null, list), R.id.line5).toString());
    }

    @Test
    public void trackingJobStoresPointsLessOftenTheFasterItGoes() {
        // Each rule row is used directly on the job: it sets the time of the last stored point and
        // asks whether a new point should be handled.
        IGLocationTrackerJob job = new IGLocationTrackerJob();
        long now = System.currentTimeMillis();
        // seconds since the last stored point, a speed still stored, a speed refused (km/h)
        int[][] rules = {{10, 0, 0}, {20, 19, 21}, {40, 49, 51}, {70, 89, 91}, {130, 300, -1}};
        for (int[] rule : rules) {
            job.updateLastLocationHandled(now - rule[0] * 1000L);
            // Speeds are divided by 3.6 to turn km/h into metres per second.
            if (rule[1] > 0) assertTrue(rule[0] + " s", job.shouldHandleNewLocation(new IGPoint(42, 23, 0, now, 5, rule[1] / 3.6f, 0f)));
            if (rule[2] >= 0) assertFalse(rule[0] + " s", job.shouldHandleNewLocation(new IGPoint(42, 23, 0, now, 5, rule[2] / 3.6f, 0f)));
        }
    }

    @Test
    public void regionIsDrawnEditedSavedListedAndShown() throws Exception {
        MainActivity main = TestSupport.openMainActivity().get();
        RegionActivity screen = openFromEvents(main, 4, RegionActivity.class);
        GoogleMap map = regionMap(screen);
        screen.findViewById(R.id.ivHandle).performClick();

        screen.findViewById(R.id.regionMenuControlBtn9).performClick();
        // btn9 switches the map to satellite.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        screen.findViewById(R.id.regionMenuControlBtn8).performClick();
        AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.searchField)).setText("airport");
        ListView places = search.findViewById(R.id.listView);
        // Search results load asynchronously, so the test waits for the matching row.
        int at = rowOf(places, row -> ((TextView) row).getText(), "Sofia Airport");
        places.performItemClick(null, at, at);
        // Picking the place moves the camera to it.
        idleUntil(() -> map.getCameraPosition().target.equals(new LatLng(42.6952, 23.4062)));

        screen.findViewById(R.id.regionMenuControlBtn6).performClick();
        LatLng a = new LatLng(42.60, 23.30), b = new LatLng(42.61, 23.32), c = new LatLng(42.62, 23.30);
        LatLng moved = new LatLng(42.63, 23.31), user = new LatLng(42.61, 23.29);
        // After btn6, each map click adds a region vertex marker.
        map.performMapClick(a);
        map.performMapClick(b);
        map.performMapClick(c);
        // Dragging c's marker moves that vertex, and clicking b's marker and confirming removes
        // it, leaving a and moved.
        map.performMarkerDrag(markerAt(map, c), moved);
        map.performMarkerClick(markerAt(map, b));
        confirm();
        assertEquals(2, map.getMarkers().size());

        // auto mode: the GPS position joins the region and still reaches the screen's own position
        screen.findViewById(R.id.regionMenuControlBtn3).performClick();
        // With auto mode on, the GPS position is added as a vertex and the signal quality view
        // becomes visible; a second btn3 click turns auto mode off.
        gps(user.latitude, user.longitude);
        assertNotNull(markerAt(map, user));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivSignalQuality).getVisibility());
        screen.findViewById(R.id.regionMenuControlBtn3).performClick();

        // "done" sits in the btn4 slot
        screen.findViewById(R.id.regionMenuControlBtn4).performClick();
        AlertDialog save = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String name = "region " + System.nanoTime();
        ((EditText) save.findViewById(R.id.name)).setText(name);
        // Saving shows a loading dialog; it hides once the save has finished.
        save.findViewById(R.id.save).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());

        screen.findViewById(R.id.regionMenuControlBtn7).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        RegionsShowActivity regions = Robolectric.buildActivity(RegionsShowActivity.class, request).setup().get();
        ListView list = regions.findViewById(R.id.listView);
        // Region rows start with the name followed by a line break.
        int row = rowOf(list, v -> line(v, R.id.textView), name + "\n");
        // Tapping a row's text picks that region and finishes the list screen with a result.
        list.getAdapter().getView(row, null, list).findViewById(R.id.textView).performClick();
        assertTrue(regions.isFinishing());
        // Hands that result back to the region screen, which draws the region.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(regions).getResultIntent());
        // The polygon repeats its first vertex at the end to close it.
        assertEquals(Arrays.asList(a, moved, user, a), map.getPolygons().get(0).getPoints());
    }

    private static Bitmap photo(int color) {
        // A solid 200×200 bitmap whose colour can be checked after the upload and download.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    private static void takePhoto(RegionActivity screen, GoogleMap map, LatLng at) throws Exception {
        // A long tap shows a choice dialog, and item 0 starts the camera capture.
        map.performMapLongClick(at);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a JPEG under the name the screen put in EXTRA_OUTPUT, inside the app's external
        // Pictures folder, doing what the camera app would do.
        try (OutputStream out = new FileOutputStream(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            photo(Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the screen must read the file it named itself.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void placePhotosAreUploadedAndComeBackAsRoundThumbnails() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public Pictures folder lies in the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so the capture intent resolves
        // to a camera app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity main = TestSupport.openMainActivity().get();
        RegionActivity screen = openFromEvents(main, 4, RegionActivity.class);
        GoogleMap map = regionMap(screen);
        // Toast count before any upload, so later waits can count new toasts.
        int toasts = ShadowToast.shownToastCount();

        // a photo taken at a long-tapped point; with the FTP server out of reach it is not registered
        LatLng taken = new LatLng(42.6959, 23.3328);
        String ftpHost = System.getProperty("ftp.host");
        // The .invalid top-level domain never resolves, so the upload cannot reach the server.
        System.setProperty("ftp.host", "ftp.invalid");
        takePhoto(screen, map, taken);
        idleUntil(() -> ShadowToast.shownToastCount() > toasts
                || ShadowLog.getLogsForTag("RegionActivity").stream().anyMatch(log -> "picture not uploaded".equals(log.msg)));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Restores the saved host so the second photo's upload can succeed.
        System.setProperty("ftp.host", ftpHost);
        takePhoto(screen, map, taken);
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("DONE", ShadowToast.getTextOfLatestToast());

        // a photo picked from the gallery at the GPS position
        LatLng here = new LatLng(42.6253, 23.3748);
        gps(here.latitude, here.longitude);
        screen.findViewById(R.id.regionMenuControlBtn2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Uri picked = Uri.parse("content://gallery.app/photos/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The shadow content resolver serves the blue JPEG for the picked content URI.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Two toasts since the baseline: one for the camera photo and one for the gallery photo.
        idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("DONE", ShadowToast.getTextOfLatestToast());

        // back on the screen, both come from the server as round thumbnails; tapping one opens the photo
        RegionActivity again = openFromEvents(main, 4, RegionActivity.class);
        GoogleMap pictures = regionMap(again);
        // Photos load from the server asynchronously; the reopened screen must show both as
        // markers.
        idleUntil(() -> pictures.getMarkers().size() == 2);
        assertNotNull(markerAt(pictures, here));
        Marker thumbnail = markerAt(pictures, taken);
        Bitmap icon = thumbnail.getIcon().getBitmap(again.getResources());
        // A transparent corner and a red centre show the icon is the red photo cut to a circle.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        assertTrue(Color.red(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)) > 200);
        pictures.performMarkerClick(thumbnail);
        // Tapping a thumbnail starts viewing the full photo once it has been fetched.
        idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent view = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The viewed file is looked up by the URI's last segment in the public Pictures folder.
        File full = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), view.getData().getLastPathSegment());
        Bitmap downloaded = BitmapFactory.decodeFile(full.getPath());
        assertEquals(200, downloaded.getWidth());
        // The downloaded photo keeps its 200-pixel width and red centre.
        assertTrue(Color.red(downloaded.getPixel(100, 100)) > 200);
    }
}
