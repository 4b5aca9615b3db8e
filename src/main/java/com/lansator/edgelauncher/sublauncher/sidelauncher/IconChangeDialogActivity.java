/*
 * Lets the user replace the stored icon of one registered_app row, chosen by the "index" extra,
 * through a chooser of image sources. onCreate reads the index and requests an image permission,
 * and each onResume shows the chooser. A raw image comes back under request code 210 and is sent
 * to CropImageActivity for a 128x128 PNG. A cropped or picked image comes back under 211, is
 * decoded from the file path its provider reports, and saveIcon writes it as PNG bytes; the source
 * entry is then deleted. onDestroy always sends a start_tile request to NotificationService.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.settings.ApplicationExtractImagePickerActivity;
import com.lansator.edgelauncher.sublauncher.settings.ApplicationIconPickerActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.CropImageActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.CropImagePickerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import app.db.AppDatabaseHelper;

public class IconChangeDialogActivity extends Activity {
    /**
     * Set to this activity in onCreate; saveIcon and the picker intents read it, so they depend on
     * onCreate having run.
     */
    private Context context;
    /**
     * local_index of the row to update; stays -1 when the extra is missing, and saveIcon then
     * matches only a row whose local_index is -1.
     */
    private int index = -1;

    private boolean started = false;
    Handler handler = null;

    /**
     * The chooser currently on screen; onPause dismisses and clears it, and onResume builds a new
     * one.
     */
    AlertDialog dialog = null;

    /**
     * Sends the start_tile action to NotificationService with fixed extras; because onDestroy
     * calls it, it runs however the activity ends.
     */
    private void startTileService(){
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        intent.setAction("start_tile");
        intent.putExtra("mode", 0);
        intent.putExtra("launcher_page", -2);
        intent.putExtra("touch_index", -2);
        startService(intent);

    }


    /**
     * Compresses bmp to PNG at quality 100 and stores the bytes in the icon column of the first
     * registered_app row whose local_index equals index; a null bmp stores null. If the database
     * cannot be opened, the helper is closed and the method returns without a toast.
     */
    private void saveIcon(int index, Bitmap bmp){
        byte[] icons = null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if(bmp != null) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            icons = out.toByteArray();
        }
        AppDatabaseHelper mDbHelper = new AppDatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            mDbHelper.close();
            return;
        }
        // The lookup, update and flag write share one transaction; setTransactionSuccessful runs
        // only if none of them throws, so endTransaction in the finally block rolls back
        // otherwise.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String[] selectColumns = {"_id","local_index"};
            cursor = db.query(
                    "registered_app",
                    selectColumns,
                    "local_index = ?",
                    new String[]{String.valueOf(index)},
                    null,
                    null,
                    null
            );
            // Only the first matching row is updated, by its _id; if no row matches, nothing is
            // written and no toast appears, but the flag below is still set.
            if ((cursor != null) && (cursor.moveToFirst())) {
                String idName = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                ContentValues values = new ContentValues();
                values.put("icon", icons);
                db.update(
                        "registered_app",
                        values,
                        "_id=?",
                        new String[]{idName}
                );
                try {
                    // A failing toast is swallowed so it cannot abort the transaction.
                    Toast.makeText(context, getString(R.string.edgelauncher_icon_change_done), Toast.LENGTH_SHORT).show();
                }catch(Throwable t){}


            }
            // Edge Launcher DB保存フラグを設定
            SharedPreferences appSharedPrefs = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
            SharedPreferences.Editor editor = appSharedPrefs.edit();
            // Set whenever the query ran, whether or not a row matched; apply writes in the
            // background.
            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();
            db.setTransactionSuccessful();
        }finally{
            if(cursor != null){
                cursor.close();
            }
            db.endTransaction();
        }
        // Closed only after endTransaction, so the database stays open for the whole transaction.
        mDbHelper.close();
    }

    private void finishActivity(){
        this.finish();
    }

    /**
     * Builds the four-entry chooser; a row's position is the switch index below. Below API 33 the
     * fourth row extracts an image from an app; from API 33 it reuses the external-picker label
     * and opens the system photo picker.
     */
    private void showImageSourceDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edgelauncher_image_cropping_select_image_message));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(IconChangeDialogActivity.this, android.R.layout.simple_list_item_1);
        adapter.add(getString(R.string.edgelauncher_image_cropping_external_picker));
        adapter.add(getString(R.string.edgelauncher_image_cropping_internal_picker));
        adapter.add(getString(R.string.edgelauncher_image_cropping_appicon_picker));
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            adapter.add(getString(R.string.edgelauncher_image_cropping_extract_appimage_picker));
        }else{
            adapter.add(getString(R.string.edgelauncher_image_cropping_external_picker));
        }
        ListView listv = new ListView(getApplicationContext());
        listv.setAdapter(adapter);
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = null;

                // Rows 0 and 1, and row 3 on API 33+, return a raw image under 210 to be cropped;
                // row 2, and row 3 below API 33, return under 211 to be saved directly. Example:
                // tapping the third row (i = 2) opens ApplicationIconPickerActivity, and its
                // result goes straight to saveIcon.
                switch (i){
                    case 0:
                        intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 210);
                        break;
                    case 1:
                        intent = new Intent();
                        intent.setClass(context, CropImagePickerActivity.class);
                        startActivityForResult(intent, 210);
                        break;
                    case 2:
                        intent = new Intent();
                        intent.setClass(context, ApplicationIconPickerActivity.class);
                        startActivityForResult(intent, 211);
                        break;
                    case 3:
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            intent = new Intent();
                            intent.setClass(getApplicationContext(), ApplicationExtractImagePickerActivity.class);
                            startActivityForResult(intent, 211);
                        }else{
                            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                            intent.setType("image/*");
                            startActivityForResult(intent, 210);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Cancel sits on the positive-button slot; it, back and outside cancel all dismiss and
        // finish.
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finishActivity();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finishActivity();
            }
        });
        dialog = builder.create();
        // The list becomes the dialog body after create() and before show().
        dialog.setView(listv);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 210 && resultCode == Activity.RESULT_OK) {
            Uri src;
            try {
                // Null data throws here and is caught: a toast shows and the method returns
                // without finishing, so the activity stays open.
                src = data.getData();
            } catch (Exception e) {
                try{
                    Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
                }catch(Throwable t){}
                return;
            }
            // Forwards the picked Uri to CropImageActivity for a 128x128 PNG with equal aspect;
            // its result comes back under 211.
            Intent intent = new Intent();
            intent.setClass(context, CropImageActivity.class);
            intent.setData(src);
            intent.putExtra("outputX", 128);
            intent.putExtra("outputY", 128);
            intent.putExtra("aspectX", 128);
            intent.putExtra("aspectY", 128);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra("setWallpaper", false);
            intent.putExtra("noFaceDetection", false);
            intent.putExtra("output", "");
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
            startActivityForResult(intent, 211);
        }else if (requestCode == 211 && resultCode == Activity.RESULT_OK) {
            try {
                Uri src = data.getData();
                if (src == null) {
                    String srcStr = data.getAction();
                    if ((srcStr != null) && (srcStr.indexOf("content://") > -1)) {
                        src = Uri.parse(srcStr);
                    }
                }
                if (src != null) {
                    // Asks the provider for its _data column to get a filesystem path, then reads
                    // that file directly instead of opening the Uri.
                    Cursor c = getContentResolver().query(src, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    try {
                        if ((c != null) && (c.moveToFirst())) {
                            File f = new File(c.getString(0));
                            FileInputStream fis = new FileInputStream(f);
                            try {
                                // File to bitmap
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                Bitmap bmp = null;
                                try {
                                    // An OutOfMemoryError leaves bmp null, so nothing is saved,
                                    // but the source is still deleted and the activity finishes.
                                    bmp = BitmapFactory.decodeStream(fis, null, options);
                                } catch (OutOfMemoryError e) {
                                }
                                if (bmp != null) {
                                    saveIcon(index, bmp);
                                }
                            } finally {
                                fis.close();
                            }
                            // Runs after the stream closes, whether or not decoding produced a
                            // bitmap.
                            getContentResolver().delete(src, null, null);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception here, such as a missing path or a refused delete, shows a generic
                // toast; the activity still finishes below.
                try{
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                }catch(Throwable t){}

                e.printStackTrace();
            }
            finishActivity();
        }else if(resultCode == Activity.RESULT_CANCELED){
            try{
                Toast.makeText(this, getString(R.string.edgelauncher_icon_change_failed), Toast.LENGTH_SHORT).show();
            }catch(Throwable t){}

            finishActivity();
        }

    }

    /*(non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /*(non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*(non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The launching intent must carry extras; getExtras returns null otherwise and this line
        // throws.
        index = getIntent().getExtras().getInt("index", -1);
        started = true;
        handler = new Handler();

        String perm;
        // Below API 33 asks for WRITE_EXTERNAL_STORAGE, from API 33 for READ_MEDIA_IMAGES, under
        // request code 1; the chooser is shown on resume whatever the grant result.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            perm = "android.permission.WRITE_EXTERNAL_STORAGE";
        }else{
            perm = "android.permission.READ_MEDIA_IMAGES";
        }
        int permCheck = ContextCompat.checkSelfPermission(getApplicationContext(), perm);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(perm);
            ActivityCompat.requestPermissions(this, new String[]{perm}, 1);
        }
    }

    /*(non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        startTileService();
    }

    /*(non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes at once instead of taking the default back handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /*(non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Prevents the chooser from staying attached while a picker or crop screen covers this
        // activity.
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }

        if(started == false){
            finish();
        }
    }

    /*(non-Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*(non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after the permission prompt or a
        // picker.
        showImageSourceDialog();

    }
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

}
