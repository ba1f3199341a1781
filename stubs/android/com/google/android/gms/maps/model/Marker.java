// Stand-in for Google Maps (play-services-maps) Marker, for this app.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a GoogleMap; it lives in the map's marker list until removed. */
public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private final Runnable redraw;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final float rotation;
    private final boolean draggable;

    public Marker(String id, MarkerOptions o, List<Marker> owner, Runnable redraw) {
        this.id = id;
        this.owner = owner;
        this.redraw = redraw;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon != null ? o.icon : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        rotation = o.rotation;
        draggable = o.draggable;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
