package com.lannonia.utils;

import android.content.Context;

public class OSUtil {

    public static int dpToPixels(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 5 (4.5
        // rounds up).
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Exactly length characters: cut when longer, right-padded with '0' when shorter (so a
     * coordinate stays a number).
     */
    public static String fixedLengthString(String text, int length) {
        if (text.length() >= length) {
            return text.substring(0, length);
        }
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.append('0');
        }
        return sb.toString();
    }
}
