// Stand-in for Google Maps (play-services-maps) Polygon, for this app.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A filled shape on a GoogleMap; it lives in the map's polygon list until removed. */
public final class Polygon {
    private final List<Polygon> owner;
    private final Runnable redraw;
    private final List<LatLng> points;
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;

    public Polygon(PolygonOptions o, List<Polygon> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        points = new ArrayList<>(o.points);
        strokeColor = o.strokeColor;
        strokeWidth = o.strokeWidth;
        fillColor = o.fillColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
