/*
 * Sends every event to the Android log at info level under one tag, formatting an event that has a
 * value as "event: name key=value".
 */
package com.brinedor.weather.widget.utils;

import android.util.Log;

/**
 * The app's analytics events, written to the Android log.
 */
public final class EventLogger {
    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void logEventWithValue(String event, String key, String value) {
        Log.i(TAG, "event: " + event + " " + key + "=" + value);
    }
}
