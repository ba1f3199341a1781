/*
 * A process-wide singleton that runs network tasks on one fixed pool of five threads. getInstance
 * creates the instance and its pool once, and on every call replaces the stored Context with the
 * caller's. Each execute method only submits its task to the shared pool, so at most five tasks
 * run at once and the rest wait in the pool's queue. The Retrofit service is also held statically
 * and built on first request.
 */
package com.lannonia.network;

import android.content.Context;
import android.util.Log;

import com.talrolor.network.tasks.getadress.GetAdressAndElevationResponseHandlerTask;
import com.talrolor.network.tasks.getadress.GetAdressResponseHandlerTask;
import com.talrolor.network.tasks.getadress.GetElevationResponseHandlerTask;
import com.talrolor.network.tasks.getdata.GetDataResponseHandlerTask;
import com.talrolor.network.tasks.getdayreport.GetDayReportResponseHandlerTask;
import com.talrolor.network.tasks.getdetailed.GetDetailsResponseHandlerTask;
import com.talrolor.network.tasks.getdetailedroute.GetRouteResponseHandlerTask;
import com.talrolor.network.tasks.getdirections.GetDirectionsResponseHandlerTask;
import com.talrolor.network.tasks.getmonthreport.GetMonthReportResponseHandlerTask;
import com.talrolor.network.tasks.login.LoginResponseHandlerTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TTApiConnector {

	/**
	 * The number of worker threads; a sixth task waits until a worker is free.
	 */
	private static final int POOL_SIZE = 5;

	/**
	 * Static, so once built it is shared by every caller.
	 */
	private static IGNetworkService igNetworkService;

	private ExecutorService workersPool;

	private Context context;

	/**
	 * Volatile so the unlocked first check in getInstance sees a fully published instance.
	 */
	private static volatile TTApiConnector _instance;

	private class APIThreadsFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable runnable) {
			// A plain thread, taking its default name, priority and daemon status from the thread
			// that creates it.
			return new Thread(runnable);

		}
	}

	private IGNetworkService getIgNetworkService(){
		// Built on the first call with a fixed base URL and a Gson converter; later calls reuse
		// it.
		if(igNetworkService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.github.com")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
             igNetworkService = retrofit.create(IGNetworkService.class);
        }
		return igNetworkService;
	}

	public static TTApiConnector getInstance(Context context) {
		// Double-checked locking: only the first caller takes the lock and builds the instance;
		// later callers only swap the context.
		if (_instance == null){
			synchronized(TTApiConnector.class){
				if(_instance == null){
					_instance = new TTApiConnector();
					// The pool is created before the instance's context is set, so getInstance
					// never returns an instance without a pool.
					_instance.initConnector();
					_instance.context = context;
					Log.d("PCApiConnector Instance", "new Instance");
				} else {
					_instance.context = context;
				}
			}
		} else {
			// Overwritten on every call, so getContext returns the context of the latest caller.
			_instance.context = context;
		}
		return _instance;
	}

	public Context getContext(){
		return context;
	}
	
	private void initConnector() {
		workersPool = Executors.newFixedThreadPool(POOL_SIZE, new APIThreadsFactory());
	}

	public void executeLoginTask(LoginResponseHandlerTask task) {
		// submit returns a Future that is ignored here, so any exception thrown by the task stays
		// inside that Future and is not reported.
		workersPool.submit(task);
	}

	public void executeGetDataTask(GetDataResponseHandlerTask task) {
		workersPool.submit(task);
	}

	public void executeGetDetailsTask(GetDetailsResponseHandlerTask task) {
		workersPool.submit(task);
	}

	public void executeGetDirectionsTask(GetDirectionsResponseHandlerTask task) {
		workersPool.submit(task);
	}

	public void executeGetRouteTask(GetRouteResponseHandlerTask task) {
		workersPool.submit(task);
	}

	public void executeGetAdressTaks(GetAdressResponseHandlerTask task) {
		workersPool.submit(task);
	}

	public void executeGetElevationTaks(GetElevationResponseHandlerTask task) {
		workersPool.submit(task);
	}
	public void executeGetAdressAndElevationTaks(GetAdressAndElevationResponseHandlerTask task) {
		workersPool.submit(task);
	}

	public void executeGetDayReportTaks(GetDayReportResponseHandlerTask task) {
		workersPool.submit(task);
	}
	public void executeGetMonthReportTaks(GetMonthReportResponseHandlerTask task) {
		workersPool.submit(task);
	}


}
