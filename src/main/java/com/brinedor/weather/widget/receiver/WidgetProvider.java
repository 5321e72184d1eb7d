/*
 * Draws the home-screen weather widget and routes its broadcasts. Data comes either from the
 * loader's cache in onUpdate or as a parcelable in an ACTION_UPDATE_WEATHER broadcast.
 * updateWidget builds a complete RemoteViews from it, while the other actions change only a few
 * views on every placed instance through partiallyUpdateWidget. Clicks are PendingIntents to
 * WeatherClientService, and which icon and action the setting view gets depends on whether the
 * main app is installed, as AppStateUtils reports or InstallationReceiver announces. Placing the
 * first instance starts the refresh alarm; removing the last stops the service and cancels the
 * alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataLoader;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.utils.BitmapUtils;
import com.brinedor.weather.widget.utils.AppStateUtils;
import com.brinedor.weather.widget.utils.FontUtils;
import com.brinedor.weather.widget.utils.PreferenceUtils;
import com.brinedor.weather.widget.utils.DateTimeUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 天气桌面小部件
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set by updateWidget once it has a current model to show; while it is true on this instance,
     * onUpdate does not draw the cached data.
     */
    private boolean rendering = false;
    /**
     * Last background path read by applySkinBackground, refreshed on each of its calls.
     */
    private String backgroundSkin;
    public static final String ACTION_UPDATE_WEATHER = "com.weather.widget.Galaxyweatherdigitalclock.ACTION_UPDATE_WEATHER";
    public static final String ACTION_CLICK_REFRESH = "com.weather.widget.Galaxyweatherdigitalclock.CLICK_REFRESH";
    public static final String ACTION_CLICK_WIDGET = "com.weather.widget.Galaxyweatherdigitalclock.CLICK_WIDGET";
    public static final String ACTION_INSTALLED_MAINAPP = "com.weather.widget.Galaxyweatherdigitalclock.INSTALLED_MAINAPP";
    public static final String ACTION_MAIN_APP_REMOVED = "com.weather.widget.Galaxyweatherdigitalclock.REMOVE_MAINAPP";
    public static final String ACTION_CLICK_SKIN = "com.weather.widget.Galaxyweatherdigitalclock.CLICK_SKIN";

    /**
     * Sends a broadcast carrying only the action, with no component and no extras, so whichever
     * receivers register for that action get it; a failure to send is printed and dropped.
     */
    public static void sendAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled, onDisabled and
        // onDeleted; the custom actions are handled after it.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // A fresh RemoteViews of the widget layout; each branch sets only what it changes, so the
        // partial updates below leave every other view as it was.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        switch (action) {
            case ACTION_UPDATE_WEATHER:
                // A missing extra gives null, which updateWidget ignores without drawing.
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, weatherSetModel);
                break;
            case ACTION_CLICK_REFRESH:
                EventLogger.log("点击刷新按钮");
                // Only shows the spinner and restarts the alarm; new data is drawn only when a
                // later ACTION_UPDATE_WEATHER or onUpdate brings it.
                showRefreshing(context);
                break;
            case ACTION_CLICK_SKIN:
                applySkinBackground(context, remoteViews);
                partiallyUpdateWidget(context, remoteViews);
                break;
            case ACTION_INSTALLED_MAINAPP:
                // The main app is present now, so the setting view gets the settings icon and the
                // setting action, and the body click is bound again.
                bindSettingButton(context, remoteViews);
                bindWidgetClickNoError(context, remoteViews);
                partiallyUpdateWidget(context, remoteViews);
                break;
            case ACTION_MAIN_APP_REMOVED:
                EventLogger.log("移除主天气app");
                // Back to the logo icon, whose click sends ACTION_CLICK_WIDGET just as the body
                // does.
                bindLogoButton(context, remoteViews);
                bindWidgetClick(context, remoteViews);
                partiallyUpdateWidget(context, remoteViews);
                break;
        }


    }

    /**
     * A null or empty stored background sets nothing. Otherwise only the background image is set
     * on remoteViews.
     */
    private void applySkinBackground(Context context, RemoteViews remoteViews) {
        // Read again on each call, so a newly stored background shows on the next skin click or
        // full update.
        backgroundSkin = PreferenceUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (backgroundSkin != null && !backgroundSkin.equals("")) {
            remoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtils.transformBitmap(BitmapUtils.loadBitmap(backgroundSkin), 2));
        }
    }

    /**
     * Changes only what is set on remoteViews, on every placed instance; the rest of the widget
     * stays.
     */
    private static void partiallyUpdateWidget(Context context, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids are looked up on each call, so the update reaches every instance placed at that
        // moment; with none placed, nothing changes.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each system update also requests weather at once and restarts the 30-minute alarm.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        if (!rendering) {
            // Draws cached data right away, so a widget isn't blank until a request finishes; a
            // null cache leaves the layout as the system shows it.
            WeatherSetModel weatherSetModel = WeatherDataLoader.getInstance(context).getCachedWeather();
            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.log("添加桌面小部件");
        // Runs when the first instance is placed, which starts the refresh cycle.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed: the service stops and the repeating alarm is
        // cancelled, so no refreshes run with no widget on screen.
        EventLogger.log("移除桌面小部件");
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * Shows the spinner now and puts the refresh icon back after 5000 ms on a Timer thread,
     * whether or not data has arrived. Both change only these two views.
     */
    private void showRefreshing(final Context context) {
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        mRemoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        mRemoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // Restarting the refresh is what asks for new data; the spinner's five seconds don't
        // depend on when that data arrives.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        final Timer timer = new Timer();
        TimerTask refreshingTask = new TimerTask() {
            @Override
            public void run() {
                // Built inside the task as its own RemoteViews, so it sets only the two views it
                // restores.
                RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                mRemoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdateWidget(context, mRemoteViews);
                // Its only task has run, so the timer's thread ends.
                timer.cancel();
            }
        };
        timer.schedule(refreshingTask, 5000);

        partiallyUpdateWidget(context, mRemoteViews);
    }

    /**
     * Builds the whole widget from one data set and pushes it to every instance. A null data set,
     * a null current model or a null weather config draws nothing. In order, it sets the city,
     * description, icon and temperature, then the setting view and clicks, then up to four hourly
     * items, then today's high and low plus up to four later days.
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        if (weatherSetModel != null) {
            final WeatherModel weatherModel = weatherSetModel.getWeatherModel();
            if (weatherModel != null) {
                // Set before the config check, so it stays true even when a null config ends the
                // call.
                rendering = true;
                WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
                if (weatherConfig == null)
                    return;
                //1、准备视图
                RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                // A full update replaces the whole view tree, so visibility is set here rather
                // than left to an earlier partial update.
                mRemoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.loading_error, View.GONE);
                //2、更新数据
                mRemoteViews.setTextViewText(R.id.city, weatherModel.getCity());
                mRemoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

                // The stored background goes into this full layout.
                applySkinBackground(context, mRemoteViews);
                // Pixel size for the temperature text, taken from the dimension resource so it
                // follows screen density.
                int sp = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
                mRemoteViews.setImageViewResource(R.id.icon_weather, getWeatherIcon(weatherModel.getWeatherIconID()));
                // Unit 0 picks the getCurrentTemp value and any other unit the ...Fah getter; the
                // same test repeats for the hourly and daily temperatures.
                if (weatherConfig.getTemperatureUnit() == 0) {
                    // The temperature is drawn into a bitmap with FontUtils' typeface; the int
                    // cast truncates toward zero, so 23.7 shows as 23° and -0.5 as 0°.
                    Bitmap b = BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()),
                            FontUtils.getTypeface(), sp, Color.WHITE);
                    mRemoteViews.setImageViewBitmap(R.id.temp, b);
                } else {
                    Bitmap b = BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()),
                            FontUtils.getTypeface(), sp, Color.WHITE);
                    mRemoteViews.setImageViewBitmap(R.id.temp, b);
                }
                //绑定点击事件
                bindClickActions(context, mRemoteViews);
                bindHourlyForecast(mRemoteViews, weatherSetModel, context, weatherConfig);
                WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
                if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
                    List<WeatherDailyModel.WeatherDailyInfo> weatherDailyInfoList;
                    // At most five days are used: the first fills today's high and low, and up to
                    // four more become rows. With six days, subList(0, 5) keeps indexes 0–4, which
                    // gives one header and four rows.
                    if (weatherDailyModel.getWeathers().size() > 5) {
                        weatherDailyInfoList = weatherDailyModel.getWeathers().subList(0, 5);
                    } else {
                        weatherDailyInfoList = weatherDailyModel.getWeathers();
                    }
                    // Cleared before adding, so rows never stack on those already in this
                    // RemoteViews.
                    mRemoteViews.removeAllViews(R.id.ll_week);
                    //循环遍历,找到对应的周数展示天气图标
                    for (int i = 0; i < weatherDailyInfoList.size(); i++) {
                        WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = weatherDailyInfoList.get(i);
                        // Index 0 is today: it fills max_min in the main area and gets no row of
                        // its own.
                        if (i == 0) {
                            //当天最高/最低温度
                            if (weatherConfig.getTemperatureUnit() == 0) {
                                mRemoteViews.setTextViewText(R.id.max_min,
                                        String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin()));
                            } else {
                                mRemoteViews.setTextViewText(R.id.max_min,
                                        String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah()));
                            }
                        } else {
                            RemoteViews childRemoteViews = new RemoteViews(context.getPackageName(), R.layout.item);
                            if (weatherConfig.getTemperatureUnit() == 0) {
                                childRemoteViews.setTextViewText(R.id.item_temp,
                                        String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin()));
                            } else {
                                childRemoteViews.setTextViewText(R.id.item_temp,
                                        String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah()));
                            }
                            childRemoteViews.setTextViewText(R.id.item_week, DateTimeUtils.formatWeekday(weatherDailyInfo.getDt()));
                            childRemoteViews.setImageViewResource(R.id.item_weather,
                                    getWeatherIcon(weatherDailyInfo.getWeatherIconID()));
                            mRemoteViews.addView(R.id.ll_week, childRemoteViews);
                        }
                    }
                }
                // Replaces the views of every instance of this provider with this one tree.
                AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, WidgetProvider.class), mRemoteViews);
            }
        }
    }

    /**
     * Adds up to four hourly items, each showing a temperature, a time and an icon. A null hours
     * model or list skips the section; an empty list clears the container and adds nothing.
     */
    private void bindHourlyForecast(RemoteViews mRemoteViews, WeatherSetModel weatherSetModel, Context context, WeatherConfig weatherConfig) {
        WeatherHoursModel weatherHoursModel = weatherSetModel.getHoursModel();
        if (weatherHoursModel != null && weatherHoursModel.getHourWeatherList() != null) {
            List<WeatherModel> hourData;
            // With five items, subList(0, 4) keeps indexes 0–3.
            if (weatherHoursModel.getHourWeatherList().size() > 4) {
                hourData = weatherHoursModel.getHourWeatherList().subList(0, 4);
            } else {
                hourData = weatherHoursModel.getHourWeatherList();
            }
            mRemoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < hourData.size(); i++) {
                WeatherModel hoursModel = hourData.get(i);
                RemoteViews child = new RemoteViews(context.getPackageName(), R.layout.hourly_item);
                if (weatherConfig.getTemperatureUnit() == 0) {
                    child.setTextViewText(R.id.item_temp,
                            String.format(Locale.ENGLISH, "%d°", (int) hoursModel.getCurrentTemp()));
                } else {
                    child.setTextViewText(R.id.item_temp,
                            String.format(Locale.ENGLISH, "%d°", (int) hoursModel.getCurrentTempFah()));
                }
                String pattern = "HH:mm";
                // The pattern follows DateTimeUtils.is12HourFormat; the 12-hour pattern h:mm
                // carries no am/pm marker.
                if (DateTimeUtils.is12HourFormat()) {
                    pattern = "h:mm";
                }
                // Each hour is formatted with the time zone model that comes with it.
                child.setTextViewText(R.id.item_week, DateTimeUtils.formatTime(hoursModel.getDt(), pattern, hoursModel.getTimeZoneModel()));
                child.setImageViewResource(R.id.item_weather,
                        getWeatherIcon(hoursModel.getWeatherIconID()));
                mRemoteViews.addView(R.id.linearLayout, child);
            }

        }
    }

    /**
     * Maps the data's icon id to a drawable. Ids 1 through 19 have cases, and 0, negative ids and
     * ids above 19 fall back to the clear icon. Several ids share an icon: 11–14 and 19 all give
     * rain, and 15, 17 and 18 give snow.
     */
    public int getWeatherIcon(int iconId) {
        int weatherIcon = R.mipmap.clear;
        switch (iconId) {
            case 1:
                weatherIcon = R.mipmap.nt_clear;
                break;
            case 2:
                weatherIcon = R.mipmap.fewclouds;
                break;
            case 3:
                weatherIcon = R.mipmap.nt_fewclouds;
                break;
            case 4:
                weatherIcon = R.mipmap.scatteredclouds;
                break;
            case 5:
                weatherIcon = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                weatherIcon = R.mipmap.brokenclouds;
                break;
            case 7:
                weatherIcon = R.mipmap.brokenclouds;
                break;
            case 8:
                weatherIcon = R.mipmap.fog;
                break;
            case 9:
                weatherIcon = R.mipmap.fog;
                break;
            case 10:
                weatherIcon = R.mipmap.hazy;
                break;
            case 11:
                weatherIcon = R.mipmap.rain;
                break;
            case 12:
                weatherIcon = R.mipmap.rain;
                break;
            case 13:
                weatherIcon = R.mipmap.rain;
                break;
            case 14:
                weatherIcon = R.mipmap.rain;
                break;
            case 15:
                weatherIcon = R.mipmap.snow;
                break;
            case 16:
                weatherIcon = R.mipmap.tstorms;
                break;
            case 17:
                weatherIcon = R.mipmap.snow;
                break;
            case 18:
                weatherIcon = R.mipmap.snow;
                break;
            case 19:
                weatherIcon = R.mipmap.rain;
                break;
        }
        return weatherIcon;
    }

    /**
     * Starts the other app's launcher activity in a new task; if that can't be found or started,
     * the exception is printed and nothing opens.
     */
    public void openMainApp(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent launch = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The logo takes the setting view's place, and its click sends ACTION_CLICK_WIDGET to
     * WeatherClientService, the same as the body click.
     */
    public void bindLogoButton(Context context, RemoteViews mRemoteViews) {
        mRemoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        //绑定展开界面
        try {
            mRemoteViews.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0,
                            (new Intent(context, WeatherClientService.class))
                                    .setAction(ACTION_CLICK_WIDGET),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike bindLogoButton, it has no try/catch, so a failure here reaches the caller.
     */
    public void bindSettingButton(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        //绑定设置按钮
        remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                PendingIntent.getService(context, 0,
                        (new Intent(context, WeatherClientService.class))
                                .setAction("com.weather.widget.Galaxyweatherdigitalclock.CLICK_SETTING"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Binds the same body click as bindWidgetClickNoError, but a failure is printed and dropped.
     */
    public void bindWidgetClick(Context context, RemoteViews remoteViews) {

        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getService(context, 0,
                            (new Intent(context, WeatherClientService.class))
                                    .setAction(ACTION_CLICK_WIDGET),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The same binding as bindWidgetClick, with no catch, so a failure reaches the caller.
     */
    public void bindWidgetClickNoError(Context context, RemoteViews remoteViews) {

        //绑定展开界面
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                PendingIntent.getService(context, 0,
                        (new Intent(context, WeatherClientService.class))
                                .setAction(ACTION_CLICK_WIDGET),
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * 绑定点击事件
     */
    private void bindClickActions(Context context, RemoteViews mRemoteViews) {
        // Every click and the setting icon go into the caller's RemoteViews.
        if (!AppStateUtils.isMainAppInstalled(context)) {
            bindLogoButton(context, mRemoteViews);
        } else {
            bindSettingButton(context, mRemoteViews);
        }
        // isMainAppInstalled is asked once for the setting view and once again for the body click.
        if (!AppStateUtils.isMainAppInstalled(context)) {
            bindWidgetClick(context, mRemoteViews);
        } else {
            bindWidgetClickNoError(context, mRemoteViews);
        }
        //绑定刷新事件
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction(ACTION_CLICK_REFRESH);
        // The refresh icon's click goes to WeatherClientService with ACTION_CLICK_REFRESH; its
        // distinct action keeps it apart from the other request-code-0 PendingIntents.
        mRemoteViews.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
