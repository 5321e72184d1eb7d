package com.brinedor.weather;

import android.content.Context;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.utils.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;

/**
 * Loads the forecast from the weather server named by the setting weather_server_url, for when
 * the main weather app does not send it.
 */
public class WeatherDataLoader {
    private static final String TAG = "WeatherDataLoader";
    private static final String KEY_CACHED_WEATHER = "cached_weather";
    private static WeatherDataLoader instance;
    private final Context context;
    private final Gson gson = new Gson();

    private WeatherDataLoader(Context context) {
        this.context = context;
    }

    /**
     * One loader per application, and so per process.
     */
    public static synchronized WeatherDataLoader getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Comparing the context as well gives a new Application object its own loader, so the
        // loader never keeps reading preferences through an earlier application's context.
        if (instance == null || instance.context != application) {
            instance = new WeatherDataLoader(application);
        }
        return instance;
    }

    /**
     * Fetches when subscribed, keeps the forecast as the cache and emits it. A failed fetch is
     * logged and emits nothing.
     */
    public Observable<WeatherSetModel> loadWeather(WeatherConfig config) {
        // Nothing is fetched until subscription, and every subscription fetches again on the
        // subscriber's thread, so callers need to move it off the main thread.
        return Observable.defer(() -> {
            try {
                WeatherSetModel weatherSet = fetch();
                // The cache is written before the emit, so a subscriber calling getCachedWeather
                // already sees this forecast in memory, even though apply writes to disk later.
                PreferenceUtils.putString(context, KEY_CACHED_WEATHER, gson.toJson(weatherSet));
                return Observable.just(weatherSet);
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "loadWeather: " + e);
                return Observable.empty();
            }
        });
    }

    private WeatherSetModel fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.weather_server_url)).openConnection();
        // The finally block runs after the reader is closed, so the connection is released on
        // success and on every failure.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            return gson.fromJson(reader, WeatherSetModel.class);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The last forecast loadWeather fetched, kept across restarts, or null.
     */
    public WeatherSetModel getCachedWeather() {
        String json = PreferenceUtils.getString(context, KEY_CACHED_WEATHER, null);
        // If nothing was ever cached, this returns null rather than parsing.
        return json == null ? null : gson.fromJson(json, WeatherSetModel.class);
    }
}
