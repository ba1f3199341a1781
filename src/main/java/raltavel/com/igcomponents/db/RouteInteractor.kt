package raltavel.com.igcomponents.db

import android.arch.persistence.room.Room
import android.content.Context
import android.location.Location
import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.model.IGRoute
import raltavel.com.igcomponents.network.IGCallback
import raltavel.com.igcomponents.network.RestApiManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The points of the route being recorded (local database, call off the main thread) and the saved
 * routes (server; callbacks arrive on the main thread).
 */
class RouteInteractor(context: Context) {

    companion object {
        /**
         * Every new interactor overwrites this, but the lazy database is built with whichever
         * context was set before its first use.
         */
        private lateinit var appContext: Context
        // One database for every interactor: the tracking job makes a new one on each run.
        private val database: IGComponentsDatabase by lazy {
            Room.databaseBuilder(appContext, IGComponentsDatabase::class.java, "ig_components.db").build()
        }
    }

    init {
        appContext = context.applicationContext
    }

    fun addPointToCurrentRoute(point: IGPoint) {
        database.pointsDao().addPoint(point)
    }

    /**
     * Sorted by date here, so the order in which points were stored does not matter.
     */
    val currentRouteRoutePoints: List<IGPoint>
        get() = database.pointsDao().fetchRoutePoints().sortedBy { it.date }

    fun removeAllRoutePoints() {
        database.pointsDao().deleteRoutePoints()
    }

    /**
     * Sends the route's points and its length in km (sum of the distances between consecutive
     * points); the result is whether the server accepted it.
     */
    fun saveNewRoute(route: IGRoute, callback: IGCallback<Boolean>) {
        // Fewer than two points gives 0 km; each step adds the distance between two consecutive
        // points as computed by distanceBetween.
        var metres = 0f
        val distance = FloatArray(1)
        for (i in 1 until route.points.size) {
            val a = route.points[i - 1]
            val b = route.points[i]
            Location.distanceBetween(a.lat, a.lng, b.lat, b.lng, distance)
            metres += distance[0]
        }
        // lats and lngs are parallel lists: point i is the i-th entry in each.
        val lats = route.points.joinToString(",") { it.lat.toString() }
        val lngs = route.points.joinToString(",") { it.lng.toString() }
        // metres / 1000 sends km as a float; for example, 2500 m is sent as 2.5.
        RestApiManager().createApiManager().saveNewRoute(route.name, metres / 1000, lats, lngs).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // HTTP error codes reach onResult as false; onFailure is only for calls that never
                // got a response.
                callback.onResult(response.isSuccessful)
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                callback.onFailure(t)
            }
        })
    }

    fun getSavedRoues(callback: IGCallback<List<IGRoute>>) {
        RestApiManager().createApiManager().getSavedRoutes().enqueue(object : Callback<List<IGRoute>> {
            override fun onResponse(call: Call<List<IGRoute>>, response: Response<List<IGRoute>>) {
                // A missing body becomes an empty list, so an error reply looks the same as having
                // no saved routes.
                callback.onResult(response.body() ?: emptyList())
            }

            override fun onFailure(call: Call<List<IGRoute>>, t: Throwable) {
                callback.onFailure(t)
            }
        })
    }

    fun getRoutePoints(routeId: String, callback: IGCallback<List<IGPoint>>) {
        RestApiManager().createApiManager().getRoutePoints(routeId).enqueue(object : Callback<List<IGPoint>> {
            override fun onResponse(call: Call<List<IGPoint>>, response: Response<List<IGPoint>>) {
                callback.onResult(response.body() ?: emptyList())
            }

            override fun onFailure(call: Call<List<IGPoint>>, t: Throwable) {
                callback.onFailure(t)
            }
        })
    }
}
