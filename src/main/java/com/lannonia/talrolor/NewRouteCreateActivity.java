/*
 * Records a new route on a Google map while the routing view model reports points. Each point,
 * whether replayed from saved storage or delivered live through the LiveData observer, goes
 * through onNewRoutePoint, which appends it to the polyline, moves the end marker, updates the
 * satellite indicator and makes sure the ongoing notification is shown. Buttons pause or resume
 * tracking, toggle camera following, and finish the route after confirmation, which cancels the
 * notification and opens the route start form. The map must be obtained first; if it is not,
 * onCreate returns before any view model work begins.
 */
package com.lannonia.talrolor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import raltavel.com.igcomponents.model.IGPoint;
import raltavel.com.igcomponents.network.IGCallback;
import raltavel.com.igcomponents.viewmodel.route.INewRouteCreateViewModel;

import java.util.ArrayList;
import java.util.List;

public class NewRouteCreateActivity extends IGActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

	/**
	 * Single id used to look up, post and cancel the ongoing tracking notification.
	 */
	final int notificationId = 152;

	private GoogleMap map;

	private INewRouteCreateViewModel newRouteCreateViewModel;
	private Button trackMeModeButton;
	private Button pauseRouteButton;

	private Polyline polyline;

	/**
	 * Every point passed to onNewRoutePoint, saved or live, is kept here in arrival order.
	 */
	private ArrayList<IGPoint> points = new ArrayList<IGPoint>();

	/**
	 * startMarker marks the first point received and stays put; latestMarker is replaced for each
	 * later point.
	 */
	private Marker latestMarker = null;
	private Marker startMarker = null;

	private ImageView satelitesStatusImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_route);
		satelitesStatusImageView = ((ImageView)findViewById(R.id.satelitesStatusImageView));
		final View menuItemsHolder = findViewById(R.id.menuItemsHolder);
		findViewById(R.id.menuEntry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuItemsHolder.setVisibility(menuItemsHolder.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		initilizeMap();
		// initilizeMap has already called finish in this case; returning keeps the polyline and
		// view model setup from touching a null map.
		if (map == null) {
			return;
		}
		initPolyLine();
		refreshSatelitesCountInfoView(0);
		newRouteCreateViewModel = TalroLorApplication.app().getIGSdk().getRoutingViewModelRegistry()
				.getNewRouteCreateViewModel();
		// The observer is tied to this activity's lifecycle, so points are only delivered while it
		// is active and stop after it is destroyed.
		newRouteCreateViewModel.newRoutePointFound().observe(this, new Observer<IGPoint>() {
			@Override
			public void onChanged(IGPoint igPoint) {
				LatLng latLng = onNewRoutePoint(igPoint);
				// The camera follows only live points, and only while track-me is on; saved points
				// replayed below never move it.
				if(newRouteCreateViewModel.isTrackMeEnabled()){
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,14));
				}
			}
		});

		pauseRouteButton = (Button) findViewById(R.id.pauseRoute);
		pauseRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between paused and running based on the view model's state, then
				// refreshes the label to match the new state.
				if (newRouteCreateViewModel.isRouteStarted()) {
					newRouteCreateViewModel.pauseTrackRoute();
				} else {
					newRouteCreateViewModel.startTrackRoute();
				}
				setupPauseRouteButton();
			}
		});
		findViewById(R.id.finishRoute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(NewRouteCreateActivity.this).setMessage(R.string.finalize_route_q).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The notification is ongoing, so it is cancelled here before leaving or
						// it would stay after the screen is gone.
						removeLocalNotification();
						NewRouteCreateActivity.this.startActivity(new Intent(getBaseContext(),FormStartNewRouteActivity.class));
						finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).create().show();
			}
		});

		trackMeModeButton = (Button) findViewById(R.id.trackMeMode);
		trackMeModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newRouteCreateViewModel.setTrackMeEnabled(!newRouteCreateViewModel.isTrackMeEnabled());
				setupTrackMeModeButton();

			}
		});

		setupTrackMeModeButton();

		// Saved points are drawn through the same path as live ones, so a resumed route shows its
		// earlier track and start marker; a failure to load them is ignored.
		newRouteCreateViewModel.getSavedRoutePoints(new IGCallback<List<IGPoint>>() {
			@Override
			public void onResult(List<IGPoint> savedRoute) {
				for (IGPoint savedIgPoint : savedRoute) {
					onNewRoutePoint(savedIgPoint);
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
			}
		});

		// Tracking is started on every creation of the screen, and the button label is set
		// afterwards to reflect that.
		newRouteCreateViewModel.startTrackRoute();
		setupPauseRouteButton();

		showLocalNotification();
	}

	/**
	 * Returns the point's position so the observer can centre the camera on it.
	 */
	private LatLng onNewRoutePoint(IGPoint igPoint) {
		refreshSatelitesCountInfoView(igPoint.getSatelitesCount());
		points.add(igPoint);
		LatLng latLng = new LatLng(igPoint.getLat(), igPoint.getLng());
		MarkerOptions markerOptions = new MarkerOptions().position(latLng);
		// The extended list is written back with setPoints so the drawn line picks up the new
		// vertex.
		List<LatLng> polyLinePoints = polyline.getPoints();
		polyLinePoints.add(latLng);
		polyline.setPoints(polyLinePoints);
		// For the first point only a start marker is added; from the second point on, the previous
		// end marker is removed before a new one is added, so at most two markers exist.
		if (startMarker == null) {
			startMarker = map.addMarker(markerOptions);
		} else {
			if (latestMarker != null)
				latestMarker.remove();
			latestMarker = map.addMarker(markerOptions);
		}
		showLocalNotification();
		return latLng;
	}


	private void setupTrackMeModeButton() {
		if (newRouteCreateViewModel.isTrackMeEnabled()) {
			trackMeModeButton.setText(R.string.track_me_off);
		} else {
			trackMeModeButton.setText(R.string.track_me);
		}
	}

	private void setupPauseRouteButton() {
		if (newRouteCreateViewModel.isRouteStarted()) {
			pauseRouteButton.setText(R.string.pause_route);
		} else {
			pauseRouteButton.setText(R.string.resume_route);
		}
	}

	// get the system Manager and build the Notification
	private void showLocalNotification() {
		// getActiveNotifications exists only from API 23, so on older versions no notification is
		// shown at all.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			return;

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] activeNotifications = manager.getActiveNotifications();

		// Posting is skipped when a notification with this id is already active, so calling this
		// for every new point posts it only once.
		if (activeNotifications != null) {
			for (StatusBarNotification nt : activeNotifications)
				if (nt.getId() == notificationId)
					return;
		}

		Intent notificationIntent = new Intent(this, LoginActivity.class);
		// Tapping the notification opens LoginActivity rather than this screen.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "IGTrack");

		// From API 26 a notification needs a channel; creating it again with the same id does not
		// add a second channel, so this can run on each posting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("IGTrack", "IGTrack channel", NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(channel);
			builder.setChannelId("IGTrack");
		}
		// setDefaults is called three times and each call replaces the previous value, so only
		// DEFAULT_LIGHTS is in effect; setOngoing keeps the user from swiping the notification
		// away.
		builder.setAutoCancel(false).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.exclamation_mark)
				.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.global)).getBitmap())
				.setContentTitle("IG TRACK GPS").setContentText(getResources().getString(R.string.collecting_points_mode_on)).setOngoing(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setDefaults(Notification.DEFAULT_LIGHTS).setContentIntent(pendingIntent);

		manager.notify(notificationId, builder.build());
	}

	private void removeLocalNotification(){
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	/**
	 * Maps a satellite count to an icon and tint: below 1 is grey, 1 to 2 yellow, 3 to 4 green
	 * with satellite2, and 5 or more green with satellite3; for example a count of 4 picks
	 * satellite2.
	 */
	private void refreshSatelitesCountInfoView(int count) {

		if (count < 1) {
			satelitesStatusImageView.setImageResource(R.drawable.satellite0);
			satelitesStatusImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
		} else if (count < 3) {
			satelitesStatusImageView.setImageResource(R.drawable.satellite1);
			satelitesStatusImageView.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
		} else if (count < 5) {
			satelitesStatusImageView.setImageResource(R.drawable.satellite2);
			satelitesStatusImageView.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
		} else {
			satelitesStatusImageView.setImageResource(R.drawable.satellite3);
			satelitesStatusImageView.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * The polyline starts empty and gains one vertex per point in onNewRoutePoint; the z-index
	 * places it above map overlays with lower values.
	 */
	private void initPolyLine() {

		PolylineOptions rectOptions = new PolylineOptions().width(9f).visible(true).zIndex(30f).color(Color.parseColor("#990000ff"));
		polyline = map.addPolyline(rectOptions);

	}

	private void initilizeMap() {
		// If the map cannot be obtained, the screen finishes and onCreate stops there.
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			// check if map is created successfully or not
			if (map == null) {
				Toast.makeText(getApplicationContext(), R.string.unable_to_create_maps, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			map.setOnMapClickListener(this);

			map.setOnMarkerClickListener(this);

			// Rotation gestures are turned off so the user cannot rotate the map.
			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setRotateGesturesEnabled(false);

			try {
				MapsInitializer.initialize(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returning false leaves the default marker tap behaviour in place.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

}
