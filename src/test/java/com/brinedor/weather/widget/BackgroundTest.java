/*
 * Checks the background feature end to end: the skin action opens the chooser page, and a chosen
 * image is drawn on the placed widget, scaled to half its width, and is drawn again when the
 * widget is placed anew.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;

import standin.HomeScreen;

public class BackgroundTest extends WidgetTest {

    @Test
    public void clickSkinOpensTheBackgroundPage() {
        home = new HomeScreen();
        // The skin action sent through the client service must start an activity whose intent
        // resolves to a declared component.
        WeatherClientService.startAction(app, WidgetProvider.ACTION_CLICK_SKIN);
        home.settle();

        Intent page = shadowOf(app).getNextStartedActivity();
        assertNotNull(app.getPackageManager().resolveActivity(page, 0));
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, page).setup().get();
        // The chooser page's content holds three images to pick from.
        assertEquals(3, choices(activity).getChildCount());
    }

    private static ViewGroup choices(HomeScreenActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theChosenBackgroundIsDrawnOnTheWidgetAndStays() throws IOException {
        startServer();
        home = new HomeScreen();
        home.placeWidget();
        PreferenceUtils.putString(app, "KEY_LASTEST_WIDGET_BACKGROUND", "");
        app.sendBroadcast(new Intent(WidgetProvider.ACTION_CLICK_SKIN));
        home.settle();
        // Before any choice, the widget's background view holds no drawable.
        assertNull(((ImageView) view(R.id.widget_background)).getDrawable());

        ImageView choice = (ImageView) choices(Robolectric.setupActivity(HomeScreenActivity.class)).getChildAt(1);
        // The click on the second image must lead to the widget being redrawn; settle lets that
        // work finish before the check.
        choice.performClick();
        home.settle();
        Bitmap chosen = ((BitmapDrawable) choice.getDrawable()).getBitmap();
        assertShows(chosen);

        // A fresh placement must read the stored choice and draw the same background again.
        home.placeWidget();
        assertShows(chosen);
    }

    private void assertShows(Bitmap chosen) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap();
        // The shown image must be half the width of the choice, so a 200-pixel choice shows as 100
        // pixels, and its top-left pixel must still match.
        assertEquals(chosen.getWidth() / 2, shown.getWidth());
        assertEquals(chosen.getPixel(0, 0), shown.getPixel(0, 0));
    }
}
