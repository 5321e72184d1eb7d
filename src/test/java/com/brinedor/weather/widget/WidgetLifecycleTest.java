package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.WeatherDataLoader;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.util.List;

import standin.HomeScreen;
import standin.WeatherServer;

public class WidgetLifecycleTest extends WidgetTest {
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void placingSchedulesTheRefreshRequestsWeatherAndDrawsTheCache() throws IOException {
        // The cache is filled while a server is up, and the server is closed before the widget is
        // placed, so the city shown later is meant to come from the cache.
        try (WeatherServer cacheSource = new WeatherServer(app, FORECAST)) {
            WeatherDataLoader.getInstance(app).loadWeather(App.getInstance().getWeatherConfig()).subscribe();
        }
        home = new HomeScreen();
        home.placeWidget();

        assertEquals("Lisbon", text(R.id.city));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // 30 * 60 * 1000 ms is a repeat interval of 30 minutes.
        assertEquals(30 * 60 * 1000, alarms.get(0).interval);
        // The PendingIntent's saved intent shows that the alarm sends the periodic action straight
        // to WeatherClientService rather than to a receiver.
        Intent alarm = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, alarm.getAction());
        assertEquals(WeatherClientService.class.getName(), alarm.getComponent().getClassName());
        // delivered records each service start that HomeScreen ran, in order.
        assertTrue(home.delivered.stream()
                .anyMatch(intent -> WeatherClientService.ACTION_REQUEST_WEATHER_DATA.equals(intent.getAction())));
    }

    @Test
    public void loadsWeatherFromTheServerWithoutTheMainApp() throws IOException {
        startServer();
        home = new HomeScreen();
        home.placeWidget();

        assertEquals("Lisbon", text(R.id.city));
        assertEquals("24°/15°", text(R.id.max_min));
        assertEquals("Lisbon", WeatherDataLoader.getInstance(app).getCachedWeather().getWeatherModel().getCity());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndItsAlarm() {
        home = new HomeScreen();
        home.placeWidget();
        // This is checked first so that the later assertTrue shows removal unregistered the
        // receiver, not that it was never registered.
        assertFalse(screenReceiverGone());

        home.removeWidget();

        // HomeScreen drops a service from its map once it is destroyed, so null means the service
        // was stopped.
        assertNull(home.service(WeatherClientService.class));
        assertTrue(screenReceiverGone());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    private boolean screenReceiverGone() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof ScreenListenerReceiver);
    }

    @Test
    public void theServiceRunsInTheForeground() {
        home = new HomeScreen();
        home.placeWidget();
        // This is the notification id the service last passed to startForeground.
        assertEquals(2, shadowOf(home.service(WeatherClientService.class)).getLastForegroundNotificationId());
    }

    @Test
    public void aFailedFetchBroadcastsNothingAndKeepsWhatTheWidgetShows() throws IOException {
        startServer();
        home = new HomeScreen();
        home.placeWidget();
        // Broadcasts from the placement are cleared, so the final check sees only those sent
        // during the two failed fetches.
        shadowOf(app).clearBroadcastIntents();

        // First failure: the server answers with a body that is not a forecast.
        server.serve("garbage");
        WeatherClientService.startAction(app, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        home.settle();
        // Second failure: nothing listens any more. server is set to null so that stopServer does
        // not close it again.
        server.close();
        server = null;
        WeatherClientService.startAction(app, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        home.settle();

        // The city from the earlier good fetch survives both failures.
        assertEquals("Lisbon", text(R.id.city));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(intent -> WidgetProvider.ACTION_UPDATE_WEATHER.equals(intent.getAction())));
    }
}
