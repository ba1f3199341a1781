// Stand-in for Google Maps (play-services-maps) BitmapDescriptor, for this app.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** A marker image: a bitmap, a drawable resource (decoded when first drawn) or a coloured pin. */
public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The image to draw; a resource is decoded with the map view's resources. */
    public Bitmap getBitmap(Resources res) {
        if (bitmap == null && resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(res, resourceId);
        }
        // A plain hue-coloured circle, where Google Maps draws its pin shape.
        if (bitmap == null) {
            int size = (int) (24 * res.getDisplayMetrics().density);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
            new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f - 1, paint);
        }
        return bitmap;
    }
}
