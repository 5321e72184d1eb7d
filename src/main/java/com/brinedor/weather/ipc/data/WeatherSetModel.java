/*
 * Holds one forecast that Gson fills from the server's JSON. To cross processes it writes itself
 * into the parcel as that JSON string and is rebuilt by parsing the string again, so the nested
 * models need no parcel code of their own.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.google.gson.Gson;

/**
 * One forecast: the current weather, the days and the hours. It crosses processes as its JSON,
 * the same shape the weather server sends.
 */
public class WeatherSetModel implements Parcelable {
    /**
     * These fields are set only by Gson from matching JSON keys, and a key missing from the JSON
     * leaves its field null.
     */
    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;
    private WeatherHoursModel hoursModel;

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    public WeatherHoursModel getHoursModel() {
        return hoursModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // Parses the string that writeToParcel wrote; each call uses a new Gson, so nothing is
            // shared between parcels.
            return new Gson().fromJson(in.readString(), WeatherSetModel.class);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
