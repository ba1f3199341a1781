// Stand-in for Google Maps (play-services-maps) Polyline, for this app.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a GoogleMap; it lives in the map's polyline list until removed. */
public final class Polyline {
    private final List<Polyline> owner;
    private final Runnable redraw;
    private List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean visible;

    public Polyline(PolylineOptions o, List<Polyline> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        points = new ArrayList<>(o.points);
        color = o.color;
        width = o.width;
        visible = o.visible;
    }

    /** A copy: changes reach the line only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        redraw.run();
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
