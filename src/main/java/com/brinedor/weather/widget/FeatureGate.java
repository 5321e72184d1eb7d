package com.brinedor.weather.widget;

/**
 * Turns weather requests and binding to the main app on or off, from the setting
 * weather_feature_enabled.
 */
public final class FeatureGate {
    private FeatureGate() {
    }

    public static boolean isEnabled() {
        // This is read from resources on every call, and it fails if App.onCreate has not run yet.
        return App.getInstance().getResources().getBoolean(R.bool.weather_feature_enabled);
    }
}
