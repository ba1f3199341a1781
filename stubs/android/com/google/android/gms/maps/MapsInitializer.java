// Stand-in for Google Maps (play-services-maps) MapsInitializer, for this app.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Nothing to set up: marker resources are decoded with the map view's resources. */
    public static int initialize(Context context) {
        return 0;
    }
}
