package raltavel.com.igcomponents.viewmodel.route

/**
 * Both angles default to 0 until set.
 */
class AzimuthUpdate {
    var azimuth: Float = 0.toFloat()
    var azimuthToNextPoint: Float = 0.toFloat()
}
