/*
 * Keeps a long-running foreground client that binds to a weather provider service in another app
 * and passes its weather data on to widgets as broadcasts. Remote callbacks come in through a
 * binder listener and are posted to a handler, so config and data handling run on the service's
 * own looper. Widget clicks, alarms and data requests arrive as start intents and are dispatched
 * by action in handleIntent. Data also comes from a local loader, and both paths end in
 * broadcastWeather, which caches the last set. Binding is retried on disconnect and after a
 * delayed retry, and is only tried while canBind allows it.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataLoader;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.FeatureGate;
import com.brinedor.weather.widget.utils.AppStateUtils;
import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {
    /**
     * Other actions are built by appending to this prefix; the two constants below append without
     * a separator, while the actions matched in handleIntent add a leading dot.
     */
    public static final String ACTION_PREFIX = "com.weather.widget.Galaxyweatherdigitalclock";
    public static final String ACTION_BIND_REMOTE_SERVICE = ACTION_PREFIX + "service.BIND_REMOTE_SERVICE";
    public static final String ACTION_REQUEST_WEATHER_DATA = ACTION_PREFIX + "service.REQUEST_WEATHER_DAT";
    private static final String TAG = "WeatherClientService";
    /**
     * Message codes for ServiceHandler; for config changes arg1 carries the change type, and for
     * errors it carries the error code.
     */
    private static final int MSG_WEATHER_SET = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_WEATHER_PAGER = 3;
    /**
     * Only used for the empty notification on platforms older than API 18.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Proxy to the remote provider, set in onServiceConnected and cleared on disconnect;
     * isConnected needs both this and isBound.
     */
    private IWeatherProviderService weatherProviderService;
    /**
     * Token from App that identifies this client in every join, leave, requestData and listener
     * call to the provider.
     */
    private IBinder listenerToken;
    private boolean isBound = false;
    private WeatherSetModel cachedWeatherSet;
    /**
     * Bound to the looper of the thread that constructs the service, so binder callbacks, which
     * run on binder threads, are handed back to that looper through messages.
     */
    private ServiceHandler handler = new ServiceHandler(Looper.myLooper());
    private BroadcastReceiver screenReceiver;
    /**
     * Holds every local loader subscription so onDestroy can cancel them all at once.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Callback that the provider invokes remotely; each handled method only posts a message and
     * leaves the work to ServiceHandler.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onLoadedData(int type, String data) throws RemoteException {
        }

        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int type) throws RemoteException {
            // The config travels as obj and the change type as arg1, and handleConfigChange
            // switches on that type.
            handler.obtainMessage(MSG_CONFIG_CHANGED, type, 0, config)
                    .sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(final WeatherPager pager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + pager);
        }

        @Override
        public void onLoadWeatherData(final WeatherSetModel model) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            handler.obtainMessage(MSG_WEATHER_SET, 0, 0, model)
                    .sendToTarget();
        }

        @Override
        public void onRequestError(int errorCode) throws RemoteException {
            Log.e(TAG, "onRequestError: " + errorCode);
            handler.obtainMessage(MSG_REQUEST_ERROR, errorCode, 0)
                    .sendToTarget();
        }

    };
    /**
     * Tracks the binding made in bindRemoteService; connecting loads provider settings and starts
     * data flow, disconnecting tries to bind again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            weatherProviderService = IWeatherProviderService.Stub.asInterface(service);
            try {
                // Config and the minimum supported version are stored in App before any data is
                // requested, so later loads and broadcasts see current settings.
                App.getInstance().setWeatherConfig(weatherProviderService.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(weatherProviderService.getSupportMiniVersion());
                // The listener is joined and registered before requestData, so the provider has a
                // callback to deliver the answer to; a RemoteException at any step skips the steps
                // after it.
                registerListener();
                weatherProviderService.requestData(listenerToken);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: ");
            if (weatherProviderService != null) {
                try {
                    // The provider is usually gone at this point, so this call is expected to fail
                    // and is only printed.
                    weatherProviderService.leave(listenerToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            weatherProviderService = null;
            isBound = false;
            // The binding is retried right away, but only while the weather app is available and
            // the feature gate is on.
            if (canBind()) {
                bindRemoteService();
            }

        }
    };

    /**
     * Starts the service with the given action, which onStartCommand passes to handleIntent; any
     * exception, such as the platform refusing a background start, is printed.
     */
    public static void startAction(Context context, String action) {
        try {
            Intent widgetIntent = new Intent(context, WeatherClientService.class);
            widgetIntent.setAction(action);
            context.startService(widgetIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void start(Context context) {
        try {
            Intent widgetIntent = new Intent(context, WeatherClientService.class);
            context.startService(widgetIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Exceptions from stopService are swallowed.
     */
    public static void stop(Context context) {
        try {
            Intent widgetIntent = new Intent(context, WeatherClientService.class);
            context.stopService(widgetIntent);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The token must be read before any bind, because onServiceConnected uses it at once.
        listenerToken = App.getInstance().getClientToken();
        // From API 18 the ForegroundService helper is used; older platforms get an empty
        // Notification directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundCompat();
        } else {
            startForeground(NOTIFICATION_ID, new Notification());
        }
        if (canBind()) {
            bindRemoteService();
        }
        registerScreenReceiver();

    }

    /**
     * A null set is ignored and keeps the previous cache; otherwise the set is cached so a later
     * config change of type 0 can broadcast it again without a remote request.
     */
    private void broadcastWeather(final WeatherSetModel weatherSet) {
        if (weatherSet != null) {
            cachedWeatherSet = weatherSet;
            final Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + ".ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", weatherSet);
            sendBroadcast(intent);
        }
    }


    private void onPagerLoaded(final WeatherPager pager) {
    }

    private void onRequestError(final int code) {
    }

    /**
     * Type 0 saves the config and either asks the provider for data (no cache yet) or rebroadcasts
     * the cache; type 2 saves it, asks the provider or binds, and always starts a local load as
     * well. Other types do nothing.
     */
    private void handleConfigChange(WeatherConfig config, int type) throws RemoteException {
        switch (type) {
            case 0:
                App.getInstance().setWeatherConfig(config);//保存config
                if (cachedWeatherSet == null) {
                    weatherProviderService.requestData(listenerToken);
                } else {
                    broadcastWeather(cachedWeatherSet);
                }
                break;
            case 2:
                App.getInstance().setWeatherConfig(config);//保存config
                if (isConnected()) {
                    requestWeatherData();
                } else {
                    if (canBind()) {
                        bindRemoteService();
                    }
                }
                loadWeatherData();
                break;
        }
    }

    /**
     * The null check keeps the screen receiver from being registered twice if this runs again.
     */
    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            IntentFilter screenOnfilter = new IntentFilter();
            screenOnfilter.setPriority(1000);
            screenOnfilter.addAction(Intent.ACTION_SCREEN_ON);
            screenOnfilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, screenOnfilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service; start(this) then sends a
        // fresh start intent with no action, which handleIntent ignores.
        int flag = Service.START_STICKY;
        if (intent == null) {
            start(this);
            flag = Service.START_STICKY;
        } else {
            try {
                handleIntent(intent);
            } catch (RemoteException e) {
            }
        }
        // The returned restart mode comes from the base Service implementation.
        return super.onStartCommand(intent, flag, startId);
    }

    /**
     * Dispatches by action; a null action or an action not listed falls through and does nothing.
     */
    private void handleIntent(Intent intent) throws RemoteException {
        String action =
                intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_REQUEST_WEATHER_DATA:
                    // The event label records whether the weather app is available when the
                    // request is made.
                    String eventLable = "独立数据";
                    if (AppStateUtils.isWeatherAppAvailable(this)) {
                        eventLable = "天气主app";
                    }
                    EventLogger.logEventWithValue("请求数据", "请求源", eventLable);
                    // The remote request and the local load both run, so widgets may get two
                    // broadcasts: one from the provider callback and one from the loader.
                    if (isConnected()) {
                        requestWeatherData();
                    } else {
                        if (canBind()) {
                            reconnect();
                        }
                    }
                    loadWeatherData();
                    break;
                // Click and alarm actions are sent on as broadcasts with the same action string,
                // leaving the handling to whatever receivers listen for them.
                case ACTION_PREFIX + ".CLICK_REFRESH":
                    sendBroadcast(new Intent(ACTION_PREFIX + ".CLICK_REFRESH"));
                    break;
                case ACTION_PREFIX + ".CLICK_WIDGET":
                    // If the weather app is installed, its launch activity is opened and a binding
                    // is tried; otherwise the market listing is opened. A missing launch intent
                    // ends in the catch.
                    if (AppStateUtils.isAppInstalled(this, "com.brinedor.temperature.weather")) {
                        EventLogger.logEvent("点击widget进入主天气app");
                        try {
                            Intent launchIntnet = getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchIntnet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(launchIntnet);
                            if (!isConnected()) {
                                if (canBind()) {
                                    bindRemoteService();
                                }

                            }
                        } catch (Exception e) {

                        }
                    } else {
                        EventLogger.logEvent("点击widget跳到googleplay");
                        EventLogger.logEvent("跳到googleplay");
                        AppStateUtils.openUrl(this,
                                "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DGalaxyweatherdigitalclock");
                    }
                    break;
                case ACTION_PREFIX + ".CLICK_SKIN": {
                    EventLogger.logEvent("打开更换背景页面");
                    Intent skinIntent = new Intent();
                    // The explicit component decides which activity opens; the action is only the
                    // package name.
                    skinIntent.setAction(getPackageName());
                    skinIntent.setComponent(new ComponentName(getPackageName(), "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                    skinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(skinIntent);
                    break;
                }
                case ACTION_PREFIX + ".CLICK_SETTING":
                    // Settings live in the weather app, so nothing happens when it is not
                    // installed.
                    if (AppStateUtils.isAppInstalled(this, "com.brinedor.temperature.weather")) {
                        EventLogger.logEvent("点击设置按钮");
                        try {
                            Intent setting_intent = new Intent();
                            setting_intent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                            setting_intent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
                            setting_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(setting_intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (!isConnected()) {
                            if (canBind()) {
                                bindRemoteService();
                            }
                        }

                    }

                    break;
                case ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM":
                    sendBroadcast(new Intent(ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM"));
                    break;
                case ACTION_BIND_REMOTE_SERVICE:
                    reconnect();
                    break;
            }

            return;
        }

    }

    /**
     * With a proxy, data is requested only when isConnected is also true; with no proxy, a single
     * retry is scheduled 3000 ms later on the current thread's looper.
     */
    private void requestWeatherData() {
        try {
            if (weatherProviderService != null) {
                if (isConnected()) {
                    weatherProviderService.requestData(listenerToken);
                }
            } else {
                // Retry after a delay once the remote service may be connected
                new Handler(this::handleRetryMessage).sendEmptyMessageDelayed(0, 3000);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The retry requests data if connected by then, and otherwise binds again, without the canBind
     * check. Returning false lets Handler's own handleMessage run, which does nothing for this
     * plain Handler.
     */
    private boolean handleRetryMessage(final Message message) {
        try {
            if (isConnected()) {
                if (weatherProviderService != null) {
                    weatherProviderService.requestData(listenerToken);
                }
            } else {
                bindRemoteService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads weather locally with the config saved in App and broadcasts each result; the
     * subscription is kept so onDestroy can cancel it.
     */
    private void loadWeatherData() {
        addSubscription(WeatherDataLoader.getInstance(this).loadWeather(App.getInstance().getWeatherConfig())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(this::broadcastWeather));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The listener is unregistered before leave, both with the same token, undoing
            // registerListener in reverse order.
            if (weatherProviderService != null) {
                try {
                    weatherProviderService.unregisterWeatherDataListener(listenerToken, dataListener);
                    weatherProviderService.leave(listenerToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // A remote call that fails, as when the weather app has died, is only printed, so
            // unbinding, receiver removal and unsubscription still run.
            unbindRemoteService();
            // The outer catch swallows any exception from unbinding, receiver removal or
            // unsubscribing.
            unregisterReceiver(this.screenReceiver);
            subscriptions.unsubscribe();
        } catch (Exception ex) {

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundCompat() {
        try {
            // The helper is attached before its service is started; any failure is printed and the
            // service runs without that foreground path.
            ForegroundService.attach(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unbindRemoteService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // isBound flag guards it.
        if (isBound) {
            WeatherClientService.this.unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Binds to the weather provider service of the main weather app.
     */
    private void bindRemoteService() {
        Log.d(TAG, "bindService: ");
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        // The explicit class name decides the target; the action only names the AIDL interface.
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
        // Set when the bind is accepted, before it connects. isConnected also needs a proxy, so it
        // stays false until onServiceConnected runs.
        isBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Binds only when there is neither a pending binding nor a proxy, so repeated bind requests
     * don't stack up extra bindings.
     */
    public void reconnect() {
        if (!isBound && weatherProviderService == null && canBind()) {
            try {
                bindRemoteService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both conditions must hold: the weather app is available and FeatureGate is enabled.
     */
    private boolean canBind() {
        return AppStateUtils.isWeatherAppAvailable(this) && FeatureGate.isEnabled();
    }

    private void registerListener() throws RemoteException {
        // Joins with this package name before registering the listener; onServiceConnected relies
        // on this order.
        weatherProviderService.join(listenerToken, getPackageName(), 0);
        weatherProviderService.registerWeatherDataListener(listenerToken, dataListener);
    }

    protected boolean isConnected() {
        return isBound && weatherProviderService != null;
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Runs remote callbacks on the service's looper, where cachedWeatherSet and the config are
     * read and written.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_WEATHER_SET:
                    broadcastWeather((WeatherSetModel) msg.obj);
                    break;
                case MSG_CONFIG_CHANGED:
                    try {
                        // arg1 holds the change type that handleConfigChange switches on; a
                        // RemoteException from the provider is only printed.
                        handleConfigChange((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_REQUEST_ERROR:
                    onRequestError(msg.arg1);
                    break;
                case MSG_WEATHER_PAGER:
                    onPagerLoaded((WeatherPager) msg.obj);
                    break;
            }
        }
    }

}
