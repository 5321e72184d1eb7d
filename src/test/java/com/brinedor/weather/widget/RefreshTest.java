/*
 * Checks the widget's refresh paths against a weather server whose forecast changes between steps.
 * It covers the refresh tap and its spinner, the periodic alarm, how often screen-on refreshes,
 * and screen-on requests going to the main app when it is installed.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.brinedor.weather.ipc.data.WeatherConfig;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import standin.HomeScreen;
import standin.MainWeatherApp;

public class RefreshTest extends WidgetTest {
    /**
     * Robolectric's shadow of this manager records scheduled alarms, so fireAlarm can trigger the
     * next one.
     */
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * The widget shows Lisbon; the weather server has moved on to Porto.
     */
    private void placeWidget() throws IOException {
        startServer();
        home = new HomeScreen();
        home.placeWidget();
        // The server now answers Porto, so Porto on the widget shows that a new fetch has
        // happened.
        server.serve(forecastFor("Porto"));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        home.settle();
    }

    @Test
    public void theRefreshTapLoadsAndShowsTheSpinnerForFiveSecondsOverTheWeather() throws Exception {
        placeWidget();
        click(R.id.iv_refresh);
        assertEquals("Porto", text(R.id.city));

        // With the server closed the refresh fails, yet the spinner still replaces the refresh
        // button and the last forecast stays shown.
        server.close();
        click(R.id.iv_refresh);
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals("Porto", text(R.id.city));

        // Waits past the five seconds the spinner lasts, then settles so the widget's end of
        // loading is applied.
        Thread.sleep(5500);
        home.settle();
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals("Porto", text(R.id.city));
    }

    @Test
    public void theAlarmRequestsWeatherOnlyWithANetwork() throws IOException {
        placeWidget();
        fireAlarm();
        assertEquals("Porto", text(R.id.city));

        server.serve(forecastFor("Faro"));
        // Without an active network the alarm must not fetch, so Faro never appears.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fireAlarm();
        assertEquals("Porto", text(R.id.city));
    }

    private void fireAlarm() {
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        home.settle();
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() throws IOException {
        placeWidget();
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals("Porto", text(R.id.city));

        // A second screen-on soon after the first, followed by a screen-off, must not fetch again,
        // so Porto stays.
        server.serve(forecastFor("Faro"));
        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals("Porto", text(R.id.city));
    }

    @Test
    public void withTheMainAppScreenOnRequestsFromIt() {
        MainWeatherApp mainApp = MainWeatherApp.install(new WeatherConfig(0), null, 1);
        home = new HomeScreen();
        home.placeWidget();
        int calls = mainApp.calls.size();

        broadcast(Intent.ACTION_SCREEN_ON);
        // With the main app installed, screen-on sends one requestData to it and shows no spinner.
        assertEquals(List.of("requestData"), mainApp.calls.subList(calls, mainApp.calls.size()));
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
    }
}
