/*
 * Collects a route name and, on one tap, pauses tracking and asks the route view model to save the
 * route. Whichever callback answers shows a message and closes the screen.
 */
package com.lannonia.talrolor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import raltavel.com.igcomponents.model.IGRoute;
import raltavel.com.igcomponents.network.IGCallback;
import raltavel.com.igcomponents.viewmodel.route.INewRouteCreateViewModel;

/**
 * Last step of recording a route: asks its name, stops the tracking and saves the route with the
 * points collected so far.
 */
public class FormStartNewRouteActivity extends IGActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_start_new_route);

		final EditText routeName = (EditText) findViewById(R.id.routeName);
		final Button saveRoute = (Button) findViewById(R.id.saveRoute);
		final INewRouteCreateViewModel newRouteCreateViewModel = TalroLorApplication.app().getIGSdk()
				.getRoutingViewModelRegistry().getNewRouteCreateViewModel();

		saveRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled first so a second tap cannot start another save; the screen finishes
				// afterwards, so the button is never re-enabled.
				saveRoute.setEnabled(false);
				// Pausing before finishRoute stops further points from joining the route being
				// saved.
				newRouteCreateViewModel.pauseTrackRoute();
				IGRoute route = new IGRoute();
				route.setName(routeName.getText().toString());
				// The callback may come on a worker thread.
				newRouteCreateViewModel.finishRoute(route, new IGCallback<Boolean>() {
					@Override
					public void onResult(Boolean result) {
						// The Boolean is not inspected, so any onResult counts as saved.
						showResultAndFinish(R.string.route_saved);
					}

					@Override
					public void onFailure(Throwable exception) {
						showResultAndFinish(R.string.route_not_saved);
					}
				});
			}
		});
	}

	private void showResultAndFinish(final int message) {
		// Toast and finish need the main thread, and runOnUiThread provides it whatever thread the
		// callback used.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FormStartNewRouteActivity.this, message, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
