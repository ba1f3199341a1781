/*
 * Callback that receives each updated user location as an IGPoint.
 */
package raltavel.com.igcomponents.viewmodel.route

import raltavel.com.igcomponents.model.IGPoint

interface UserLocationUpdateDelegate {
    fun onUserLocationUpdated(point: IGPoint)
}
