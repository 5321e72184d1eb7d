package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.schedulers.Schedulers;

public final class RxSchedulers {
    private RxSchedulers() {
    }

    /**
     * Work on RxJava's io threads, results on the Android main thread.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        // Results are posted to the main looper's queue, so they run after whatever the main
        // thread is doing, never inline.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(mainHandler::post));
    }
}
