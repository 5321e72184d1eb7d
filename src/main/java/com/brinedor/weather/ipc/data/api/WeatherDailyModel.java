/*
 * Lists the forecast by day. Each day stores only the °C values from the JSON and works out °F
 * through WeatherModel.toFahrenheit when asked.
 */
package com.brinedor.weather.ipc.data.api;

import java.util.List;

/**
 * The forecast by day, today first.
 */
public class WeatherDailyModel {
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * One day. Temperatures are in °C, dt in seconds since the epoch.
     */
    public static class WeatherDailyInfo {
        private long dt;
        private double tempMax;
        private double tempMin;
        private int weatherIconID;

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Worked out on each call rather than stored: a tempMax of 24 gives 24 * 9 / 5 + 32 =
         * 75.2.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
