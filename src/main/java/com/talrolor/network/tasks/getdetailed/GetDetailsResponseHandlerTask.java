/*
 * Runs one detail refresh for a list of vehicles. An empty list succeeds at once with a new empty
 * list. Otherwise TTGetDetailsSetup sends the query and parses the reply, and a null reply or a
 * null parse result ends in fail(null).
 */
package com.talrolor.network.tasks.getdetailed;

import android.app.Activity;
import android.util.Log;

import com.lannonia.holders.TTVehicle;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;

import java.util.ArrayList;

public class GetDetailsResponseHandlerTask extends ResponseHandlerTask
{
	protected TTGetDetailsSetup		setup;
	protected ArrayList<TTVehicle>	vehicles;


	public GetDetailsResponseHandlerTask(Activity act,
			ResultHandler rh, ArrayList<TTVehicle> vehicles)
	{
		super(act, rh);
		
		setup = new TTGetDetailsSetup(act);
		this.vehicles = vehicles;
	}

	@Override
	public void run()
	{
		if (vehicles.size() == 0)
		{
			success(new ArrayList<TTVehicle>());
			return;
		}
		
		String response = null;
		
		try
		{
			response = setup.doGetDetailsQuery(vehicles);
		}
		catch (IllegalArgumentException e)
		{
			// An IllegalArgumentException is only logged, so response stays null and the check
			// below turns it into a failure.
			Log.e("Get Data Error", e.getMessage());
		}
		
		if (response == null)
		{
			fail(null);
			return;
		}
		
		ArrayList<TTVehicle> result = setup.parseData(response, vehicles);
		if (result == null)
		{
			fail(null);
			return;
		}
		
		success(result);
	}
}
