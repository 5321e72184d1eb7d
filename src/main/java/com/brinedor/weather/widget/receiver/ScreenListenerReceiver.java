/*
 * On screen-on, refreshes weather at most once every ten minutes, keeping the last accepted time
 * under the screen_on preference. With the main app installed, it restarts the periodic refresh,
 * which also requests data at once. Otherwise it broadcasts the widget's refresh-click action, so
 * the spinner shows.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.utils.AppStateUtils;
import com.brinedor.weather.widget.utils.PreferenceUtils;

/**
 * 广播接收器接收屏幕亮屏事件并请求最新天气数据
 */
public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";
    //亮屏事件10分钟内只触发一次
    private static final long MIN_INTERVAL_MILLIS = 10 * 60 * 1000;

    public ScreenListenerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    refreshIfStale(context);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    break;
            }
        }
    }

    private void refreshIfStale(Context context) {
        // A missing value reads as 0, so the first screen-on always passes. With 1000000 stored
        // and a current time of 1300000, the gap is 300000 < 600000, so the refresh is skipped.
        long lastScreenOnMs = PreferenceUtils.getLong(context, "screen_on", 0L);
        long currentMs = System.currentTimeMillis();
        if (currentMs - lastScreenOnMs >= MIN_INTERVAL_MILLIS) {
            // Written only when a refresh goes ahead, so skipped screen-ons don't push the
            // ten-minute window forward.
            PreferenceUtils.putLong(context, "screen_on", currentMs);
            if (AppStateUtils.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendAction(context, WidgetProvider.ACTION_CLICK_REFRESH);
            }
        }
    }
}
