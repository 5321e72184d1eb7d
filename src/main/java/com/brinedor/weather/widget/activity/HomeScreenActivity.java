package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The page where the widget's background is changed: each image on it is a background to choose.
 */
public class HomeScreenActivity extends Activity {
    private static final String TAG = "HomeScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
    }

    /**
     * Keeps the chosen image as the app's own file, stores its path and has the placed widget
     * redraw its background.
     */
    public void chooseBackground(View choice) {
        // The cast needs the clicked view to be an ImageView holding a BitmapDrawable; any other
        // choice view throws ClassCastException.
        Bitmap background = ((BitmapDrawable) ((ImageView) choice).getDrawable()).getBitmap();
        // The file name is fixed, so each choice overwrites the last one in app-private storage.
        File file = new File(getFilesDir(), "widget_background.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, and Android ignores the quality value for it.
            background.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "chooseBackground: " + e);
            // On a failed write the path is not stored and the widget is not told, so the earlier
            // background stays.
            return;
        }
        // This is the same key BackgroundTest writes, and it is stored only after the file is
        // complete.
        PreferenceUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getPath());
        WidgetProvider.sendAction(this, WidgetProvider.ACTION_CLICK_SKIN);
    }
}
