// Stand-in for Google Play services (play-services-base) GooglePlayServicesUtil, for this app.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** 0 (SUCCESS): the stand-in maps need no Play services. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
