/*
 * Records a new route: broadcasts from IGLocationTrackerJob carry points that are republished
 * through LiveData, while stored points are read and saved through RouteInteractor on the disk
 * executor. The receiver is registered by startTrackRoute and kept across pauseTrackRoute.
 * finishRoute unregisters it, saves the route with its stored points and clears those points on
 * success. The track-me flag is only stored here.
 */
package raltavel.com.igcomponents.viewmodel.route

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import raltavel.com.igcomponents.IGSdk
import raltavel.com.igcomponents.db.RouteInteractor
import raltavel.com.igcomponents.feature.DaggerRoutingComponent
import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.model.IGRoute
import raltavel.com.igcomponents.network.IGCallback
import raltavel.com.igcomponents.service.IGExecutor
import raltavel.com.igcomponents.service.IGLocationTrackerJob

class NewRouteCreatorViewModel : ViewModel(), INewRouteCreateViewModel {

    /**
     * postValue lets points arrive from any thread; values posted before the main thread runs
     * collapse to the latest one.
     */
    private val newRoutePointFound: MutableLiveData<IGPoint> = MutableLiveData()
    /**
     * Null means no receiver is registered; startTrackRoute and finishRoute both check this before
     * registering or unregistering.
     */
    private var receiver: BroadcastReceiver? = null
    private var routePointsInteractor: RouteInteractor
    private var trackMeOn: Boolean = true

    init {
        routePointsInteractor = RouteInteractor(IGSdk.context)
        DaggerRoutingComponent.builder().build().inject(this)
    }

    /**
     * Returns the same instance as newRoutePointFound(), exposed with its mutable type.
     */
    fun getNewRoutePointFound():(MutableLiveData<IGPoint>){
        return newRoutePointFound
    }

    private fun createBroadcastReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Intents without extras or without a location parcel are ignored.
                val extras = intent?.extras
                val point = if (extras != null) extras.getParcelable<IGPoint>("location") else null
                if (point != null) {
                    handlePoint(point)
                }
            }
        }
    }

    override fun newRoutePointFound(): LiveData<IGPoint> {
        return newRoutePointFound
    }

    fun handlePoint(location: IGPoint) {
        newRoutePointFound.postValue(location)
    }

    /**
     * The receiver is registered once, on the first start after creation or a finished route;
     * starting again after a pause keeps it.
     */
    override fun startTrackRoute() {
        if (this.receiver == null) {
            this.receiver = createBroadcastReceiver()
            val filter = IntentFilter(IGLocationTrackerJob.TAG)
            IGSdk.context.registerReceiver(receiver, filter)
        }


        // Runs on every start, including a resume after a pause.
        IGLocationTrackerJob.rescheduleJob()
    }

    override fun getSavedRoutePoints(callback: IGCallback<List<IGPoint>>) {
        // Reads on the disk executor and hands the list to the UI executor, so the callback runs
        // there.
        IGExecutor.diskExecutor.execute(object : Runnable {
            override fun run() {
                val list = routePointsInteractor.currentRouteRoutePoints
                IGExecutor.uiExecutor.post(object : Runnable {
                    override fun run() {
                        callback.onResult(list)
                    }
                })
            }
        })
    }

    override fun pauseTrackRoute() {
        // Only the job stops; the receiver stays registered for the next start.
        IGLocationTrackerJob.stopJob()
    }

    override fun isRouteStarted(): Boolean {
        // Reflects the job's state, not whether the receiver is registered.
        return IGLocationTrackerJob.isRunning()
    }

    override fun setTrackMeEnabled(trackMeOn: Boolean) {
        this.trackMeOn = trackMeOn
    }

    override fun isTrackMeEnabled(): Boolean {
        return trackMeOn
    }

    override fun finishRoute(route: IGRoute, callback: IGCallback<Boolean>) {
        // Unregistering first stops new points arriving while the route is saved; the tracking job
        // itself is not stopped here.
        if (this.receiver != null) {
            IGSdk.context.unregisterReceiver(receiver)
            this.receiver = null
        }

        IGExecutor.diskExecutor.execute(object : Runnable {
            override fun run() {
                // The route's points are replaced by the stored ones, read on the disk executor.
                route.points = routePointsInteractor.currentRouteRoutePoints
                routePointsInteractor.saveNewRoute(route, object : IGCallback<Boolean> {
                    override fun onResult(result: Boolean) {
                        if (result) {
                            IGExecutor.diskExecutor.execute(object : Runnable {
                                override fun run() {
                                    routePointsInteractor.removeAllRoutePoints()
                                }
                            })
                            // Reports success without waiting for the removal task; unlike
                            // getSavedRoutePoints, the callback is not moved to the UI executor.
                            callback.onResult(true)
                        } else {
                            // A false result becomes a failure carrying a plain Exception.
                            callback.onFailure(Exception())
                        }
                    }

                    override fun onFailure(exception: Throwable) {
                        exception.printStackTrace()
                        callback.onFailure(exception)
                    }
                })
            }
        })
    }

}
