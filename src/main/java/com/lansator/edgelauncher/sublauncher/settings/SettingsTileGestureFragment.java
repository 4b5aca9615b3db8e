/*
 * Shows the launcher-tile gesture settings from R.xml.settings_tile_gesture, stored in
 * "pref_file_launcher". Two flick gestures, down and up, are tied to fixed registered_app slots
 * 2001 and 2002. On each resume their summaries are read back from the database as the assigned
 * app name. Tapping either one opens GestureSettingsMenuDialogActivity for that slot. Resuming
 * also restores the vertical flick sensitivity slider and asks NotificationService to refresh its
 * tile cache.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

import java.lang.ref.WeakReference;

public class SettingsTileGestureFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Opens the app database, reads the row whose local_index matches, and returns its app_name
     * column. It returns null if the database cannot be opened or no row exists. The helper is
     * closed on each path that reaches a return.
     */
    private String getAppName(int local_index) {
        SQLiteOpenHelper helper = new AppDatabaseHelper(getContext());
        SQLiteDatabase db;

        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException sqle) {
            helper.close();
            return null;
        }

        String app_name = null;
        Cursor cursor = null;
        try{
            String [] selectionArgs = {String.valueOf(local_index)};
            cursor = db.query("registered_app", null, "local_index = ?", selectionArgs, null, null, null);
            // Only the first matching row is read, so any duplicate local_index rows beyond it are
            // ignored.
            if( cursor != null && cursor.moveToFirst() ){
                // getColumnIndexOrThrow throws if the table has no app_name column.
                int colIndex = cursor.getColumnIndexOrThrow("app_name");
                app_name = cursor.getString(colIndex);
            }
        }
        finally{
            if(cursor != null) cursor.close();
        }

        helper.close();

        return app_name;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_tile_gesture, s);
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edgelauncher_view_size_title));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light)));
        }

        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        SeekBarPreferenceX flickSensitiveSeekBarX = (SeekBarPreferenceX)findPreference("edgelauncher_tile_vertical_flick_sensitivity");
        int edgelauncher_tile_vertical_flick_sensitivity = sharedPref.getInt("edgelauncher_tile_vertical_flick_sensitivity", 150);
        // The stored sensitivity, 150 when unset, is pushed into the slider each time the screen
        // comes back.
        flickSensitiveSeekBarX.forceSetValue(edgelauncher_tile_vertical_flick_sensitivity);

        final String flickGesture_downHash = "edgelauncher_launcher_tile_gesture_flick_down";
        final String flickGesture_upHash = "edgelauncher_launcher_tile_gesture_flick_up";

        Preference flickGesture_down = findPreference(flickGesture_downHash);
        // Slots 2001 and 2002 hold the apps assigned to flick down and flick up. An empty slot
        // yields null, which leaves the summary blank.
        flickGesture_down.setSummary(getAppName(2001));
        flickGesture_down.setOnPreferenceClickListener(new FlickGestureClickListener(getActivity()));

        Preference flickGesture_up = findPreference(flickGesture_upHash);
        flickGesture_up.setSummary(getAppName(2002));
        flickGesture_up.setOnPreferenceClickListener(new FlickGestureClickListener(getActivity()));

        // Runs on every resume, so the service is asked to rebuild its cache each time the user
        // returns here, for example after picking an app in the dialog activity.
        Intent intent = new Intent(getContext(), NotificationService.class);
        intent.setAction("refresh_bar_tile_cache");
        getContext().startService(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
    }

    /**
     * Maps the tapped preference's key to its slot index and starts the dialog activity for it.
     * Keys other than the two flick keys leave local_index at -1 and start nothing.
     */
    private static class FlickGestureClickListener implements Preference.OnPreferenceClickListener {
            private final WeakReference<Activity> activityRef;
            FlickGestureClickListener(Activity activity) {
                activityRef = new WeakReference<>(activity);
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(activityRef.get(), GestureSettingsMenuDialogActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the dialog activity forward
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                String preferenceHash = preference.getKey();
                int local_index = -1;
                if (preferenceHash.equals("edgelauncher_launcher_tile_gesture_flick_down")) {
                    local_index = 2001;
                    intent.putExtra("igniation_bar", false);
                } else if (preferenceHash.equals("edgelauncher_launcher_tile_gesture_flick_up")) {
                    local_index = 2002;
                    intent.putExtra("igniation_bar", false);
                }

                if( local_index != -1 ) {
                    intent.putExtra("index", local_index);
                    // The slot index is also the request code, so 2001 or 2002 comes back with the
                    // result.
                    activityRef.get().startActivityForResult(intent, local_index);
                }
                return true;
            }
    }
}
