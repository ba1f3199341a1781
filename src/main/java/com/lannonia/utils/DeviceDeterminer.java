/*
 * Tells tablets from phones by the screen-size bucket in the current configuration.
 */
package com.lannonia.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceDeterminer {

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isDeviceTablet(Context context) {
        // The mask drops the other screenLayout bits, so only the size bucket is compared.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
