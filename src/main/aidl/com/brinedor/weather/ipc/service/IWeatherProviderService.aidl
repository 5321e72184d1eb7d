package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.service.IWeatherDataListener;

interface IWeatherProviderService {
    WeatherConfig requestWeatherConfig();
    int getSupportMiniVersion();
    void join(IBinder token, String packageName, int version);
    void leave(IBinder token);
    void registerWeatherDataListener(IBinder token, IWeatherDataListener listener);
    void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener);
    void requestData(IBinder token);
}
