/*
 * Runs the library's view models, tracking job, region saving and navigator end to end under
 * Robolectric, through the registries on IGSdk.INSTANCE and a backend reached through TestSupport.
 * setUp waits for that backend, grants the location permissions, enables the GPS provider, clears
 * the user token and empties the stored route points, so each test starts logged out with no
 * recorded route. Asynchronous results are turned into plain values by the helpers: each one
 * stores the outcome in an AtomicReference and waits with idleUntil until it is set. onDisk does
 * the same for work that must run on the library's disk executor before the test goes on.
 */
package raltavel.com.igcomponents;

import static com.lannonia.talrolor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.android.gms.maps.model.LatLng;
import com.lannonia.talrolor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import raltavel.com.igcomponents.db.RouteInteractor;
import raltavel.com.igcomponents.model.IGPoint;
import raltavel.com.igcomponents.model.IGRoute;
import raltavel.com.igcomponents.model.PoiPolygon;
import raltavel.com.igcomponents.model.PoiPolygonsResponse;
import raltavel.com.igcomponents.network.ApiConnector;
import raltavel.com.igcomponents.network.IGCallback;
import raltavel.com.igcomponents.service.IGExecutor;
import raltavel.com.igcomponents.service.IGLocationTrackerJob;
import raltavel.com.igcomponents.service.LocationCollector;
import raltavel.com.igcomponents.viewmodel.PropertyUpdate;
import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel;
import raltavel.com.igcomponents.viewmodel.route.AzimuthUpdate;
import raltavel.com.igcomponents.viewmodel.route.INewRouteCreateViewModel;
import raltavel.com.igcomponents.viewmodel.route.IRouteNavigatorViewModel;
import raltavel.com.igcomponents.viewmodel.route.IRoutesListingViewModel;

