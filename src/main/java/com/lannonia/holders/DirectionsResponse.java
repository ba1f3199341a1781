package com.lannonia.holders;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A driving route: its points from start to end and its distance as display text.
 */
public class DirectionsResponse {

    public ArrayList<LatLng> points;
    /**
     * The distance is kept as display text, not as a number.
     */
    public String distance;

    public DirectionsResponse(ArrayList<LatLng> points, String distance) {
        this.points = points;
        this.distance = distance;
    }
}
