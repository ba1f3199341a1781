/*
 * Keeps one session cookie string in a private SharedPreferences file. A null context or cookie
 * makes setSessionCookie return without writing, so a null cookie never clears the stored one.
 * getSessionCookie returns null for a null context or when nothing has been stored.
 */
package com.lannonia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class TTSessionCookieManager {

    private static String SESSION_COOKIE_STORE = "sescookstore";
    private static String SESSION_COOKIE_KEY = "sescook";

    public static void setSessionCookie(Context c, String cookie) {
        if (c == null) {
            return;
        }

        if (cookie == null) {
            return;
        }

        SharedPreferences prefs = c.getSharedPreferences(SESSION_COOKIE_STORE, Context.MODE_PRIVATE);
        prefs.edit().putString(SESSION_COOKIE_KEY, cookie).commit();
    }

    public static String getSessionCookie(Context c) {
        if (c == null) {
            return null;
        }

        SharedPreferences prefs = c.getSharedPreferences(SESSION_COOKIE_STORE, Context.MODE_PRIVATE);
        return prefs.getString(SESSION_COOKIE_KEY, null);
    }
}
