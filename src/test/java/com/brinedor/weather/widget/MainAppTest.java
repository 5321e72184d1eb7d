/*
 * Checks how the widget works with and without the main weather app, using the MainWeatherApp and
 * HomeScreen helpers. It covers the order of calls the widget makes to the main app, the units
 * taken from the main app's config, falling back to the weather server, and what taps and package
 * installs and removals open or change on the widget.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.brinedor.weather.WeatherDataLoader;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.utils.PreferenceUtils;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import standin.HomeScreen;
import standin.MainWeatherApp;

public class MainAppTest extends WidgetTest {
    /**
     * The main app's store page; without the main app, taps must open a url that starts with this.
     */
    private static final String STORE_PAGE = "market://details?id=com.brinedor.temperature.weather&referrer=";
    private MainWeatherApp mainApp;

    private void placeWithMainApp(WeatherSetModel weather) {
        // Unit 1 makes the widget start in °F.
        mainApp = MainWeatherApp.install(new WeatherConfig(1), weather, 3);
        home = new HomeScreen();
        home.placeWidget();
    }

    private void placeWithoutMainApp() throws IOException {
        startServer();
        home = new HomeScreen();
        home.placeWidget();
    }

    private List<String> lastCalls(int count) {
        // The last count calls the main app recorded, in order.
        return mainApp.calls.subList(mainApp.calls.size() - count, mainApp.calls.size());
    }

    private ComponentName openedActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent();
    }

    private String openedPage() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void takesDataAndSettingsFromTheMainApp() throws Exception {
        placeWithMainApp(weather(FORECAST));
        // On placement the widget joins, registers and then requests data, in that order. The same
        // forecast reads 76°/59° in °F and 24°/15° in °C.
        assertEquals(List.of("join", "register", "requestData"), mainApp.calls.subList(0, 3));
        assertEquals("76°/59°", text(R.id.max_min));

        mainApp.changeConfig(new WeatherConfig(0), 0);
        home.settle();
        assertEquals("24°/15°", text(R.id.max_min));

        // With 1 as the second argument the new config is not taken, and the stored unit stays 0.
        mainApp.changeConfig(new WeatherConfig(1), 1);
        home.settle();
        assertEquals(0, App.getInstance().getWeatherConfig().getTemperatureUnit());

        int calls = mainApp.calls.size();
        // With 2 as the second argument the widget sends one requestData and also loads from the
        // started server, caching that forecast and showing it in °F again.
        startServer();
        mainApp.changeConfig(new WeatherConfig(1), 2);
        home.settle();
        assertEquals(List.of("requestData"), mainApp.calls.subList(calls, mainApp.calls.size()));
        assertNotNull(WeatherDataLoader.getInstance(app).getCachedWeather());
        assertEquals("76°/59°", text(R.id.max_min));

        // After the main app dies, the widget leaves, then joins, registers and requests data
        // again.
        mainApp.die();
        home.settle();
        assertEquals(List.of("leave", "join", "register", "requestData"), lastCalls(4));

        home.removeWidget();
        // Removing the widget unregisters before it leaves.
        assertEquals(List.of("unregister", "leave"), lastCalls(2));
    }

    @Test
    public void aUnitChangeWithNothingCachedAsksTheMainApp() throws Exception {
        // With no weather cached, a unit change must make exactly one requestData call to the main
        // app.
        placeWithMainApp(null);
        int calls = mainApp.calls.size();
        mainApp.changeConfig(new WeatherConfig(0), 0);
        home.settle();
        assertEquals(List.of("requestData"), mainApp.calls.subList(calls, mainApp.calls.size()));
    }

    @Test
    public void aTapOnTheWidgetOpensTheMainApp() {
        placeWithMainApp(weather(FORECAST));
        click(R.id.relativeLayout);
        assertEquals(MainWeatherApp.LAUNCHER, openedActivity());
    }

    @Test
    public void withoutTheMainAppATapOpensItsStorePage() throws IOException {
        placeWithoutMainApp();
        click(R.id.relativeLayout);
        // Only the prefix is checked, so whatever follows referrer= may vary.
        assertTrue(openedPage().startsWith(STORE_PAGE));
    }

    @Test
    public void theSettingsButtonOpensTheMainAppsSettings() {
        placeWithMainApp(weather(FORECAST));
        // The settings slot shows the settings icon when the main app is installed and the logo
        // when it is not.
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
        click(R.id.iv_setting);
        assertEquals(MainWeatherApp.SETTINGS, openedActivity());
    }

    @Test
    public void withoutTheMainAppTheLogoActsAsTheWidgetTap() throws IOException {
        placeWithoutMainApp();
        assertEquals(R.mipmap.weather_logo, image(R.id.iv_setting));
        click(R.id.iv_setting);
        assertTrue(openedPage().startsWith(STORE_PAGE));
    }

    @Test
    public void installingTheMainAppSwitchesTheWidgetToItAndRemovingItSwitchesBack() throws IOException {
        placeWithoutMainApp();
        mainApp = MainWeatherApp.install(new WeatherConfig(0), null, 1);
        home.packageChanged(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE, false);

        // A fresh install sets first_installed, opens the main app and delivers a weather-data
        // request, after which the widget joins, registers and requests data.
        assertTrue(PreferenceUtils.getBoolean(app, "first_installed", false));
        assertEquals(MainWeatherApp.LAUNCHER, openedActivity());
        assertEquals(WeatherClientService.ACTION_REQUEST_WEATHER_DATA,
                home.delivered.get(home.delivered.size() - 1).getAction());
        assertEquals(List.of("join", "register", "requestData"), mainApp.calls);
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
        click(R.id.relativeLayout);
        assertEquals(MainWeatherApp.LAUNCHER, openedActivity());

        // The main app stays installed here, so this removal and add pair, with true as the last
        // argument, opens nothing and keeps the settings icon.
        home.packageChanged(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE, true);
        home.packageChanged(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE, true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));

        // An uninstall puts the logo back in the slot, and a later install brings the settings
        // icon back.
        MainWeatherApp.uninstall();
        home.packageChanged(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE, false);
        assertEquals(R.mipmap.weather_logo, image(R.id.iv_setting));

        MainWeatherApp.install(new WeatherConfig(0), null, 1);
        home.packageChanged(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE, false);
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
    }
}
