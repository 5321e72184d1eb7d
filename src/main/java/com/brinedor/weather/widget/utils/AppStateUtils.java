/*
 * Answers the widget's questions about the device: whether a package, above all the main weather
 * app, is installed or enabled, and whether a network is connected. It also opens a link without
 * failing when no app can handle it.
 */
package com.brinedor.weather.widget.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

public final class AppStateUtils {
    private static final String TAG = "AppStateUtils";
    private static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    private AppStateUtils() {
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that is turned into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainAppInstalled(Context context) {
        return isAppInstalled(context, MAIN_APP_PACKAGE);
    }

    /**
     * The main weather app is installed and enabled.
     */
    public static boolean isWeatherAppAvailable(Context context) {
        try {
            // An installed but disabled app gives false here, while isMainAppInstalled checks only
            // that it is installed.
            return context.getPackageManager().getApplicationInfo(MAIN_APP_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The device has a connected network.
     */
    public static boolean canRequestWeather(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return network != null && network.isConnected();
    }

    public static void openUrl(Context context, String url) {
        try {
            // NEW_TASK lets a non-activity context start the page. When no app handles the url, a
            // warning is logged and nothing opens.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "openUrl: no app for " + url);
        }
    }
}
