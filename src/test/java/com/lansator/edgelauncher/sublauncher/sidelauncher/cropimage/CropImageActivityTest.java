/*
 * Robolectric tests of the crop flow. Each test writes a PNG through MediaStoreProvider, starts
 * CropImageActivity or the picker with it, and checks the result the activity sets. The image's
 * left half is red and its right half blue, so the colour at a chosen output pixel shows which
 * part of the image was cropped. Each crop scenario builds a fresh activity from the same stored
 * image.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;

import com.lansator.edgelauncher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.OutputStream;

import standin.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers MediaStoreProvider for the "media" authority that MediaStore URIs use, so the
        // inserts, writes and queries in these tests reach it; setUp runs before every test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** A 300 x 200 image: red on its left half, blue on its right. */
    private Uri storeImage() throws Exception {
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // drawRect takes left, top, right, bottom, so pixels at x 150 to 299 are blue and x 0 to
        // 149 stay red.
        canvas.drawRect(150, 0, 300, 200, blue);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        // The insert gives the content URI of the new row, and the image bytes are then written to
        // that URI through the same resolver.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            // PNG is lossless, so the colours read back exactly, which the exact Color.RED and
            // Color.BLUE assertions need.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    private static Intent cropRequest(Uri uri) {
        // As IconChangeDialogActivity asks for it.
        return new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).setData(uri)
                .putExtra("outputX", 128).putExtra("outputY", 128).putExtra("aspectX", 128).putExtra("aspectY", 128)
                .putExtra("scale", true).putExtra("return-data", false).putExtra("output", "")
                .putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
    }

    /**
     * Sends a down, a move and an up at the same y, shifted dx view pixels sideways, then idles
     * the main looper so the posted work has run before the test reads the box.
     */
    private static void drag(CropImageView view, float x, float y, float dx) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves, then reads the PNG through the MediaStore DATA column, as the callers do. */
    private Bitmap save(Activity activity) throws Exception {
        activity.findViewById(R.id.buttonCropSave).performClick();
        // Checked before the data URI is read, since a result other than OK is not expected to
        // carry one.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getData();
        try (Cursor c = app.getContentResolver().query(result, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            // DATA holds a file path, so the saved crop is decoded from that file and not through
            // the content URI.
            try (FileInputStream in = new FileInputStream(c.getString(0))) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void savesTheChosenRegionAs128PixelPngAndTheBoxMovesAndGrows() throws Exception {
        Uri image = storeImage();
        // The box starts centred: 160 x 160 image pixels from (70, 20), so red turns blue at x 64 of 128.
        Activity activity = Robolectric.buildActivity(CropImageActivity.class, cropRequest(image)).setup().get();
        Bitmap crop = save(activity);
        assertEquals(128, crop.getWidth());
        assertEquals(128, crop.getHeight());
        // The box maps 160 image pixels onto 128, a factor of 1.25: output x 40 is image x 70 + 50
        // = 120 (red) and x 100 is 70 + 125 = 195 (blue).
        assertEquals(Color.RED, crop.getPixel(40, 64));
        assertEquals(Color.BLUE, crop.getPixel(100, 64));

        // Moved to the left edge, the box takes 0..160: blue starts at x 120.
        activity = Robolectric.buildActivity(CropImageActivity.class, cropRequest(image)).setup().get();
        CropImageView view = activity.findViewById(R.id.cropImageView);
        // The box object is kept, so its rect and bounds can be read again after each drag.
        CropBox box = view.cropBoxes.get(0);
        // Drags from the box centre 200 view pixels left; the box stops at the image edge, and
        // output x 100 is image x 125, still red.
        drag(view, box.rect.centerX(), box.rect.centerY(), -200);
        assertEquals(Color.RED, save(activity).getPixel(100, 64));

        // Grown from its right edge, it keeps its square shape up to the image's height: 0..200.
        activity = Robolectric.buildActivity(CropImageActivity.class, cropRequest(image)).setup().get();
        view = activity.findViewById(R.id.cropImageView);
        box = view.cropBoxes.get(0);
        drag(view, box.rect.centerX(), box.rect.centerY(), -200);
        // Drags the right edge 300 pixels outward to grow the box after moving it left.
        drag(view, box.rect.right, box.rect.centerY(), 300);
        // rect is in view coordinates, for the touches, while bounds is checked in image pixels,
        // with half a pixel of tolerance.
        assertEquals(0, box.bounds.left, 0.5f);
        assertEquals(200, box.bounds.width(), 0.5f);
        assertEquals(200, box.bounds.height(), 0.5f);
        crop = save(activity);
        // Now 200 image pixels map onto 128, a factor of 1.5625: output x 90 is image x about 141
        // (red) and x 100 is about 156 (blue).
        assertEquals(Color.RED, crop.getPixel(90, 64));
        assertEquals(Color.BLUE, crop.getPixel(100, 64));
    }

    @Test
    public void cancelReturnsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(CropImageActivity.class, cropRequest(storeImage())).setup().get();
        activity.findViewById(R.id.buttonCropCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel sets no result intent at all, not an empty one.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void pickerShowsTheStoredImagesAndReturnsTheTappedOne() throws Exception {
        // Granted first so the picker can read the stored images.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        storeImage();
        Uri second = storeImage();
        Activity picker = Robolectric.buildActivity(CropImagePickerActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.cropPicerGridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second grid item; the result must be the second stored URI, so the
        // grid lists images in the order they were stored.
        grid.performItemClick(null, 1, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(second, shadowOf(picker).getResultIntent().getData());
    }
}
