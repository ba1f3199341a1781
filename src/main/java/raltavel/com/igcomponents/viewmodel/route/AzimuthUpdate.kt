/*
 * Value pair posted by RouteNavigatorViewModel: compass azimuth and bearing to the next point.
 */
package raltavel.com.igcomponents.viewmodel.route

class AzimuthUpdate {
    var azimuth: Float = 0f
    var azimuthToNextPoint: Float = 0f
}
