/*
 * Sets up process-wide state before any screen starts. It stores itself for app(), reapplies the
 * saved language, and starts IGSdk with the server address and any stored credentials. It also
 * registers a network callback that sends a broadcast whenever a network becomes available.
 * updateLanguage writes the stored language that onCreate reads back on the next start.
 */
package com.lannonia.talrolor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import com.lannonia.utils.TTAccountManager;

import java.util.Locale;

import raltavel.com.igcomponents.IGSdk;
import raltavel.com.igcomponents.IGSdkConfig;

public class TalroLorApplication extends Application {

    /** The fleet backend: the login host, whose session the library's RouteServlet calls carry. */
    public static final String SERVER_URL = "https://web.fleet-portal.example/";

    private static final String LANGUAGE_STORE = "TTlanguage";
    private static final String LANGUAGE_KEY = "language";

    /**
     * Set in onCreate, so app() returns null only before the application object has been created.
     */
    private static TalroLorApplication instance;

    public static TalroLorApplication app() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Null until updateLanguage has run once; until then, the system language is left as it
        // is.
        String language = getSharedPreferences(LANGUAGE_STORE, Context.MODE_PRIVATE).getString(LANGUAGE_KEY, null);
        if (language != null) {
            applyLanguage(getResources(), language);
        }

        IGSdkConfig config = new IGSdkConfig();
        config.setServerUrl(SERVER_URL);
        String username = TTAccountManager.getUsername(this);
        String password = TTAccountManager.getPassword(this);
        // Credentials reach the SDK only when both are stored; otherwise it starts without a user.
        if (username != null && password != null) {
            config.setCurrentUserName(username);
            config.setCurrentPassword(password);
        }
        IGSdk.INSTANCE.startSdk(this, config);

        // LoginActivity logs in again when this broadcast says the network is back
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The empty builder gives the default request. onAvailable runs for each network that
        // comes up, on a system callback thread rather than the main thread.
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                sendBroadcast(new Intent("NetworkStateChangeReceiver_broadcast"));
            }
        });
    }

    public IGSdk getIGSdk() {
        return IGSdk.INSTANCE;
    }

    /** Applies the language to the application and the given screen and keeps it for later starts. */
    public static void updateLanguage(Activity activity, String lang) {
        // commit writes synchronously, so the choice is stored before the method returns.
        activity.getApplicationContext().getSharedPreferences(LANGUAGE_STORE, Context.MODE_PRIVATE)
                .edit().putString(LANGUAGE_KEY, lang).commit();
        // The application and the activity each have their own Resources, so both are updated.
        applyLanguage(activity.getApplicationContext().getResources(), lang);
        applyLanguage(activity.getResources(), lang);
    }

    private static void applyLanguage(Resources resources, String lang) {
        Locale locale = new Locale(lang);
        // Setting the default also changes formatting for the whole process, not only the resource
        // lookups.
        Locale.setDefault(locale);
        // The current configuration is copied so that only the locale changes; for example, lang
        // "de" selects German strings wherever resources for it exist.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
