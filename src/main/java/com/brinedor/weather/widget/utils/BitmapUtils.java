package com.brinedor.weather.widget.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Null when there is no image file at path.
     */
    public static Bitmap loadBitmap(String path) {
        // This also returns null when the file exists but cannot be decoded as an image.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scales the bitmap down by factor, so a background fits the size RemoteViews may carry.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, int factor) {
        if (bitmap == null) {
            return null;
        }
        // Integer division: a factor of 2 turns 1080x1920 into 540x960. A factor of 0 throws, and
        // so does one larger than a side, because that side becomes 0.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor, bitmap.getHeight() / factor, true);
    }

    /**
     * A bitmap just large enough for the text, drawn in the typeface and colour given.
     */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface, int textSizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // The width rounds the text's advance up, and the height runs from ascent to descent. An
        // empty text gives a width of 0, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)),
                metrics.descent - metrics.ascent, Bitmap.Config.ARGB_8888);
        // The baseline sits at -ascent, so the tallest glyph's top lands on row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
