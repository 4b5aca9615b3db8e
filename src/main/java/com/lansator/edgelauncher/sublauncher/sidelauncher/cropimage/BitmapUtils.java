package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AdaptiveIconDrawable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Bitmap helpers for icons. Each returns a new bitmap, so callers may recycle the source.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** An independent ARGB_8888 copy of the source. */
    public static Bitmap deepCopy(Bitmap source) {
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * The part of a flattened adaptive icon that a launcher shows: the centre left once the
     * extra inset that AdaptiveIconDrawable puts on each side is cut away.
     */
    public static Bitmap cropBitmap(Bitmap source) {
        float inset = AdaptiveIconDrawable.getExtraInsetFraction() / (1 + 2 * AdaptiveIconDrawable.getExtraInsetFraction());
        int left = Math.round(source.getWidth() * inset);
        int top = Math.round(source.getHeight() * inset);
        return Bitmap.createBitmap(source, left, top, source.getWidth() - 2 * left, source.getHeight() - 2 * top);
    }

    /** The source's centred square, clipped to the circle inside it; outside is transparent. */
    public static Bitmap toCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, paint);
        return out;
    }

    /** Closes the stream if there is one, ignoring any failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
