package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: the widget on its host (Robolectric), with the weather server stand-in serving
 * stubs/forecast.json (or -Dforecast=FILE) and, with -DmainApp=UNIT, the main app stand-in
 * installed with that temperature unit and the same forecast. It places the widget, lets the app
 * work, prints what the widget shows and writes target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String forecast = new String(Files.readAllBytes(Paths.get(System.getProperty("forecast", "stubs/forecast.json"))),
                StandardCharsets.UTF_8);
        if (System.getProperty("mainApp") != null) {
            MainWeatherApp.install(new WeatherConfig(Integer.getInteger("mainApp")),
                    new Gson().fromJson(forecast, WeatherSetModel.class), 1);
        }
        HomeScreen homeScreen = new HomeScreen();
        try (WeatherServer server = new WeatherServer(app, forecast)) {
            homeScreen.placeWidget();
        }
        View widget = homeScreen.widget();
        System.out.println("The widget shows:");
        print(widget, "");
        widget.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 640, 420);
        Bitmap picture = Bitmap.createBitmap(640, 420, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        Files.createDirectories(Paths.get("target"));
        try (OutputStream out = new FileOutputStream("target/widget.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/widget.png");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + name + ": " + describe((ImageView) view));
        } else if (view instanceof ViewGroup) {
            if (!name.isEmpty()) {
                System.out.println(indent + name);
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String describe(ImageView image) {
        int resource = shadowOf(image.getDrawable()).getCreatedFromResId();
        if (resource > 0) {
            return "image " + image.getResources().getResourceEntryName(resource);
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
