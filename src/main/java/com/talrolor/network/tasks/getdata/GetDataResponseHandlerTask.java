/*
 * Loads the fleet's vehicles in two requests and reports the result through the inherited success
 * and fail calls. run fetches and parses the vehicle list with TTGetDataSetup, then passes that
 * list to TTGetDetailsSetup, whose reply is parsed back into the same list. A null reply or a null
 * parse result at either step ends the run with fail(null).
 */
package com.talrolor.network.tasks.getdata;

import android.app.Activity;
import android.util.Log;

import com.lannonia.holders.TTVehicle;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;
import com.talrolor.network.tasks.getdetailed.TTGetDetailsSetup;

import java.util.ArrayList;

public class GetDataResponseHandlerTask extends ResponseHandlerTask {
	
	protected TTGetDataSetup setup;
	protected TTGetDetailsSetup detailsSetup; 

	public GetDataResponseHandlerTask(Activity act, ResultHandler handler) {
		super(act, handler);
		setup = new TTGetDataSetup(act);
		detailsSetup = new TTGetDetailsSetup(act);
	}

	@Override
	public void run() {
		String response = null;
		try {
			response = setup.doGetDataQuery();
		} catch (IllegalArgumentException e) {
			Log.e("Get Data Error",e.getMessage());
		}
		if (response == null){
			fail(null);
			return;
		}
		// A null list covers an invalid session, a missing vehicles element or a parse error; an
		// empty list means no vehicle was listed, and then the details request is skipped.
		ArrayList<TTVehicle> detailedVehiclesList = setup.parseData(response); 
		if (detailedVehiclesList == null){
			fail(null);
			return;
		}
		if (detailedVehiclesList.size() == 0){
			success(detailedVehiclesList);
			return;
		}
		//loading details
		try{
			response = detailsSetup.doGetDetailsQuery(detailedVehiclesList);
		}catch(IllegalArgumentException e){
			Log.e("Get Data Error",e.getMessage());
		}
		if (response == null){
			fail(null);
			return;
		}
		detailedVehiclesList = detailsSetup.parseData(response, detailedVehiclesList);
		if (detailedVehiclesList == null){
			fail(null);
			return;
		}
		success(detailedVehiclesList);
	}

}
