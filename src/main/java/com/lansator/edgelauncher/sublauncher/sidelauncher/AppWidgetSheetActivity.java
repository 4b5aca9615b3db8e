/*
 * Shows one app widget in a floating sheet and keeps a size, position and color layout for it for
 * each screen orientation. onResume reads the widget id, local index, ratios and colors from the
 * intent extras and binds the widget through WidgetViewLayout for the current orientation. If
 * binding fails, it deletes the registered_app row and finishes. Whenever the widget is moved, the
 * screen rotates, a different index arrives or the activity is destroyed, saveWidgetSettings
 * rebuilds a launch intent with both orientations' ratios and stores its URI in that row. The
 * sheet finishes on pause, on its close button, or on the stop broadcast.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

import java.lang.ref.WeakReference;

import app.db.AppDatabaseHelper;

/**
 * Registers itself as the layout's close and size/position listener, so the layout reports user
 * actions back here.
 */
public class AppWidgetSheetActivity extends Activity
        implements WidgetViewLayout.WidgetCloseButtonPressedListener,
                   WidgetViewLayout.WidgetSizePositionChangedListener {

    /**
     * Set to this in onCreate before any bind. Used for binding, database helpers, preferences and
     * toasts.
     */
    private Context hostContext;
    WidgetViewLayout widgetLayout;

    /**
     * Stored ratios per orientation, filled from extras in onResume (0 when absent). Only the
     * current orientation's values live in the layout; the other set is kept here so a saved
     * intent carries both.
     */
    int portraitWidthRatio;
    int portraitHeightRatio;
    int portraitLeftRatio;
    int portraitTopRatio;
    int landscapeWidthRatio;
    int landscapeHeightRatio;
    int landscapeLeftRatio;
    int landscapeTopRatio;
    String launchAppName = "";
    /**
     * Also the key of the registered_app row that is updated or deleted, and it is compared in
     * onNewIntent to decide whether the bound widget is kept.
     */
    int localIndex = -1; // Local index of the registered app (-1 when not given)
    private BroadcastReceiver stopReceiver; // Receiver for stopping this Activity


    // Static nested class to hold a WeakReference to the Activity, preventing memory leaks
    private static class StopActivityReceiver extends BroadcastReceiver {
        private final WeakReference<Activity> activityRef;

        public StopActivityReceiver(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("AppWidgetSheetActivity.STOP_ACTIVITY")) {
                // get() returns null once the activity has been collected; the broadcast is then
                // ignored.
                if (activityRef != null && activityRef.get() != null) {
                    // Stop the Activity
                    activityRef.get().finish();
                }
            }
        }
    }


    /**
     * Saves after every drag or resize, so the current layout values are written under the
     * orientation now showing.
     */
    @Override
    public void onSizePositionChanged() {
        if (widgetLayout != null) {
            int orientation = getResources().getConfiguration().orientation;
            saveWidgetSettings(localIndex, orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCloseClicked(){
        // Close widget sheet
        finish();
    }

    /**
     * On rotation the layout still holds the old orientation's ratios. They are copied into the
     * old orientation's fields and saved with that orientation's flag. The widget is then rebound
     * with the new orientation's stored ratios, keeping the same id and colors. Example: turning
     * to portrait copies the layout values into the landscape fields, calls
     * saveWidgetSettings(localIndex, false), and then binds with the portrait fields.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ( widgetLayout != null && widgetLayout.hasWidget() ) {
            int widgetId = widgetLayout.getWidgetId();
            int bgcolor = widgetLayout.getBgColor();
            int titleColor = widgetLayout.getTitleColor();
            int titleBgColor = widgetLayout.getTitleBgColor();
            // Colors are read before removeWidget so the rebind keeps them.
            int sheetBgColor = widgetLayout.getSheetBgColor();
            // Save current settings to Database
            if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
                // Changed to portrait -> Save current landscape settings
                landscapeWidthRatio = widgetLayout.getWidgetWidthRatio();
                landscapeHeightRatio = widgetLayout.getWidgetHeightRatio();
                landscapeLeftRatio = widgetLayout.getWidgetMerginLeftRatio();
                landscapeTopRatio = widgetLayout.getWidgetMerginTopRatio();
                // Save current landscape settings
                saveWidgetSettings(localIndex, false );

                // Initialize widget configuration
                widgetLayout.removeWidget();

                // Restore portrait settings (to widget configuration)
                widgetLayout.bindWidget(hostContext, widgetId, launchAppName, portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio, bgcolor, titleColor, titleBgColor, sheetBgColor);

            }else if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                // Changed to landscape -> Save current portrait settings
                portraitWidthRatio = widgetLayout.getWidgetWidthRatio();
                portraitHeightRatio = widgetLayout.getWidgetHeightRatio();
                portraitLeftRatio = widgetLayout.getWidgetMerginLeftRatio();
                portraitTopRatio = widgetLayout.getWidgetMerginTopRatio();
                // Save current portrait settings
                saveWidgetSettings(localIndex, true );

                // Initialize widget configuration
                widgetLayout.removeWidget();

                // Restore landscape settings (to widget configuration)
                widgetLayout.bindWidget(hostContext, widgetId, launchAppName, landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio, bgcolor, titleColor, titleBgColor, sheetBgColor);

            }
        }
        return;
    }

    /**
     * The stop receiver is registered once per instance and unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widgetsheet);

        widgetLayout = (WidgetViewLayout)findViewById(R.id.widgetLayout);

        hostContext = this;

        // Register Receiver to receive stop instructions
        if (stopReceiver == null) {
            stopReceiver = new StopActivityReceiver(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction("AppWidgetSheetActivity.STOP_ACTIVITY");

            // The flags overload is used from API 26. RECEIVER_EXPORTED lets the receiver take
            // stop broadcasts sent from outside this app.
            if (Build.VERSION.SDK_INT >= 26) {
                registerReceiver(stopReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(stopReceiver, filter);
            }
        }

    }

    /**
     * Saves under the current orientation before removeWidget, because saving needs a bound
     * widget. The IllegalArgumentException catch covers a receiver that is no longer registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister the receiver
        if (stopReceiver != null) {
            try {
                unregisterReceiver(stopReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver may not be registered, ignore.
            }
            stopReceiver = null;
        }

        if ( widgetLayout != null ) {
            int orientation = getResources().getConfiguration().orientation;
            saveWidgetSettings(localIndex, orientation == Configuration.ORIENTATION_PORTRAIT);

            // Initialize widget configuration
            widgetLayout.removeWidget();
        }
    }

    /**
     * localIndex still holds the old index here, so a changed index saves the old widget under its
     * own row and unbinds it; onResume then binds the new one. With the same index the widget
     * stays bound, and onResume sees hasWidget() and skips rebinding. Example: old index -1 and a
     * new intent without the extra gives getInt's default -1, so both count as the same.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Check whether the new intent is for the same local index
        boolean sameApp = false;
        if ( newIntent != null ) {
            Bundle args = newIntent.getExtras();
            if ( args != null ) {
                int mIndex = args.getInt("lansator_local_index", -1);
                if ( localIndex == mIndex ){
                    sameApp = true;
                }
            }
        }
        if ( widgetLayout != null && !sameApp ) {
            // Save widget settings (Not saved for the same local index)

            int orientation = getResources().getConfiguration().orientation;

            saveWidgetSettings(localIndex, orientation == Configuration.ORIENTATION_PORTRAIT);

            // Initialize widget configuration
            widgetLayout.removeWidget();
        }
        // onResume reads getIntent(), so the new extras must be in place before it runs.
        setIntent(newIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sheet never stays behind other apps; leaving the foreground ends it, and onDestroy
        // then saves.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        int aWidgetId = -1;
        if ( i != null ) {
            Bundle args = i.getExtras();
            if ( args != null ) {
                aWidgetId = args.getInt("widget_id", -1);
                localIndex = args.getInt("lansator_local_index", -1);
                launchAppName = args.getString("launch_app_name");
                if ( launchAppName == null ) {
                    launchAppName = "";
                }
            }
        }
        // A missing widget_id or missing extras both leave -1.
        if ( aWidgetId == -1 ) {
            // Invalid ID. Do nothing
            finish();
            return;
        }

        boolean activateWidgetSucceeded = false;

        // Extras are known to be non-null here, because a widget id other than -1 could only come
        // from them.
        portraitWidthRatio = getIntent().getExtras().getInt("portrait_widget_width_ratio", 0);
        portraitHeightRatio = getIntent().getExtras().getInt("portrait_widget_height_ratio", 0);
        portraitLeftRatio = getIntent().getExtras().getInt("portrait_widget_left_ratio", 0);
        portraitTopRatio = getIntent().getExtras().getInt("portrait_widget_top_ratio", 0);
        landscapeWidthRatio = getIntent().getExtras().getInt("landscape_widget_width_ratio", 0);
        landscapeHeightRatio = getIntent().getExtras().getInt("landscape_widget_height_ratio", 0);
        landscapeLeftRatio = getIntent().getExtras().getInt("landscape_widget_left_ratio", 0);
        landscapeTopRatio = getIntent().getExtras().getInt("landscape_widget_top_ratio", 0);

        int bgcolor = getIntent().getExtras().getInt("bgcolor", 0xbe1f1f1f); // ARGB : Gray transparent
        int titleColor = getIntent().getExtras().getInt("titleColor", 0xffffffff); // White
        int titleBgColor = getIntent().getExtras().getInt("titleBgColor", 0xff13a9b8); // Teal
        int sheetBgColor = getIntent().getExtras().getInt("sheetBgColor", 0xffaaaaaa); // Gray

        if ( widgetLayout != null ) {
            // An already bound widget (kept by onNewIntent for the same index) counts as success.
            // An orientation that is neither portrait nor landscape leaves the result false, which
            // leads to the delete path.
            if ( widgetLayout.hasWidget() == false ) {

                int orientation = getResources().getConfiguration().orientation;

                if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
                    // Restore device (Get and restore portrait settings)
                    activateWidgetSucceeded = widgetLayout.bindWidget(hostContext, aWidgetId, launchAppName, portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio, bgcolor, titleColor, titleBgColor, sheetBgColor);
                }else if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                    activateWidgetSucceeded = widgetLayout.bindWidget(hostContext, aWidgetId, launchAppName, landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio, bgcolor, titleColor, titleBgColor, sheetBgColor);
                }
                // Listeners are attached only on a fresh bind attempt; a kept widget already has
                // them.
                widgetLayout.setOnWidgetCloseButtonPressedListener(this);
                widgetLayout.setOnWidgetSizePositionChangedListener(this);
            }else{
                activateWidgetSucceeded = true;
            }
        }

        // With local index -1 there is no row to delete, so the sheet only closes without a toast.
        if ( !activateWidgetSucceeded ) {
            // If widget activation is not successful, delete and close the relevant information from the database.

            if ( localIndex != -1 ) {
                deleteRegisteredApp(localIndex);

                // Error display
                try {
                    Toast toast = Toast.makeText(hostContext, R.string.edgelauncher_widget_error, Toast.LENGTH_SHORT);
                    toast.show();
                }catch(Throwable ignored) {
                }
            }

            finish();
        }
    }

    /**
     * Writes only when a widget is bound and the layout reports changes. The current layout ratios
     * go under the orientation given by portrait, and the other orientation comes from the fields.
     * The whole launch intent is stored as a URI in the "intent" column of the row with this local
     * index. A row is only updated, never inserted.
     */
    private void saveWidgetSettings(int aLocalIndex, boolean portrait) {
        if ( widgetLayout != null && widgetLayout.hasWidget() ) {
            if ( widgetLayout.isChanged() ){
                int widgetId = widgetLayout.getWidgetId();
                int widget_width_ratio = widgetLayout.getWidgetWidthRatio();
                int widget_height_ratio = widgetLayout.getWidgetHeightRatio();
                int widget_left_ratio = widgetLayout.getWidgetMerginLeftRatio();
                int widget_top_ratio = widgetLayout.getWidgetMerginTopRatio();
                int bgcolor = widgetLayout.getBgColor();
                int titleColor = widgetLayout.getTitleColor();
                int titleBgColor = widgetLayout.getTitleBgColor();
                int sheetBgColor = widgetLayout.getSheetBgColor();
                Intent intent = new Intent(hostContext, AppWidgetSheetActivity.class);
                // REORDER_TO_FRONT brings an existing instance forward when the stored intent is
                // launched, which delivers it through onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("widget_id", widgetId);
                if ( portrait ) {
                    // Save portrait and landscape sizes
                    intent.putExtra("portrait_widget_width_ratio", widget_width_ratio);
                    intent.putExtra("portrait_widget_height_ratio", widget_height_ratio);
                    intent.putExtra("portrait_widget_left_ratio", widget_left_ratio);
                    intent.putExtra("portrait_widget_top_ratio", widget_top_ratio);
                    intent.putExtra("landscape_widget_width_ratio", landscapeWidthRatio);
                    intent.putExtra("landscape_widget_height_ratio", landscapeHeightRatio);
                    intent.putExtra("landscape_widget_left_ratio", landscapeLeftRatio);
                    intent.putExtra("landscape_widget_top_ratio", landscapeTopRatio);

                }else{
                    // Save landscape and portrait sizes
                    intent.putExtra("landscape_widget_width_ratio", widget_width_ratio);
                    intent.putExtra("landscape_widget_height_ratio", widget_height_ratio);
                    intent.putExtra("landscape_widget_left_ratio", widget_left_ratio);
                    intent.putExtra("landscape_widget_top_ratio", widget_top_ratio);
                    intent.putExtra("portrait_widget_width_ratio", portraitWidthRatio);
                    intent.putExtra("portrait_widget_height_ratio", portraitHeightRatio);
                    intent.putExtra("portrait_widget_left_ratio", portraitLeftRatio);
                    intent.putExtra("portrait_widget_top_ratio", portraitTopRatio);
                }
                intent.putExtra("bgcolor", bgcolor);
                intent.putExtra("titleColor", titleColor);
                intent.putExtra("titleBgColor", titleBgColor);
                intent.putExtra("sheetBgColor", sheetBgColor);

                // Save settings to database
                String marshalledIntent = intent.toUri(0); // Save intent as URI
                AppDatabaseHelper dbHelper = new AppDatabaseHelper(hostContext);
                SQLiteDatabase db;
                // If the database cannot be opened, nothing is saved and the updated flag is not
                // set.
                try {
                    db = dbHelper.getWritableDatabase();
                } catch (SQLiteException e) {
                    dbHelper.close();
                    return;
                }

                db.beginTransaction();
                Cursor cursor = null;
                try {
                    String whereStr = "local_index = ?";
                    String args[] = {String.valueOf(aLocalIndex)};
                    cursor = db.query("registered_app",
                            new String[]{"_id", "local_index"},
                            whereStr, args, null, null, null);
                    // When no row has this index, nothing is written, but the transaction still
                    // commits and the flag is still set.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Found record -> Update
                        int nidx = cursor.getColumnIndexOrThrow("_id");
                        String id = cursor.getString(nidx);

                        ContentValues values = new ContentValues();
                        values.put("intent", marshalledIntent);
                        db.update("registered_app",
                                values, "_id=?", new String[]{id});
                    }
                } catch (Throwable t) {
                    // Close and end the transaction without committing
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                    } finally {
                        db.endTransaction();
                    }
                    throw t;
                }
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Marking success before endTransaction is what commits the update.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                dbHelper.close();

                // Set NOTIFY flag
                SharedPreferences pref = hostContext.getSharedPreferences("pref_file_launcher", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Tells other launcher components that registered_app changed.
                editor.putBoolean("edgelauncher_db_updated_flag", true);
                editor.apply();

                // Reload tile items for local indexes above 1000
                if ( aLocalIndex > 1000 ) {
                    // Only indexes above 1000 trigger the tile reload: 1001 reloads, 1000 does
                    // not.
                    NotificationService.loadTileItems(hostContext);
                }

            }
        }
    }


    /**
     * Deletes every row with the given local index, inside a transaction. The updated flag is set
     * even when no row matched. An open failure returns silently, and other errors roll back and
     * are rethrown.
     */
    private void deleteRegisteredApp(int aLocalIndex) {
        // Delete application settings from database
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(hostContext);
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        }
        catch(SQLiteException e) {
            dbHelper.close();
            return;
        }

        db.beginTransaction();
        Cursor cursor = null;
        try{
            String whereStr = "local_index = ?";
            String args[] = {String.valueOf(aLocalIndex)};
            cursor = db.query("registered_app",
                    null,
                    whereStr, args, null, null, null);
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ){
                    db.delete("registered_app",
                            whereStr, args);
                }
            }

            // Set NOTIFY flag
            SharedPreferences pref = hostContext.getSharedPreferences("pref_file_launcher", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();
        } catch (Throwable t) {
            // Close and end the transaction without committing
            try {
                if ( cursor != null ) {
                    cursor.close();
                }
            } finally {
                db.endTransaction();
            }
            throw t;
        }
        try {
            if ( cursor != null ) {
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dbHelper.close();
    }

}
