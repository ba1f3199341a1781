// Stand-in for Google Maps (play-services-maps): the map view of SupportMapFragment, for this app.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/** Draws polygons, polylines, markers and the info window; taps, long presses and drags act on the map. */
final class MapSurface extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private Marker dragged;

    MapSurface(Context context, final GoogleMap map) {
        super(context);
        this.map = map;
        // Only taps, long presses and one-finger scrolls are handled here; there is no pinch zoom,
        // rotation or tilt gesture as in Google Maps.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null) map.performMarkerClick(marker);
                else map.performMapClick(map.fromScreen(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.isDraggable()) dragged = marker;
                else map.performMapLongClick(map.fromScreen(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                map.animateCamera(CameraUpdateFactory.newLatLng(map.fromScreen(getWidth() / 2f + dx, getHeight() / 2f + dy)));
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A dragged marker moves only when the finger lifts, in one step, whereas Google Maps
        // moves it with the finger and reports each move.
        if (dragged != null && e.getActionMasked() == MotionEvent.ACTION_UP) {
            map.performMarkerDrag(dragged, map.fromScreen(e.getX(), e.getY()));
            dragged = null;
            return true;
        }
        return gestures.onTouchEvent(e);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && !map.loaded) {
            map.loaded = true;
            post(map::performMapLoaded);
        }
    }

    private Marker markerAt(float x, float y) {
        List<Marker> markers = map.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            Bitmap icon = m.getIcon().getBitmap(getResources());
            PointF p = map.toScreen(m.getPosition());
            float left = p.x - m.getAnchorU() * icon.getWidth();
            float top = p.y - m.getAnchorV() * icon.getHeight();
            if (x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight()) return m;
        }
        return null;
    }

    private Path path(List<LatLng> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = map.toScreen(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.getMapType();
        // No map tiles are drawn here; each map type is only a flat background colour.
        canvas.drawColor(type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID ? 0xff3b4f3a
                : type == GoogleMap.MAP_TYPE_TERRAIN ? 0xffdfe8cf : 0xffeeeae2);
        for (Polygon polygon : map.getPolygons()) {
            Path path = path(polygon.getPoints());
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.getStrokeWidth());
            paint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.getPolylines()) {
            if (!line.isVisible()) continue;
            paint.setStrokeWidth(line.getWidth());
            paint.setColor(line.getColor());
            canvas.drawPath(path(line.getPoints()), paint);
        }
        for (Marker m : map.getMarkers()) {
            Bitmap icon = m.getIcon().getBitmap(getResources());
            PointF p = map.toScreen(m.getPosition());
            canvas.save();
            canvas.rotate(m.getRotation(), p.x, p.y);
            canvas.drawBitmap(icon, p.x - m.getAnchorU() * icon.getWidth(), p.y - m.getAnchorV() * icon.getHeight(), null);
            canvas.restore();
        }
        View window = map.getShownInfoWindow();
        if (window != null) {
            Marker m = map.getInfoWindowMarker();
            window.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            PointF p = map.toScreen(m.getPosition());
            float top = p.y - m.getAnchorV() * m.getIcon().getBitmap(getResources()).getHeight();
            canvas.save();
            canvas.translate(p.x - window.getMeasuredWidth() / 2f, top - window.getMeasuredHeight());
            window.draw(canvas);
            canvas.restore();
        }
    }
}
