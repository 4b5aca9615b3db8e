/*
 * Decodes the picked image in onCreate, keeps it in ImageHolder, shows it in CropImageView and
 * adds a CropBox centred on it. save later cuts the crop out of ImageHolder's bitmap using
 * cropBox.bounds, which is why the box is built in bitmap pixels rather than screen pixels. If the
 * image cannot be decoded, the activity ends at once with RESULT_CANCELED.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lansator.edgelauncher.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the intent's data Uri. The box keeps the aspectX:aspectY ratio; Save scales
 * the crop to outputX x outputY, writes it through MediaStore in outputFormat (PNG by default) and
 * returns its Uri as the result data. Cancel returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
    /** True while the crop is saved; the view ignores touches then. */
    public boolean locked = false;

    private CropBox cropBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);
        Bitmap bitmap = load(getIntent().getData());
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Stored before the view gets the bitmap, so save can read the same bitmap later.
        ImageHolder.setBitmap(bitmap);

        CropImageView imageView = findViewById(R.id.cropImageView);
        imageView.setCropImageActivity(this);
        imageView.setImageBitmap(bitmap);

        int aspectX = getIntent().getIntExtra("aspectX", 0);
        int aspectY = getIntent().getIntExtra("aspectY", 0);
        // A missing or non-positive value in either extra gives 0, which means a box of any shape.
        float aspect = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0;
        // The box starts in the middle, four fifths of the image across (or down) at most.
        float w = bitmap.getWidth() * 0.8f;
        float h = bitmap.getHeight() * 0.8f;
        // Example: a 1000 x 500 image at 1:1 starts at 800 x 400, then w = min(800, 400) = 400 and
        // h = 400, so the box is 400 x 400 at (300, 50).
        if (aspect > 0) {
            w = Math.min(w, h * aspect);
            h = w / aspect;
        }
        float left = (bitmap.getWidth() - w) / 2;
        float top = (bitmap.getHeight() - h) / 2;
        cropBox = new CropBox(imageView, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(left, top, left + w, top + h), aspect);
        imageView.addCropBox(cropBox);

        findViewById(R.id.buttonCropSave).setOnClickListener(v -> save());
        findViewById(R.id.buttonCropCancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Returns null when there is no Uri, when the stream cannot be opened or read, or when
     * permission is missing; decodeStream also returns null for data it cannot decode.
     */
    private Bitmap load(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private void save() {
        // Set first so the view ignores touches while the file is written; it is reset only if
        // writing fails.
        locked = true;
        Bitmap source = ImageHolder.getBitmap();
        Rect r = new Rect();
        cropBox.bounds.round(r);
        // Clips the rounded box to the bitmap before createBitmap, which throws for a rectangle
        // that reaches outside it.
        r.intersect(0, 0, source.getWidth(), source.getHeight());
        Bitmap crop = Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
        int outputX = getIntent().getIntExtra("outputX", 0);
        int outputY = getIntent().getIntExtra("outputY", 0);
        if (outputX > 0 && outputY > 0) {
            // Scaled with filtering only when both sizes are given; otherwise the crop keeps its
            // pixel size.
            crop = Bitmap.createScaledBitmap(crop, outputX, outputY, true);
        }
        String format = getIntent().getStringExtra("outputFormat");
        // The extra must name a CompressFormat constant, such as "JPEG" or "PNG".
        Bitmap.CompressFormat compressFormat = format == null ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.valueOf(format);

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // The lower-cased format name gives both the file extension and the MIME subtype: "JPEG"
        // becomes crop_<time>.jpeg with image/jpeg, and each WEBP variant becomes webp.
        String type = compressFormat.name().toLowerCase();
        if (type.startsWith("webp")) {
            type = "webp";
        }
        // The time in milliseconds keeps the names of successive crops apart.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "crop_" + System.currentTimeMillis() + "." + type);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + type);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            crop.compress(compressFormat, 100, out);
        } catch (IOException | NullPointerException e) {
            // Unlocks the view so the user can try again; the activity stays open.
            locked = false;
            Toast.makeText(this, R.string.crop_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Returns the new MediaStore Uri instead of the bitmap.
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }
}
