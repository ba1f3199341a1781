package com.lannonia.network;

import raltavel.com.igcomponents.model.PoiPolygonsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IGNetworkService {

    @GET("/WebService.svc/web/GetPoiPolygons?Username={username}&Password={password}")
    Call<PoiPolygonsResponse> getPoiPolygons(@Path("username") String username, @Path("password") String password);
}
