/*
 * Drives route navigation by combining compass headings with location updates. start hooks this
 * object into the compass and into the injected LocationCollector. Each location is stored and
 * forwarded to the optional delegate. Once both a location and a next point exist, each compass
 * reading is posted together with the bearing to that point. stop halts both sources.
 */
package raltavel.com.igcomponents.viewmodel.route

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.location.Location
import raltavel.com.igcomponents.IGSdk
import raltavel.com.igcomponents.feature.DaggerRoutingComponent
import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.model.IGRoute
import raltavel.com.igcomponents.service.Compass
import raltavel.com.igcomponents.service.IGLocationUpdateListener
import raltavel.com.igcomponents.service.LocationCollector
import javax.inject.Inject

class RouteNavigatorViewModel : ViewModel(), IRouteNavigatorViewModel, Compass.CompassListener, IGLocationUpdateListener {

    /**
     * Null until the first point arrives, so earlier compass readings post nothing.
     */
    private var location: IGPoint? = null
    private val compass: Compass
    @Inject
    lateinit var locationCollector: LocationCollector
    private var nextPoint: IGPoint? = null
    private val azimuthData: MutableLiveData<AzimuthUpdate>

    private var userLocationDelegate: UserLocationUpdateDelegate? = null
    private var currentRoute: IGRoute? = null

    init {
        compass = Compass(IGSdk.context)
        azimuthData = MutableLiveData()
        DaggerRoutingComponent.builder().build().inject(this)
    }

    override fun setUserLocationDelegate(delegate: UserLocationUpdateDelegate?) {
        this.userLocationDelegate = delegate
    }

    override fun azimuthData(): LiveData<AzimuthUpdate> {
        return azimuthData
    }

    override fun onNewPoint(location: IGPoint) {
        this.location = location
        this.userLocationDelegate?.onUserLocationUpdated(location)
    }

    override fun start() {
        this.compass.start()
        this.compass.setListener(this)
        // Replaces whatever listener the collector had; stop does not restore or clear it.
        this.locationCollector.locationUpdateListener = this
        this.locationCollector.start()
    }

    override fun stop() {
        this.compass.stop()
        this.compass.setListener(null)
        this.locationCollector.stop()
    }

    override fun setNextPoint(nextPoint: IGPoint) {
        this.nextPoint = nextPoint
    }

    override fun onNewAzimuth(azimuth: Float) {
        // Example: at (0, 0) with next point (0, 1), bearingTo gives about 90, in degrees east of
        // true north.
        if (this.location != null && nextPoint != null) {
            val l1 = Location("")
            l1.latitude = this.location!!.lat
            l1.longitude = this.location!!.lng

            val l2 = Location("")
            l2.latitude = nextPoint!!.lat
            l2.longitude = nextPoint!!.lng

            val bearingTo = l1.bearingTo(l2)

            val update = AzimuthUpdate()
            update.azimuth = azimuth
            update.azimuthToNextPoint = bearingTo
            // Only the latest update is kept if several are posted before the main thread runs.
            this.azimuthData.postValue(update)
        }
    }

    override fun setCurrentRoute(route: IGRoute) {
        this.currentRoute = route
    }
}