/** The library's jobs, through the registries that TalroLorApplication starts, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class IGLibraryTest {

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitBackend();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted on the shadow application so location requests
        // made by the code under test are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // fix() builds GPS_PROVIDER locations, so that provider must be enabled for the simulated
        // fixes to reach listeners.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A null token leaves every test logged out; failedSaveKeepsTheRecordedPoints and the
        // first save in savedRegionIsReturnedByGetRegions rely on the backend refusing them
        // without a session.
        IGSdk.INSTANCE.setUserToken(null);
        // Stored points are cleared on the disk executor and awaited, so point counts such as the
        // single stored fix start from zero.
        onDisk(() -> new RouteInteractor(app).removeAllRoutePoints());
    }

    private void logIn() throws Exception {
        // TestSupport.login takes an Activity, so a bare one is created and brought through its
        // lifecycle first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Boolean.TRUE, TestSupport.login(activity, TestSupport.USER, TestSupport.PASSWORD, "test-device"));
    }

    private static void onDisk(Runnable work) throws Exception {
        // The flag is set only after the work has returned, so once idleUntil sees it the write is
        // complete.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        IGExecutor.INSTANCE.getDiskExecutor().execute(() -> {
            work.run();
            done.set(true);
        });
        idleUntil(done::get);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The current time is set so each fix carries a timestamp.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private List<IGPoint> savedPoints(INewRouteCreateViewModel model) throws Exception {
        AtomicReference<List<IGPoint>> points = new AtomicReference<>();
        // onFailure leaves the reference null, so a failed read keeps idleUntil waiting rather
        // than returning an empty list.
        model.getSavedRoutePoints(new IGCallback<List<IGPoint>>() {
            public void onResult(List<IGPoint> result) { points.set(result); }
            public void onFailure(Throwable exception) { }
        });
        idleUntil(() -> points.get() != null);
        return points.get();
    }

    /**
     * Covers three cases in order: a job run that receives a fix, a run that receives none and
     * times out, and a stopped LocationCollector.
     */
    @Test
    public void trackingJobStoresEachGpsFixAsARoutePoint() throws Exception {
        INewRouteCreateViewModel model = IGSdk.INSTANCE.getRoutingViewModelRegistry().getNewRouteCreateViewModel();
        List<IGPoint> live = new ArrayList<>();
        // observeForever needs no lifecycle owner; live collects every point the view model emits.
        model.newRoutePointFound().observeForever(live::add);
        model.startTrackRoute();
        // iterator().next() throws if startTrackRoute scheduled nothing under the tracker tag, so
        // the test fails here in that case.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(IGLocationTrackerJob.Companion.getTAG()).iterator().next();

        // android-job's platform service runs the scheduled job as the system would
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        // The job runs on its own thread because a run waits for a fix (see the timeout case
        // below), while the test thread keeps sending locations.
        Thread runner = new Thread(() -> new JobProxy.Common(service, new JobCat("test"), request.getJobId()).executeJobRequest(request, null));
        runner.start();
        // The location is sent again on every poll because the job may not have registered its
        // listener yet when the first one is simulated.
        idleUntil(() -> {
            shadowOf(locationManager).simulateLocation(fix(42.6977, 23.3219));
            return !live.isEmpty();
        });
        // Pausing before the read keeps further fixes from being added while the stored points are
        // checked.
        model.pauseTrackRoute();

        List<IGPoint> stored = savedPoints(model);
        // One stored point is expected even if several fixes were simulated before the first was
        // reported.
        assertEquals(1, stored.size());
        assertEquals(42.6977, stored.get(0).getLat(), 1e-6);
        assertEquals(23.3219, live.get(0).getLng(), 1e-6);

        // a run that gets no fix gives up, stops the updates and schedules the next run
        IGLocationTrackerJob.Companion.setFixTimeoutMillis(300);
        try {
            model.startTrackRoute();
            JobRequest waiting = JobManager.instance().getAllJobRequestsForTag(IGLocationTrackerJob.Companion.getTAG()).iterator().next();
            Thread unanswered = new Thread(() -> new JobProxy.Common(service, new JobCat("test"), waiting.getJobId()).executeJobRequest(waiting, null));
            unanswered.start();
            // Waiting at most 10 s and then asserting the thread is dead proves the run returned
            // instead of blocking.
            unanswered.join(10000);
            assertFalse(unanswered.isAlive());
            // Runs what the job posted to the main looper before the listener list is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
            JobRequest next = JobManager.instance().getAllJobRequestsForTag(IGLocationTrackerJob.Companion.getTAG()).iterator().next();
            // A request with a new id shows the timed-out run scheduled the next one.
            assertTrue(next.getJobId() != waiting.getJobId());
        } finally {
            IGLocationTrackerJob.Companion.setFixTimeoutMillis(60000);
        }

        // a stopped collector no longer follows the satellites
        LocationCollector collector = new LocationCollector();
        collector.start();
        collector.stop();
        // One GPS satellite marked as used in the fix; after stop() the collector must not count
        // it.
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, collector.getCurrentSatelitesCount());
    }

    /**
     * Only latitude, longitude and date vary between test points; the other constructor arguments
     * are fixed.
     */
    private IGPoint point(double lat, double lng, long date) {
        return new IGPoint(lat, lng, 550, date, 7, 0f, 0f);
    }

    /**
     * Returns the Boolean on success or the Throwable on failure, so callers can assert either
     * outcome.
     */
    private Object finish(INewRouteCreateViewModel model, String name) throws Exception {
        IGRoute route = new IGRoute();
        route.setName(name);
        AtomicReference<Object> result = new AtomicReference<>();
        model.finishRoute(route, new IGCallback<Boolean>() {
            public void onResult(Boolean ok) { result.set(ok); }
            public void onFailure(Throwable exception) { result.set(exception); }
        });
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void finishedRouteIsSavedAndListedWithItsPoints() throws Exception {
        // A session is needed here; without one the backend refuses the route, as the next test
        // shows.
        logIn();
        RouteInteractor interactor = new RouteInteractor(app);
        onDisk(() -> {
            // stored out of order: the route keeps them by date
            interactor.addPointToCurrentRoute(point(42.70, 23.33, 2000));
            interactor.addPointToCurrentRoute(point(42.69, 23.32, 1000));
        });
        INewRouteCreateViewModel model = IGSdk.INSTANCE.getRoutingViewModelRegistry().getNewRouteCreateViewModel();
        // nanoTime makes the name unique, so the route can be picked out of whatever the listing
        // returns.
        String name = "route " + System.nanoTime();
        assertEquals(Boolean.TRUE, finish(model, name));
        // After a successful finish the local points are cleared; the check is polled because the
        // clearing is asynchronous.
        idleUntil(() -> savedPoints(model).isEmpty());

        IRoutesListingViewModel listing = IGSdk.INSTANCE.getRoutingViewModelRegistry().getRoutesListingViewModel();
        AtomicReference<List<IGRoute>> routes = new AtomicReference<>();
        listing.routesData().observeForever(routes::set);
        listing.loadRoutes();
        idleUntil(() -> routes.get() != null);
        IGRoute saved = null;
        for (IGRoute route : routes.get()) {
            if (route.getName().equals(name)) saved = route;
        }
        assertNotNull(saved);
        // about 1.39 km between the two points; the server lists metres
        assertEquals(1390, saved.getLength(), 15);

        AtomicReference<List<IGPoint>> points = new AtomicReference<>();
        listing.routePoints(saved.getId(), new IGCallback<List<IGPoint>>() {
            public void onResult(List<IGPoint> result) { points.set(result); }
            public void onFailure(Throwable exception) { }
        });
        idleUntil(() -> points.get() != null);
        assertEquals(2, points.get().size());
        // The point dated 1000 comes first although it was stored second.
        assertEquals(42.69, points.get().get(0).getLat(), 1e-9);
        assertEquals(23.33, points.get().get(1).getLng(), 1e-9);
    }

    @Test
    public void failedSaveKeepsTheRecordedPoints() throws Exception {
        // no session: the backend refuses the route
        onDisk(() -> new RouteInteractor(app).addPointToCurrentRoute(point(42.70, 23.33, 3000)));
        INewRouteCreateViewModel model = IGSdk.INSTANCE.getRoutingViewModelRegistry().getNewRouteCreateViewModel();
        // finish hands back the Throwable from onFailure when the save is refused.
        assertTrue(finish(model, "refused") instanceof Throwable);
        // The refused route's single point is still stored locally.
        assertEquals(1, savedPoints(model).size());
    }

    private Object regions() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new ApiConnector().getRegions(new ApiConnector.Callback() {
            public void onResult(Object o) { result.set(o); }
            // Errors are wrapped in an Object[] so callers can tell them from a result, and even a
            // null error still sets the reference.
            public void onError(Object o) { result.set(new Object[]{o}); }
        });
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void savedRegionIsReturnedByGetRegions() throws Exception {
        RegionCreateViewModel model = IGSdk.INSTANCE.getRegionViewModelRegistry().getRegionCreateViewModel();
        AtomicReference<Boolean> saved = new AtomicReference<>();
        // Either onChange variant counts as a successful save; onError counts as a failure.
        model.getRegionSaveData().subscribe(new PropertyUpdate<Boolean>() {
            public void onChange(Boolean value) { saved.set(true); }
            public void onChange() { saved.set(true); }
            public void onError(Throwable throwable) { saved.set(false); }
        });
        List<LatLng> points = Arrays.asList(new LatLng(42.1, 23.1), new LatLng(42.2, 23.2), new LatLng(42.3, 23.15));
        // without a session the backend refuses the region
        model.saveRegion("refused", points);
        idleUntil(() -> saved.get() != null);
        assertFalse(saved.get());
        // Reset so the next wait sees the outcome of the second save, not the first.
        saved.set(null);

        logIn();
        // getRegions uses these credentials; the next test shows a wrong password makes it fail.
        IGSdk.INSTANCE.getConfig().setCurrentUserName(TestSupport.USER);
        IGSdk.INSTANCE.getConfig().setCurrentPassword(TestSupport.PASSWORD);
        String name = "region " + System.nanoTime();
        model.saveRegion(name, points);
        idleUntil(() -> saved.get() != null);
        assertTrue(saved.get());

        PoiPolygon found = null;
        for (PoiPolygon polygon : ((PoiPolygonsResponse) regions()).getList()) {
            if (polygon.getName().equals(name)) found = polygon;
        }
        assertNotNull(found);
        // Coordinates come back as comma-joined strings in the order the points were given.
        assertEquals("42.1,42.2,42.3", found.getLats());
        assertEquals("23.1,23.2,23.15", found.getLngs());
    }

    @Test
    public void getRegionsReportsAServerErrorThroughOnError() throws Exception {
        IGSdk.INSTANCE.getConfig().setCurrentUserName(TestSupport.USER);
        IGSdk.INSTANCE.getConfig().setCurrentPassword("wrong");
        // A wrong password reaches onError, which regions() wraps in an Object[].
        assertTrue(regions() instanceof Object[]);
    }

    @Test
    public void navigatorPostsTheAzimuthOnceLocationNextPointAndCompassExist() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered with the shadow SensorManager so the navigator can listen to
        // them.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        IRouteNavigatorViewModel model = IGSdk.INSTANCE.getRoutingViewModelRegistry().getRouteNavigatorViewModel();
        List<AzimuthUpdate> updates = new ArrayList<>();
        model.azimuthData().observeForever(updates::add);
        model.start();
        // device flat, magnetic north along +y: heading north
        Runnable readings = () -> {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{0f, 30f, -40f}).build());
        };
        // Compass readings alone produce no update: the navigator also needs a location and a next
        // point.
        readings.run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("no azimuth before a location and a next point", updates.isEmpty());

        // The next point lies due north of the fix at 42.70, 23.30, so the bearing to it is 0°.
        model.setNextPoint(point(42.80, 23.30, 1));
        shadowOf(locationManager).simulateLocation(fix(42.70, 23.30));
        idleUntil(() -> {
            // Readings are sent on every poll so a compass event arrives after the location has
            // been handled.
            readings.run();
            return !updates.isEmpty();
        });
        model.stop();
        AzimuthUpdate update = updates.get(updates.size() - 1);
        assertEquals(0f, update.getAzimuthToNextPoint(), 0.5f);
        // The modulo folds 360° onto 0°, so the check accepts headings within 5° either side of
        // north.
        float north = update.getAzimuth() % 360;
        assertTrue("azimuth " + update.getAzimuth(), north < 5 || north > 355);
    }
}
