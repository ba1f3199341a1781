/*
 * Backs a region drawing screen by forwarding live locations from the injected LocationCollector
 * into userLocationUpdate. It also sends a finished polygon to the network service and reports the
 * outcome through regionSaveData. The three mode flags are written only through their setters and
 * are read from outside. The collector is injected by Dagger in init, so it is set before any
 * method runs.
 */
package raltavel.com.igcomponents.viewmodel.region

import android.arch.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import raltavel.com.igcomponents.feature.DaggerRoutingComponent
import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.network.ApiConnector
import raltavel.com.igcomponents.service.IGLocationUpdateListener
import raltavel.com.igcomponents.service.LocationCollector
import raltavel.com.igcomponents.viewmodel.Property
import javax.inject.Inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class RegionCreateViewModel : ViewModel() {
    @Inject
    lateinit var locationCollector: LocationCollector

    var isAutoModeEnabled: Boolean = false
        private set
    var isInNewRegionCreateMode: Boolean = false
        private set
    var isInNewRegionCreateModePaused: Boolean = false
        private set

    /**
     * Receives each collected point while auto mode is on.
     */
    val userLocationUpdate = Property<IGPoint>()
    /**
     * Gets null on a successful save and an error otherwise; no Boolean value is ever posted.
     */
    val regionSaveData = Property<Boolean>()

    var mapModeTerrain: Boolean = true


    init {
        DaggerRoutingComponent.builder().build().inject(this)
    }

    fun setNewRegionCreateMode(on: Boolean) {
        this.isInNewRegionCreateMode = on
    }

    fun setNewRegionCreateModePaused(on: Boolean) {
        this.isInNewRegionCreateModePaused = on
    }

    /**
     * Holds the listener the collector had when auto mode was enabled, and it is restored on
     * disable. It is null before the first enable, so disabling first clears the collector's
     * listener.
     */
    private var viewListener: IGLocationUpdateListener? = null

    /**
     * Enabling forwards each point to the view's own listener and to userLocationUpdate;
     * disabling gives the collector back to the view's listener, which keeps getting points.
     */
    fun setAutoModeEnabled(autoModeEnabled: Boolean) {
        isAutoModeEnabled = autoModeEnabled
        if (isAutoModeEnabled) {
            viewListener = locationCollector.locationUpdateListener
            locationCollector.locationUpdateListener = object : IGLocationUpdateListener {
                override fun onNewPoint(location: IGPoint) {
                    viewListener?.onNewPoint(location)
                    userLocationUpdate.post(location)
                }
            }
            // start is called only on enable; disabling does not stop the collector.
            locationCollector.start()
        } else {
            locationCollector.locationUpdateListener = viewListener
        }
    }

    fun saveRegion(name: String, pointsList: List<LatLng>) {
        val lats = StringBuilder()
        val lons = StringBuilder()
        // Joins the coordinates with commas and no trailing comma: points (1.0, 2.0) and (3.0,
        // 4.0) give lats "1.0,3.0" and lons "2.0,4.0". An empty list gives two empty strings, and
        // the request is still sent.
        for (i in pointsList.indices) {
            val latLng = pointsList[i]
            if (i < pointsList.size - 1) {
                lats.append(latLng.latitude.toString() + ",")
                lons.append(latLng.longitude.toString() + ",")
            } else {
                lats.append(latLng.latitude.toString())
                lons.append(latLng.longitude.toString())
            }
        }

        // Latitudes and longitudes go as separate comma strings whose positions line up; the other
        // literal arguments are fixed.
        ApiConnector.igNetworkService.savePoiPolygon(name, "0.5", "FFFFFF", "000000", lats.toString(), lons.toString(), "0", "0").enqueue(object : Callback<Any> {
            // A successful response is posted as a null value, so subscribers get the no-argument
            // onChange; an error status reaches onError.
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful)
                    regionSaveData.post(null)
                else
                    regionSaveData.postError(HttpException(response))
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                regionSaveData.postError(t)
            }
        })
    }
}
