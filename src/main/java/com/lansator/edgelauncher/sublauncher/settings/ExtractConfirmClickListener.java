/*
 * Handles OK in the grid's confirmation dialog: it clears the preview, shows a progress dialog and
 * hides the grid, then queues on the main looper a job that renders the drawable to a bitmap,
 * stores it through the activity's addImage, sets the activity result and finishes. It writes the
 * activity's progressDialog, rootLayout and iconsLoaded fields directly.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

class ExtractConfirmClickListener implements DialogInterface.OnClickListener {
    final ApplicationExtractImagePickerActivity activity;
    final ImageView imageView;
    final AlertDialog dialog;
    final Drawable drawable;

    ExtractConfirmClickListener(
            ApplicationExtractImagePickerActivity activity,
            ImageView imageView,
            AlertDialog dialog,
            Drawable drawable) {
        this.activity = activity;
        this.imageView = imageView;
        this.dialog = dialog;
        this.drawable = drawable;
    }

    @Override
    public void onClick( DialogInterface dialog, int whichButton){
        imageView.setImageDrawable(null);
        this.dialog.dismiss();

        activity.progressDialog = new ProgressDialog(activity.hostContext);
        activity.progressDialog.setMessage("Updating info...");
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();

        if (null != activity.rootLayout) {
            activity.rootLayout.setVisibility(View.INVISIBLE);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Posting makes the save start only after this click callback has returned; the job still
        // runs on the main thread.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = activity.getBitmap(drawable);
                        ContentResolver cr = activity.getContentResolver();
                        try {
                            Uri uri =
                                    activity.addImage(cr,
                                            "",
                                            0,
                                            "sublauncher_app_icon_temp_filename.png",
                                            bitmap);
                            // Only a bitmap that getBitmap rendered fresh is recycled; a
                            // BitmapDrawable's own bitmap is still held by the image list.
                            if (false == (drawable instanceof BitmapDrawable)) {
                                bitmap.recycle();
                            }

                            Intent retIntent = new Intent();
                            // The result carries the URI from addImage, which is null when the
                            // output could not be opened.
                            retIntent.setData(uri);
                            activity.setResult(Activity.RESULT_OK, retIntent);
                        } catch (Exception e) {
                            Log.e("ExtractConfirmClick", "Failed to save extracted image", e);
                            activity.setResult(Activity.RESULT_CANCELED);
                        }
                        // Success or failure, the activity finishes, and its pause handling then
                        // releases the loaded images.
                        activity.iconsLoaded = false;
                        activity.finish();
                    }
                }
        );
    }
}
