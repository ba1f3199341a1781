/*
 * Lets the user draw region outlines on a map, save them, show saved regions and attach geotagged
 * photos to map positions. A region is built in pointsList, one entry per vertex, from map taps or
 * from live location updates pushed by the region view model. refreshRegion rebuilds the markers
 * list from pointsList in the same order, so the two lists stay index-aligned, and updatePolyLine
 * draws the closed outline. Photos are taken or picked, uploaded by FTP as a full image and a
 * thumbnail, and then registered through the IG network service. Uploaded place pictures are
 * downloaded back as thumbnails and shown as round markers that open the full image when tapped. A
 * slide-out menu of nine buttons switches between browsing saved regions and creating a new one,
 * with menu visibility driven by the view model's create-mode and auto-mode flags.
 */
package com.lannonia.talrolor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lannonia.utils.OSUtil;
import com.lannonia.utils.TTAccountManager;

import raltavel.com.igcomponents.IGSdk;
import raltavel.com.igcomponents.model.IGPoint;
import raltavel.com.igcomponents.model.PlaceImage;
import raltavel.com.igcomponents.model.PlacesAutoCompleteResult;
import raltavel.com.igcomponents.model.PlacesImageResponse;
import raltavel.com.igcomponents.model.PoiPolygon;
import raltavel.com.igcomponents.model.PoiPolygonsResponse;
import raltavel.com.igcomponents.network.ApiConnector;
import raltavel.com.igcomponents.service.IGLocationUpdateListener;
import raltavel.com.igcomponents.service.LocationCollector;
import raltavel.com.igcomponents.viewmodel.PropertyUpdate;
import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTPClient;

import retrofit2.Call;
import retrofit2.Response;

public class RegionActivity extends BaseActivity {
    /**
     * Request code for RegionsShowActivity; onActivityResult reads the chosen region from the
     * "polygon" extra and draws it with showPolygon.
     */
    public static final int REGIONS_SHOW_REQUEST = 1872;
    public static final int REGIONS_SELECT_REQUEST = 1873;

    /**
     * Request code for the camera intent started by dispatchTakePictureIntent; the photo is read
     * back from mCurrentPhotoPath.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Minimum satellite count for a position to count as good: below it the signal icon turns red
     * and the "my position" button only shows a waiting toast.
     */
    public static final int MIN_SATELITES_CNT = 4;
    private ImageView ivSignalQuality;
    private ImageView ivRec;
    /**
     * Absolute path of the last file made by createImageFile; the camera result, the picked-image
     * copy and createThumbnail all read the image from this path.
     */
    private String mCurrentPhotoPath;
    private RegionCreateViewModel viewModel;
    /**
     * Holds the single outline polyline so updatePolyLine can remove it before drawing the next
     * one.
     */
    private List<Polyline> polylinesList = new ArrayList<>();
    /**
     * Polygon of the saved region currently shown; showPolygon removes it before adding a new one,
     * so at most one is on the map.
     */
    private Polygon regionPolygon;
    /**
     * Spinner shown after a region save; the regionSaveData subscription dismisses it on any
     * result or error and then clears the field.
     */
    private Dialog pendingLoadingDialog;
    private View regionMenuControlBtn1;
    private View regionMenuControlBtn2;
    private View regionMenuControlBtn3;
    private View regionMenuControlBtn4;
    private View regionMenuControlBtn5;
    private View regionMenuControlBtn6;
    private View regionMenuControlBtn7;
    private View regionMenuControlBtn8;
    private View regionMenuControlBtn9;

    /**
     * Request code for the gallery chooser opened by pickFromGallery.
     */
    public static final int PICK_IMAGE = 4126;


    private GoogleMap map;
    /**
     * Markers for the vertices in pointsList, kept in the same order by refreshRegion; the drag
     * handler relies on this and uses the marker's index to find its point.
     */
    private List<Marker> markers = new LinkedList<>();

    /**
     * One region vertex; isUserPosition marks the entry that follows live location updates rather
     * than a map tap.
     */
    static class RegionLatLng {
        private LatLng latLng;
        private boolean isUserPosition;

        public RegionLatLng(LatLng latLng, boolean isUserPosition) {
            this.latLng = latLng;
            this.isUserPosition = isUserPosition;
        }

        public LatLng getLatLng() {
            return latLng;
        }

        public void setLatLng(LatLng latLng) {
            this.latLng = latLng;
        }

        public boolean isUserPosition() {
            return isUserPosition;
        }

        public void setUserPosition(boolean userPosition) {
            isUserPosition = userPosition;
        }
    }

    /**
     * Saved regions listed in the save dialog; it stays empty until the getRegions call started in
     * onCreate returns.
     */
    private List<PoiPolygon> regions = new LinkedList<>();
    /**
     * Position a photo is attached to, set by a map long-press or by the photo button; both upload
     * paths read its latitude and longitude.
     */
    LatLng lastLatLngSelected;
    /**
     * Marker placed by the "my position" button; it is removed before each new one, so at most one
     * is on the map.
     */
    private Marker myPositionAddressMarker = null;
    private LatLng myPositionLatLng = null;
    /**
     * Satellite count of the last location point, compared with MIN_SATELITES_CNT by the "my
     * position" button.
     */
    private int myPositionSatelitesCount = 0;
    private ImageView ivHandle;
    /**
     * Whether the side menu is open; flipped by the handle and read by refreshMenu.
     */
    private boolean menuExpanded = false;
    /**
     * Ordered vertices of the region being created; saving, outline drawing and marker colors all
     * follow this order.
     */
    private List<RegionLatLng> pointsList = new ArrayList<>();

