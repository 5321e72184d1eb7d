/*
 * Reacts to package added and removed broadcasts for one other app, found by its package name, and
 * keeps a stored first_installed flag in step with it. The first add stores the flag and tells
 * WidgetProvider through a broadcast. When AppStateUtils then finds that app installed, it also
 * launches the app and starts the periodic weather refresh. A full removal clears the flag and
 * broadcasts the removal action, and WidgetProvider rebinds the setting view to the logo.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.utils.AppStateUtils;
import com.brinedor.weather.widget.utils.PreferenceUtils;

public class InstallationReceiver extends BroadcastReceiver {
    public InstallationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            // For package broadcasts the data is a package: URI, so the scheme-specific part is
            // the bare package name compared below.
            String data = intent.getData().getSchemeSpecificPart();
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    // Once first_installed is stored as true, later install broadcasts for the
                    // main app skip this whole branch, until it is removed.
                    if ("com.brinedor.temperature.weather".equals(data) && !PreferenceUtils.getBoolean(context, "first_installed", false)) {
                        // Stored before the broadcast and launch, so a second add broadcast that
                        // arrives while this one is still running already finds the flag set.
                        PreferenceUtils.putBoolean(context, "first_installed", true);
                        EventLogger.log("激活天气主app");
                        WidgetProvider.sendAction(context, WidgetProvider.ACTION_INSTALLED_MAINAPP);
                        if (AppStateUtils.isMainAppInstalled(context)) {
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                // Any failure to start the app, including a null launch intent,
                                // lands in the empty catch, and the refresh below still runs.
                                Intent launch = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                // NEW_TASK is needed to start an activity from a receiver's
                                // context; CLEAR_TOP with SINGLE_TOP brings a running instance
                                // forward instead of stacking a new one.
                                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(launch);
                            } catch (Exception e) {
                            }
                            // Requests weather at once and restarts the 30-minute alarm, as
                            // schedulePeriodicRefresh does.
                            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                        }
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    // An update removes the app only to add it again, marked as replacing; a real
                    // removal clears first_installed, so that installing it again is handled.
                    if ("com.brinedor.temperature.weather".equals(data) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        PreferenceUtils.putBoolean(context, "first_installed", false);
                        EventLogger.log("移除主天气app");
                        WidgetProvider.sendAction(context, WidgetProvider.ACTION_MAIN_APP_REMOVED);
                    }
                    break;
            }
        }
    }
}
