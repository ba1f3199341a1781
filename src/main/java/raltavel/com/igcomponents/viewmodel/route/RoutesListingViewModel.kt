/*
 * Keeps the saved-routes list and the route currently on display for the route screens. loadRoutes
 * fetches the routes through RouteInteractor, and the result reaches observers of routesData()
 * later via postValue. Point lookups pass straight through to the interactor.
 */
package raltavel.com.igcomponents.viewmodel.route

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import raltavel.com.igcomponents.IGSdk
import raltavel.com.igcomponents.db.RouteInteractor
import raltavel.com.igcomponents.feature.DaggerRoutingComponent
import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.model.IGRoute
import raltavel.com.igcomponents.network.IGCallback
import raltavel.com.igcomponents.utils.SingleLiveEvent

class RoutesListingViewModel : ViewModel(), IRoutesListingViewModel {


    /**
     * Filled only by loadRoutes; postValue lets the interactor's callbacks set it from any thread.
     */
    private val routesData = SingleLiveEvent<List<IGRoute>>()

    private val routeInteractor = RouteInteractor(context = IGSdk.context)

    /**
     * Held only in memory on this ViewModel; null until a route is set.
     */
    var currentRoute: IGRoute? = null

    override fun setRouteOnDisplay(route: IGRoute) {
        currentRoute = route
    }

    override fun getRouteOnDisplay(): IGRoute? {
        return currentRoute
    }

    init {
        // Runs at construction, after the field initializers above.
        DaggerRoutingComponent.builder().build().inject(this)
    }

    override fun routePoints(routeId: String, callback: IGCallback<List<IGPoint>>) {
        // The callback goes straight through; no points are kept here.
        routeInteractor.getRoutePoints(routeId, callback)
    }


    override fun loadRoutes() {

        routeInteractor.getSavedRoues(object : IGCallback<List<IGRoute>> {
            override fun onResult(result: List<IGRoute>) {
                routesData.postValue(result)

            }

            // A failed load gives observers of routesData null.
            override fun onFailure(exception: Throwable) {
                exception.printStackTrace()
                routesData.postValue(null)
            }
        })

    }

    override fun routesData(): LiveData<List<IGRoute>> {
        return routesData
    }


}
