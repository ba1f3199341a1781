/*
 * Retrofit interface whose methods each map to one GET endpoint, with every argument sent as a
 * string query parameter. Each returns a Call that the caller runs synchronously or
 * asynchronously; the two save/add calls use Call<Object>, so their bodies are parsed into generic
 * objects rather than a typed model.
 */
package com.lannonia.network;

import raltavel.com.igcomponents.model.PlacesImageResponse;
import raltavel.com.igcomponents.model.PoiPolygonsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IGNetworkService {

    @GET("/WebService.svc/web/GetPoiPolygons")
    Call<PoiPolygonsResponse> getPoiPolygons(@Query("Username") String username, @Query("Password") String password);

    /**
     * Polygon points go as two separate strings, Lats and Lngs, so the caller must format both
     * lists in matching order.
     */
    @GET("/WebService.svc/web/SavePoiPolygon")
    Call<Object> savePoiPolygon(@Query("Name") String name, @Query("FillOpacity") String fillOpacity, @Query("FillColor") String fillColor,
                                @Query("ContourColor") String contourColor, @Query("Lats") String lats, @Query("Lngs") String lngs,
                                @Query("ContourWeight") String contourWeight, @Query("ContourOpacity") String contourOpacity);

    @GET("/WebService.svc/web/AddPicture")
    Call<Object> addPicture(@Query("Id") String id, @Query("ImageName") String imageName, @Query("Username") String username,
                            @Query("Date") String date, @Query("Lat") String lat, @Query("Lng") String lng);

    /**
     * Takes no parameters, so the same request is sent on every call.
     */
    @GET("/WebService.svc/web/GetPlacePictures")
    Call<PlacesImageResponse> getPlacePictures();
}
