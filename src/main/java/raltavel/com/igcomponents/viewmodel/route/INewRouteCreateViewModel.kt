/*
 * Contract for recording a new route: a LiveData stream of points, starting and pausing tracking,
 * a track-me flag, and reading saved points or finishing the route through IGCallback.
 */
package raltavel.com.igcomponents.viewmodel.route

import android.arch.lifecycle.LiveData
import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.model.IGRoute
import raltavel.com.igcomponents.network.IGCallback

interface INewRouteCreateViewModel {
    fun newRoutePointFound(): LiveData<IGPoint>
    fun startTrackRoute()
    fun pauseTrackRoute()
    fun isRouteStarted(): Boolean
    fun setTrackMeEnabled(trackMeOn: Boolean)
    fun isTrackMeEnabled(): Boolean
    fun getSavedRoutePoints(callback: IGCallback<List<IGPoint>>)
    fun finishRoute(route: IGRoute, callback: IGCallback<Boolean>)
}
