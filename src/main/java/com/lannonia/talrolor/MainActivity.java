/*
 * Runs the main fleet-map screen: it loads the vehicle list, once from saved state or otherwise
 * from a data request, hands it to a left selection menu, and shows the selected vehicles as map
 * markers and in a sorted, filterable right list. Once the list is loaded, a timer polls details
 * for the selected vehicles every five seconds while the screen is started. Each poll redraws
 * markers, the list, trace lines, focus and any route, and rebuilds the event lists of two other
 * screens. A broadcast receiver takes device fixes from the GPS service, draws the user's marker
 * and, in route-me mode, routes from the user to the selected vehicle. Selection, focus, trace
 * ids, route points and mode flags are shared by all these paths and saved across recreation.
 */
package com.lannonia.talrolor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lannonia.adapters.LeftMenuAdapter;
import com.lannonia.adapters.RightMenuAdapter;
import com.lannonia.holders.DirectionsResponse;
import com.lannonia.holders.TTVehicle;
import com.lannonia.network.ResultHandler;
import com.lannonia.service.GPSLogSenderService;
import com.lannonia.utils.CompatPopupMenu;
import com.lannonia.utils.TruckComparators;
import com.lannonia.utils.Utils;
import com.talrolor.network.tasks.getadress.GetAdressAndElevationResponseHandlerTask;
import com.talrolor.network.tasks.getdata.GetDataResponseHandlerTask;
import com.talrolor.network.tasks.getdetailed.GetDetailsResponseHandlerTask;
import com.talrolor.network.tasks.getdirections.GetDirectionsResponseHandlerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides its own buttons, the screen listens for marker taps, which open a small popup, and for
 * plain map taps, which close that popup or, in dynamic mode, set a route target.
 */
