/*
 * Builds the Retrofit RestApi client for the route server. Each call to createApiManager builds a
 * fresh OkHttp client with 60-second timeouts and two interceptors: one attaches IGSdk.userToken
 * as a Cookie header, and a logging interceptor is set to log nothing. API_BASE_PATH must hold a
 * valid URL before the call, because Retrofit's baseUrl rejects the empty default.
 */
package raltavel.com.igcomponents.network

import com.google.gson.GsonBuilder

import java.io.IOException
import java.util.concurrent.TimeUnit

import raltavel.com.igcomponents.IGSdk

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.jaxb.JaxbConverterFactory

class RestApiManager {

    companion object {
        var API_BASE_PATH: String = ""
    }

    fun createApiManager(): RestApi {
        val builder = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
        // Sends the user token as a cookie when one is set
        builder.addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                // A null or empty token counts as length 0, so the request goes out unchanged.
                return if ((IGSdk.userToken?.length ?: 0) > 0) {
                    println("userToken present")
                    chain.proceed(chain.request().newBuilder().addHeader("Cookie", IGSdk.userToken!!).build())
                } else {
                    chain.proceed(chain.request())
                }
            }
        })

        // Requests carry the session cookie and credentials in their URLs and bodies, so nothing
        // is logged.
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        builder.addInterceptor(httpLoggingInterceptor)
        val gson = GsonBuilder()
            .setLenient()
            .create()
        // Retrofit tries converter factories in the order they were added. JAXB is offered each
        // type first, and Gson handles the rest. Gson is lenient, so slightly malformed JSON still
        // parses.
        return Retrofit.Builder()
            .baseUrl(API_BASE_PATH)
            .client(builder.build())
            .addConverterFactory(JaxbConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(RestApi::class.java)
    }
}
