package com.brinedor.weather.widget.utils;

import android.graphics.Typeface;

public final class FontUtils {
    private FontUtils() {
    }

    /**
     * The temperature's typeface, one of the system's font families.
     */
    public static Typeface getTypeface() {
        // If the device lacks this family, Typeface.create returns the default typeface.
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
