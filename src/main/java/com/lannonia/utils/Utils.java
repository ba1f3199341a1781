/*
 * Small Android helpers: a per-install device id kept in private shared preferences, a
 * blank-string test, drawing an unattached view into a bitmap, and closing the soft keyboard. The
 * methods share no state except the preferences store that getUniqueID reads and writes.
 */
package com.lannonia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

public class Utils {

    /**
     * These two names are the preferences file and key that hold the id, and changing either makes
     * every device create a new id.
     */
    private static String DEVICE_STORE = "TTdevice";
    private static String DEVICE_ID_KEY = "uuid";

    /**
     * The id the server registers this device under: made once, then kept in the preferences.
     */
    public static String getUniqueID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_STORE, Context.MODE_PRIVATE);
        String id = prefs.getString(DEVICE_ID_KEY, null);
        // Only on the first call is a random UUID made. It is written with commit(), which blocks
        // until it is stored, so later calls read the same id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }

    public static boolean isEmpty(String text) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return text == null || text.trim().length() == 0;
    }

    /**
     * Draws a detached view into a new bitmap of its measured size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        // UNSPECIFIED lets the view choose its own size, since no parent limits it. The layout
        // call then places it at the origin with that size, which draw needs.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token is used, which still identifies the
        // activity's window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
