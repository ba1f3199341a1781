/*
 * Turns GPS updates from the Android LocationManager into IGPoints and hands each one to
 * locationUpdateListener. The LocationManager is injected in init, so it is set before start or
 * stop can be called. start registers a satellite status callback on API 24 and up and asks for
 * GPS updates with no minimum time or distance; stop removes both. The latest satellite count is
 * kept in currentSatelitesCount and copied into each point.
 */
package raltavel.com.igcomponents.service

import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle

import raltavel.com.igcomponents.feature.DaggerRoutingComponent
import raltavel.com.igcomponents.model.IGPoint

import java.util.Date

import javax.inject.Inject

class LocationCollector : LocationListener {

    var locationUpdateListener : IGLocationUpdateListener? = null

    @Inject lateinit var locationManager: LocationManager

    init {
        DaggerRoutingComponent.builder().build().inject(this)
    }

    var currentSatelitesCount:Int = 0

    override fun onLocationChanged(location: Location?) {
        if (location == null)
            return

        if (location != null) {
            // The date is the current wall-clock time, not the Location's own timestamp. The
            // satellite count is whatever the GNSS callback last reported, 0 until it first fires.
            val point:IGPoint =IGPoint(location.latitude,location.longitude,location.altitude,Date().time,currentSatelitesCount,location.speed,location.bearing)
            locationUpdateListener?.onNewPoint(point)
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        println("onStatusChanged")
    }

    override fun onProviderEnabled(provider: String) {
        println("onProviderEnabled $provider")
    }

    override fun onProviderDisabled(provider: String) {
        println("onProviderDisabled $provider")
    }

    /**
     * One status callback per collector, so repeated starts register it only once.
     */
    private val gnssStatusCallback by lazy {
        object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus?) {
                // getSatelliteCount counts every satellite in the status, not only those used in
                // the fix.
                currentSatelitesCount = status!!.getSatelliteCount()
            }
        }
    }

    fun start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.registerGnssStatusCallback(gnssStatusCallback)
        }

        // A minimum time of 0 and a minimum distance of 0 ask for every fix the provider produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this)
    }

    fun stop() {
            // Removes the location updates and the satellite callback.
            locationManager.removeUpdates(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback)
            }
    }
}
