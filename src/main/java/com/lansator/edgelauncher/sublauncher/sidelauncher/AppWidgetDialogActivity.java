/*
 * Lets the user pick an app widget, runs the widget's configuration activity when the provider has
 * one, and records the result as a launcher item. onCreate allocates a widget id and opens the
 * system picker. onActivityResult passes the pick result on to configuration, or straight to the
 * configure branch when none is needed. registerAppWidget then saves a registered_app row holding
 * an AppWidgetSheetActivity intent with size and position ratios. A cancelled pick or
 * configuration releases the allocated id, and a launch from the tile restarts the tile service
 * when the activity is destroyed.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.db.AppDatabaseHelper;

public class AppWidgetDialogActivity extends Activity {
    /**
     * Request codes that tell the picker's result apart from the configuration activity's result
     * in onActivityResult.
     */
    private final int pickRequestCode = 256;
    private final int configureRequestCode = 512;
    private Context context;
    List<AppWidgetProviderInfo> installedProviders;
    /**
     * Slot number taken from the launching intent's index extra, -1 when absent. It is stored as
     * local_index and sent as db_register_index, and an existing row with the same value is
     * replaced.
     */
    private int index = -1;
    /**
     * Set once the picker has been launched; onPause finishes the activity only while this is
     * still false.
     */
    private boolean pickStarted = false;
    private boolean fromTile = false;
    /**
     * Widget id allocated in onCreate, kept so that a cancelled result with no intent can still
     * release it; -1 means none was allocated.
     */
    private int allocatedWidgetId = -1;

    /**
     * Sends NotificationService the start_tile action with mode 0 and with launcher_page and
     * touch_index set to -2; onDestroy calls it only when the activity was opened from the tile.
     */
    private void startTileService() {
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        intent.setAction("start_tile");
        intent.putExtra("mode", 0);
        intent.putExtra("launcher_page", -2);
        intent.putExtra("touch_index", -2);
        startService(intent);
    }

    /**
     * Stores the chosen widget as the registered_app row for slot index. The intent column holds
     * an AppWidgetSheetActivity intent serialised with toUri(0), carrying the widget id, name,
     * portrait and landscape percentage ratios and a semi-transparent dark background colour. If
     * the database cannot be opened, the method returns without saving, showing a toast or setting
     * the update flag.
     */
    private void registerAppWidget(int widgetId, String labelText, Drawable drawable, int width, int height, int x, int y, int landscapeWidthRatio, int landscapeHeightRatio, int landscapeLeftRatio, int landscapeTopRatio) {
        byte[] _icon;
        Intent intent = new Intent(context, AppWidgetSheetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("widget_id", widgetId);
        intent.putExtra("widget_name", labelText);
        intent.putExtra("portrait_widget_width_ratio", width);
        intent.putExtra("portrait_widget_height_ratio", height);
        intent.putExtra("portrait_widget_left_ratio", x);
        intent.putExtra("portrait_widget_top_ratio", y);
        intent.putExtra("landscape_widget_width_ratio", landscapeWidthRatio);
        intent.putExtra("landscape_widget_height_ratio", landscapeHeightRatio);
        intent.putExtra("landscape_widget_left_ratio", landscapeLeftRatio);
        intent.putExtra("landscape_widget_top_ratio", landscapeTopRatio);
        intent.putExtra("bgcolor", Color.argb(190, 31, 31, 31));
        intent.putExtra("db_register_index", index);
        // One zero value fills every type and flag column of the new row.
        Integer _item_type = 0;
        String valueOf = intent.toUri(0);
        Cursor cursor = null;
        if (drawable != null) {
            BitmapDrawable bitmapDrawable;
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable) {
                bitmapDrawable = (BitmapDrawable) drawable;
            } else {
                bitmapDrawable = null;
            }
            // Drawables that are not BitmapDrawables fall back to the app's generic widget icon
            // resource.
            if (bitmapDrawable == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_appwidget);
            } else {
                bitmap = bitmapDrawable.getBitmap();
            }
            // Shrink large icons before storing them
            if (bitmap != null && bitmap.getWidth() * bitmap.getHeight() > 40000) {
                // 40000 equals 200 times 200 pixels. A 256x256 icon (65536 pixels) is rescaled to
                // 200x200, while a 200x200 icon is kept as it is.
                bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (bitmap != null) {
                // The PNG bytes go into the icon blob column; a null bitmap or drawable leaves
                // that column null.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                _icon = byteArrayOutputStream.toByteArray();
            } else {
                _icon = null;
            }
        } else {
            _icon = null;
        }
        ContentValues _cv = new ContentValues();
        _cv.put("app_name", labelText);
        _cv.put("intent", valueOf);
        _cv.put("icon", _icon);
        _cv.put("visible_type", _item_type);
        _cv.put("item_type", _item_type);
        _cv.put("needConfirmation", _item_type);
        _cv.put("needRelaunchTile", _item_type);
        _cv.put("local_index", Integer.valueOf(index));
        SQLiteOpenHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return;
        }
        String sListOfTile;
        try {
            sListOfTile = String.valueOf(index);
            // Rows already stored for this slot are deleted before the insert, so after a
            // successful insert each local_index holds exactly one item.
            cursor = writableDatabase.query("registered_app", null, "local_index = ?", new String[]{sListOfTile}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                writableDatabase.delete("registered_app", "local_index = ?", new String[]{sListOfTile});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        writableDatabase.insert("registered_app", null, _cv);
        helper.close();
        try {
            // The toast is wrapped so that any failure to show it cannot stop the preference
            // update below.
            Toast.makeText(context, String.format(context.getString(R.string.sidelaucher_item_registered), labelText), Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
        }
        // After the insert, marks the database as updated in the pref_file_launcher preferences.
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE).edit();
        editor.putBoolean("edgelauncher_db_updated_flag", true);
        editor.apply();
    }

    /**
     * Runs the pick-then-configure flow. Results other than OK or CANCELED, and OK results with
     * unknown request codes, return without finishing. A pick that needs configuration also
     * returns, so the activity stays open for the configure result. Every other path ends at
     * finish().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case pickRequestCode:
                        // The picker's result intent carries back the id that was allocated in
                        // onCreate.
                        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppWidgetDialogActivity.this);
                        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

                        if (appWidgetInfo.configure != null) {
                            // need to configure
                            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.setComponent(appWidgetInfo.configure);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            startActivityForResult(intent, configureRequestCode);
                        } else {
                            // With no configuration activity, the same result is fed back through
                            // the configure branch, so registration follows one path either way.
                            onActivityResult(configureRequestCode, Activity.RESULT_OK, data);
                        }
                        // Returning here skips finish(), which keeps the activity alive to receive
                        // the configuration result.
                        return;
                    case configureRequestCode:
                        int appWidgetId2 = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                        AppWidgetProviderInfo appWidgetInfo2 = AppWidgetManager.getInstance(AppWidgetDialogActivity.this).getAppWidgetInfo(appWidgetId2);
                        String labelText = appWidgetInfo2.label;
                        PackageManager pm = getPackageManager();
                        // Loads the provider's icon from the provider's own package; a null
                        // drawable later stores no icon.
                        Drawable drawable = pm.getDrawable(appWidgetInfo2.provider.getPackageName(), appWidgetInfo2.icon, null);
                        int minWidth = appWidgetInfo2.minWidth;
                        int minHeight = appWidgetInfo2.minHeight;
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        // Ratios are percentages of the screen. Without display metrics the size
                        // stays 0 and the position stays at the centre, 50,50.
                        int width = 0, height = 0, x = 50, y = 50;
                        if (displayMetrics != null) {
                            minWidth += 20;
                            // Example: a minWidth of 250 on a 1080-pixel-wide screen gives
                            // (270*100)/1080 = 25 percent, and x = 50 - 12 = 38, which centres the
                            // widget horizontally.
                            width = (minWidth * 100) / displayMetrics.widthPixels;
                            x = 50 - width / 2;
                        }
                        if (displayMetrics != null) {
                            minHeight += 50;
                            // Example: a minHeight of 110 on a 2400-pixel-high screen gives
                            // (160*100)/2400 = 6 after integer division, and y = 50 - 3 = 47.
                            height = (minHeight * 100) / displayMetrics.heightPixels;
                            y = 50 - height / 2;
                        }
                        // The same ratios are passed for both portrait and landscape.
                        registerAppWidget(appWidgetId2, labelText, drawable, width, height, x, y, width, height, x, y);
                        break;
                    default:
                        return;
                }
                break;
            case Activity.RESULT_CANCELED:
                switch (requestCode) {
                    case pickRequestCode:
                    case configureRequestCode:
                        // A cancelled result may carry the widget id. When there is no result
                        // intent, the id allocated in onCreate is released instead.
                        if (data != null) {
                            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                            // The host id matches the one used in onCreate, so the id is released
                            // from the same host that allocated it.
                            AppWidgetHost appWidgetHost = new AppWidgetHost(AppWidgetDialogActivity.this, 100816);
                            // release appWidgetId
                            if (appWidgetId != -1) {
                                appWidgetHost.deleteAppWidgetId(appWidgetId);
                            }
                        } else if (allocatedWidgetId != -1) {
                            new AppWidgetHost(AppWidgetDialogActivity.this, 100816).deleteAppWidgetId(allocatedWidgetId);
                        }
                        break;
                }
                break;
            default:
                return;
        }

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Reads the slot index and the tile flag, then opens the system widget picker at once. The
     * activity sets no content view and only waits for results.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // receive index from the launching intent
        index = getIntent().getExtras().getInt("index", -1);
        // The launching intent must carry an extras bundle, because getExtras() is used directly.
        fromTile = getIntent().getExtras().getBoolean("isFromTile", false);

        // Get installed provider list
        installedProviders = AppWidgetManager.getInstance(context).getInstalledProviders();

        // Start pick widget
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 100816);
        // The id is allocated before picking so the picker can bind the chosen provider to it.
        int appWidgetId = appWidgetHost.allocateAppWidgetId();
        allocatedWidgetId = appWidgetId;

        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The empty custom lists add no extra entries to the picker.
        ArrayList customInfo = new ArrayList();

        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList customExtras = new ArrayList();

        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
        startActivityForResult(pickIntent, pickRequestCode);

        pickStarted = true;
    }

    /**
     * When the activity was launched from the tile, the tile service restarts on every destroy,
     * whether or not a widget was registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (fromTile)
            startTileService();
    }

    /**
     * Finishes only if the picker was never launched. Once it has been launched, leaving for the
     * picker must not close the activity that is waiting for its result.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!pickStarted)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
