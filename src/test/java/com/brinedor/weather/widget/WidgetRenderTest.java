/*
 * Checks what the widget draws from a WeatherSetModel broadcast the way the service sends it:
 * texts, icons, list sizes, temperature unit conversion and hour format. Before each test a widget
 * is placed with nothing cached and no server, so each test starts from the loading-error state.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Before;
import org.junit.Test;

import standin.HomeScreen;

public class WidgetRenderTest extends WidgetTest {

    @Before
    public void placeWidget() {
        home = new HomeScreen();
        home.placeWidget();
    }

    @Test
    public void showsTheWeatherItIsSent() {
        // Nothing cached and no weather server: nothing is drawn.
        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.relativeLayout).getVisibility());

        // show() broadcasts the set and settles, so the views are redrawn before the assertions.
        show(weather(FORECAST));

        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        assertEquals("Lisbon", text(R.id.city));
        assertEquals("Few clouds", text(R.id.weather_des));
        assertEquals("24°/15°", text(R.id.max_min));
        assertEquals(R.mipmap.fewclouds, image(R.id.icon_weather));
        assertEquals(4, ((ViewGroup) view(R.id.ll_week)).getChildCount());
        assertEquals(4, ((ViewGroup) view(R.id.linearLayout)).getChildCount());
    }

    @Test
    public void temperaturesInTheChosenUnitTruncateTowardZero() {
        String frost = "{weatherModel: {city: 'Oslo', currentTemp: -3.7}, dailyModel: {weathers: [{tempMax: -0.5, tempMin: -3.7}]},"
                + " hoursModel: {hourWeatherList: [{currentTemp: -3.7}]}}";
        show(weather(frost));
        // tempMax -0.5 shows 0 and tempMin -3.7 shows -3, which is truncation toward zero;
        // rounding down would give -1 and -4.
        assertEquals("0°/-3°", text(R.id.max_min));
        assertEquals("-3°", text(R.id.item_temp));

        // WeatherConfig(1) gives values matching Fahrenheit before truncation: -0.5 × 1.8 + 32 =
        // 31.1 → 31, and -3.7 × 1.8 + 32 = 25.34 → 25.
        App.getInstance().setWeatherConfig(new WeatherConfig(1));
        show(weather(frost));
        assertEquals("31°/25°", text(R.id.max_min));
        assertEquals("25°", text(R.id.item_temp));
    }

    @Test
    public void unknownIconsFallBackToClear() {
        WidgetProvider provider = new WidgetProvider();
        // 1 has its own icon; 20 has none and falls back to clear.
        assertEquals(R.mipmap.nt_clear, provider.getWeatherIcon(1));
        assertEquals(R.mipmap.clear, provider.getWeatherIcon(20));
    }

    @Test
    public void hoursFollowTheDeviceClockInThePlacesTimeZone() {
        // TIME_12_24 is the device's 12/24-hour setting. The same forecast hour reads 15:00 under
        // "24" and 3:00 under "12".
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        show(weather(FORECAST));
        assertEquals("15:00", text(view(R.id.linearLayout), R.id.item_week));

        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        show(weather(FORECAST));
        assertEquals("3:00", text(view(R.id.linearLayout), R.id.item_week));
    }
}
