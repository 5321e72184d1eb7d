package com.brinedor.weather.ipc.data.api;

/**
 * The time zone of the forecast's place.
 */
public class TimeZoneModel {
    /**
     * A zone id such as "Europe/Berlin".
     */
    private String timeZoneId;

    /**
     * DateTimeUtils.formatTime passes this through unchanged; Java reads an unknown id as GMT.
     */
    public String getTimeZoneId() {
        return timeZoneId;
    }
}
