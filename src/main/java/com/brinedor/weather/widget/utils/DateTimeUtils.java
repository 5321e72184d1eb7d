package com.brinedor.weather.widget.utils;

import android.text.format.DateFormat;

import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.widget.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * dt is in seconds since the epoch everywhere.
 */
public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    public static String formatWeekday(long dt) {
        // Seconds become milliseconds here, formatted in the device's time zone and language.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }

    /**
     * dt in the place's time zone, or in the device's when the place has none.
     */
    public static String formatTime(long dt, String pattern, TimeZoneModel timeZoneModel) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZoneModel != null) {
            // With no model the device zone is used; an unknown id gives GMT.
            format.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getTimeZoneId()));
        }
        return format.format(new Date(dt * 1000));
    }

    /**
     * The device's 12/24-hour setting.
     */
    public static boolean is12HourFormat() {
        // The device setting is read on each call, so a change shows at the next format. It needs
        // App.onCreate to have run.
        return !DateFormat.is24HourFormat(App.getInstance());
    }
}
