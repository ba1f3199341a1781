/*
 * Builds the vehicle-list request for GetDataResponseHandlerTask and turns its reply into
 * vehicles.
 */
package com.talrolor.network.tasks.getdata;

import android.app.Activity;

import com.lannonia.holders.TTVehicle;
import com.lannonia.network.PostQueryMaker;
import com.lannonia.utils.TTSessionCookieManager;

import java.util.ArrayList;

public class TTGetDataSetup{
	
	public Activity act;
	private static final String getDataPath = "https://tracking.example/GPS/MobileConfigDataServlet?type=load_main_fleet_data";

	public TTGetDataSetup(Activity act) {
		super();
		this.act = act;
	}
	
	public String doGetDataQuery(){
		// Posts to the fixed path with an empty parameter list and the session cookie stored for
		// this activity.
		return PostQueryMaker.makeUnencodedQuery(getDataPath, new ArrayList<>(), TTSessionCookieManager.getSessionCookie(act));
	}

	public ArrayList<TTVehicle> parseData(String response) {
		// A new parser is made for each reply.
		TTGetDataParser parser = new TTGetDataParser(response);
		return parser.parseVehicles();
	}
}
