package com.lannonia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import raltavel.com.igcomponents.IGSdk;

public class TTAccountManager {

    private static String ACCOUNT_STORE = "TTuserstore";
    private static String ACCOUNT_USER_KEY = "TTuser";
    private static String ACCOUNT_PASSWORD_KEY = "TTpassword";

    public static void setUser(Context c, String user, String pass) {
        if (c == null) {
            throw new NullPointerException("Provided Context is null");
        }

        if ((user == null) || (pass == null)) {
            throw new NullPointerException("Provided Credentials are not valid");
        }

        IGSdk.config.setCurrentUserName(user);
        IGSdk.config.setCurrentPassword(pass);

        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE);
        prefs.edit().putString(ACCOUNT_USER_KEY, user).putString(ACCOUNT_PASSWORD_KEY, pass).commit();
    }

    public static String getUsername(Context c) {
        if (c == null) {
            throw new NullPointerException("Provided Context is null");
        }

        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE);
        return prefs.getString(ACCOUNT_USER_KEY, null);
    }

    public static String getPassword(Context c) {
        if (c == null) {
            throw new NullPointerException("Provided Context is null");
        }

        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE);
        return prefs.getString(ACCOUNT_PASSWORD_KEY, null);
    }

    public static void logoutUser(Context c) {
        if (c == null) {
            throw new NullPointerException("Provided Context is null");
        }
        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE);
        prefs.edit().remove(ACCOUNT_USER_KEY).remove(ACCOUNT_PASSWORD_KEY).commit();
    }
}
