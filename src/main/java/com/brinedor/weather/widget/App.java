package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

/**
 * The widget's process. It holds the config the main weather app sends, °C until it sends one.
 */
public class App extends Application {
    /**
     * This is null until onCreate runs, so any static helper using it must not be called before
     * then.
     */
    private static App instance;
    /**
     * Identifies this client to the main app in every join, leave, register and requestData call.
     */
    private final IBinder clientToken = new Binder();
    /**
     * This default lasts until the main app sends a config, and it is lost on restart because it
     * is not stored.
     */
    private WeatherConfig weatherConfig = new WeatherConfig(0);
    private int supportMiniVersion;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }

    public IBinder getClientToken() {
        return clientToken;
    }
}
