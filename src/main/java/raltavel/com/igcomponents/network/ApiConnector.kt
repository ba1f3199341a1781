/*
 * Makes the network calls for regions and for Places lookups, and delivers every outcome to a
 * two-method Callback posted on IGExecutor.uiExecutor. Regions go through a lazily built Retrofit
 * service. Places requests go through getJson on one shared OkHttpClient, which runs a parse
 * function supplied by the caller on the response body. Non-2xx statuses and parse exceptions
 * become onError calls instead of being thrown.
 */
package raltavel.com.igcomponents.network

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lannonia.network.IGNetworkService
import okhttp3.OkHttpClient
import okhttp3.Request
import raltavel.com.igcomponents.IGSdk
import raltavel.com.igcomponents.model.PlacesAutoCompleteResult
import raltavel.com.igcomponents.model.PoiPolygonsResponse
import raltavel.com.igcomponents.service.IGExecutor
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.net.URLEncoder

/**
 * Regions and pictures through IGNetworkService (same server as RestApiManager, with the session
 * cookie), address search through the Google Places web service. Callbacks run on the main thread.
 */
class ApiConnector {

    interface Callback {
        fun onResult(obj: Any?)
        fun onError(err: Any?)
    }

    companion object {
        @JvmStatic
        val igNetworkService: IGNetworkService by lazy {
            Retrofit.Builder()
                .baseUrl(RestApiManager.API_BASE_PATH)
                .client(OkHttpClient.Builder().addInterceptor { chain ->
                    val token = IGSdk.userToken
                    // With a null or empty token the request goes out unchanged, with no Cookie
                    // header.
                    chain.proceed(if (token.isNullOrEmpty()) chain.request() else chain.request().newBuilder().addHeader("Cookie", token).build())
                }.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IGNetworkService::class.java)
        }

        /**
         * One client serves every Places call, so they share its connection pool.
         */
        private val httpClient by lazy { OkHttpClient() }
    }

    /**
     * The current user's regions; an HTTP error or an empty body goes to onError.
     */
    fun getRegions(callback: Callback) {
        igNetworkService.getPoiPolygons(IGSdk.config.currentUserName, IGSdk.config.currentPassword).enqueue(object : retrofit2.Callback<PoiPolygonsResponse> {
            override fun onResponse(call: Call<PoiPolygonsResponse>, response: Response<PoiPolygonsResponse>) {
                val body = response.body()
                // A 2xx response with a null body still goes to onError, with the Response itself
                // passed as err.
                IGExecutor.uiExecutor.post { if (response.isSuccessful && body != null) callback.onResult(body) else callback.onError(response) }
            }

            override fun onFailure(call: Call<PoiPolygonsResponse>, t: Throwable) {
                IGExecutor.uiExecutor.post { callback.onError(t) }
            }
        })
    }

    fun autocopleteQueryAddress(context: Context, callback: Callback, input: String) {
        // The input is URL-encoded as UTF-8, so spaces become + and an & cannot break the query.
        // The object delivered is a PlacesAutoCompleteResult.
        getJson("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(input, "UTF-8") + "&key=YOUR_API_KEY", callback) {
            Gson().fromJson(it, PlacesAutoCompleteResult::class.java)
        }
    }

    /**
     * The place's position as a LatLng.
     */
    fun loadPlace(context: Context, callback: Callback, placeId: String) {
        getJson("https://maps.googleapis.com/maps/api/place/details/json?placeid=" + URLEncoder.encode(placeId, "UTF-8") + "&key=YOUR_API_KEY", callback) {
            // Follows result, then geometry, then location. A missing level raises an exception,
            // which getJson turns into onError.
            val location = JsonParser.parseString(it).asJsonObject.getAsJsonObject("result").getAsJsonObject("geometry").getAsJsonObject("location")
            LatLng(location.get("lat").asDouble, location.get("lng").asDouble)
        }
    }

    /**
     * parse runs on OkHttp's background callback thread, so parsing stays off the main thread;
     * only the posted callback runs on uiExecutor.
     */
    private fun getJson(url: String, callback: Callback, parse: (String) -> Any?) {
        httpClient.newCall(Request.Builder().url(url).build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                IGExecutor.uiExecutor.post { callback.onError(e) }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                try {
                    // use closes the response even when parse throws. A non-2xx status becomes an
                    // IOException such as "HTTP 403" and, like a null body, lands in the catch
                    // below.
                    val result = response.use { if (it.isSuccessful) parse(it.body()!!.string()) else throw IOException("HTTP " + it.code()) }
                    // result is fixed before posting, so the callback receives whatever parse
                    // returned, null included.
                    IGExecutor.uiExecutor.post { callback.onResult(result) }
                } catch (e: Exception) {
                    IGExecutor.uiExecutor.post { callback.onError(e) }
                }
            }
        })
    }
}
