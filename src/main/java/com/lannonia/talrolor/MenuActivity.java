/*
 * Builds the shared frame for screens that subclass it. onCreate inflates a layout whose resource
 * id arrives in the launching intent, then wraps that content in a SlidingMenu with a left and a
 * right drawer whose width depends on orientation and device class. The drawer list views and the
 * vehicle filter field are exposed as protected fields for subclasses to fill, and typing in the
 * filter pushes the text into whichever known adapter the left list holds. The back key closes an
 * open drawer before normal back handling, and tryLogout asks for confirmation before doLogout
 * clears the account and returns to login.
 */
package com.lannonia.talrolor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lannonia.adapters.LeftMenuAdapter;
import com.lannonia.adapters.RightMenuAdapter;
import com.lannonia.utils.DeviceDeterminer;
import com.lannonia.utils.TTAccountManager;

public abstract class MenuActivity extends BaseActivity {
	/**
	 * Intent extra key carrying the layout resource id; onCreate rejects intents without it, using
	 * -1 as the missing marker.
	 */
	public static String EXTRA_LAYOUT = "layoutString";
	protected SlidingMenu slideMenuController;
	protected ListView lvLeftMenu;
	protected EditText filterVehicles;
	protected ListView lvRightMenu;

	protected View btnShowLeftMenu;
	protected View btnShowRightMenu;
	public static int EXTRA_BUTTON_SLIDE;
	public static int EXTRA_BUTTON_SLIDE_WIDTH;

	public NotificationManager mNotifyManager;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 doubles as "absent", so a caller must pass a real layout id, or the activity throws
		// before any view exists.
		int resId = getIntent().getIntExtra(EXTRA_LAYOUT, -1);
		if (resId == -1)
			throw new IllegalArgumentException("No layout extra passed");
		setContentView(resId);

		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Both buttons must be present in the passed layout, because click listeners are attached
		// to them further down.
		btnShowLeftMenu = findViewById(R.id.btn_slide_left_menu);
		btnShowRightMenu = findViewById(R.id.btn_slide_right_menu);

		slideMenuController = new SlidingMenu(this);
		slideMenuController.setMode(SlidingMenu.LEFT_RIGHT);
		slideMenuController.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slideMenuController.setFadeDegree(0.35f);
		// Attaching with SLIDING_CONTENT makes the drawers slide the activity content, so
		// setContentView has to run before this point.
		slideMenuController.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slideMenuController.setMenu(R.layout.left_menu);
		slideMenuController.setSecondaryMenu(R.layout.right_menu);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width;
		int height;
		// getSize is available from API 13; older devices fall back to the deprecated width and
		// height getters.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;

		}else {
			width = display.getWidth();  // deprecated
			height = display.getHeight();  // deprecated
		}


		// Drawer width is a fraction of screen width: a 1080 px wide phone in portrait gets
		// (int)(1080*0.8) = 864 px, while a 1920 px wide tablet in landscape gets (int)(1920*0.33)
		// = 633 px.
		int orientation = getResources().getConfiguration().orientation;
		if(orientation!= Configuration.ORIENTATION_LANDSCAPE){
			if(DeviceDeterminer.isDeviceTablet(this)){
				slideMenuController.setBehindWidth((int) (width*0.6));
			}else {
				slideMenuController.setBehindWidth((int) (width*0.8));
			}
		}else {
			if(DeviceDeterminer.isDeviceTablet(this)){
				slideMenuController.setBehindWidth((int) (width*0.33));
			}else {
				slideMenuController.setBehindWidth((int) (width*0.45));
			}
		}

		// Both drawer layouts were inflated by setMenu and setSecondaryMenu, so their child views
		// can be looked up here.
		View leftMenuLayout = slideMenuController.getMenu();
		View rightMenuLayout = slideMenuController.getSecondaryMenu();

		lvLeftMenu = (ListView) leftMenuLayout.findViewById(R.id.lv_left_menu);
		filterVehicles = (EditText) leftMenuLayout.findViewById(R.id.filterVehicles);

		lvRightMenu = (ListView) rightMenuLayout.findViewById(R.id.lv_right_menu);

		btnShowLeftMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideMenuController.showMenu(true);
			}
		});

		btnShowRightMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideMenuController.showSecondaryMenu(true);
			}
		});

		TextWatcher filterWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String filterText = s.toString();
				// The filter always targets the left list's adapter, and any adapter other than
				// the two menu adapter types is left unfiltered; each branch sets the text and
				// then calls notifyDataSetChanged so the list redraws with the new filter.
				ListAdapter la = lvLeftMenu.getAdapter();
				if(la instanceof RightMenuAdapter){
					RightMenuAdapter adapter = (RightMenuAdapter)la;
					adapter.setFilterText(filterText);
					adapter.notifyDataSetChanged();
				}else if(la instanceof LeftMenuAdapter){
					LeftMenuAdapter adapter = (LeftMenuAdapter)la;
					adapter.setFilterText(filterText);
					adapter.notifyDataSetChanged();
				}
			}
		};

		filterVehicles.addTextChangedListener(filterWatcher);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only closes a drawer when one is showing; the null check covers a key press before
		// onCreate has built the controller.
		if (keyCode == KeyEvent.KEYCODE_BACK && slideMenuController != null && (slideMenuController.isMenuShowing() || slideMenuController.isSecondaryMenuShowing())) {
			slideMenuController.showContent(true);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button only dismisses the dialog, while the negative button, labelled as
	 * logout, dismisses it and calls doLogout.
	 */
	public void tryLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.btn_logout)
				.setMessage(R.string.logout_confirm_message)
				.setPositiveButton(R.string.logout_confirm_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
				)
				.setNegativeButton(R.string.btn_logout,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								doLogout();
							}
						}
				);
		builder.show();
	}

	/**
	 * Clears the signed-in account through TTAccountManager and then moves to the login screen via
	 * goToLogin.
	 */
	public void doLogout(){
		TTAccountManager.logoutUser(this);
		goToLogin();
	}
}
