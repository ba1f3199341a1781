// Stand-in for Google Maps (play-services-maps) CameraUpdateFactory, for this app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((c, w, h) -> position);
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padded map. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // Before the view's first layout this fits a 256-pixel map, unlike Google Maps, which
        // throws IllegalStateException.
        return new CameraUpdate((c, w, h) -> {
            double west = GoogleMap.worldX(bounds.southwest.longitude, 0);
            double east = GoogleMap.worldX(bounds.northeast.longitude, 0);
            double north = GoogleMap.worldY(bounds.northeast.latitude, 0);
            double south = GoogleMap.worldY(bounds.southwest.latitude, 0);
            double zoom = Math.min(Math.log(Math.max(1, w - 2 * padding) / (east - west)),
                    Math.log(Math.max(1, h - 2 * padding) / (south - north))) / Math.log(2);
            LatLng center = GoogleMap.fromWorld((west + east) / 2, (north + south) / 2, 0);
            return new CameraPosition(center, (float) Math.min(zoom, GoogleMap.MAX_ZOOM), 0f, 0f);
        });
    }
}