    /**
     * Removes every vertex marker and adds a fresh one per point, so marker colors always match
     * each point's current place in the list.
     */
    private void refreshRegion() {
        for (Marker m : markers) {
            m.remove();
        }
        markers.clear();

        // Colors by position: a user-position point is blue, the first point green, the last
        // manual point red, and all others yellow. For points [A, B, C, U] where U is the user
        // position, A is green, B yellow, C red (second to last, because the last is U) and U
        // blue.
        for (int i = 0; i < pointsList.size(); i++) {
            RegionLatLng regionLatLng = pointsList.get(i);

            float markerColor = BitmapDescriptorFactory.HUE_YELLOW;

            // The user-position check comes first, so a user-position point is blue even when it
            // is first or last.
            if (regionLatLng.isUserPosition) {
                markerColor = BitmapDescriptorFactory.HUE_BLUE;
            } else if (i == 0) {
                markerColor = BitmapDescriptorFactory.HUE_GREEN;
            } else if (i == pointsList.size() - 1 && !pointsList.get(pointsList.size() - 1).isUserPosition) {
                markerColor = BitmapDescriptorFactory.HUE_RED;
            } else if (i == pointsList.size() - 2 && pointsList.get(pointsList.size() - 1).isUserPosition) {
                markerColor = BitmapDescriptorFactory.HUE_RED;
            }

            // Each call also redraws the outline, so the polyline grows point by point while this
            // loop runs.
            addPointToCurrentRegion(regionLatLng.latLng, markerColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The view model comes from the application's IG SDK registry, so its mode flags and
        // location subscriptions belong to the registry, not to this activity instance.
        viewModel = TalroLorApplication.app()
                .getIGSdk()
                .getRegionViewModelRegistry()
                .getRegionCreateViewModel();

        setContentView(R.layout.region_view);

        ivSignalQuality = (ImageView) findViewById(R.id.ivSignalQuality);
        ivRec = (ImageView) findViewById(R.id.ivRec);
        ivSignalQuality.setVisibility(ImageView.INVISIBLE);

        // Each location update replaces the user-position vertex: the old entry is removed and a
        // new one is appended, so after an update the list holds one such entry and it sits last.
        viewModel.getUserLocationUpdate().subscribe(new PropertyUpdate<IGPoint>() {
            @Override
            public void onChange(IGPoint p) {
                LatLng pointLatLng = new LatLng(p.getLat(), p.getLng());

                RegionLatLng userPos = null;

                // The loop keeps the last match; since each update removes the previous entry
                // first, no more than one match is expected.
                for (RegionLatLng regionLatLng : pointsList) {
                    if (regionLatLng.isUserPosition) {
                        userPos = regionLatLng;
                    }
                }

                if (userPos != null) {
                    pointsList.remove(userPos);
                }

                // Appending puts the live position at the end of the list, where refreshRegion
                // colors it blue and gives red to the point before it.
                RegionLatLng regionLatLng = new RegionLatLng(pointLatLng, true);
                pointsList.add(regionLatLng);
                refreshRegion();
            }
        });

        // The map fragment is looked up one second after creation through a delayed post on a
        // view; getMap may return null before the fragment is ready.
        ivSignalQuality.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_map)).getMap();
                    setupMap(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With no map none of the map features can work, so the activity shows a toast and
                // closes.
                if (map == null) {
                    Toast.makeText(getApplicationContext(), R.string.unable_to_create_maps, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, 1000);


        ApiConnector apiConnector = new ApiConnector();

        // Saved regions load asynchronously for the save dialog's list; on error the list stays
        // empty and nothing is shown.
        apiConnector.getRegions(new ApiConnector.Callback() {
            @Override
            public void onResult(Object obj) {
                PoiPolygonsResponse polygonsResponse = (PoiPolygonsResponse) obj;
                // The response list replaces the field outright, so a save dialog opened later
                // shows the new list.
                regions = polygonsResponse.getList();
            }

            @Override
            public void onError(Object err) {

            }
        });

        // initUI must run before initMechanics, because the location listener set there writes to
        // ivSignalQuality, which onCreate finds first.
        initUI();
        initMechanics();
    }

    /**
     * Finds the nine menu buttons, wires their handlers, sets their labels and icons, and hides
     * them all until the handle opens the menu.
     */
    @Override
    public void initUI() {

        regionMenuControlBtn1 = findViewById(R.id.regionMenuControlBtn1);
        regionMenuControlBtn2 = findViewById(R.id.regionMenuControlBtn2);
        regionMenuControlBtn3 = findViewById(R.id.regionMenuControlBtn3);
        // Field 4 holds the view with id regionMenuControlBtn5 and field 5 the view with id
        // regionMenuControlBtn4, so the pause handler and the save handler are attached to those
        // views, while labels and icons follow the field numbers.
        regionMenuControlBtn4 = findViewById(R.id.regionMenuControlBtn5);
        regionMenuControlBtn5 = findViewById(R.id.regionMenuControlBtn4);
        regionMenuControlBtn6 = findViewById(R.id.regionMenuControlBtn6);
        regionMenuControlBtn7 = findViewById(R.id.regionMenuControlBtn7);
        regionMenuControlBtn8 = findViewById(R.id.regionMenuControlBtn8);
        regionMenuControlBtn9 = findViewById(R.id.regionMenuControlBtn9);


        // All three callbacks do the same thing: close the loading dialog from the save button and
        // clear the field, whatever the outcome.
        viewModel.getRegionSaveData().subscribe(new PropertyUpdate<Boolean>() {
            @Override
            public void onChange(Boolean p) {
                if (pendingLoadingDialog != null) {
                    pendingLoadingDialog.dismiss();
                    pendingLoadingDialog = null;
                }
            }

            @Override
            public void onChange() {
                if (pendingLoadingDialog != null) {
                    pendingLoadingDialog.dismiss();
                    pendingLoadingDialog = null;
                }
            }

            @Override
            public void onError(Throwable err) {
                err.printStackTrace();
                if (pendingLoadingDialog != null) {
                    pendingLoadingDialog.dismiss();
                    pendingLoadingDialog = null;
                }
            }
        });

        // "My position" button: marks and centers the current GPS position, and only while auto
        // mode is on.
        regionMenuControlBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check matches refreshMenu, which shows this button only in create mode with
                // auto mode on.
                if (!viewModel.isAutoModeEnabled()) {
                    return;
                }

                if (myPositionLatLng != null) {
                    if (myPositionAddressMarker != null) {
                        myPositionAddressMarker.remove();
                    }

                    // A fix with fewer than MIN_SATELITES_CNT satellites is treated like no fix:
                    // the old marker is already gone, no new one is added and a waiting toast is
                    // shown.
                    if (myPositionSatelitesCount >= MIN_SATELITES_CNT) {
                        MarkerOptions markerOpt = new MarkerOptions()
                                .position(myPositionLatLng);

                        myPositionAddressMarker = map.addMarker(markerOpt);

                        map.animateCamera(CameraUpdateFactory.newLatLng(myPositionLatLng));

                    } else {
                        Toast.makeText(RegionActivity.this, R.string.waiting_for_good_gps_position, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RegionActivity.this, R.string.waiting_for_good_gps_position, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Photo button: attaches a taken or picked photo to the current GPS position; it does
        // nothing until a first location point has arrived.
        regionMenuControlBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myPositionLatLng != null) {
                    // Stored before the chooser opens, because the upload runs later in
                    // onActivityResult and reads this field.
                    lastLatLngSelected = myPositionLatLng;

                    AlertDialog.Builder builder = new AlertDialog.Builder(RegionActivity.this);

                    builder.setItems(new String[]{
                                    getString(R.string.takePhoto),
                                    getString(R.string.selectPhoto)}
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        dispatchTakePictureIntent();
                                    } else if(which == 1){
                                        pickFromGallery();
                                    }
                                }
                            });

                    builder.create().show();

                }
            }
        });

        // Auto-mode toggle, effective only in create mode; the ivRec indicator and the menu follow
        // the new value.
        regionMenuControlBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside create mode the click is ignored, so auto mode cannot be switched on
                // while browsing.
                if (viewModel.isInNewRegionCreateMode()) {
                    boolean autoModeNewStatus = !viewModel.isAutoModeEnabled();

                    viewModel.setAutoModeEnabled(autoModeNewStatus);

                    ivRec.setVisibility(autoModeNewStatus ? ImageView.VISIBLE : ImageView.GONE);
                    refreshMenu();
                }
            }
        });
        // Flips the view model's paused flag for region creation; this activity only shows a toast
        // about it and changes nothing on the map.
        regionMenuControlBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newPauseValue = !viewModel.isInNewRegionCreateModePaused();

                viewModel.setNewRegionCreateModePaused(newPauseValue);

                Toast.makeText(getBaseContext(), newPauseValue ? R.string.pause_route : R.string.resume_route, Toast.LENGTH_SHORT).show();
            }
        });
        // Save button: opens a dialog listing the saved regions, with a name field and save and
        // cancel buttons.
        regionMenuControlBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog dialog = new AlertDialog.Builder(RegionActivity.this)
                        .setView(getLayoutInflater().inflate(R.layout.region_save_dialog, null))
                        .show();

                ListView lv = (ListView) dialog.findViewById(R.id.listView);

                // The adapter gets the current regions list; if getRegions has not returned yet
                // the list is empty.
                lv.setAdapter(new RegionsAdapter(regions));

                dialog.findViewById(R.id.cancel)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                final TextView name = (TextView) dialog.findViewById(R.id.name);

                // On save, create mode ends first so refreshMenu switches to the browse buttons,
                // then the points are handed to the view model and a spinner waits for its result.
                dialog.findViewById(R.id.save)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Leaving create mode before saving changes the menu; the vertex
                                // markers and outline stay on the map.
                                viewModel.setNewRegionCreateMode(false);

                                List<LatLng> points = new LinkedList<>();

                                // Every vertex is copied, including a live user-position entry, in
                                // list order; an empty list is passed through as is.
                                for (RegionLatLng point : pointsList) {
                                    points.add(new LatLng(point.latLng.latitude, point.latLng.longitude));
                                }

                                viewModel.saveRegion(name.getText().toString(), points);
                                refreshMenu();
                                dialog.dismiss();

                                // The spinner is stored so the regionSaveData subscription from
                                // initUI can dismiss it when the save finishes or fails.
                                pendingLoadingDialog = showLoadingDialog();
                            }
                        });
            }
        });
        // New-region button: enters create mode and installs the tap, drag and marker-click
        // handlers for editing vertices.
        regionMenuControlBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupMapForNewRegionAddMode();
                refreshMenu();
            }
        });
        // Opens the saved-region list; the chosen region comes back in onActivityResult under
        // REGIONS_SHOW_REQUEST.
        regionMenuControlBtn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegionActivity.this, RegionsShowActivity.class);
                RegionActivity.this.startActivityForResult(intent, REGIONS_SHOW_REQUEST);
            }
        });
        // Address search button: opens a search dialog whose query text carries over between
        // openings of the dialog.
        regionMenuControlBtn8.setOnClickListener(new View.OnClickListener() {
            // Belongs to the click listener, not the dialog, so the last query is refilled the
            // next time the dialog opens.
            String lastText = "";

            @Override
            public void onClick(View v) {
                // Only the vertex markers are removed; pointsList keeps its entries, so
                // updatePolyLine still draws the outline through them.
                for (Marker m : markers) {
                    m.remove();
                }
                markers.clear();
                updatePolyLine();

                final AlertDialog dialog = new AlertDialog.Builder(v.getContext())
                        .setView(LayoutInflater.from(v.getContext()).inflate(R.layout.search_address_form, null))
                        .show();

                final EditText et = (EditText) dialog.findViewById(R.id.searchField);
                final ListView listView = (ListView) dialog.findViewById(R.id.listView);

                // Setting the saved text here happens before the watcher is added, so reopening
                // the dialog does not start a search by itself.
                et.setText(lastText);

                et.addTextChangedListener(new TextWatcher() {
                    // One Timer per dialog, used to debounce typing: each edit cancels the pending
                    // search and schedules a new one.
                    Timer timer = new Timer();

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(final Editable s) {

                        // Canceling the earlier timer drops its pending search, so after a burst
                        // of typing only the final text, 500 ms after the last key, is searched.
                        if (timer != null) {
                            timer.cancel();
                        }

                        lastText = s.toString();

                        // A canceled Timer cannot take new tasks, so a fresh one is made for each
                        // edit.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                searchForPredictions(listView, s, dialog);
                            }
                        }, 500);
                    }
                });

            }
        });


        // Map-type toggle: a true flag from the view model gives the normal map and false gives
        // satellite.
        regionMenuControlBtn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newM = !viewModel.getMapModeTerrain();
                viewModel.setMapModeTerrain(newM);
                map.setMapType(newM ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        // The label array is indexed 0 to 8, one label per button in field order, so it needs at
        // least nine entries.
        String[] labels = getResources().getStringArray(R.array.regionMenuItems);

        setupRegionMenuControlBtn(regionMenuControlBtn1, labels[0], R.drawable.pointer);
        setupRegionMenuControlBtn(regionMenuControlBtn2, labels[1], R.drawable.photo);
        setupRegionMenuControlBtn(regionMenuControlBtn3, labels[2], R.drawable.auto_normal);
        setupRegionMenuControlBtn(regionMenuControlBtn4, labels[3], R.drawable.pause);
        setupRegionMenuControlBtn(regionMenuControlBtn5, labels[4], R.drawable.done);
        setupRegionMenuControlBtn(regionMenuControlBtn6, labels[5], R.drawable.polygon_new);
        setupRegionMenuControlBtn(regionMenuControlBtn7, labels[6], R.drawable.polygon_list);
        setupRegionMenuControlBtn(regionMenuControlBtn8, labels[7], R.drawable.address);
        setupRegionMenuControlBtn(regionMenuControlBtn9, labels[8], R.drawable.layers);

        // Every button starts hidden; refreshMenu decides what to show once the handle is tapped.
        regionMenuControlBtn1.setVisibility(View.GONE);
        regionMenuControlBtn2.setVisibility(View.GONE);
        regionMenuControlBtn3.setVisibility(View.GONE);
        regionMenuControlBtn4.setVisibility(View.GONE);
        regionMenuControlBtn5.setVisibility(View.GONE);
        regionMenuControlBtn6.setVisibility(View.GONE);
        regionMenuControlBtn7.setVisibility(View.GONE);
        regionMenuControlBtn8.setVisibility(View.GONE);
        regionMenuControlBtn9.setVisibility(View.GONE);

        // The handle opens and closes the menu; setupMap brings it to front so the map does not
        // cover it.
        ivHandle = (ImageView) findViewById(R.id.ivHandle);
        ivHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuExpanded = !menuExpanded;

                refreshMenu();
            }
        });
    }

    /**
     * Sets button visibility from menuExpanded and the create-mode flag: layers and address search
     * show whenever the menu is open, photo, auto, pause and save only in create mode, new-region
     * and region list only outside it.
     */
    private void refreshMenu() {
        // Example: menu open and not in create mode gives pos1 visible, pos2 gone and pos3
        // visible, so buttons 6, 7, 8 and 9 show.
        int pos1Visibility = !menuExpanded ? View.GONE : View.VISIBLE;
        int pos2Visibility = !(viewModel.isInNewRegionCreateMode() && menuExpanded) ? View.GONE : View.VISIBLE;
        int pos3Visibility = !(!viewModel.isInNewRegionCreateMode() && menuExpanded) ? View.GONE : View.VISIBLE;

        // The "my position" button also needs auto mode, so with auto mode off in create mode it
        // stays hidden while the other create buttons show.
        int btn1Visibility = (pos2Visibility == View.VISIBLE && viewModel.isAutoModeEnabled())
                ? View.VISIBLE : View.GONE;


        regionMenuControlBtn1.setVisibility(btn1Visibility);
        regionMenuControlBtn2.setVisibility(pos2Visibility);
        regionMenuControlBtn3.setVisibility(pos2Visibility);
        regionMenuControlBtn4.setVisibility(pos2Visibility);
        regionMenuControlBtn5.setVisibility(pos2Visibility);
        regionMenuControlBtn6.setVisibility(pos3Visibility);
        regionMenuControlBtn7.setVisibility(pos3Visibility);
        regionMenuControlBtn8.setVisibility(pos1Visibility);
        regionMenuControlBtn9.setVisibility(pos1Visibility);

        // The handle arrow follows only whether the menu is open.
        int handleResource = pos1Visibility == View.VISIBLE ? R.drawable.arrow_rigt : R.drawable.arrow_left;
        ivHandle.setImageResource(handleResource);
    }

    /**
     * Each button view must contain children with ids textView and imageView; the label and icon
     * are written into them.
     */
    private void setupRegionMenuControlBtn(View btn, String text, int icon) {
        TextView tv = (TextView) btn.findViewById(R.id.textView);
        ImageView iv = (ImageView) btn.findViewById(R.id.imageView);
        iv.setImageResource(icon);
        tv.setText(text);
    }

    /**
     * Starts GPS collection through the SDK's location collector and turns each point into the
     * current position and signal icon.
     */
    @Override
    public void initMechanics() {
        LocationCollector locationCollector = IGSdk.INSTANCE.getRegionViewModelRegistry()
                .regionCreateViewModel
                .locationCollector;

        // This listener only records the position and satellite count; adding vertices from
        // location is left to the view model's user-location subscription in onCreate.
        locationCollector.setLocationUpdateListener(new IGLocationUpdateListener() {
            @Override
            public void onNewPoint(IGPoint point) {
                int satelitesCount = point.getSatelitesCount();
                myPositionLatLng = new LatLng(point.getLat(), point.getLng());

                myPositionSatelitesCount = satelitesCount;
                ivSignalQuality.setVisibility(ImageView.VISIBLE);
                // Green icon at MIN_SATELITES_CNT or more satellites, red below, so with 4 as the
                // threshold, 3 satellites show red.
                ivSignalQuality.setImageResource(satelitesCount >= MIN_SATELITES_CNT ? R.drawable.satellite_g : R.drawable.satellite_r);
            }
        });
        // Collection starts here and is stopped in onDestroy, so it runs for the activity's whole
        // lifetime.
        locationCollector.start();
    }

    /**
     * Stops the shared location collector started in initMechanics once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        IGSdk.INSTANCE.getRegionViewModelRegistry()
                .regionCreateViewModel
                .locationCollector
                .stop();
    }

    /**
     * Creates an empty uniquely named JPEG in the app's external Pictures directory and records
     * its path for the later decode and upload steps.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir gives an app-specific directory, so no storage permission is needed
        // to write there.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the path for decoding and uploading the photo later
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Starts the camera with a content URI for a fresh file, so the full-size photo is written
     * there instead of coming back as a small bitmap in the result.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                log(ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes through this FileProvider URI; the same authority is used
                // in openImageInGallery and must match the provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.nipo.animaltrack.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                log(new RuntimeException("could not generate photo file for regions picture take"));
            }
        }
    }

    /**
     * Decodes the image at mCurrentPhotoPath at reduced size for an upload thumbnail of about 50
     * dp.
     */
    private Bitmap createThumbnail() {
        int thumbnailPixelSize = OSUtil.dpToPixels(RegionActivity.this, 50);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // Integer division per axis; for a 4000 x 3000 photo and a 150 px target this gives 26 and
        // 20.
        int widthScale = imageWidth / thumbnailPixelSize;
        int heightScale = imageHeight / thumbnailPixelSize;

        // The smaller scale keeps the shorter side near the target: 20 in the example, and
        // BitmapFactory rounds a sample size down to a power of two, so it decodes at 1/16, 250 x
        // 187.
        int scaleFactor = Math.min(widthScale, heightScale);
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;
        options.inPurgeable = true;

        return BitmapFactory.decodeFile(mCurrentPhotoPath, options);
    }

    /**
     * Handles the photo pick, saved-region selection and camera results; both photo paths upload
     * on a background thread and then register the picture at lastLatLngSelected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery pick: the chosen image is decoded, saved as a new local JPEG so createThumbnail
        // can read it from mCurrentPhotoPath, and then uploaded.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            if (data == null) {
                log(new RuntimeException("could not pick image -> data is null"));
                return;
            }

            try {
                // FTP and file work run on a new thread so the UI thread does not block.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // This call also moves mCurrentPhotoPath to the new file, which the
                            // thumbnail step below reads.
                            File file = createImageFile();

                            InputStream is = getContentResolver().openInputStream(data.getData());
                            BufferedInputStream bis = new BufferedInputStream(is);
                            Bitmap bitmapImage = BitmapFactory.decodeStream(bis);
                            bis.close();
                            // The remote name is the absolute value of the local path's hash code
                            // as a decimal string; the thumbnail uses the same name plus "_thumb".
                            String fileName = String.valueOf(Math.abs(file.getAbsolutePath().hashCode()));
                            FileOutputStream fos = new FileOutputStream(file);
                            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();


                            // A null path means the full image did not upload; throwing skips the
                            // thumbnail and the API call, and the catch below only logs it.
                            String ftpImagePath = ftpUploadFile(bitmapImage, fileName);
                            if (ftpImagePath == null) {
                                throw new IOException("picture not uploaded");
                            }

                            // Only the full image's upload result stops this path; the thumbnail's
                            // return value is not checked.
                            Bitmap thumbnailBitmap = createThumbnail();
                            ftpUploadFile(thumbnailBitmap, fileName + "_thumb");

                            // Coordinates are converted to strings and passed through
                            // fixedLengthString with length 8 before the call.
                            String username = TTAccountManager.getUsername(getBaseContext());
                            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            String lat = OSUtil.fixedLengthString(String.valueOf(lastLatLngSelected.latitude), 8);
                            String lng = OSUtil.fixedLengthString(String.valueOf(lastLatLngSelected.longitude), 8);
                            // Registers the uploaded path with the user name, the current time and
                            // the coordinates; the outcome is only shown as a toast and logged.
                            ApiConnector.getIgNetworkService().addPicture("1447354191921",
                                    ftpImagePath, username, dateTime, lat, lng)
                                    .enqueue(new retrofit2.Callback<Object>() {
                                        @Override
                                        public void onResponse(Call<Object> call, Response<Object> response) {
                                            try {
                                                System.out.println(response.toString());
                                                Toast.makeText(getBaseContext(), "DONE", Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                log(e);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Object> call, Throwable t) {
                                            t.printStackTrace();
                                            log(new Exception(t));
                                            Toast.makeText(getBaseContext(), "ERROR", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } catch (Exception e) {
                            log(e);
                        }
                    }
                }.start();
            } catch (Exception e) {
                log(e);
            }

        } else if (requestCode == REGIONS_SHOW_REQUEST && resultCode == RESULT_OK) {
            // The region chosen in RegionsShowActivity arrives as a Parcelable extra and replaces
            // any region shown before.
            showPolygon((PoiPolygon) data.getParcelableExtra("polygon"));
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Camera result: the photo is already at mCurrentPhotoPath, so this path skips the
            // copy step and otherwise matches the gallery path.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Same naming rule as the gallery path: the absolute value of the path's
                        // hash code.
                        String fileName = String.valueOf(Math.abs(mCurrentPhotoPath.hashCode()));

                        // Decoded at full size; the same path is decoded again at small size by
                        // createThumbnail below.
                        Bitmap bitmapImage = BitmapFactory.decodeFile(mCurrentPhotoPath);

                        String ftpImagePath = ftpUploadFile(bitmapImage, fileName);
                        if (ftpImagePath == null) {
                            throw new IOException("picture not uploaded");
                        }

                        Bitmap thumbnailBitmap = createThumbnail();
                        ftpUploadFile(thumbnailBitmap, fileName + "_thumb");

                        String username = TTAccountManager.getUsername(getBaseContext());
                        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        String lat = OSUtil.fixedLengthString(String.valueOf(lastLatLngSelected.latitude), 8);
                        String lng = OSUtil.fixedLengthString(String.valueOf(lastLatLngSelected.longitude), 8);
                        ApiConnector.getIgNetworkService().addPicture("1447354191921",
                                ftpImagePath, username, dateTime, lat, lng)
                                .enqueue(new retrofit2.Callback<Object>() {
                                    @Override
                                    public void onResponse(Call<Object> call, Response<Object> response) {
                                        try {
                                            System.out.println(response.toString());
                                            Toast.makeText(getBaseContext(), "DONE", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            log(e);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Object> call, Throwable t) {
                                        t.printStackTrace();
                                        log(new Exception(t));
                                        Toast.makeText(getBaseContext(), "ERROR", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } catch (Exception e) {
                        log(e);
                    }
                }
            }.start();
        } else {
            // Canceled results and unknown request codes all end here and are only logged.
            log(new RuntimeException("Unknown intent unhandled req=" + requestCode + " resultcode=" + resultCode));
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory and returns a stream over those bytes
     * for the FTP upload.
     */
    private InputStream bitmapToStream(Bitmap bitmapImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Opens a chooser for any image type; the result comes back under PICK_IMAGE.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);
    }

    /**
     * True only when external storage is mounted read-write.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * True when external storage is mounted either read-write or read-only.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Fetches fileName from the server's uploads directory into file and returns whether the
     * transfer succeeded; connection errors are logged and give false.
     */
    private Boolean downloadAndSaveFile(String fileName, File file) throws IOException {
        FTPClient ftp = new FTPClient();
        try {
            // The host comes from the ftp.host system property, with a built-in default; the port
            // is fixed.
            ftp.connect(System.getProperty("ftp.host", "203.0.113.10"), 9410);
            ftp.login(System.getProperty("ftp.user"), System.getProperty("ftp.password"));

            // Files are read from uploads, the same directory ftpUploadFile writes to.
            ftp.changeWorkingDirectory("uploads");
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
            // Binary mode keeps the image bytes unchanged, and passive mode makes the client open
            // the data connection.
            ftp.enterLocalPassiveMode();

            OutputStream outputStream = null;
            boolean success = false;
            // The output stream is closed in the inner finally even when the transfer throws,
            // before the outer handler logs.
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                success = ftp.retrieveFile(fileName, outputStream);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }

            // The finally block still runs after this return, so the session is always logged out
            // and disconnected; an IOException from those calls leaves this method.
            return success;

        } catch (Exception ex) {
            log(ex);
        } finally {
            // These run on both success and failure, including after a failed connect.
            ftp.logout();
            ftp.disconnect();
        }

        return false;
    }

    /**
     * Request code tying the storage-permission prompt to onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_FILES = 1923;
    /**
     * Returns true when write-storage permission is already granted; otherwise starts the prompt
     * and returns false, and the pictures load later from onRequestPermissionsResult.
     */
    private boolean requestPermissionsIfNeeded() {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (perm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_FILES);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uploads the bitmap as JPEG under fileName in the server's uploads directory and returns the
     * remote path "uploads/" plus the name, or null on any failure.
     */
    public String ftpUploadFile(Bitmap bitmapImage, String fileName) {
        FTPClient ftp = new FTPClient();

        try {
            // Same host, port and credential properties as downloadAndSaveFile.
            ftp.connect(System.getProperty("ftp.host", "203.0.113.10"), 9410);
            // Passive mode is set before login here, after login in downloadAndSaveFile; either
            // order is accepted by the FTP client.
            ftp.enterLocalPassiveMode();
            ftp.login(System.getProperty("ftp.user"), System.getProperty("ftp.password"));

            ftp.changeWorkingDirectory("uploads");
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);

            InputStream is = bitmapToStream(bitmapImage);
            // storeFile returns false when the server refuses the file, which leads to the null
            // return below.
            boolean success = ftp.storeFile(fileName, is);
            is.close();

            ftp.logout();
            ftp.disconnect();
            // With fileName "12345" the result is "uploads/12345", the value later sent to
            // addPicture.
            if (success) {
                return "uploads/" + fileName;
            }
        } catch (Exception ex) {
            // On an exception the connection is closed without logout and null is returned.
            log(ex);
            try {
                ftp.disconnect();
            } catch (IOException e) {
                log(e);
            }
        }

        return null;
    }

    /**
     * Asks the places autocomplete API for the typed text and fills the dialog's list; picking an
     * entry places that address and closes the dialog.
     */
    private void searchForPredictions(final ListView listView, final Editable text, final AlertDialog dialog) {
        ApiConnector apiConnector = new ApiConnector();
        apiConnector.autocopleteQueryAddress(getBaseContext(), new ApiConnector.Callback() {
            @Override
            public void onResult(Object obj) {
                final PlacesAutoCompleteResult rs = (PlacesAutoCompleteResult) obj;

                listView.setAdapter(new AutoCompleteAddressAdapter(rs));
                // The listener keeps this result, so a click always refers to the list it was
                // shown with.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        handlePredictionClick(position, rs);
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onError(Object err) {

            }
        }, text.toString());
    }

    /**
     * Removes the previous address marker, resolves the chosen prediction's place id to
     * coordinates, and marks and zooms to that spot.
     */
    private void handlePredictionClick(int position, PlacesAutoCompleteResult predictions) {
        if (addressMarker != null) {
            addressMarker.remove();
            addressMarker = null;
        }

        // The position comes from the list built from these same predictions, so it is in range.
        PlacesAutoCompleteResult.Place place = predictions.getPredictions().get(position);
        ApiConnector apiConnector = new ApiConnector();
        apiConnector.loadPlace(getBaseContext(), new ApiConnector.Callback() {
            @Override
            public void onResult(Object obj) {
                LatLng latLng = (LatLng) obj;

                MarkerOptions markerOpt = new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));

                // Stored in addressMarker so the next search or entering create mode can remove
                // it.
                addressMarker = map.addMarker(markerOpt);

                // Zoom 14 is used for every address, whatever the place's size.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, 14);
                map.animateCamera(cu);
            }

            @Override
            public void onError(Object err) {

            }
        }, place.getPlaceId());
    }

    /**
     * Finishes map setup once the map exists: long-press photo attachment, the menu handle on top
     * and loading of uploaded place pictures.
     */
    private void setupMap(GoogleMap map) {
        this.map = map;
        // The handle sits over the map fragment and has to be brought to front to stay tappable.
        ivHandle.bringToFront();
        // A long-press sets the photo position to the pressed point and offers the same
        // take-or-pick choice as the photo button.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                lastLatLngSelected = latLng;

                AlertDialog.Builder builder = new AlertDialog.Builder(RegionActivity.this);

                builder.setItems(new String[]{
                                getString(R.string.takePhoto),
                                getString(R.string.selectPhoto)}
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    dispatchTakePictureIntent();
                                } else if(which == 1){
                                    pickFromGallery();
                                }
                            }
                        });

                builder.create().show();
            }
        });

        // Pictures load now only if storage permission is already granted; otherwise they load
        // from onRequestPermissionsResult after the user grants it.
        if (requestPermissionsIfNeeded()) {
            setupPics(map);
        }
    }

    /**
     * Loads the place pictures once write-storage permission is granted; a denial leaves the map
     * without them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked, because only one permission is requested under this
        // code.
        if (requestCode == REQUEST_PERMISSION_WRITE_FILES) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupPics(map);
            }
        }
    }

    /**
     * Fetches the uploaded picture list, downloads missing thumbnails into the public Pictures
     * directory, then adds a round thumbnail marker per picture that opens the full image when
     * tapped.
     */
    private void setupPics(final GoogleMap map) {
        ApiConnector.getIgNetworkService()
                .getPlacePictures()
                .enqueue(new retrofit2.Callback<PlacesImageResponse>() {
                    @Override
                    public void onResponse(Call<PlacesImageResponse> call, Response<PlacesImageResponse> response) {
                        // The body is null on an error response; the check inside the thread then
                        // skips everything.
                        final PlacesImageResponse result = response.body();

                        // Downloads run on a new thread; map changes are posted back to the UI
                        // thread further down.
                        new Thread() {
                            @Override
                            public void run() {
                                // Any null level of the response stops the whole step, so no
                                // markers are added.
                                if (result != null && result.getMapping() != null && result.getMapping().getImages() != null) {
                                    List<PlaceImage> images = result.getMapping().getImages();

                                    // The public Pictures directory is what needs the write
                                    // permission asked for in requestPermissionsIfNeeded.
                                    File directory = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES);


                                    for (PlaceImage image : images) {
                                        // The server name's "uploads/" prefix is dropped and
                                        // "_thumb" added, so "uploads/123" is stored locally as
                                        // "123_thumb".
                                        String fname = image.getImageName().replace("uploads/", "") + "_thumb";

                                        File localFile = new File(directory, fname);

                                        // A name that resolves outside the Pictures directory,
                                        // such as one starting with "../", is skipped before any
                                        // file is written.
                                        if (!isInsideDirectory(directory, localFile)) {
                                            continue;
                                        }

                                        // Files already present are kept, so each thumbnail is
                                        // downloaded once per device.
                                        if (!localFile.exists()) {
                                            // download
                                            try {
                                                boolean result = downloadAndSaveFile(fname, localFile);
                                                if (!result) {
                                                    System.out.println("file " + localFile.getAbsolutePath() + " failed to download");
                                                }
                                            } catch (Exception e) {
                                                log(e);
                                            }
                                        } else {
                                            System.out.println("localFile exists " + localFile.getAbsolutePath());
                                        }
                                    }

                                    // Posting through a view moves the map work onto the UI
                                    // thread, as the map API requires.
                                    ivSignalQuality.post(new Runnable() {
                                        // Links each picture marker to its full image path; a
                                        // marker not in this map is not one of these pictures.
                                        Map<Marker, String> fileMapping = new HashMap<>();
                                        @Override
                                        public void run() {
                                            // The map holds one marker click listener, so this one
                                            // and the one from setupMapForNewRegionAddMode replace
                                            // each other, and the one set last is the one that
                                            // runs.
                                            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                                @Override
                                                public boolean onMarkerClick(Marker marker) {
                                                    final String filePath = fileMapping.get(marker);

                                                    // markers without a picture are not handled here
                                                    if (filePath == null) {
                                                        // Returning false leaves the marker to the map's
                                                        // default click behavior.
                                                        return false;
                                                    }

                                                    final File localFile = new File(filePath);
                                                    final Dialog dialog = showLoadingDialog();

                                                    // A missing full image is downloaded on a background
                                                    // thread first, under the same name from the uploads
                                                    // directory, then opened.
                                                    if (!localFile.exists()) {
                                                        new Thread() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // The last path segment is the file name, so
                                                                    // "/storage/.../Pictures/123" gives "123".
                                                                    String[] dirs = filePath.split("/");
                                                                    String fname = dirs[dirs.length - 1];

                                                                    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                                                    File local = new File(directory, fname);
                                                                    local.createNewFile();
                                                                    downloadAndSaveFile(fname, localFile);
                                                                    openImageInGallery(filePath, dialog);

                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                        }.start();
                                                    } else {
                                                        // After the exists check the spinner is closed by
                                                        // openImageInGallery, and true tells the map the
                                                        // click is handled.
                                                        if (filePath != null) {
                                                            openImageInGallery(filePath, dialog);

                                                            return true;
                                                        }
                                                    }
                                                    return false;
                                                }
                                            });

                                            // Only thumbnails that exist locally, lie inside the
                                            // directory and decode become markers, so a failed
                                            // download is silently left out.
                                            for (PlaceImage image : images) {
                                                String fname = image.getImageName().replace("uploads/", "") + "_thumb";

                                                File localFile = new File(directory, fname);

                                                // The directory check is repeated here because this
                                                // loop builds its own file objects.
                                                if (!localFile.exists() || !isInsideDirectory(directory, localFile)) {
                                                    continue;
                                                }

                                                Bitmap bitmapImage = BitmapFactory.decodeFile(localFile.getAbsolutePath());

                                                if (bitmapImage != null) {
                                                    // The full image path is the thumbnail path with
                                                    // every "_thumb" removed, e.g.
                                                    // ".../Pictures/123_thumb" gives ".../Pictures/123".
                                                    localFile = new File(localFile.getAbsolutePath().replaceAll("_thumb", ""));

                                                    if (!isInsideDirectory(directory, localFile)) {
                                                        continue;
                                                    }

                                                    Marker m = map.addMarker(new MarkerOptions()
                                                            .icon(BitmapDescriptorFactory.fromBitmap(getCircledBitmap(bitmapImage)))
                                                            .position(new LatLng(image.getLat(), image.getLng())));

                                                    // The click handler above looks up this path to find
                                                    // or download the full image.
                                                    fileMapping.put(m, localFile.getAbsolutePath());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onFailure(Call<PlacesImageResponse> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * True when file's canonical path starts with the canonical directory path plus a separator,
     * which resolves "..", links and the like first; an I/O error gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The separator at the end keeps a sibling such as "Pictures2" from matching
            // "Pictures".
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes the spinner, if given, and opens the image in an external viewer through the app's
     * FileProvider, with read access granted for the URI.
     */
    private void openImageInGallery(String fileName, Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The file must lie in a location the FileProvider is set up to share; otherwise
        // getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(RegionActivity.this,
                "com.nipo.animaltrack.fileprovider",
                new File(fileName));
        intent.setDataAndType(photoURI, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Enters create mode and replaces the map's tap, drag and marker-click handlers with ones that
     * edit the vertices.
     */
    private void setupMapForNewRegionAddMode() {
        if (addressMarker != null) {
            addressMarker.remove();
            addressMarker = null;
        }

        viewModel.setNewRegionCreateMode(true);

        // Taps add manual vertices only while auto mode is off; with auto mode on, vertices come
        // only from location updates.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (!viewModel.isAutoModeEnabled()) {
                    RegionLatLng regionLatLng = new RegionLatLng(latLng, false);
                    pointsList.add(regionLatLng);
                    refreshRegion();
                }
            }
        });

        // Vertex markers are draggable, and a finished drag moves the point behind it.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                System.out.println("onMarkerDragStart");
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                System.out.println("onMarkerDrag");
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                System.out.println("onMarkerDragEnd");
                // Works because markers and pointsList are in the same order; the new position
                // goes into the point at the marker's index and the outline is redrawn without
                // rebuilding markers.
                pointsList.get(markers.indexOf(marker)).setLatLng(marker.getPosition());
                updatePolyLine();
            }
        });

        // A tap on a vertex asks whether to delete it; this listener replaces the picture-marker
        // click handler from setupPics.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                try {
                    new AlertDialog.Builder(RegionActivity.this)
                            .setTitle(R.string.question_delete_marker)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RegionLatLng selected = null;

                                    for (RegionLatLng regionLatLng : pointsList) {
                                        // The point is found by exact coordinate equality with the
                                        // marker; the first matching entry is removed.
                                        if (marker.getPosition().latitude == regionLatLng.latLng.latitude && marker.getPosition().longitude == regionLatLng.latLng.longitude) {
                                            selected = regionLatLng;
                                            break;
                                        }
                                    }

                                    if (selected != null) {
                                        pointsList.remove(selected);
                                    }

                                    refreshRegion();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false lets the map also run its default marker behavior behind the
                // dialog.
                return false;
            }
        });
    }

    /**
     * Adds a draggable marker in the given hue, appends it to markers, and redraws the outline.
     */
    private void addPointToCurrentRegion(LatLng latLng, float colorHue) {
        Marker pointMarker = map.addMarker(
                new MarkerOptions()
                        .position(latLng)
                        .draggable(true)
                        .icon(BitmapDescriptorFactory.defaultMarker(colorHue)));

        // Appending keeps markers in step with pointsList, since refreshRegion calls this in list
        // order.
        markers.add(pointMarker);
        updatePolyLine();
    }

    /**
     * Draws a saved region from its comma-separated latitude and longitude lists with its stroke
     * and fill styling, replaces the previously shown one and fits the camera to it.
     */
    private void showPolygon(PoiPolygon region) {
        try {
            String latsStr = region.getLats();
            String lngsStr = region.getLngs();

            // A region without coordinates is ignored and the current polygon stays on the map.
            if (latsStr == null || lngsStr == null || latsStr.isEmpty() || lngsStr.isEmpty()) {
                return;
            }

            String[] latsStrArry = latsStr.split(",");
            String[] lngsStrArry = lngsStr.split(",");

            // The lists pair up by index, so differing counts stop the drawing.
            if (latsStrArry.length != lngsStrArry.length) {
                System.out.println("points arrays lengths don't match");
                return;
            }

            PolygonOptions polygonOptions = new PolygonOptions();
            int strokeColor = Color.BLACK;

            // Colors are stored as hex without "#", which is added here; with no stroke color
            // black is used.
            if (region.getContourColor() != null && !region.getContourColor().isEmpty()) {
                strokeColor = Color.parseColor("#" + region.getContourColor());
            }

            // Opacity is a 0 to 1 fraction scaled to alpha: color "FF0000" with opacity 0.5 gives
            // argb(127, 255, 0, 0).
            int strokeColorWithAlpha = Color.argb((int) (region.getContourOpacity() * 255.0),
                    Color.red(strokeColor),
                    Color.green(strokeColor),
                    Color.blue(strokeColor));

            polygonOptions = polygonOptions
                    .strokeColor(strokeColorWithAlpha)
                    .strokeWidth(region.getContourWeight());

            int fillColor = Color.TRANSPARENT;

            if (region.getFillColor() != null && !region.getFillColor().isEmpty()) {
                fillColor = Color.parseColor("#" + region.getFillColor());
            }

            int fillColorWithAlpha = Color.argb((int) (region.getFillOpacity() * 255.0),
                    Color.red(fillColor),
                    Color.green(fillColor),
                    Color.blue(fillColor));
            polygonOptions = polygonOptions
                    .fillColor(fillColorWithAlpha);

            // Each vertex is also added to the bounds, so the camera can show the whole region.
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            LatLng firstLtLng = null;

            for (int i = 0; i < latsStrArry.length; i++) {
                double lat = Double.parseDouble(latsStrArry[i]);
                double lng = Double.parseDouble(lngsStrArry[i]);
                LatLng latLng = new LatLng(lat, lng);

                polygonOptions = polygonOptions.add(latLng);

                if (i == 0) {
                    firstLtLng = latLng;
                }

                bounds.include(latLng);
            }

            if (firstLtLng != null) {
                polygonOptions = polygonOptions.add(firstLtLng); // to close a figure
            }

            // Removing the old polygon first keeps one shown region at a time.
            if (regionPolygon != null) {
                regionPolygon.remove();
            }

            regionPolygon = map.addPolygon(polygonOptions);
            // The 50 px padding keeps the outline off the screen edges.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 50);

            map.animateCamera(cu);
        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * Replaces the outline with one polyline through all points in list order, closed back to the
     * first marker once there are two or more markers.
     */
    private void updatePolyLine() {
        for (Polyline l : polylinesList) {
            l.remove();
        }
        polylinesList.clear();

        PolylineOptions polylineOptions = new PolylineOptions();

        for (RegionLatLng regionLatLng : pointsList) {
            if (regionLatLng.isUserPosition) {
                polylineOptions = polylineOptions
                        .add(regionLatLng.latLng)
                        .color(getResources().getColor(R.color.Black));
            } else {
                polylineOptions = polylineOptions
                        .add(regionLatLng.latLng)
                        .color(getResources().getColor(R.color.Black));
            }
        }

        // Closing uses the first marker's position: points A, B, C give the path A, B, C, A. With
        // markers cleared by the address search the path stays open.
        if (markers.size() > 1) {
            polylineOptions = polylineOptions
                    .add(markers.get(0).getPosition())
                    .color(getResources().getColor(R.color.Black));
        }

        // One polyline is stored, so the next call removes it.
        polylinesList.add(map.addPolyline(polylineOptions));
    }

    /**
     * List adapter showing each autocomplete prediction's description as plain text.
     */
    private static class AutoCompleteAddressAdapter extends BaseAdapter {
        private final PlacesAutoCompleteResult result;

        public AutoCompleteAddressAdapter(PlacesAutoCompleteResult result) {
            this.result = result;
        }

        @Override
        public int getCount() {
            return result.getPredictions().size();
        }

        @Override
        public Object getItem(int position) {
            return result.getPredictions().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused and only their text changes.
            if (convertView == null) {
                convertView = new TextView(parent.getContext());
            }

            PlacesAutoCompleteResult.Place place = (PlacesAutoCompleteResult.Place) getItem(position);
            TextView tv = (TextView) convertView;
            tv.setText(place.getDescription());

            return convertView;
        }
    }

    /**
     * Yellow marker for the last searched address; removed on the next search and when create mode
     * starts.
     */
    private Marker addressMarker;

    /**
     * List adapter showing saved region names in the save dialog; it reads the list it was given,
     * without copying it.
     */
    private static class RegionsAdapter extends BaseAdapter{

        private final List<PoiPolygon> list;

        public RegionsAdapter(List<PoiPolygon> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null){
                convertView = new TextView(viewGroup.getContext());
            }

            PoiPolygon poiPolygon = (PoiPolygon) getItem(i);
            TextView tv = (TextView) convertView;
            tv.setText(poiPolygon.getName());
            tv.setTypeface(Typeface.SANS_SERIF);

            return convertView;
        }
    }

    /**
     * Returns a copy of the bitmap cut to a circle with a 2 dp grey ring, used as the icon of the
     * picture markers.
     */
    public Bitmap getCircledBitmap(Bitmap bitmap) {

        int w =  bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // A transparent canvas, so everything outside the circles stays clear.
        canvas.drawARGB(0, 0, 0, 0);

        int ix = OSUtil.dpToPixels(this, 2);

        // The inner circle's radius is half the width minus the ring width; for a 150 px bitmap
        // with a 6 px ring it is 69 px.
        canvas.drawCircle((w/2), (h/2), (w/2)-ix, paint);

        Rect r = new Rect(ix, ix,
                w - ix, h - ix);

        // SRC_IN keeps the bitmap only where the circle was drawn, inset by the ring width.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, r, r, paint);

        // DST_OVER draws the full-size grey circle behind what is already there, so only the outer
        // ring shows grey.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        paint.setColor(Color.parseColor("#bbbbbb"));

        canvas.drawCircle(w/2, h/2, w/2, paint);

        return output;
    }

    /**
     * Shows a modal spinner and returns it; the caller must keep it and dismiss it when the work
     * ends.
     */
    private Dialog showLoadingDialog() {
        final ProgressBar progressBar = new ProgressBar(RegionActivity.this);

        final Dialog dlg = new AlertDialog.Builder(RegionActivity.this)
                .setView(progressBar)
                .show();

        dlg.show();

        return dlg;
    }
}
