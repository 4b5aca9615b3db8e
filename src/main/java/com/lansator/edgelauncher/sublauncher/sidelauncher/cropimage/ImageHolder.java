package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import android.graphics.Bitmap;

/**
 * Holds the bitmap being cropped, shared by CropImageActivity and CropImageView.
 */
public final class ImageHolder {
    private static Bitmap bitmap;

    private ImageHolder() {
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    public static void setBitmap(Bitmap value) {
        bitmap = value;
    }
}