public class MainActivity extends MenuActivity implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
	public GoogleMap map;
	/**
	 * Toggle flags for the footer buttons: shadow is the trace line, focus is camera following,
	 * and dynamic means a map tap requests a route from the selected vehicle.
	 */
	public boolean shadow = false, focus = false, dynamic = false;
	public Button btnEvents, btnReport, settings, btnTrace, btnFocus, btnServiz,
			btnData, btnLogout;
	public Button btnDynamic;
	public CheckBox cbSelectAll, cbSpeedSort;
	public RelativeLayout rlSelectAll;
	public RelativeLayout rlSpeedSort;
	public LinearLayout rlFooter;
	public TextView tvSelectedTruckInfo;
	public ScrollView svInfo;
	public TextView tvInfoHeader;
	public LinearLayout llData, llServiz;
	public TextView tvDate1, tvDate2, tvLat, tvLng, tvHeight, tvAdress,
			tvAccumulator, tvSpeed, tvOdometer, tvOil, tvGrajdanska, tvKasko,
			tvVinetka, tvPregled, tvTahograf, tvRevolutions, tvFuelPerHour,
			tvRezervoar1, tvRezervoar2, tvTemperature, tvTemperature2;
	public ImageView imvSignal, imvEngine, imvBypass;
	public RelativeLayout rlSep1, rlSep2, rlSep3;
	public LinearLayout llEv1, llEv2, llEv3;
	public TextView tvBypass, tvEv1, tvEv2, tvEv3;
	public ImageView imvEv1, imvEv2, imvEv3, btnHideInfo;
	/**
	 * Full vehicle list from the first data request. It is kept in the saved state so a recreated
	 * screen skips the request.
	 */
	public ArrayList<TTVehicle> initialVehicles;
	/**
	 * A non-null regularTask means polling is running. startRegularTask checks it so a second
	 * timer is never started on top of the first.
	 */
	public TimerTask regularTask;
	public Timer regularTimer;
	public TTVehicle selectedVehicle;
	/**
	 * Maps a map marker id to the vehicle it shows. It is rebuilt on every redraw and read when a
	 * marker is tapped.
	 */
	public HashMap<String, TTVehicle> markers;
    TextView tvSmallHead, tvSmallSpeed, tvSmallDate,tvSmallMovingSince,tvSmallDuration;
    LinearLayout llSmallInfo;
    /**
     * Ids of vehicles whose trace polyline must be drawn again after every refresh clears the map.
     */
    public ArrayList<String> drawnShadowIds;
    /**
     * Vehicle the camera recenters on after each refresh. Null means the camera is left alone.
     */
    public String focusedId;
    public LeftMenuAdapter leftAdapter;
    public RightMenuAdapter rightAdapter;
	/**
	 * Set once the vehicle list has loaded. onStart and onStop use it so they only resume or pause
	 * polling after that point.
	 */
	public boolean taskScheduled = false;
	public TruckComparators.TruckGroupComparator groupComparator = new TruckComparators.TruckGroupComparator();
	public TruckComparators.TruckSpeedComparator speedComparator = new TruckComparators.TruckSpeedComparator();
    private GpsUpdate gpsUpdateReceiver;

	/**
	 * The settings button cycles through these three types, and mapCounter is the current index,
	 * always 0 to 2.
	 */
	public int mapTypes[] = { GoogleMap.MAP_TYPE_NORMAL,
			GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN };
	public int mapCounter = 0;

	/**
	 * Points of the last route returned, from first to last. They are redrawn after each refresh
	 * and saved across recreation. Null means no route.
	 */
	public ArrayList<LatLng> directions;
	/**
	 * Handles to the drawn route line and its end flag, so that a new route can remove the old
	 * ones first.
	 */
	private Polyline directionsPolyLine;
	private Marker endFlagForDirectionsPolyline;
	/**
	 * Route-me mode: when on, each refresh requests a route from the device's location to the
	 * selected vehicle.
	 */
	private boolean routeMeModeOn;

	private static final String TAG = "MainActivity";
    /**
     * Id of the vehicle last opened in the detail panel. A repeat selection of the same id skips
     * the reset and the address lookup.
     */
    private String lastTruckSelectedId = null;
    /**
     * Whether the compact footer was showing. It is saved so a recreated screen can restore it.
     */
    private boolean footerShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered before any view is bound, and unregistered only in onDestroy.
        registerLocationsUpdateListener();
		initUI();
        // Restores what onSaveInstanceState stored. The keys must match those written there.
        if (savedInstanceState != null) {
            CameraPosition cameraPosition = savedInstanceState.getParcelable("camerapos");
            initialVehicles = savedInstanceState.getParcelableArrayList("vehicles");
            focusedId = savedInstanceState.getString("focusedon");
            directions = savedInstanceState.getParcelableArrayList("directions");
            routeMeModeOn = savedInstanceState.getBoolean("routeMeModeOn",false);
            footerShowing = savedInstanceState.getBoolean("footerShowing",false);
            selectedVehicle = savedInstanceState.getParcelable("selectedVehicle");
            // Route-me mode needs location fixes, so the GPS service is asked to start again after
            // recreation.
            if (routeMeModeOn) {
				attemptToStartGpsService();
            }
            // Passing the saved camera makes initMechanics animate back to it instead of to the
            // default view.
            initMechanics(cameraPosition);
            // This must run after initMechanics, because hideInfoWindowAndShowFooter clears
            // drawnShadowIds, which initMechanics creates.
            if (footerShowing && selectedVehicle != null) {
                hideInfoWindowAndShowFooter();
            }
        } else {
            initMechanics();
        }
	}

    /**
     * The receiver gets the location broadcasts the GPS service sends under its ACTION_LOCATION
     * action.
     */
    private void registerLocationsUpdateListener() {
        gpsUpdateReceiver = new GpsUpdate();
       registerReceiver(gpsUpdateReceiver, new IntentFilter(GPSLogSenderService.ACTION_LOCATION));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling is only resumed if it was scheduled before, that is, after the vehicle list
        // loaded.
        if (taskScheduled) {
            startRegularTask();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the timer while the screen is not visible, so no detail requests run in the
        // background. onStart creates a new timer.
        if (taskScheduled) {
            stopRegularTask();
        }
    }

    @Override
	public void initUI() {
		btnLogout = (Button) findViewById(R.id.btnLogout);
		
		btnEvents = (Button) findViewById(R.id.btnEvents);
		btnReport = (Button) findViewById(R.id.btnReports);
		settings = (Button) findViewById(R.id.btnMapSettings);

		btnTrace = (Button) findViewById(R.id.btnTrace);
		btnFocus = (Button) findViewById(R.id.btnFocus);
		btnDynamic = (Button) findViewById(R.id.btnDynamic);
		btnRouteMe = (Button) findViewById(R.id.btnRouteMe);

		cbSelectAll = (CheckBox) findViewById(R.id.cb_select_all);
		cbSpeedSort = (CheckBox) findViewById(R.id.cb_speed_sort);
        filterVehiclesRightMenu = (EditText) findViewById(R.id.filterVehiclesRightMenu);
        filterVehiclesRightMenu.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                ListAdapter adapter = lvRightMenu.getAdapter();
                if (adapter instanceof RightMenuAdapter) {
                    RightMenuAdapter rightMenuAdapter = (RightMenuAdapter) adapter;
                    rightMenuAdapter.setFilterText(text);
                    rightMenuAdapter.notifyDataSetChanged();
                }
            }
        });
		rlSelectAll = (RelativeLayout) findViewById(R.id.rl_select_all);
		rlSpeedSort = (RelativeLayout) findViewById(R.id.rl_speed_sort);
		
		rlFooter = (LinearLayout) findViewById(R.id.rl_footer);
		tvSelectedTruckInfo = (TextView) findViewById(R.id.tvSelectedTruckInfo);
		
		svInfo = (ScrollView) findViewById(R.id.rlInfo);
		btnHideInfo = (ImageView) findViewById(R.id.btnHideInfo);
		btnData = (Button) findViewById(R.id.btnData);
		btnServiz = (Button) findViewById(R.id.btnServiz);

		tvInfoHeader = (TextView) findViewById(R.id.tvInfoHeader);
		llData = (LinearLayout) findViewById(R.id.llData);
		llServiz = (LinearLayout) findViewById(R.id.llServiz);
		tvDate1 = (TextView) findViewById(R.id.tvDateValue);
		tvDate2 = (TextView) findViewById(R.id.tvDateValue2);
		tvLat = (TextView) findViewById(R.id.tvLatitudeValue);
		tvLng = (TextView) findViewById(R.id.tvLongitudeValue);
		tvHeight = (TextView) findViewById(R.id.tvHeightValue);
		tvAdress = (TextView) findViewById(R.id.tvAdressValue);
		tvAccumulator = (TextView) findViewById(R.id.tvAccumulatorValue);
		tvSpeed = (TextView) findViewById(R.id.tvSpeedValue);

		tvOdometer = (TextView) findViewById(R.id.tvOdometerValue);
		tvOil = (TextView) findViewById(R.id.tvOilValue);
		tvGrajdanska = (TextView) findViewById(R.id.tvGrajdanskaValue);
		tvKasko = (TextView) findViewById(R.id.tvKaskoValue);
		tvVinetka = (TextView) findViewById(R.id.tvVinetkaValue);
		tvPregled = (TextView) findViewById(R.id.tvGTPValue);
		tvTahograf = (TextView) findViewById(R.id.tvTahografValue);

		imvSignal = (ImageView) findViewById(R.id.imvSignalValue);
		imvEngine = (ImageView) findViewById(R.id.imvEngineValue);
		tvRevolutions = (TextView) findViewById(R.id.tvRevolutionsValue);
		tvFuelPerHour = (TextView) findViewById(R.id.tvFuelPerHourValue);
		tvRezervoar1 = (TextView) findViewById(R.id.tvFuelTank1Value);
		tvRezervoar2 = (TextView) findViewById(R.id.tvFuelTank2Value);
		tvTemperature = (TextView) findViewById(R.id.tvTemperature1Value);
		tvTemperature2 = (TextView) findViewById(R.id.tvTemperature2Value);

		rlSep1 = (RelativeLayout) findViewById(R.id.sepEvent1);
		rlSep2 = (RelativeLayout) findViewById(R.id.sepEvent2);
		rlSep3 = (RelativeLayout) findViewById(R.id.sepEvent3);

		llEv1 = (LinearLayout) findViewById(R.id.llEvent1);
		llEv2 = (LinearLayout) findViewById(R.id.llEvent2);
		llEv3 = (LinearLayout) findViewById(R.id.llEvent3);

		tvBypass = (TextView) findViewById(R.id.tvBypass);
		imvBypass = (ImageView) findViewById(R.id.imvBypass);

		tvEv1 = (TextView) findViewById(R.id.tvEvent1);
		tvEv2 = (TextView) findViewById(R.id.tvEvent2);
		tvEv3 = (TextView) findViewById(R.id.tvEvent3);

		imvEv1 = (ImageView) findViewById(R.id.imvEvent1);
		imvEv2 = (ImageView) findViewById(R.id.imvEvent2);
		imvEv3 = (ImageView) findViewById(R.id.imvEvent3);


        llSmallInfo = (LinearLayout) findViewById(R.id.llSmallDialog);
        // The trace button is looked up inside the small marker popup rather than the whole
        // layout.
        traceButton = (Button) llSmallInfo.findViewById(R.id.traceButton);
        tvSmallHead = (TextView) findViewById(R.id.tvDialogHead);
        tvSmallSpeed = (TextView) findViewById(R.id.tvDialogSpeed);
        tvSmallDate = (TextView) findViewById(R.id.tvDialogDate);
        tvSmallMovingSince = (TextView) findViewById(R.id.tvDialogMovingSince);
        tvSmallDuration = (TextView) findViewById(R.id.tvDialogDuration);


        openFuelChart = (Button) findViewById(R.id.openFuelChart);
        openFuelChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fuel chart for whichever vehicle is currently selected, passing only
                // its id.
                Intent intent = new Intent(getBaseContext(), FuelChartActivity.class);
                intent.putExtra("vehicleId", selectedVehicle.id);
                startActivity(intent);
            }
        });

        // Called last so the map exists before initMechanics moves its camera.
        initilizeMap();

	}

	/**
	 * Obtains the map from the fragment only once. If none can be created, the user sees a toast
	 * and the screen closes, so later code can treat map as set.
	 */
	private void initilizeMap() {
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			// check if map is created successfully or not
			if (map == null) {
				Toast.makeText(getApplicationContext(),
						R.string.unable_to_create_maps, Toast.LENGTH_SHORT)
						.show();
				finish();
				return;
			}
            // Marker and map taps are routed to this activity. Rotation gestures are disabled, so
            // the map always stays north-up.
            map.setOnMapClickListener(this);
			map.setOnMarkerClickListener(this);
			map.setMyLocationEnabled(true);
			map.getUiSettings().setRotateGesturesEnabled(false);
			
			try {
				// Any exception from the initializer is only logged, and the map is still used.
				MapsInitializer.initialize(this);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("camerapos",map.getCameraPosition());
        savedInstanceState.putString("focusedon", focusedId);
        savedInstanceState.putParcelableArrayList("vehicles",initialVehicles);
        savedInstanceState.putParcelableArrayList("directions",directions);
        savedInstanceState.putBoolean("routeMeModeOn",routeMeModeOn);
        savedInstanceState.putBoolean("footerShowing",footerShowing);
        savedInstanceState.putParcelable("selectedVehicle",selectedVehicle);
    }

    @Override
	public void initMechanics() {
		initMechanics(null);
	}

	/**
	 * Wires every button and menu, moves the camera, resets the trace ids and marker map, then
	 * builds the left menu from the restored list or from a data request. position is the restored
	 * camera, or null on a fresh start.
	 */
	public void initMechanics(final CameraPosition position) {
		// Started on every setup, whatever the route-me mode. It only starts if GPS is enabled.
		attemptToStartGpsService();
		llSmallInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llSmallInfo.setVisibility(View.GONE);
			}
		});

		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps the index and wraps 2 back to 0: normal, then hybrid, then terrain, then
				// normal again.
				if (map != null) {
					mapCounter++;
					if (mapCounter == 3)
						mapCounter = 0;
					map.setMapType(mapTypes[mapCounter]);
				}
			}
		});

        // Menu positions 0, 1 and 2 start the report screen with types 1, 2 and 3, each with the
        // full vehicle list.
        String options[] = new String[] { getString(R.string.option_daily_check),getString(R.string.option_monthly_check),getString(R.string.option_check_from_to_date)};
        reportsMenu = new CompatPopupMenu(btnReport,R.menu.reports,options);
        reportsMenu.setOnItemClickListener(new CompatPopupMenu.CompatPopupMenuInterfceListener() {
            @Override
            public void onClick(int index) {
                switch(index) {
                    case 0:
                        startDailyReportActivity(1,initialVehicles);
                        break;
                    case 1:
                        startDailyReportActivity(2,initialVehicles);
                        break;
                    case 2:
                        startDailyReportActivity(3,initialVehicles);
                        break;
                }
            }
        });

		btnReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
                reportsMenu.show();
					}
			});

        // Positions 0 and 1 pass a copy of the selected vehicles to the event screens. Positions 2
        // to 4 open route and region screens with no extras.
        options = new String[]{getString(R.string.option_events), getString(R.string.option_checks), getString(R.string.option_routes), getString(R.string.option_new_routes), getString(R.string.regions)};
        eventsMenu = new CompatPopupMenu(btnEvents,R.menu.events, options);
        eventsMenu.setOnItemClickListener(new CompatPopupMenu.CompatPopupMenuInterfceListener() {
            @Override
            public void onClick(int index) {
                switch(index) {
                    case 0:
                        Intent intent = new Intent(MainActivity.this,CheckEventsActivity.class);
                        intent.putExtra("vehicles",leftAdapter.getSelectedVehiclesCopy());
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(MainActivity.this,TriggeredEventsActivity.class);
                        intent.putExtra("vehicles",leftAdapter.getSelectedVehiclesCopy());
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(MainActivity.this,RoutesListingActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(MainActivity.this,NewRouteCreateActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(MainActivity.this,RegionActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

		btnEvents.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventsMenu.show();
			}
		});

		btnHideInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInfoWindowAndShowFooter();
			}
		});

		// On press the Data tab is highlighted, and on release its panel replaces the service
		// panel. Returning true consumes the touch, so no click listener fires for this button.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnData.setBackgroundResource(R.drawable.footer_clicked);
					btnServiz.setBackgroundResource(R.drawable.footer_normal);
					break;
				case MotionEvent.ACTION_UP:
					llData.setVisibility(View.VISIBLE);
					llServiz.setVisibility(View.GONE);
					break;
				}
				return true;
			}
		};
		btnData.setOnTouchListener(onTouchListener);

		onTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnData.setBackgroundResource(R.drawable.footer_normal);
					btnServiz.setBackgroundResource(R.drawable.footer_clicked);
					break;

				case MotionEvent.ACTION_UP:
					llServiz.setVisibility(View.VISIBLE);
					llData.setVisibility(View.GONE);
					break;
				}
				return true;
			}
		};
		btnServiz.setOnTouchListener(onTouchListener);

		// Turning the trace on draws the selected vehicle's line at once and remembers its id.
		// Turning it off only forgets the id, so the line stays until the next refresh clears the
		// map.
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shadow = !shadow;
				if (shadow) {
					btnTrace.setBackgroundResource(R.drawable.footer_clicked);
					drawShadow(selectedVehicle.id);
				} else {
					btnTrace.setBackgroundResource(R.drawable.footer_normal);
					drawnShadowIds.clear();
				}
			}
		};

		btnTrace.setOnClickListener(onClickListener);

		btnDynamic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleDynamicRouteToPoint();
			}
		});

		btnRouteMe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turning route-me on starts the GPS service. The route itself is requested at the
				// next refresh once a fix and a selected vehicle exist. Turning it off drops the
				// stored route points.
				routeMeModeOn = !routeMeModeOn;
				if (routeMeModeOn) {
					attemptToStartGpsService();
				} else {
					clearDirections();
				}
				setupRouteMeButtonStyle();
			}
		});
		// Sets the button style to match a route-me mode that may have been restored.
		setupRouteMeButtonStyle();

		btnFocus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning focus on recenters the camera on the selected vehicle now and after
				// every refresh. Turning it off leaves the camera where it is.
				focus = !focus;
				if (focus) {
					btnFocus.setBackgroundResource(R.drawable.footer_clicked);
					focusOnVehicle(selectedVehicle.id);
				} else {
					btnFocus.setBackgroundResource(R.drawable.footer_normal);
					removeOnFocus();
				}
			}
		});

		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tryLogout();
			}
		});


		if (map != null) {
			// Without a saved camera, the map animates to a fixed default point at zoom 6.
			if(position == null) {
				Log.d(TAG, "go to hardcoded coordinates bg "+map);
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(42.689044, 23.318996), 6.0f));
			} else {
				Log.d(TAG,"move camera to position [" + position.target.latitude +" , " + position.target.longitude  +"]");
				map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
			}
		}

		// Recreated on every setup, so any trace ids from before are dropped.
		drawnShadowIds = new ArrayList<String>();

		markers = new HashMap<String, TTVehicle>();

		// A restored list is drawn without a request. It is centered only if neither a camera nor
		// a focused vehicle was restored, so a saved view is kept.
		if(initialVehicles != null) {
			initializeLeftMenu(initialVehicles, position == null && focusedId == null);
		} else {
			final ProgressDialog dlg = ProgressDialog.show(
					ctx,
					getString(R.string.getting_fleet_information),
					getString(R.string.getting_fleet_information),
					true, false);

			ResultHandler handler = new ResultHandler(){
				@Override
				public void onSuccess(Object result) {
					// Any failure of the data request is reported as bad credentials and sends the
					// user back to login.
					ArrayList<TTVehicle> response = (ArrayList<TTVehicle>) result;
					initializeLeftMenu(response,position == null);
					dlg.dismiss();
				}

				@Override
				public void onFailure(Object error) {
					dlg.dismiss();
					Toast.makeText(MainActivity.this, R.string.wrong_authentication_credentials, Toast.LENGTH_SHORT).show();
					goToLogin();
				}
			};
			GetDataResponseHandlerTask dataTask = new GetDataResponseHandlerTask(MainActivity.this, handler);
			apiConnector.executeGetDataTask(dataTask);
		}
	}

	/**
	 * Stores the list, builds the left menu whose selection drives everything else, hooks the
	 * select-all and speed-sort rows, then builds the right list, starts polling and draws once
	 * right away.
	 */
	public void initializeLeftMenu(final ArrayList<TTVehicle> response,boolean centerOnMap) {
		this.initialVehicles = response;
		leftAdapter = new LeftMenuAdapter(ctx, R.layout.left_menu_item,response){
            @Override
            public void onEverythingDeselected() {
                if(map != null) {
                    map.clear();
                }
            }

			@Override
			public void onTruckSelected(TTVehicle mItem) {

			}

			@Override
			public void onTruckDeselected(TTVehicle mItem) {

			}

			@Override
			public void onEverythingSelected() {

			}
		};

		lvLeftMenu.setAdapter(leftAdapter);
        leftAdapter.setLefMenuDelegate(new LeftMenuAdapter.LefMenuDelegate() {
            @Override
            public void onDirectMeSelected(final TTVehicle pTruck) {
                selectedVehicle = pTruck;
              routeMeModeOn = !routeMeModeOn;
                if (routeMeModeOn) {
                    attemptToStartGpsService();
                } else {
                    clearDirections();
                }
                setupRouteMeButtonStyle();
            }
        });

		cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    leftAdapter.checkAllTrucks();
                } else {
                    leftAdapter.uncheckAllTrucks();
                }
            }
        });
		// A tap anywhere on the row toggles the checkbox, which triggers the listener above.
		rlSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cbSelectAll.toggle();
			}
		});
		cbSpeedSort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				// Re-sorts the current right list in place. New lists built by createRightAdapter
				// also follow this checkbox.
				if (isChecked) {
					rightAdapter.sort(speedComparator);
					rightAdapter.notifyDataSetChanged();
				} else {
					rightAdapter.sort(groupComparator);
					rightAdapter.notifyDataSetChanged();
				}
			}
		});

		rlSpeedSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cbSpeedSort.toggle();
			}
		});

		// The order below matters: the list is built and polling is started before the first draw,
		// so the screen fills without waiting for the first poll, which runs after one second.
		createRightAdapter(leftAdapter.getSelectedVehicles());

		scheduleRegularTask();

		recreateVehicles(leftAdapter.getSelectedVehicles(), centerOnMap);
	}


	public void recreateVehicles(ArrayList<TTVehicle> vehicles,boolean centerOnMap) {
		// A shallow copy: the vehicles are shared, but the list is separate. After a poll, a
		// background task sorts the original list by name while the right-list task still walks
		// this copy.
		ArrayList<TTVehicle> safeClone = (ArrayList<TTVehicle>) vehicles.clone();
        // Markers come first because redrawPoints clears the map, and traces, focus and the route
        // must be drawn on top afterwards.
        redrawPoints(safeClone,centerOnMap);
		reInitializeRightMenu(safeClone);
		redrawShadows(safeClone);
		centerOnFocus(safeClone);
		// The stored route is drawn again after the clear. It gets an end flag only when route-me
		// mode is off.
		if(directions !=null && directions.size() >0) {
			drawDirections(!routeMeModeOn);
		}
	}

	/**
	 * Clears the map and marker map, then renders one pin bitmap per vehicle from a single reused
	 * view. When asked, it fits the camera to all the vehicles' positions.
	 */
	public void redrawPoints(ArrayList<TTVehicle> response, boolean centerOnMap) {
		if(map != null) {
			map.clear();
		}

		if(markers != null) {
			markers.clear();
		}
		
		// map.clear also removed the user marker, so it is added back, and a fresh route to the
		// selected vehicle is requested.
		if(routeMeModeOn) {
			gpsUpdateReceiver.addMeAndRouteMe(true);
		}
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.custom_pin, null);
		
		MarkerOptions markerOpt;
		LatLng latLng = null;
		
		TextView tvName = (TextView) view.findViewById(R.id.num_txt);
		ImageView imvStatus = (ImageView) view.findViewById(R.id.imvStatus);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if(tvName != null && imvStatus != null) {
			for (TTVehicle ttVehicle : response) {
				tvName.setText(ttVehicle.alias);
				// The status icon is 15 dp, or 23 dp for a moving arrow. Its rotation is reset to
				// 0 for each vehicle, because the same view keeps the previous vehicle's rotation.
				float pinSideSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
				imvStatus.getLayoutParams().height = (int) pinSideSizePx;
				imvStatus.getLayoutParams().width = (int) pinSideSizePx;
				rotate(0,imvStatus);
				// Engine not on gives a grey pin. Engine on and speed above 0 with two or more
				// points gives a rotated arrow, and with one point a green circle. Engine on at
				// speed 0 gives red. speed must parse as an integer.
				if (!ttVehicle.engine.equals(getString(R.string.engine_on))) {
					imvStatus.setImageResource(R.drawable.grey_circle);
					tvName.setBackgroundResource(R.drawable.pin_background_normal);
				} else {
					if (Integer.parseInt(ttVehicle.speed)>0) {
						if(ttVehicle.points.size() > 1) {
							LatLng latlng1 = ttVehicle.points.get(1);
							LatLng latlng2 = ttVehicle.points.get(0);

							// rotate the pin arrow in the direction of travel
							Location loc1 = new Location("");
							loc1.setLatitude(latlng1.latitude);
							loc1.setLongitude(latlng1.longitude);

							Location loc2 = new Location("");
							loc2.setLatitude(latlng2.latitude);
							loc2.setLongitude(latlng2.longitude);

							// bearingTo gives degrees clockwise from north, from the point at
							// index 1 to the point at index 0.
							float bearingfrom = loc1.bearingTo(loc2);

							// A northbound vehicle, bearing 0, gets a rotation of -90. An
							// eastbound one, bearing 90, gets 0, which leaves the drawable
							// unrotated.
							bearingfrom = bearingfrom - 90;

							pinSideSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());
							imvStatus.getLayoutParams().height = (int) pinSideSizePx;
							imvStatus.getLayoutParams().width = (int) pinSideSizePx;
							imvStatus.setImageResource(R.drawable.ninghty);
							rotate(bearingfrom, imvStatus);

							tvName.setBackgroundResource(R.drawable.pin_background_green);

						} else {

							imvStatus.setImageResource(R.drawable.green_circle);
							tvName.setBackgroundResource(R.drawable.pin_background_green);
						}
					} else {
						imvStatus.setImageResource(R.drawable.red_circle);
						tvName.setBackgroundResource(R.drawable.pin_background_pink);
					}
				}

				Bitmap imageBitmap = Utils.createDrawableFromView(MainActivity.this, view);

				Marker m = null;

				if(map != null) {
					// The marker is anchored one twenty-second of the icon's width from its left
					// edge, at half its height, on the vehicle's point at index 0.
					markerOpt = new MarkerOptions()
							.position(ttVehicle.points.get(0))
							.draggable(false)
					.icon(BitmapDescriptorFactory.fromBitmap(imageBitmap)).anchor(
									1f / 22f, 0.5f);

					m = map.addMarker(markerOpt);

				}

				if(m != null) {
					// Only markers actually added are recorded, so onMarkerClick can find the
					// vehicle by marker id.
					markers.put(m.getId(), ttVehicle);
				}
				
				imageBitmap.recycle();
				// Every position is added to the bounds. latLng ends up as the last vehicle's
				// point and is only used for the log line.
				latLng = ttVehicle.points.get(0);
				builder.include(latLng);
			}
		}
		
		// The bounds are only used when at least one vehicle was given and centering was asked
		// for. The camera fits them with 18 px of padding.
		if (response.size()>0 && centerOnMap) {
			if(latLng != null) {
				Log.d(TAG,"redrawPoints animateCamera "+ latLng.latitude+";"+ latLng.longitude);
			} else {
				Log.d(TAG,"redrawPoints no position");
			}
			if(map != null)
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 18));
		}
	}
	
	 /**
	  * A zero-length rotation about the view's center. fillAfter keeps the rotated state after the
	  * animation ends, and 0 degrees resets it.
	  */
	 private void rotate(float degree, ImageView imageView) {

	        RotateAnimation rotateAnim = new RotateAnimation(0.0f, degree,
	                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
	                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

	        rotateAnim.setDuration(0);
	        rotateAnim.setFillAfter(true);

	        imageView.startAnimation(rotateAnim);
	    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Nulled after unregistering so the receiver is never unregistered twice.
        if(gpsUpdateReceiver != null) {
            unregisterReceiver(gpsUpdateReceiver);
            gpsUpdateReceiver = null;
        }
	}

	/**
	 * Builds a new right-list adapter from the vehicles marked selected, sorted by speed or by
	 * group as the checkbox says. It keeps the scroll position and the filter text of the list it
	 * replaces.
	 */
	public void createRightAdapter(ArrayList<TTVehicle> vehicles) {
		(new AsyncTask<ArrayList<TTVehicle>, Void, ArrayList<TTVehicle>>() {
			int position;
			@Override
			protected void onPreExecute() {
				// Read on the UI thread before the work starts, so the new list can scroll back to
				// the same row.
				position = lvRightMenu.getFirstVisiblePosition();
			}

			@Override
			protected ArrayList<TTVehicle> doInBackground(
					ArrayList<TTVehicle>... params) {
				ArrayList<TTVehicle> selectedVehicles = new ArrayList<TTVehicle>();
				// Filtering and sorting run on a background thread over a list that no other task
				// sorts, the clone made in recreateVehicles.
				for (TTVehicle vehicle : params[0]) {
					if (vehicle.selected) {
						selectedVehicles.add(vehicle);
					}
				}
				if (cbSpeedSort.isChecked()) {
					Collections.sort(selectedVehicles, speedComparator);
				} else {
					Collections.sort(selectedVehicles, groupComparator);
				}
				return selectedVehicles;
			}

			@Override
			protected void onPostExecute(ArrayList<TTVehicle> result) {
                // The filter text is taken from the old adapter before it is replaced. It is empty
                // on the first build.
                String filterText = rightAdapter != null? rightAdapter.getFilterText() : "";
				rightAdapter = new RightMenuAdapter(ctx, R.layout.right_menu_item,result);
				lvRightMenu.setAdapter(rightAdapter);
                // The hint ends with the count in parentheses, for example "(12)" for twelve
                // vehicles.
                filterVehiclesRightMenu.setHint(getString(R.string.filter_vehicles)+"("+rightAdapter.getCount()+")");
                lvRightMenu.setSelection(position);
                rightAdapter.setFilterText(filterText);
                lvRightMenu.invalidate();

				// Set again with each new adapter, so a tap always reads from the adapter now
				// shown.
				lvRightMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onVehicleSelected(rightAdapter.getItem(position));
					}
				});
			}
		}).execute(vehicles);
	}


    /**
     * Opens the detail panel for a vehicle from the right list and closes the slide menu. Only a
     * different vehicle resets the route, focus and previous trace and starts an address and
     * elevation lookup. The same vehicle again only refreshes selectedVehicle with the newer
     * object.
     */
    private void onVehicleSelected(TTVehicle vehicle) {
        svInfo.setVisibility(View.VISIBLE);
        slideMenuController.showContent(true);
        if (!vehicle.id.equals(lastTruckSelectedId)) {
            lastTruckSelectedId = vehicle.id;
            fillInfoWindow(vehicle);
            clearDirections();
            removeOnFocus();
            if (selectedVehicle != null) {
                removeShadow(selectedVehicle.id);
            }


            ResultHandler getAdressAndElevationResultHandler = new ResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    Bundle data = (Bundle) result;
                    tvAdress.setText(data.getString("keyAddress"));
                    tvHeight.setText(data.getString("keyElevation"));
                }

                @Override
                public void onFailure(Object error) {
                    // A lookup failure shows the same credentials message as other requests but
                    // does not log out.
                    Toast.makeText(MainActivity.this, R.string.wrong_authentication_credentials, Toast.LENGTH_SHORT).show();
                }
            };
            // The address and elevation are looked up for the latest point, the one the panel shows.
            GetAdressAndElevationResponseHandlerTask task = new GetAdressAndElevationResponseHandlerTask(MainActivity.this,getAdressAndElevationResultHandler,vehicle.points.get(0));
            apiConnector.executeGetAdressAndElevationTaks(task);
        }
        selectedVehicle = vehicle;
    }

    @Override
	public void onResume() {
		super.onResume();
	}
	
	
	
	/**
	 * Swaps the detail panel for the compact footer. It turns focus on and turns trace and dynamic
	 * off, and the three button backgrounds are set to match. Stored route points are kept.
	 */
	public void hideInfoWindowAndShowFooter() {
		svInfo.setVisibility(View.GONE);
		llData.setVisibility(View.VISIBLE);
		llServiz.setVisibility(View.GONE);
		rlFooter.setVisibility(View.VISIBLE);
		focus = true;
		shadow = false;
		drawnShadowIds.clear();
        footerShowing = true;
		dynamic = false;
		btnFocus.setBackgroundResource(R.drawable.footer_clicked);
		btnDynamic.setBackgroundResource(R.drawable.footer_normal);
		btnTrace.setBackgroundResource(R.drawable.footer_normal);
		// With a selected vehicle, the footer shows its alias and the camera moves to it.
		if(selectedVehicle != null) {
			tvSelectedTruckInfo.setText(selectedVehicle.alias);
		    focusOnVehicle(selectedVehicle.id);
		}
	}
	
	/**
	 * Fills the detail panel from one vehicle. Numeric fields of zero or less show the no-data
	 * text, and dates that are null or "none" do too.
	 */
	public void fillInfoWindow(TTVehicle ttVehicle) {
		svInfo.setVisibility(View.VISIBLE);
		tvInfoHeader.setText(ttVehicle.alias);
		
		tvDate1.setText(ttVehicle.date+ " "
				+ ttVehicle.time);
		tvDate2.setText(ttVehicle.date+ " "
				+ ttVehicle.time);
		LatLng latlng = ttVehicle.points.get(0);
		
		tvLat.setText(Double.toString(latlng.latitude));
		tvLng.setText(Double.toString(latlng.longitude));

		tvSpeed.setText(ttVehicle.speed);
		tvAccumulator.setText(ttVehicle.vbat);

		// totalDistance must parse as a number. A value of 0 or less shows no data, so 0.0 shows
		// no data and 1520.5 shows "1520.5".
		double km = Double.parseDouble(ttVehicle.totalDistance);
		if (km > 0)
			tvOdometer.setText(""+km);
		else
			tvOdometer.setText(getString(R.string._no_data));

		int rev =  ttVehicle.revolutions;
		if (rev > 0)
			tvRevolutions.setText(""+rev);
		else
			tvRevolutions.setText(getString(R.string._no_data));

		// A tank value that fails to parse shows as "--", not the previous vehicle's value. The
		// rest of the panel still updates.
		tvRezervoar1.setText("--");
		tvRezervoar2.setText("--");
		try {
			if (ttVehicle.sondaSupport) {
				double rezervoar1 = Double.parseDouble(ttVehicle.fuelTankLevel);
				double rezervoar1max = Double.parseDouble(ttVehicle.fuelTank);
                double rezervoar1percent = Double.parseDouble(ttVehicle.fuelTankLevelPercent);
				// For example, a level of 120.5, a size of 400 and 30.1 percent give
				// "120.50/400.00 (30.10 %)". The decimal separator follows the default locale.
				String rez1 = String.format("%.2f/%.2f (%.2f %%)", rezervoar1,rezervoar1max,rezervoar1percent);
				tvRezervoar1.setText(rez1);
			} else {
				tvRezervoar1.setText("--");
			}

			if (ttVehicle.sondaSupport2) {
				double rezervoar2 = Double.parseDouble(ttVehicle.fuelTankLevel2);
				double rezervoar2max = Double.parseDouble(ttVehicle.fuelTank2);
                double rezervoar2percent = Double.parseDouble(ttVehicle.fuelTankLevelPercent2);
                String rez2 = String.format("%.2f/%.2f (%.2f %%)", rezervoar2,rezervoar2max,rezervoar2percent);
				tvRezervoar2.setText(rez2);
			} else {
				tvRezervoar2.setText("--");
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ttVehicle.temperature > 0)
			tvTemperature.setText(""+ ttVehicle.temperature);
		else
			tvTemperature.setText(getString(R.string._no_data));

		if (ttVehicle.temperature2 > 0)
			tvTemperature2.setText(String.valueOf(ttVehicle.temperature2));
		else
			tvTemperature2.setText(getString(R.string._no_data));

		if (ttVehicle.fuelPerHour > 0)
			tvFuelPerHour.setText("" + ttVehicle.fuelPerHour);
		else
			tvFuelPerHour.setText(getString(R.string._no_data));

		// Grey means engine off, green means on and moving, red means on and stopped. speed must
		// parse as an integer.
		if (ttVehicle.engine.equals(getString(R.string.engine_on))) {
			if (Integer.parseInt(ttVehicle.speed)>0){
				imvEngine.setImageResource(R.drawable.green_circle);
			} else {
				imvEngine.setImageResource(R.drawable.red_circle);
			}
		} else {
			imvEngine.setImageResource(R.drawable.grey_circle);
		}

		// Delay codes 1 to 4 set the signal icon. Any other code shows no signal and also replaces
		// the engine icon chosen above with a question mark, so this block must stay after the
		// engine block.
		switch (ttVehicle.connectionDelayTime) {
		case 1:
			imvSignal.setImageResource(R.drawable.signal_low);
			break;
		case 2:
			imvSignal.setImageResource(R.drawable.signal_normal);
			break;
		case 3:
		case 4:
			imvSignal.setImageResource(R.drawable.signal_excellent);
			break;
		default:
			imvSignal.setImageResource(R.drawable.signal_none);
			imvEngine.setImageResource(R.drawable.question_circle);
			break;
		}

		if (ttVehicle.oilChangeDate != null
				&& !ttVehicle.oilChangeDate.equals("none"))
			tvOil.setText(ttVehicle.oilChangeDate + " : " + ttVehicle.oilKmLeft
					+ " "+getString(R.string.km_left_suffix) );
		else
			tvOil.setText(getString(R.string._no_data));

		if (ttVehicle.grajdanskaDate != null
				&& !ttVehicle.grajdanskaDate.equals("none"))
			tvGrajdanska.setText(ttVehicle.grajdanskaDate + " : "
					+ ttVehicle.grajdanskaDaysLeft + " "+getString(R.string.days_left_suffix));
		else
			tvGrajdanska.setText(getString(R.string._no_data));

		if (ttVehicle.avtokaskoDate != null
				&& !ttVehicle.avtokaskoDate.equals("none"))
			tvKasko.setText(ttVehicle.avtokaskoDate + " : "
					+ ttVehicle.avtokaskoDaysLeft + " "+ getString(R.string.days_left_suffix));
		else
			tvKasko.setText(getString(R.string._no_data));

		if (ttVehicle.vinetkaDate != null
				&& !ttVehicle.vinetkaDate.equals("none"))
			tvVinetka.setText(ttVehicle.vinetkaDate + " : "
					+ ttVehicle.vinetkaDaysLeft + " "+getString(R.string.days_left_suffix));
		else
			tvVinetka.setText(getString(R.string._no_data));

		if (ttVehicle.tachometerDate != null
				&& !ttVehicle.tachometerDate.equals("none"))
			tvTahograf.setText(ttVehicle.tachometerDate + " : "
					+ ttVehicle.tachometerDaysLeft + " "+getString(R.string.days_left_suffix));
		else
			tvTahograf.setText(getString(R.string._no_data));

		if (ttVehicle.gtpDate != null
				&& !ttVehicle.gtpDate.equals("none"))
			tvPregled.setText(ttVehicle.gtpDate + " : " + ttVehicle.gtpDaysLeft
					+ " " +getString(R.string.days_left_suffix) );
		else
			tvPregled.setText(getString(R.string._no_data));

		tvBypass.setText(R.string.bypass);
		// Only "red" and "green" pick those colours. Any other value is grey.
		if (ttVehicle.bypass.equals("red"))
			imvBypass.setImageResource(R.drawable.red_circle);
		else if (ttVehicle.bypass.equals("green"))
			imvBypass.setImageResource(R.drawable.green_circle);
		else
			imvBypass.setImageResource(R.drawable.grey_circle);

		// An event of "none" hides both its row and the separator above it. Otherwise the row
		// shows the name, green when triggered and red when not.
		if (ttVehicle.event1.equals("none")) {
			rlSep1.setVisibility(View.GONE);
			llEv1.setVisibility(View.GONE);
		} else {
			rlSep1.setVisibility(View.VISIBLE);
			llEv1.setVisibility(View.VISIBLE);
			tvEv1.setText(ttVehicle.event1name);

			if (ttVehicle.event1trigger)
				imvEv1.setImageResource(R.drawable.green_circle);
			else
				imvEv1.setImageResource(R.drawable.red_circle);
		}

		if (ttVehicle.event2.equals("none")) {
			rlSep2.setVisibility(View.GONE);
			llEv2.setVisibility(View.GONE);
		} else {
			rlSep2.setVisibility(View.VISIBLE);
			llEv2.setVisibility(View.VISIBLE);
			tvEv2.setText(ttVehicle.event2name);
			if (ttVehicle.event2trigger)
				imvEv2.setImageResource(R.drawable.green_circle);
			else
				imvEv2.setImageResource(R.drawable.red_circle);
		}

		if (ttVehicle.event3.equals("none")) {
			rlSep3.setVisibility(View.GONE);
			llEv3.setVisibility(View.GONE);
		} else {
			rlSep3.setVisibility(View.VISIBLE);
			llEv3.setVisibility(View.VISIBLE);
			tvEv3.setText(ttVehicle.event3name);
			// The test is inverted here, but the mapping is the same as for the other two events.
			if (!ttVehicle.event3trigger) {
				imvEv3.setImageResource(R.drawable.red_circle);
			} else {
				imvEv3.setImageResource(R.drawable.green_circle);
			}
		}
	}

	/**
	 * Rebuilds the right list and, while the detail panel is open, refreshes it with this poll's
	 * data for the selected vehicle. The list is built asynchronously, so the panel may update
	 * first.
	 */
	public void reInitializeRightMenu(ArrayList<TTVehicle> response) {
	    createRightAdapter(response);
		if (svInfo.getVisibility() == View.VISIBLE) {
			for (TTVehicle ttVehicle : response) {
				if (ttVehicle.id.equals(selectedVehicle.id)) {
					fillInfoWindow(ttVehicle);
					break;
				}
			}
		}
	}

	/**
	 * Marks polling as wanted, so later onStart calls resume it, then starts it.
	 */
	public void scheduleRegularTask() {
		taskScheduled = true;
		startRegularTask();
	}

	/**
	 * Creates the handler that applies each poll result, and starts a timer if none is running.
	 * Success redraws everything, then a background task rebuilds the shared check and
	 * triggered-event lists. Failure sends the user to login.
	 */
	public void startRegularTask() {
		final ResultHandler getDetailsHandler = new ResultHandler(){
			@Override
			public void onSuccess(Object result) {
				ArrayList<TTVehicle> response = (ArrayList<TTVehicle>) result;
				recreateVehicles(response,false);
				(new AsyncTask<ArrayList<TTVehicle>, Void, Void>(){
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected Void doInBackground(ArrayList<TTVehicle>... params) {
						ArrayList<TTVehicle> result = params[0];
						// Check entries are rebuilt from scratch on each poll. Triggered events
						// are not cleared, so they build up across polls.
						CheckEventsActivity.checksEvents.clear();
						// Sorts the poll's own list in place by name, so entries are added in name
						// order. recreateVehicles drew from its own copy.
						Collections.sort(result, new TruckComparators.TruckNameComparator());
						for (TTVehicle ttVehicle : result) {
							if (ttVehicle.event1trigger) {
								String triggered = ttVehicle.alias + " : "
										+ ttVehicle.event1name;
								// The key is "alias : event name". A key seen before is removed
								// and added again, so it is not duplicated and its time becomes
								// this poll's time.
								if (TriggeredEventsActivity.triggeredEventsTimes.containsKey(triggered))
									TriggeredEventsActivity.triggeredEvents.remove(triggered);
								TriggeredEventsActivity.triggeredEventsTimes.put(triggered, ttVehicle.time);
								TriggeredEventsActivity.triggeredEvents.add(triggered);
							}
							if (ttVehicle.event2trigger) {
								String triggered = ttVehicle.alias + " : "
										+ ttVehicle.event2name;
								if (TriggeredEventsActivity.triggeredEventsTimes.containsKey(triggered))
									TriggeredEventsActivity.triggeredEvents.remove(triggered);
								TriggeredEventsActivity.triggeredEventsTimes.put(triggered, ttVehicle.time);
								TriggeredEventsActivity.triggeredEvents.add(triggered);
							}
							if (ttVehicle.event3trigger) {
								String triggered = ttVehicle.alias + " : "
										+ ttVehicle.event3name;
								if (TriggeredEventsActivity.triggeredEventsTimes.containsKey(triggered))
									TriggeredEventsActivity.triggeredEvents.remove(triggered);
								TriggeredEventsActivity.triggeredEventsTimes.put(triggered, ttVehicle.time);
								TriggeredEventsActivity.triggeredEvents.add(triggered);
							}
							if (ttVehicle.eventSpeedTrigger) {
								// Built-in triggers use the alias, a space and a fixed label, so
								// each vehicle has at most one entry per kind.
								String triggered = ttVehicle.alias + " "
										+ getString(R.string._speeding_event);
								if (TriggeredEventsActivity.triggeredEventsTimes.containsKey(triggered))
									TriggeredEventsActivity.triggeredEvents.remove(triggered);
								TriggeredEventsActivity.triggeredEventsTimes.put(triggered, ttVehicle.time);
								TriggeredEventsActivity.triggeredEvents.add(triggered);
							}
							if (ttVehicle.eventRevolutionsTrigger) {
								String triggered = ttVehicle.alias + " "
										+ getString(R.string._revolutions_event);
								if (TriggeredEventsActivity.triggeredEventsTimes.containsKey(triggered))
									TriggeredEventsActivity.triggeredEvents.remove(triggered);
								TriggeredEventsActivity.triggeredEventsTimes.put(triggered, ttVehicle.time);
								TriggeredEventsActivity.triggeredEvents.add(triggered);
							}
							if (ttVehicle.eventTemperatureTrigger) {
								String triggered = ttVehicle.alias + " "
										+ getString(R.string._temperature_event);
								if (TriggeredEventsActivity.triggeredEventsTimes.containsKey(triggered))
									TriggeredEventsActivity.triggeredEvents.remove(triggered);
								TriggeredEventsActivity.triggeredEventsTimes.put(triggered, ttVehicle.time);
								TriggeredEventsActivity.triggeredEvents.add(triggered);
							}
							if (ttVehicle.eventTankDrainTrigger) {
								String triggered = ttVehicle.alias + " "
										+ getString(R.string._tank_drain_event);
								if (TriggeredEventsActivity.triggeredEventsTimes.containsKey(triggered))
									TriggeredEventsActivity.triggeredEvents.remove(triggered);
								TriggeredEventsActivity.triggeredEventsTimes.put(triggered, ttVehicle.time);
								TriggeredEventsActivity.triggeredEvents.add(triggered);
							}
							if (ttVehicle.eventTankRefuelTrigger) {
								String triggered = ttVehicle.alias + " "
										+ getString(R.string._tank_refuel_event);
								if (TriggeredEventsActivity.triggeredEventsTimes.containsKey(triggered))
									TriggeredEventsActivity.triggeredEvents.remove(triggered);
								TriggeredEventsActivity.triggeredEventsTimes.put(triggered, ttVehicle.time);
								TriggeredEventsActivity.triggeredEvents.add(triggered);
							}
							// Each non-empty date that is not "none" adds a line of alias, group,
							// label, date, a colon and the amount left with its unit.
							if (ttVehicle.oilChangeDate != null && ttVehicle.oilChangeDate.length() > 0
									&& !ttVehicle.oilChangeDate.equals("none")) {
								String triggered = ttVehicle.alias + " " + ttVehicle.group +" " + getString(R.string.oilChangeDate) +" "
										+ ttVehicle.oilChangeDate + " : " + ttVehicle.oilKmLeft + " "+getString(R.string.km_left_suffix);
								CheckEventsActivity.checksEvents.add(triggered);
							}
							if (ttVehicle.grajdanskaDate != null && ttVehicle.grajdanskaDate.length() > 0
									&& !ttVehicle.grajdanskaDate.equals("none")) {
								String triggered = ttVehicle.alias + " " + ttVehicle.group +" " + getString(R.string.grajdanskaDate) +" "
										+ ttVehicle.grajdanskaDate + " : " + ttVehicle.grajdanskaDaysLeft+ " "+getString(R.string.days_left_suffix);
								CheckEventsActivity.checksEvents.add(triggered);
							}
							if (ttVehicle.avtokaskoDate != null && ttVehicle.avtokaskoDate.length() > 0
									&& !ttVehicle.avtokaskoDate.equals("none")) {
								String triggered = ttVehicle.alias + " " + ttVehicle.group +" " + getString(R.string.avtokaskoDate) +" "
										+ ttVehicle.avtokaskoDate + " : " + ttVehicle.avtokaskoDaysLeft + " "+getString(R.string.days_left_suffix);
								CheckEventsActivity.checksEvents.add(triggered);
							}
							if (ttVehicle.vinetkaDate != null && ttVehicle.vinetkaDate.length() > 0
									&& !ttVehicle.vinetkaDate.equals("none")) {
								String triggered = ttVehicle.alias + " " + ttVehicle.group +" " + getString(R.string.vinetkaDate) +" "
										+ ttVehicle.vinetkaDate + " : " + ttVehicle.vinetkaDaysLeft+ " "+getString(R.string.days_left_suffix);
								CheckEventsActivity.checksEvents.add(triggered);
							}
							if (ttVehicle.gtpDate != null && ttVehicle.gtpDate.length() > 0
									&& !ttVehicle.gtpDate.equals("none")) {
								String triggered = ttVehicle.alias + " " + ttVehicle.group +" " + getString(R.string.gtpDate) +" "
										+ ttVehicle.gtpDate + " : " + ttVehicle.gtpDaysLeft+ " "+getString(R.string.days_left_suffix);
								CheckEventsActivity.checksEvents.add(triggered);
							}
							if (ttVehicle.tachometerDate != null && ttVehicle.tachometerDate.length() > 0
									&& !ttVehicle.tachometerDate.equals("none")) {
								String triggered = ttVehicle.alias + " " + ttVehicle.group +" " + getString(R.string.tachometerDate) +" "
										+ ttVehicle.tachometerDate + " : " + ttVehicle.tachometerDaysLeft+ " "+getString(R.string.days_left_suffix);
								CheckEventsActivity.checksEvents.add(triggered);
							}
							if (ttVehicle.tiresChangeDates != null && ttVehicle.tiresChangeDates.length() > 0
									&& !ttVehicle.tiresChangeDates.equals("none")) {
								String triggered = ttVehicle.alias + " " + ttVehicle.group +" " + getString(R.string.tireChangeDate) +" "
										+ ttVehicle.tiresChangeDates;
								CheckEventsActivity.checksEvents.add(triggered);
							}
							if (ttVehicle.tiresKmLeft != null && ttVehicle.tiresKmLeft.length() > 0
									&& !ttVehicle.tiresKmLeft.equals("none")) {
								String triggered = ttVehicle.alias + " " + ttVehicle.group +" " + getString(R.string.tiresKmLeftDate) +" "
										+ ttVehicle.tiresKmLeft + " "+getString(R.string.km_left_suffix);
								CheckEventsActivity.checksEvents.add(triggered);
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
					}
				}).execute(response);
			}


			@Override
			public void onFailure(Object error) {
				Toast.makeText(MainActivity.this, R.string.wrong_authentication_credentials, Toast.LENGTH_SHORT).show();
				goToLogin();
			}
		};
 		
		// The guard keeps a second timer from starting while one runs. run executes on the Timer's
		// own thread, not the UI thread.
		if(regularTask == null) {
		regularTask = new TimerTask() {
			public void run() {
				ArrayList<TTVehicle> selectedVehicles = leftAdapter.getSelectedVehicles();
				// With nothing selected, no request is sent, so nothing refreshes until a vehicle
				// is selected.
				if (selectedVehicles.size() == 0)
					return;

				GetDetailsResponseHandlerTask task = new GetDetailsResponseHandlerTask(MainActivity.this, getDetailsHandler,
						selectedVehicles);
				apiConnector.executeGetDetailsTask(task);
			}
		};

		regularTimer = new Timer();
		// The first poll runs after 1000 ms, then one runs every 5000 ms.
		regularTimer.schedule(regularTask, 1000l, 5000l);
		}
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so both are dropped here and startRegularTask
	 * creates new ones. It must only be called after a start.
	 */
	public void stopRegularTask() {
		regularTask.cancel();
		regularTask = null;
		regularTimer.cancel();
		regularTimer.purge();
	}

	/**
	 * Records the id so every later refresh draws the line again, then draws it now if that
	 * vehicle is selected.
	 */
	public void drawShadow(String id) {
		drawnShadowIds.add(id);
		for (TTVehicle ttVehicle : leftAdapter.getSelectedVehicles()) {
			if (ttVehicle.id.equals(id))
				drawShadowOnMap(ttVehicle);
		}
	}
	/**
	 * Called after redrawPoints has cleared the map. It draws lines only for vehicles in this poll
	 * whose ids were recorded.
	 */
	public void redrawShadows(ArrayList<TTVehicle> vehicles) {
		if (drawnShadowIds.size() == 0)
			return;
		for (TTVehicle ttVehicle : vehicles) {
			if (drawnShadowIds.contains(ttVehicle.id))
				drawShadowOnMap(ttVehicle);
		}
	}

	/**
	 * A red 6 px line through the vehicle's points, in list order.
	 */
	public void drawShadowOnMap(TTVehicle ttVehicle) {
		PolylineOptions polyLineOptions = new PolylineOptions();
		polyLineOptions.color(Color.RED);
		polyLineOptions.width(6);
		for (LatLng l : ttVehicle.points) {
			polyLineOptions.add(l);
		}
		map.addPolyline(polyLineOptions);
		
	}

	/**
	 * Only forgets the id. The drawn line stays until the next refresh clears the map.
	 */
	public void removeShadow(String id) {
		drawnShadowIds.remove(id);
	}

	/**
	 * Sets the focused id and centers on it now. Later refreshes center on it again through
	 * centerOnFocus.
	 */
	public void focusOnVehicle(String id) {
		this.focusedId = id;
		if(leftAdapter != null) {
			centerOnFocus(leftAdapter.getSelectedVehicles());
		}
	}

	/**
	 * Centers on the first vehicle whose id matches focusedId, using its point at index 0. It does
	 * nothing if there is no focus or no match.
	 */
	public void centerOnFocus(ArrayList<TTVehicle> vehicles) {
		if (focusedId == null)
			return;
		for (TTVehicle ttVehicle : vehicles) {
			if (focusedId.equals(ttVehicle.id)) {
				centerOnLatLng(ttVehicle.points.get(0));
				break;
			}
		}
	}

	public void centerOnLatLng(final LatLng latlng) {
	    CameraPosition camPos = map.getCameraPosition();
	    float currentZoom = camPos.zoom;
	    // Zoom below 7 becomes 10, so a wide view jumps closer. For example, zoom 6 gives 10,
	    // while zoom 12 is kept.
	    float newZoom = currentZoom < 7.0f ? 10.f: currentZoom;
        Log.d(TAG, "centerOnLatLng " + latlng.latitude + ";" + latlng.longitude);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						latlng, newZoom));
	}

	/**
	 * Later refreshes stop moving the camera, and it stays where it is.
	 */
	public void removeOnFocus() {
		this.focusedId = null;
	}

	/**
	 * The vehicle is the start and the given point is the end.
	 */
	public void directionsFromTruckToPoint(final TTVehicle ttVehicle, final LatLng to, final boolean addEndFlag) {
		directionsFromAToB(ttVehicle,to, addEndFlag, true);
	}

	/**
	 * The given point is the start and the vehicle is the end, as route-me mode uses.
	 */
	public void directionsFromPointToTruck(final TTVehicle ttVehicle, final LatLng from, final boolean addEndFlag) {
		directionsFromAToB(ttVehicle,from, addEndFlag, false);
	}

	/**
	 * Requests a route between the truck's latest point and a. truckIsStart decides whether the
	 * truck is the start or the end. On success, the route replaces the stored directions and is
	 * drawn.
	 */
	public void directionsFromAToB(final TTVehicle ttVehicle, final LatLng a, final boolean addEndFlag, boolean truckIsStart) {
		LatLng cameraPosition = map.getCameraPosition().target;
		LatLng truckPosition = ttVehicle.points.get(0);
		
		ResultHandler handler = new ResultHandler(){
			@Override
			public void onSuccess(Object result) {
				DirectionsResponse response = (DirectionsResponse) result;
				// The new points replace any earlier route, and the footer shows the alias with
				// the returned distance.
				directions = response.points;

				tvSelectedTruckInfo.setText(ttVehicle.alias + " - " + response.distance);

				drawDirections(addEndFlag);
			}

			@Override
			public void onFailure(Object error) {
				Toast.makeText(ctx, R.string.could_not_take_directions, Toast.LENGTH_SHORT).show();
			}
		};
		// By default the route runs from a to the truck. With truckIsStart it is swapped, so from
		// is the truck's point at index 0 and to is a.
		LatLng from = a;
		LatLng to = truckPosition;
		if(truckIsStart) {
			to = a;
			from = truckPosition;
		}
		GetDirectionsResponseHandlerTask task = new GetDirectionsResponseHandlerTask(this,handler,from,to);
		apiConnector.executeGetDirectionsTask(task);
	
	}

	/**
	 * Removes the previous route line and flag before drawing, so only one route is ever on the
	 * map. directions must hold at least one point, because the flag uses its last element.
	 */
	public void drawDirections(boolean addEndFlag) {
		if (directionsPolyLine != null) {
			directionsPolyLine.remove();
			directionsPolyLine = null;
		}
		if (endFlagForDirectionsPolyline != null) {
			endFlagForDirectionsPolyline.remove();
			endFlagForDirectionsPolyline = null;
		}
		PolylineOptions polyLineOptions = new PolylineOptions();
		for (LatLng l : directions) {
			polyLineOptions.add(l);
		}
		polyLineOptions.color(Color.BLUE);
		directionsPolyLine = map.addPolyline(polyLineOptions);
		
		// The flag is anchored at its bottom, a tenth of its width from the left, on the route's
		// last point. It is only added when addEndFlag is true.
		MarkerOptions markerOpt = new MarkerOptions().position(directions.get(directions.size() - 1))
		.anchor(0.1f, 1.0f);
		
		if (addEndFlag) {
			markerOpt.icon(BitmapDescriptorFactory
			.fromResource(R.drawable.end_flag));
			endFlagForDirectionsPolyline = map
			.addMarker(markerOpt);
		}
	}

	/**
	 * Only drops the stored points. The drawn line stays until the next refresh clears the map and
	 * finds nothing to draw.
	 */
	public void clearDirections() {
		directions = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the detail panel is open, Back closes it into the footer instead of leaving the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& svInfo.getVisibility() == View.VISIBLE) {
			hideInfoWindowAndShowFooter();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    private Button traceButton;
	CompatPopupMenu reportsMenu;
	CompatPopupMenu eventsMenu;
	/**
	 * Latest device position from the GPS broadcasts. It stays null until the first fix arrives.
	 */
	private LatLng me;
	private EditText filterVehiclesRightMenu;
	private Button openFuelChart;
    public Button btnRouteMe;


	@Override
	public boolean onMarkerClick(Marker marker) {
		try{

		if(llSmallInfo != null) {
			if(llSmallInfo.getVisibility() == View.VISIBLE) {
				llSmallInfo.setVisibility(View.GONE);
				return true;
			}
		}
		
		final TTVehicle vehicle = markers.get(marker.getId());
		if(tvSmallHead != null)
			tvSmallHead.setText(vehicle.alias);

        tvSmallDate.setText(getResources().getString(R.string.smallDate) + " " + vehicle.date+ " " + vehicle.time);
        tvSmallSpeed.setText(getResources().getString(R.string.smallSpeed) + " " +vehicle.speed);
        tvSmallMovingSince.setText(getResources().getString(R.string.smallMovingSince) + " " +vehicle.travelStartDate+ " " + vehicle.travelStartTime);
        tvSmallDuration.setText(getResources().getString(R.string.smallDuration) + " " + vehicle.travelDuration);


		llSmallInfo.setVisibility(View.VISIBLE);

		llSmallInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llSmallInfo.setVisibility(View.GONE);
				}
			});

        // Tracing from the popup selects the vehicle, then switches straight to the footer with
        // focus on it.
        traceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSmallInfo.setVisibility(View.GONE);
                onVehicleSelected(vehicle);
                if(svInfo.getVisibility() == View.VISIBLE) {
                    hideInfoWindowAndShowFooter();
                }
            }
        });
		} catch(Exception e) {
			// Any exception while filling the popup, such as a marker not in the marker map, is
			// only logged.
			log(e);
		}
		return true;
	}


	@Override
	public void onMapClick(LatLng point) {
		// As with markers, a tap that closes the popup does nothing else.
		if(llSmallInfo != null) {
			if(llSmallInfo.getVisibility() == View.VISIBLE) {
				llSmallInfo.setVisibility(View.GONE);
				return;
			}
		}

		// In dynamic mode the tapped point becomes the route's end. It gets a flag only when
		// route-me mode is off.
		if(dynamic) {
			directionsFromTruckToPoint(selectedVehicle,point,!routeMeModeOn);
		}
	}

    private void toggleDynamicRouteToPoint() {
        // Turning dynamic mode off drops the stored route. Turning it on shows a hint to tap the
        // map.
        dynamic = !dynamic;

        if (dynamic) {
            btnDynamic.setBackgroundResource(R.drawable.footer_clicked);
            Toast.makeText(ctx, R.string.tracePoint, Toast.LENGTH_LONG).show();
        } else {
            btnDynamic.setBackgroundResource(R.drawable.footer_normal);
            clearDirections();
        }
    }


	/**
	 * Receives location broadcasts from the GPS service and draws the user's marker, rotated by
	 * the direction between the last two fixes.
	 */
	private class GpsUpdate extends BroadcastReceiver {
		public float accuracy;
		private LatLng prevMe;
		private Marker m;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing coordinates default to 0 and a missing accuracy defaults to -1. The previous
			// fix is kept to compute the heading.
			double lat = intent.getDoubleExtra("LATITUDE", 0);
			double lng = intent.getDoubleExtra("LONGITUDE", 0);
			accuracy = intent.getFloatExtra("ACCURACY", -1f);
			log("latitude="+lat+";longitude="+lng);
			prevMe = MainActivity.this.me;
			MainActivity.this.me = new LatLng(lat,lng);
			addMeAndRouteMe(false);
		}

		/**
		 * Draws the user's marker and, when routeImmediate is set, requests a route from the user
		 * to the selected vehicle. Broadcasts pass false, so new routes are only requested on
		 * refresh. Nothing is drawn until both a selected vehicle and a fix exist.
		 */
		public void addMeAndRouteMe(boolean routeImmediate) {
			log("addMeAndRouteMe");
			if(MainActivity.this.selectedVehicle != null && MainActivity.this.me != null) {
				if(routeImmediate) {
					directionsFromPointToTruck(MainActivity.this.selectedVehicle,MainActivity.this.me,false);
				}

				float bearing = 0.f;
				if(prevMe != null) {

					Location loc1 = new Location("");
					loc1.setLatitude(MainActivity.this.me.latitude);
					loc1.setLongitude(MainActivity.this.me.longitude);

					Location loc2 = new Location("");
					loc2.setLatitude(prevMe.latitude);
					loc2.setLongitude(prevMe.longitude);

					// Bearing from the previous fix to this one, in degrees clockwise from north.
					// It stays 0 for the first fix.
					bearing = loc2.bearingTo(loc1);
				}

				// The old marker is removed first so only one user marker exists. It may already
				// be gone after map.clear, so any error is only logged.
				try {
					if (m != null){
						m.remove();

					}
				} catch (Exception e) {
					log(e);
				}

				// The -90 offset matches the pins: a heading of 90, due east, gives rotation 0.
				m = MainActivity.this.map.addMarker(new MarkerOptions().position(MainActivity.this.me).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location_blue_marker)).rotation(bearing-90f).anchor(0.5f,0.5f));
				// While the focus toggle is on and no vehicle is focused, the camera follows the user;
				// a focused vehicle keeps the camera.
				if(focus && focusedId == null) {
					centerOnLatLng(MainActivity.this.me);
				}
			}

			// Each update in route-me mode asks the service to start again. On a service that is
			// already running, Android delivers another start command instead of creating a new
			// instance.
			if(routeMeModeOn) {
				attemptToStartGpsService();
			}
		}


	}

	/**
	 * Starts the GPS service only when the GPS provider is enabled. Otherwise a toast asks for it.
	 */
	private void attemptToStartGpsService() {
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

		if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			// From Android 8.0, startForegroundService is used, and the platform then requires the
			// service to go into the foreground shortly after it starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this, GPSLogSenderService.class));
			} else{
				startService(new Intent(this, GPSLogSenderService.class));
			}

		} else {
			Toast.makeText(getBaseContext(), R.string.alert_gps_off, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The button looks pressed while route-me mode is on.
	 */
	private void setupRouteMeButtonStyle() {
		btnRouteMe.setBackgroundResource(routeMeModeOn ? R.drawable.footer_clicked : R.drawable.footer_normal);
	}

}
