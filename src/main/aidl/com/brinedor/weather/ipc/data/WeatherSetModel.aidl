package com.brinedor.weather.ipc.data;

parcelable WeatherSetModel;
