package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page of weather the main app may send. The widget only logs it, so it carries nothing.
 */
public class WeatherPager implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written and createFromParcel reads nothing. A field added later needs both sides,
     * or the parcel stream after it shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<WeatherPager> CREATOR = new Creator<WeatherPager>() {
        @Override
        public WeatherPager createFromParcel(Parcel in) {
            return new WeatherPager();
        }

        @Override
        public WeatherPager[] newArray(int size) {
            return new WeatherPager[size];
        }
    };
}
