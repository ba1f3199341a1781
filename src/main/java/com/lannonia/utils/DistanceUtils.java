/*
 * Computes the straight distance between two points with Location.distanceTo, which gives metres
 * as a float widened to double. The int overloads take coordinates in millionths of a degree, so
 * 45123456 becomes 45.123456 before the Location-based overload does the work.
 */
package com.lannonia.utils;

import android.location.Location;

public class DistanceUtils {

    public static double getPointsDistance(Location ourLocation, int destinationLatitude, int destinationLongitude) {
        Location locationB = new Location("");
        locationB.setLatitude(destinationLatitude / 1E6);
        locationB.setLongitude(destinationLongitude / 1E6);

        return getPointsDistance(ourLocation, locationB);
    }

    public static double getPointsDistance(int point1Latitude, int point1Longitude, int point2Latitude, int point2Longitude) {
        Location locationA = new Location("");
        locationA.setLatitude(point1Latitude / 1E6);
        locationA.setLongitude(point1Longitude / 1E6);

        Location locationB = new Location("");
        locationB.setLatitude(point2Latitude / 1E6);
        locationB.setLongitude(point2Longitude / 1E6);

        return getPointsDistance(locationA, locationB);
    }

    public static double getPointsDistance(Location point1, Location point2) {
        return point2.distanceTo(point1);
    }
}
