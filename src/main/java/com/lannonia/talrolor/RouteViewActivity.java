/*
 * Shows one route on a Google map, split into a passed line and a pending line around the user's
 * latest position, with a marker on the next target point and a flag on the last point. onCreate
 * builds the map and both polylines first, then wires up the navigator view model. Its location
 * delegate stores the latest fix and shows a speed, and its azimuth stream rotates two compass
 * arrows and redraws progress at most every ten seconds. The route's points are fetched by id; on
 * success they are stored in the route, passed to the navigator and drawn. The navigator is
 * started in onStart and onResume and stopped in onPause and onStop.
 */
package com.lannonia.talrolor;

import android.arch.lifecycle.Observer;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import raltavel.com.igcomponents.feature.RoutingViewModelRegistry;
import raltavel.com.igcomponents.model.IGPoint;
import raltavel.com.igcomponents.model.IGRoute;
import raltavel.com.igcomponents.network.IGCallback;
import raltavel.com.igcomponents.viewmodel.route.AzimuthUpdate;
import raltavel.com.igcomponents.viewmodel.route.IRouteNavigatorViewModel;
import raltavel.com.igcomponents.viewmodel.route.IRoutesListingViewModel;
import raltavel.com.igcomponents.viewmodel.route.UserLocationUpdateDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class RouteViewActivity extends IGActivity implements  GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
    private GoogleMap map;
    /**
     * polylinePassed holds the route points up to the matched index. polylinePending holds the
     * rest, prefixed with the last passed point so the two lines join.
     */
    private Polyline  polylinePassed;
    private Polyline  polylinePending;

    /**
     * Last accepted fix from the navigator delegate, null until the first one arrives.
     * currentLocationDate is the time in milliseconds when it was accepted; together they give the
     * speed and the position that progress is matched against.
     */
    private IGPoint currentLocation = null;
    private long currentLocationDate = 0;

    /**
     * Before a new marker is added, the previous one is removed, so at most one of each stays on
     * the map.
     */
    private Marker nextTargetPoint = null;
    private Marker endMarker = null;

    /**
     * arrowMarker turns to the azimuth toward the next point, and northMarker turns to the device
     * azimuth.
     */
    private ImageView arrowMarker;
    private ImageView northMarker;

    private View compassHolder;

    /**
     * While this switch is checked, each progress refresh moves the camera to the current fix.
     */
    private Switch trackMeSwitch;

    private TextView speedView;

    private IRouteNavigatorViewModel routeNavigatorViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_route);

        // Must run before initPolyLine, which calls map.addPolyline; if the map cannot be created
        // the activity finishes and onCreate stops there.
        initilizeMap();
        if (map == null) {
            return;
        }
        initPolyLine();

        arrowMarker = findViewById(R.id.arrowMarker);
        northMarker = findViewById(R.id.northMarker);

        compassHolder = findViewById(R.id.compassHolder);
        compassHolder.setClickable(true);

        final View infoWindowCompass = findViewById(R.id.infoWindowCompass);
        compassHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the compass holder toggles the info window between visible and gone.
                infoWindowCompass.setVisibility((infoWindowCompass.getVisibility()==View.VISIBLE)?View.GONE:View.VISIBLE);
            }
        });

        trackMeSwitch = findViewById(R.id.trackMeSwitch);

        speedView = findViewById(R.id.speedView);

        // Both view models come from the application-wide registry, so this screen reads the route
        // that the listing screen stored with setRouteOnDisplay.
        RoutingViewModelRegistry registry = TalroLorApplication.app().getIGSdk().getRoutingViewModelRegistry();
        final IRoutesListingViewModel routesListingViewModel = registry.getRoutesListingViewModel();

        final IGRoute route = routesListingViewModel.getRouteOnDisplay();

        routeNavigatorViewModel = registry.getRouteNavigatorViewModel();
        routeNavigatorViewModel.setUserLocationDelegate(new UserLocationUpdateDelegate() {
            @Override
            public  void onUserLocationUpdated(IGPoint point) {
                // The first fix is stored without a speed. A later fix with identical coordinates
                // is ignored, so the stored time stays that of the last real move.
                if (currentLocation != null) {
                    if (currentLocation.getLat() == point.getLat() &&
                        currentLocation.getLng() == point.getLng()) {

                        return;
                    }

                    Location startPoint=new Location("");
                    startPoint.setLatitude(point.getLat());
                    startPoint.setLongitude(point.getLng());

                    Location endPoint=new Location("");
                    endPoint.setLatitude(currentLocation.getLat());
                    endPoint.setLongitude(currentLocation.getLng());

                    // Fixes under half a second apart are dropped like unchanged ones, so the
                    // next speed is measured over the whole interval.
                    double seconds = (System.currentTimeMillis() - currentLocationDate) / 1000.0;
                    if (seconds < 0.5) {
                        return;
                    }
                    // distanceTo returns metres, so dividing by the elapsed seconds gives metres
                    // per second.
                    double speed = startPoint.distanceTo(endPoint) / seconds;

                    // Metres per second times 3.6 gives km/h, e.g. 50 m in 5 s is 10 m/s, shown as
                    // 36 km/h.
                    speedView.setText(String.valueOf(((int) (speed * 3.6))) + " km/h");
                }
                // Reached only for the first fix or for an accepted move.
                currentLocation = point;
                currentLocationDate = System.currentTimeMillis();
            }
        });
        routeNavigatorViewModel.azimuthData().observe(this, new Observer<AzimuthUpdate>() {

            // Because these fields live in the anonymous observer, they persist between updates.
            // They hold the angles last applied, so each rotation starts where the previous one
            // ended.
            private long lastUpdate = 0;
            private long lastUpdateRoute = 0;
            private Float currentAzimuth = 0f;
            private Float currentAzimuthToNextPoint = 0f;

            @Override
            public void onChanged(AzimuthUpdate azimuthUpdate) {
                // Rotations happen at most once every 500 ms. Updates in between are dropped and
                // leave the stored angles unchanged.
                if (System.currentTimeMillis() - lastUpdate > 500) {
                    lastUpdate = System.currentTimeMillis();

                    // The rotation pivots on the view's centre (0.5 of its own width and height)
                    // and runs for 100 ms. fillAfter keeps the final angle once the animation
                    // ends.
                    RotateAnimation raToNextPoint = new RotateAnimation(
                            currentAzimuthToNextPoint,
                            azimuthUpdate.getAzimuthToNextPoint(),
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f);

                    raToNextPoint.setDuration(100);

                    raToNextPoint.setRepeatCount(0);
                    raToNextPoint.setFillAfter(true);

                    arrowMarker.startAnimation(raToNextPoint);

                    RotateAnimation raToNorth = new RotateAnimation(
                            currentAzimuth,
                            azimuthUpdate.getAzimuth(),
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f);

                    raToNorth.setDuration(100);

                    raToNorth.setRepeatCount(0);
                    raToNorth.setFillAfter(true);

                    northMarker.startAnimation(raToNorth);

                    currentAzimuth = azimuthUpdate.getAzimuth();
                    currentAzimuthToNextPoint = azimuthUpdate.getAzimuthToNextPoint();
                }
                // lastUpdateRoute starts at 0, so the first update redraws at once. After that,
                // with azimuth updates arriving every second, only about one in ten triggers a
                // redraw.
                if (System.currentTimeMillis() - lastUpdateRoute > 10000) {
                    lastUpdateRoute = System.currentTimeMillis();
                    refreshRouteProgress(route.getPoints());
                }
            }
        });

        // The points load asynchronously. Writing them into the route lets later azimuth-triggered
        // refreshes, which read route.getPoints(), see them too.
        routesListingViewModel.routePoints(route.getId(), new IGCallback<List<IGPoint>>() {
            @Override
            public void onResult(List<IGPoint> result) {
                route.setPoints(result);

                routeNavigatorViewModel.setCurrentRoute(route);

                refreshRouteProgress(result);
            }

            @Override
            public void onFailure(Throwable cause) {
                // On failure the route keeps whatever points it already had, and the user only
                // sees a toast.
                cause.printStackTrace();
                Toast.makeText(RouteViewActivity.this, R.string.error_could_not_get_route_points_please_try_again, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds both lines from scratch. The first loop finds current, the last index within 20 m
     * of the fix (index 0 always qualifies), and moves the next-target marker at each match. The
     * second loop splits the points at current. Example: with five points and the fix within 20 m
     * of point 2 only, current is 2, so points 0–2 are passed and 3–4 pending, with 2 prepended to
     * pending.
     */
    private void refreshRouteProgress(List<IGPoint> points) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);

        // Without this clearing, each refresh would append the route again onto the existing
        // lines.
        polylinePending.setPoints(new LinkedList<LatLng>());
        polylinePassed.setPoints(new LinkedList<LatLng>());

        // The first point is the default next point; a match below overrides it when a fix is
        // known.
        if (!points.isEmpty()) {
            routeNavigatorViewModel.setNextPoint(points.get(0));
        }

        int current = 0;

        for (int i = 0; i < points.size(); i++) {
            IGPoint point = points.get(i);

            LatLng latLng = new LatLng(point.getLat(), point.getLng());

            // With no fix yet, no markers are placed and current stays 0.
            if (currentLocation != null) {
                Location startPoint=new Location("");
                startPoint.setLatitude(currentLocation.getLat());
                startPoint.setLongitude(currentLocation.getLng());

                Location endPoint=new Location("");
                endPoint.setLatitude(latLng.latitude);
                endPoint.setLongitude(latLng.longitude);

                // The last match wins, even if an earlier point was closer.
                if (startPoint.distanceTo(endPoint) < 20 || i == 0) {
                    current = i;
                    // The final point has no successor, so a match there keeps the next point and
                    // marker from the earlier match.
                    if (i < points.size() - 1){
                        IGPoint nextPoint = points.get(i + 1);
                        routeNavigatorViewModel.setNextPoint(nextPoint);

                        LatLng nextLatLng =
                                new LatLng(nextPoint.getLat(), nextPoint.getLng());


                        String fullAddress = format.format(
                                new Date(nextPoint.getDate())
                        );
                        // The snippet shows the next point's time as 24-hour HH:mm, followed by
                        // its altitude.
                        fullAddress += " (m): " + nextPoint.getAltitude();

                        MarkerOptions nextPointMarker =
                                new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green))
                                        .position(nextLatLng)
                                        .title("Point")
                                        .snippet(fullAddress);

                        if (nextTargetPoint != null) {
                            nextTargetPoint.remove();
                        }
                        nextTargetPoint = map.addMarker(nextPointMarker);
                    }
                }

                if (endMarker != null) {
                    endMarker.remove();
                }

                // The end flag always goes on the last point of the list.
                if (i == points.size() - 1) {
                    MarkerOptions endMarkerOptions =
                            new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.end_flag))
                                    .position(latLng);

                    endMarker = map.addMarker(endMarkerOptions);
                }
            }
        }

        for (int i = 0; i < points.size(); i++) {
            IGPoint point = points.get(i);

            LatLng latLng = new LatLng(point.getLat(), point.getLng());

            // current and every point before it go on the passed line; later points go on the
            // pending line.
            Polyline targetPolyline = (current < i ) ? polylinePending : polylinePassed;

            List<LatLng> polyPoints = targetPolyline.getPoints();
            polyPoints.add(latLng);

            // The extended list is written back with setPoints so the map redraws the line.
            targetPolyline.setPoints(polyPoints);
        }

        // Whenever points is non-empty, passed is non-empty too, because index 0 always lands
        // there. Prepending its last point makes the two lines meet at the matched point.
        if (!polylinePassed.getPoints().isEmpty()) {
            List<LatLng> nextPoints = polylinePending.getPoints();
            List<LatLng> passedPoints = polylinePassed.getPoints();

            nextPoints.add(0, passedPoints.get(passedPoints.size() - 1));

            polylinePending.setPoints(nextPoints);
        }

        if (currentLocation != null && trackMeSwitch.isChecked()){
            // Centres the map on the fix at zoom level 14.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(currentLocation.getLat(), currentLocation.getLng()),
                    14));
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
        // start is called in both onStart and onResume, and stop in both onPause and onStop, so
        // each runs twice in a normal visible cycle.
        routeNavigatorViewModel.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        routeNavigatorViewModel.start();
    }

    @Override
    protected void onPause () {
        super.onPause();
        routeNavigatorViewModel.stop();
    }

    @Override
    protected void onStop () {
        super.onStop();
        routeNavigatorViewModel.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view model outlives this screen, so it drops the screen's delegate.
        if (routeNavigatorViewModel != null) {
            routeNavigatorViewModel.setUserLocationDelegate(null);
        }
    }

    private void initPolyLine() {
        // Colours are ARGB hex: semi-transparent blue for passed and green for pending. The
        // pending line is 2 px wider, and both share zIndex 30.
        PolylineOptions passedPolyLineOptions = new PolylineOptions()
                .width(10f)
                .visible(true)
                .zIndex(30f)
                .color(Color.parseColor("#AA0000ff"));

        polylinePassed = map.addPolyline(passedPolyLineOptions);


        PolylineOptions pendingPolyLineOptions = new PolylineOptions()
                .width(12f)
                .visible(true)
                .zIndex(30f)
                .color(Color.parseColor("#AA00ff00"));

        polylinePending = map.addPolyline(pendingPolyLineOptions);
    }

    /**
     * Function to load map. If map is not created it will create it for you
     * */
    private void initilizeMap() {

        if (map == null) {
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                    R.id.map)).getMap();

            // check if map is created successfully or not
            if (map == null) {
                Toast.makeText(getApplicationContext(),
                        R.string.unable_to_create_maps, Toast.LENGTH_SHORT)
                        .show();

                finish();
                return;
            }

            // Both click handlers do nothing of their own, so clicks keep the map's default
            // behaviour.
            map.setOnMapClickListener(this);
            map.setOnMarkerClickListener(this);
            map.setMyLocationEnabled(true);
            // Users cannot rotate the map with gestures.
            map.getUiSettings().setRotateGesturesEnabled(false);

            try {
                // An error here is printed and otherwise ignored; setup carries on.
                MapsInitializer.initialize(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
