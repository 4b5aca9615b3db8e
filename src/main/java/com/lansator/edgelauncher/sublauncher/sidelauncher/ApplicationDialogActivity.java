/*
 * Reads the slot and its origin from the intent in onCreate and loads the sorted launcher apps.
 * onResume builds the AlertDialog once, through the overridable buildPicker, and shows it on each
 * resume. A pick goes to saveApp, which writes the slot's row in registered_app and raises a
 * preference flag, and then the activity finishes. Any pause finishes it too. onDestroy dismisses
 * the dialog and, when the activity was started from a tile, asks NotificationService to start the
 * tile launcher again.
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
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps; the one picked becomes the app of the slot given by the "index"
 * extra. Opened from a tile's menu (isFromTile), the tile launcher reopens on its page afterwards.
 */
public class ApplicationDialogActivity extends Activity {
    /**
     * The slot to write, from the "index" extra; it is -1 when the extra is missing.
     */
    protected int localIndex = -1;
    protected List<ResolveInfo> apps;
    private boolean fromTile = false;
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localIndex = getIntent().getIntExtra("index", -1);
        fromTile = getIntent().getBooleanExtra("isFromTile", false);
        PackageManager pm = getPackageManager();
        apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is built only once, so a later onResume reuses it instead of stacking
        // another.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.edgelauncher_group_applications);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    finish();
                }
            });
            // Back or a touch outside cancels the dialog; finishing here keeps the empty activity
            // from staying open behind it.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    finish();
                }
            });
            // Subclasses change only the list part; the title, cancel button and cancel handling
            // set above stay shared.
            dialog = buildPicker(builder).create();
        }
        dialog.show();
    }

    /** One row an app, an icon beside its name; the picked app is saved at once. */
    protected AlertDialog.Builder buildPicker(AlertDialog.Builder builder) {
        final PackageManager pm = getPackageManager();
        // ArrayAdapter's own getView fills add_list_text with the ResolveInfo's toString; the
        // override then replaces that with the label and adds the icon.
        ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(this, R.layout.add_list_itemview_horizontal_launcher, R.id.add_list_text, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(R.id.add_list_text)).setText(apps.get(position).loadLabel(pm));
                ((ImageView) view.findViewById(R.id.add_list_imageview)).setImageDrawable(apps.get(position).loadIcon(pm));
                return view;
            }
        };
        return builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // which is the row's position, the same index into apps that the adapter used.
                saveApp(localIndex, apps.get(which));
                finish();
            }
        });
    }

    /**
     * Writes the app into the slot's row of registered_app (name, launch intent carrying
     * db_register_index, PNG icon, item_type 0), replacing what the slot held.
     */
    protected void saveApp(int index, ResolveInfo app) {
        PackageManager pm = getPackageManager();
        String name = app.loadLabel(pm).toString();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The slot index is carried inside the stored intent as well as in local_index.
        intent.putExtra("db_register_index", index);

        Drawable icon = app.loadIcon(pm);
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no fixed size, so
        // each side is kept at 1 pixel or more, as createBitmap fails on 0 or less.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched over the whole bitmap, so the 1 x 1 fallback stores a single
        // pixel.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        ContentValues values = new ContentValues();
        values.put("app_name", name);
        // Stored as a URI string by toUri(0), from which Intent.parseUri can rebuild the intent
        // with its flags and extra.
        values.put("intent", intent.toUri(0));
        values.put("icon", png.toByteArray());
        values.put("visible_type", 0);
        values.put("item_type", 0);
        values.put("needConfirmation", 0);
        values.put("needRelaunchTile", 0);
        values.put("local_index", index);
        AppDatabaseHelper helper = new AppDatabaseHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] args = {String.valueOf(index)};
        // Looks for the slot's row first, so a slot that already holds an app is overwritten in
        // place and an empty slot gets a new row; the update touches every row with that
        // local_index.
        try (Cursor cursor = db.query("registered_app", new String[]{"_id"}, "local_index = ?", args, null, null, null)) {
            if (cursor.moveToFirst()) {
                db.update("registered_app", values, "local_index = ?", args);
            } else {
                db.insert("registered_app", null, values);
            }
        }
        // The helper is closed only after try-with-resources has closed the cursor.
        helper.close();

        SharedPreferences.Editor editor = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
        editor.putBoolean("edgelauncher_db_updated_flag", true);
        // apply writes the flag in the background; this code only ever sets it to true.
        editor.apply();
        // The app's label fills the format argument of sidelaucher_item_registered.
        Toast.makeText(this, String.format(getString(R.string.sidelaucher_item_registered), name), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends the picker instead of keeping it for a later resume.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            // Dismissed here so the dialog's window does not outlive the activity.
            dialog.dismiss();
        }
        // When opened from a tile's menu, the tile launcher is started again through
        // NotificationService with mode 0 and -2 for both page and touch index.
        if (fromTile) {
            Intent intent = new Intent(getApplicationContext(), NotificationService.class);
            intent.setAction("start_tile");
            intent.putExtra("mode", 0);
            intent.putExtra("launcher_page", -2);
            intent.putExtra("touch_index", -2);
            startService(intent);
        }
    }
}
