/*
 * Describes the weather at one moment as Gson fills it. Fahrenheit is derived from the stored
 * Celsius, and the daily model in the same package uses the same conversion.
 */
package com.brinedor.weather.ipc.data.api;

/**
 * The weather at one time and place. Temperatures are in °C.
 */
public class WeatherModel {
    private String city;
    private String weatherDesc;
    private int weatherIconID;
    private double currentTemp;
    /**
     * Seconds since the epoch.
     */
    private long dt;
    private TimeZoneModel timeZoneModel;

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    static double toFahrenheit(double celsius) {
        // celsius is a double, so the division keeps the fraction: 15 °C gives 15 * 9 / 5 + 32 =
        // 59.
        return celsius * 9 / 5 + 32;
    }

    public long getDt() {
        return dt;
    }

    public TimeZoneModel getTimeZoneModel() {
        return timeZoneModel;
    }
}
