/*
 * Contract for a route list screen: loading routes into LiveData, tracking the route on display,
 * and fetching a route's points by id through a callback.
 */
package raltavel.com.igcomponents.viewmodel.route

import android.arch.lifecycle.LiveData
import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.model.IGRoute
import raltavel.com.igcomponents.network.IGCallback

interface IRoutesListingViewModel {
    fun loadRoutes()
    fun routesData(): LiveData<List<IGRoute>>
    fun setRouteOnDisplay(route: IGRoute)
    fun routePoints(routeId: String, callback: IGCallback<List<IGPoint>>)
    fun getRouteOnDisplay(): IGRoute?
}
