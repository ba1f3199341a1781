/*
 * Declares the Retrofit endpoints of the route server. Each endpoint is a GET to one servlet, and
 * its type query parameter selects the action: list routes, store a new route, or load a route's
 * points.
 */
package raltavel.com.igcomponents.network

import raltavel.com.igcomponents.model.IGPoint
import raltavel.com.igcomponents.model.IGRoute

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface RestApi {

    @GET("/GPS/RouteServlet?type=load_routes_json")
    fun getSavedRoutes() : Call<List<IGRoute>>

    /**
     * Coordinates are sent as two query strings, lats and lngs. The fixed path already carries an
     * empty routeId parameter.
     */
    @GET("/GPS/RouteServlet?type=new_route&routeId=")
    fun saveNewRoute(@Query("name") routeName:String,@Query("length") routeLengthKm:Float,@Query("lats") lats:String,@Query("lngs") lngs:String) : Call<Void>

    @GET("/GPS/RouteServlet?type=load_route_coordinates")
    fun getRoutePoints(@Query("route_id") routeId:String): Call<List<IGPoint>>
}
