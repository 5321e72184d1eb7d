package com.brinedor.weather.ipc.data.api;

import java.util.List;

/**
 * The forecast by hour, the next hour first.
 */
public class WeatherHoursModel {
    /**
     * This is null when the JSON has no hourWeatherList key.
     */
    private List<WeatherModel> hourWeatherList;

    public List<WeatherModel> getHourWeatherList() {
        return hourWeatherList;
    }
}
