/*
 * Shared base for the widget tests under Robolectric. It holds the sample forecast, the
 * application, the HomeScreen each test creates, and an optional WeatherServer that the @After
 * method closes. Its helpers parse JSON into WeatherSetModel, push a set to the widget by
 * broadcast and settle, and read views, texts and drawable resource ids from the placed widget.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.HomeScreen;
import standin.WeatherServer;

/**
 * The widget on its host, with the stand-ins of stubs/ and the sample forecast.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTest {
    /**
     * The path is resolved against the working directory, so tests must run from the project root;
     * a missing file makes class initialisation fail.
     */
    static final String FORECAST = read("stubs/forecast.json");
    final Application app = RuntimeEnvironment.getApplication();
    HomeScreen home;
    WeatherServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static WeatherSetModel weather(String json) {
        return new Gson().fromJson(json, WeatherSetModel.class);
    }

    /**
     * The sample forecast with another city.
     */
    static String forecastFor(String city) {
        // Replaces every occurrence of "Lisbon", not just the city field.
        return FORECAST.replace("Lisbon", city);
    }

    void startServer() throws IOException {
        server = new WeatherServer(app, FORECAST);
    }

    /**
     * Sends the set as WeatherClientService does.
     */
    void show(WeatherSetModel weatherSet) {
        // The extra key must be the one WidgetProvider reads. settle() then delivers the broadcast
        // and runs the widget updates it posts.
        app.sendBroadcast(new Intent(WidgetProvider.ACTION_UPDATE_WEATHER).putExtra("INTENT_KEY_DATA", weatherSet));
        home.settle();
    }

    View view(int id) {
        return home.widget().findViewById(id);
    }

    String text(int id) {
        return text(home.widget(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    int image(int id) {
        // This is the resource id Robolectric recorded for the resource the drawable was loaded
        // from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    void click(int id) {
        view(id).performClick();
        home.settle();
    }
}
