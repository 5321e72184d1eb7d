/*
 * Lets another service enter the foreground through this one: attach keeps that service in a
 * static field, and each start of this service calls startForeground on it with a bare
 * notification, then stops.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brinedor.weather.widget.R;

/**
 * Puts the attached service in the foreground when started, then stops itself.
 */
public class ForegroundService extends Service {
    /**
     * The notification id WeatherClientService uses.
     */
    private static final int NOTIFICATION_ID = 2;
    private static Service attached;

    public static void attach(Service service) {
        attached = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With nothing attached, a start only stops this service again.
        if (attached != null) {
            attached.startForeground(NOTIFICATION_ID,
                    new Notification.Builder(this).setSmallIcon(R.mipmap.weather_logo).build());
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
