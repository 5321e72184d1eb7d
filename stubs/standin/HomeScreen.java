package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Stand-in for what the home screen and Android do that Robolectric does not: it places and
 * removes the widget as a launcher does, and runs the services the app starts and stops.
 */
public final class HomeScreen {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgetManager = AppWidgetManager.getInstance(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each start delivered to one of the app's services, in order.
     */
    public final List<Intent> delivered = new ArrayList<>();
    private int widgetId;
    private int startId;

    public HomeScreen() {
        // RxJava's io work runs where it is subscribed, so settle() sees all of the app's work.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // As on a device, unbinding does not call the client's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // As on a device, a full update replaces the widget's views instead of changing them.
        shadowOf(widgetManager).setAlwaysRecreateViewsDuringUpdate(true);
        try {
            app.getPackageManager().getPackageInfo(MainWeatherApp.PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException absent) {
            MainWeatherApp.uninstall();
        }
    }

    /**
     * Adds a widget: the first one enables the provider, then the new widget is created and updated.
     */
    public void placeWidget() {
        if (widgetId == 0) {
            app.sendBroadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
            settle();
        }
        widgetId = shadowOf(widgetManager).createWidget(WidgetProvider.class, R.layout.weather_widget);
        settle();
    }

    /**
     * Removes the widget, the last one: deleted, then the provider disabled.
     */
    public void removeWidget() {
        app.sendBroadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // DISABLED is sent on every call; Android sends it only when a provider's last widget is
        // removed, so call this only with a single widget placed.
        app.sendBroadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        settle();
    }

    /**
     * Android tells the receivers declared for a package's install or removal. Robolectric
     * registers manifest receivers without their data scheme, so each one for the action is told
     * directly. An update is a removal and then an install, both marked as replacing.
     */
    public void packageChanged(String action, String packageName, boolean replacing) {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(action)) {
                app.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null))
                        .putExtra(Intent.EXTRA_REPLACING, replacing)
                        .setClass(app, receiver.getBroadcastReceiver().getClass()));
            }
        }
        settle();
    }

    /**
     * The widget placed last.
     */
    public View widget() {
        return shadowOf(widgetManager).getViewFor(widgetId);
    }

    /**
     * The running instance of one of the app's services, or null.
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * Runs what is waiting on the main thread, and each service start and stop, until nothing is left.
     */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stop(intent.getComponent().getClassName());
                busy = true;
            }
        }
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // A bind to another app's service is that app's business.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        ServiceController<? extends Service> controller = services.computeIfAbsent(component.getClassName(),
                name -> Robolectric.buildService(serviceClass(name)).create());
        delivered.add(intent);
        controller.withIntent(intent).startCommand(0, ++startId);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            stop(component.getClassName());
        }
    }

    private void stop(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Intent toProvider(String action) {
        return new Intent(action).setComponent(new ComponentName(app, WidgetProvider.class));
    }
}
