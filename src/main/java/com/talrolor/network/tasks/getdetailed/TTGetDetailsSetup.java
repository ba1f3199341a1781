/*
 * Builds the vehicle detail request and wraps TTGetDetailsParser. Each vehicle adds one vehicleId
 * parameter to the fixed servlet path. The query goes to PostQueryMaker.makeUnencodedQuery with an
 * empty parameter list and the activity's session cookie.
 */
package com.talrolor.network.tasks.getdetailed;

import android.app.Activity;

import com.lannonia.holders.TTVehicle;
import com.lannonia.network.PostQueryMaker;
import com.lannonia.utils.TTSessionCookieManager;

import java.util.ArrayList;

public class TTGetDetailsSetup
{
	public Activity		act;
	
	private final static	String		getDetailsPath	=
		"https://fleet-service.example/GPS/OnlineServlet?type=1";

		
	public TTGetDetailsSetup(Activity act)
	{
		this.act = act;
	}
	
	public String doGetDetailsQuery(ArrayList<TTVehicle> vehicles)
	{
		StringBuilder query = new StringBuilder(getDetailsPath);
		
		for (TTVehicle v : vehicles)
		{
			// Ids 7 and 9 give a query ending in &vehicleId=7&vehicleId=9.
			query.append("&vehicleId=");
			query.append(v.id);
		}
		
		return PostQueryMaker.makeUnencodedQuery(query.toString(), new ArrayList<>(),
				TTSessionCookieManager.getSessionCookie(act));
	}
	
	public ArrayList<TTVehicle> parseData(String data, ArrayList<TTVehicle> currentTrucks)
	{
		TTGetDetailsParser parser = new TTGetDetailsParser(data);
		return parser.parseVehicles(currentTrucks);
	}
}
