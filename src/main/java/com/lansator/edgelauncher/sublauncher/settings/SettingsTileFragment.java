/*
 * Builds the top-level launcher-tile settings screen from R.xml.settings_tile. The screen is
 * stored in the "pref_file_launcher" preferences file. On each resume it refreshes the timeout and
 * haptics seek bars, routes five entries to sub-screens by class name, and wires two dialogs. The
 * edit dialog asks NotificationService to open a chosen page in edit mode. The delete-all dialog
 * removes rows from the registered_app table. While the screen is resumed, the fragment listens
 * for changes to that file, which keeps summaries and enabled states current. After a haptics
 * change or a bulk delete it raises edgelauncher_db_updated_flag.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

import java.lang.ref.WeakReference;

public class SettingsTileFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // The file name must be set before the XML is inflated so every preference reads and
        // writes "pref_file_launcher" rather than the default preferences file.
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_tile, s);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Context.getSharedPreferences returns the same instance for a given name, so
        // unregistering through the application context removes the listener that onResume
        // registered.
        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume resets the shared action bar, because sibling settings fragments give it
        // their own titles.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.sl_launcher_tile));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light)));
        }

        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        // The listener is registered here and removed in onPause, so it only runs while this
        // screen is in the foreground.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        SeekBarPreferenceX timeoutSeekBarX = (SeekBarPreferenceX)findPreference("tile_timeout_duration");
        // Maps the raw seek bar value to seconds as (100 + 4 * value) / 100; with the default 120
        // that is (100 + 480) / 100 = 5.8, shown as "5.8seconds".
        int timeout_duration = sharedPref.getInt("tile_timeout_duration", 120);
        float time = 100f + timeout_duration * 4f;
        time = time / 100;
        timeoutSeekBarX.setSummary(time + "seconds");
        // The duration slider is usable only while the "tile_timeout" switch is on;
        // onSharedPreferenceChanged keeps this in step afterwards.
        timeoutSeekBarX.setEnabled(sharedPref.getBoolean("tile_timeout", false));
        timeoutSeekBarX.forceSetValue(timeout_duration);

        SeekBarPreferenceX hapticsFeedbackTimeSeekBarX = (SeekBarPreferenceX)findPreference("tile_haptics_feedback_time");
        // The vibration length follows the same rule: it is editable only when
        // "tile_haptics_feedback" is on.
        hapticsFeedbackTimeSeekBarX.setEnabled(sharedPref.getBoolean("tile_haptics_feedback", false));
        int feedback_time = sharedPref.getInt("tile_haptics_feedback_time", 50);
        hapticsFeedbackTimeSeekBarX.setSummary(feedback_time + "msec");
        hapticsFeedbackTimeSeekBarX.forceSetValue(feedback_time);

        // setFragment takes a fully qualified class name, built here from the app's package name
        // plus the sub-screen's path within it.
        Preference tileSwitchIconFragment = findPreference("pref_tile_switchicon");
        String packageName = context.getPackageName();
        tileSwitchIconFragment.setFragment(packageName + ".sublauncher.settings.SettingsTileSwitchIconFragment");

        Preference deleteAll = findPreference("pref_tile_deleteall");
        deleteAll.setOnPreferenceClickListener(new DeleteAllClickListener(getActivity()));

        Preference tileEdit = findPreference("pref_tile_edit");
        tileEdit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = getActivity().getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

                // The page count is stored as a string (list-preference style) and parsed here;
                // the default "2" yields two choices.
                int max_page_count = Integer.parseInt(sharedPref.getString("edgelauncher_max_page_count", "2"));

                String[] source=getContext().getResources().getStringArray(R.array.entries_list_edgelauncher_max_page_count);
                String[] title = new String[max_page_count];

                // Copies the first max_page_count labels so the dialog offers one row per
                // configured page.
                for( int i =0 ; i < max_page_count; i++ ) {
                    title[i] = source[i];
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.edgelauncher_gesture_settings_launcher_tile_start_page_dialog)
                        .setItems(title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped row index becomes launcher_page. The other extras
                                // (mode 0, touch_index -2, tile_edit_mode true) tell the service
                                // this start comes from the settings screen, in edit mode.
                                Intent intent = new Intent(getContext(), NotificationService.class);
                                intent.setAction("start_tile");
                                intent.putExtra("mode", 0);
                                intent.putExtra("launcher_page", which);
                                intent.putExtra("touch_index", -2);
                                intent.putExtra("tile_edit_mode", true);
                                getActivity().startService(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Returning false leaves the click unconsumed, so the preference's own default
                // handling still runs after the dialog is shown.
                return false;
            }
        });

        Preference sizeFragment = findPreference("pref_tile_size");
        sizeFragment.setFragment(packageName + ".sublauncher.settings.SettingsTileSizeFragment");

        Preference tileLooks = findPreference("pref_tile_looks");
        tileLooks.setFragment(packageName + ".sublauncher.settings.SettingsTileLooksFragment");

        Preference tileGesture = findPreference("pref_tile_gesture");
        tileGesture.setFragment(packageName + ".sublauncher.settings.SettingsTileGestureFragment");

        Preference tileAnimation = findPreference("pref_tile_animation");
        tileAnimation.setFragment(packageName + ".sublauncher.settings.SettingsTileAnimationFragment");

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {

        // Only these four keys get special handling; other keys in the file are ignored here.
        if (key.equals("tile_timeout")) {

            boolean enabled = sharedPref.getBoolean("tile_timeout", false);
            SeekBarPreferenceX seekBar = (SeekBarPreferenceX)findPreference("tile_timeout_duration");
            seekBar.setEnabled(enabled);

        } else if (key.equals("tile_timeout_duration")) {

            int timeout_duration = sharedPref.getInt("tile_timeout_duration", 120);
            SeekBarPreferenceX seekBarX = (SeekBarPreferenceX)findPreference("tile_timeout_duration");
            float time = 100f + timeout_duration * 4f;
            time = time / 100;
            seekBarX.setSummary(time + "seconds");

        } else if( key.equals("tile_haptics_feedback")) {

            // Raises the shared change flag so any code reading edgelauncher_db_updated_flag
            // notices the haptics setting changed.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();

            boolean enabled = sharedPref.getBoolean("tile_haptics_feedback", false);
            SeekBarPreferenceX seekBar = (SeekBarPreferenceX)findPreference("tile_haptics_feedback_time");
            seekBar.setEnabled(enabled);

        } else if (key.equals("tile_haptics_feedback_time")) {

            int feedback_time = sharedPref.getInt("tile_haptics_feedback_time", 50);
            SeekBarPreferenceX seekBarX = (SeekBarPreferenceX)findPreference("tile_haptics_feedback_time");
            // A feedback time of zero or less is lifted to 1 msec, and the seek bar is forced to
            // match, so the summary never shows a non-positive value.
            if(feedback_time <= 0 ) {
                seekBarX.forceSetValue(1);
                feedback_time = 1;
            }
            seekBarX.setSummary(feedback_time + "msec");

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();

        }
    }

    /**
     * Holds the activity only weakly, so the listener attached to the preference does not by
     * itself keep the activity alive.
     */
    private static class DeleteAllClickListener implements Preference.OnPreferenceClickListener {
        private final WeakReference<Activity> activityRef;
        DeleteAllClickListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            AlertDialog dialog = new AlertDialog.Builder(activityRef.get()).create();
            dialog.setTitle(R.string.edgelauncher_delete_all_items_on_tile_title);
            dialog.setMessage(activityRef.get().getString(R.string.edgelauncher_delete_all_items_on_tile_question));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activityRef.get().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int local_index = 0;

                            SQLiteOpenHelper helper = new AppDatabaseHelper(activityRef.get().getApplicationContext());
                            SQLiteDatabase db;

                            // If the database cannot be opened, the helper is closed and the
                            // handler returns. In that case nothing is deleted, the flag is not
                            // set, no toast appears and the dialog is not dismissed explicitly.
                            try {
                                db = helper.getWritableDatabase();
                            } catch (SQLiteException sqle) {
                                helper.close();
                                return;
                            }

                            Context context = activityRef.get().getApplicationContext();
                            SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

                            // slots on one page, times the number of pages
                            int edgelauncher_view_icon_count_per_row = sharedPref.getInt("edgelauncher_view_icon_count_per_row", 2);
                            int edgelauncher_view_icon_count_per_column = sharedPref.getInt("edgelauncher_view_icon_count_per_column", 2);
                            // With the defaults of 2 per row and 2 per column, one page counts as
                            // (2 + 1) * (2 + 2) = 12 slots.
                            int max_item_count = (edgelauncher_view_icon_count_per_column + 1) * (edgelauncher_view_icon_count_per_row + 2) ;

                            int edgelauncher_max_page_count = Integer.parseInt(sharedPref.getString("edgelauncher_max_page_count", "2"));
                            edgelauncher_max_page_count--;

                            // Clamps the extra-page count at zero, so a stored page count of 0 or
                            // less still clears the first page.
                            if (edgelauncher_max_page_count < 0) edgelauncher_max_page_count = 0;

                            // With two pages, the extra-page count is 1, giving 12 + 1 * 12 = 24
                            // and deleting local_index 0 through 23.
                            max_item_count = max_item_count + ((edgelauncher_max_page_count) * max_item_count);

                            // All deletes share one transaction, so they are committed together
                            // or, if an exception skips setTransactionSuccessful, rolled back
                            // together.
                            db.beginTransaction();
                            Cursor cursor = null;

                            try {
                                try {
                                    for (local_index = 0; local_index < max_item_count; local_index++) {
                                        String[] selectionArgs = {String.valueOf(local_index)};
                                        // The previous iteration's cursor is closed before the
                                        // variable is reused; the finally block closes the last
                                        // one.
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                        cursor = db.query("registered_app", null, "local_index = ?", selectionArgs, null, null, null);
                                        if ((cursor != null) && cursor.moveToFirst()) {
                                            db.delete("registered_app", "local_index = ?", selectionArgs);
                                        }
                                    }
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }

                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }

                            helper.close();

                            // The flag is raised only after the transaction ends and the helper is
                            // closed, so the rows are already gone by the time anything reacts to
                            // it.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("edgelauncher_db_updated_flag", true);
                            editor.apply();

                            Context activity = activityRef.get().getApplicationContext();
                            Toast.makeText(activity, R.string.edgelauncher_delete_all_items_on_tile_done, Toast.LENGTH_SHORT).show();

                            dialog.dismiss();
                        }
                    });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activityRef.get().getString(R.string.no),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dialog.show();
            // Returning true marks the click as handled.
            return true;
        }

    }
}
