/*
 * Keeps weather data refreshing on a repeating alarm. When FeatureGate allows it,
 * schedulePeriodicRefresh requests weather at once and replaces any earlier alarm with an inexact
 * one every 30 minutes; cancelPeriodicRefresh removes that alarm. The alarm's PendingIntent
 * targets WeatherClientService with PERIODIC_ALARM_ACTION. onReceive answers the same action by
 * requesting weather, but only if the gate and AppStateUtils.canRequestWeather both allow it.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.utils.AppStateUtils;
import com.brinedor.weather.widget.FeatureGate;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 定期刷新数据广播接收器
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final int SECOND_MILLIS = 1000;
    /**
     * 60 × 1000 = 60000 ms; HOUR_MILLIS below is 60 × 60000 = 3600000 ms.
     */
    public static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    public static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    public static final long MAX_DELAY_MILLIS = 1000000;
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.Galaxyweatherdigitalclock.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // If any condition fails, the broadcast is dropped, with no retry and no reschedule.
        if (FeatureGate.isEnabled() && AppStateUtils.canRequestWeather(context) && intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // Any other action falls through the switch and does nothing.
                    case PERIODIC_ALARM_ACTION:
                        WeatherClientService.startAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
                        break;
                }
            }
        }
    }

    public static void schedulePeriodicRefresh(Context context) {
        if (FeatureGate.isEnabled()) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Sent before the alarm is set, so every call both fetches now and restarts the
            // 30-minute wait.
            WeatherClientService.startAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
            Intent intent = new Intent(context, WeatherClientService.class)
                    .setAction(PERIODIC_ALARM_ACTION);
            // Request code 0 with the same component and action gives the same PendingIntent
            // identity that cancelPeriodicRefresh builds, so either method reaches the alarm the
            // other one set.
            PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Clears any alarm set with this PendingIntent, so the many callers (screen-on, widget
            // updates, refresh clicks) restart one alarm instead of adding more.
            am.cancel(alarmIntent);
            // 30 × 60000 = 1800000 ms between firings.
            long pollFrequency = 30 * MINUTE_MILLIS;

            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. The first firing comes one interval from now, and the system may shift each
            // firing because the repeat is inexact.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + pollFrequency,
                    pollFrequency, alarmIntent);
        }
    }

    /**
     * Not gated by FeatureGate, so the alarm can still be removed after the gate turns off.
     */
    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WeatherClientService.class)
                .setAction(PERIODIC_ALARM_ACTION);
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // AlarmManager.cancel matches alarms by an equal intent, so this removes the alarm set in
        // schedulePeriodicRefresh.
        am.cancel(alarmIntent);
    }
}
