/*
 * Contract for navigating a route: azimuth LiveData, an optional location delegate, start and
 * stop, the current route and the next target point.
 */
package raltavel.com.igcomponents.viewmodel.route

import android.arch.lifecycle.LiveData
import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.model.IGRoute

interface IRouteNavigatorViewModel {
    fun azimuthData(): LiveData<AzimuthUpdate>
    fun setUserLocationDelegate(delegate: UserLocationUpdateDelegate?)
    fun start()
    fun stop()
    fun setCurrentRoute(route: IGRoute)
    fun setNextPoint(nextPoint: IGPoint)
}
