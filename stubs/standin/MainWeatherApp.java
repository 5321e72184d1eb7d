/*
 * Plays the main weather app in tests. install registers its package, launcher and settings
 * activities, binds REMOTE_SERVICE to this Binder and makes IWeatherProviderService bindable
 * again; uninstall reverses the package and bindability. Client calls are logged in calls and kept
 * per token. requestData answers only a registered listener, and only when a forecast was given.
 * changeConfig tells each registered listener about a new setting, and die tells each bound
 * connection that the service disconnected.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the main weather app as the widget sees it: installed with a launch activity and
 * OtherSettingActivity, and serving its remote service. Its weather and config are given by
 * whoever runs it.
 */
public final class MainWeatherApp extends IWeatherProviderService.Stub {
    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
    public static final ComponentName SETTINGS =
            new ComponentName(PACKAGE, "com.brinedor.weather.view.acitivity.OtherSettingActivity");
    public static final ComponentName REMOTE_SERVICE =
            new ComponentName(PACKAGE, "com.brinedor.weather.appwidget.WeatherRemoteService");
    /**
     * The calls the clients made, in order ("join", "leave", "register", "unregister", "requestData").
     */
    public final List<String> calls = new ArrayList<>();
    private final Map<IBinder, String> clients = new HashMap<>();
    private final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    private final WeatherSetModel weather;
    private final int supportMiniVersion;
    private WeatherConfig config;

    private MainWeatherApp(WeatherConfig config, WeatherSetModel weather, int supportMiniVersion) {
        this.config = config;
        this.weather = weather;
        this.supportMiniVersion = supportMiniVersion;
    }

    public static MainWeatherApp install(WeatherConfig config, WeatherSetModel weather, int supportMiniVersion) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(info);
        packageManager.addActivityIfNotPresent(LAUNCHER);
        packageManager.addActivityIfNotPresent(SETTINGS);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(LAUNCHER, launcher);
        MainWeatherApp mainApp = new MainWeatherApp(config, weather, supportMiniVersion);
        shadowOf(app).setComponentNameAndServiceForBindService(REMOTE_SERVICE, mainApp);
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        instrumentation.getUnbindableActions().remove(IWeatherProviderService.class.getName());
        return mainApp;
    }

    /**
     * Removes the app; as on a device, an app that is not installed cannot be bound.
     */
    public static void uninstall() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IWeatherProviderService.class.getName());
    }

    /**
     * The user changes a setting in the main app: each registered listener is told.
     */
    public void changeConfig(WeatherConfig config, int type) throws RemoteException {
        this.config = config;
        for (IWeatherDataListener listener : new ArrayList<>(listeners.values())) {
            listener.onWeatherConfigSettingChanged(config, type);
        }
    }

    /**
     * The main app's process dies: Android tells each client bound to it.
     */
    public void die() {
        for (ServiceConnection connection : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())) {
            connection.onServiceDisconnected(REMOTE_SERVICE);
        }
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    @Override
    public void join(IBinder token, String packageName, int version) {
        calls.add("join");
        clients.put(token, packageName);
    }

    @Override
    public void leave(IBinder token) {
        calls.add("leave");
        clients.remove(token);
        listeners.remove(token);
    }

    @Override
    public void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        calls.add("register");
        listeners.put(token, listener);
    }

    @Override
    public void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        calls.add("unregister");
        listeners.remove(token);
    }

    @Override
    public void requestData(IBinder token) throws RemoteException {
        calls.add("requestData");
        IWeatherDataListener listener = listeners.get(token);
        if (listener != null && weather != null) {
            listener.onLoadWeatherData(weather);
        }
    }
}
