/*
 * Shows the bar gesture settings from R.xml.settings_bar_gesture, backed by the
 * "pref_file_launcher" preferences file and a registered_app database table. On each resume it
 * fills the six gesture entries with the app names stored under slots 1001 to 1006. It also gives
 * each entry a click listener that opens GestureSettingsMenuDialogActivity for that slot, loads
 * the three sliders, and asks NotificationService to refresh its tile cache. Between onResume and
 * onPause the fragment listens for preference changes; slider changes update their summaries and
 * send a "show" intent after a short wait. The slot numbers must match between the database
 * lookups and the click listener.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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

/**
 * 概要：設定画面の項目を格納するFragment
 *
 */
public class SettingsBarGestureFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file name is set before inflation so that the sliders and onResume work on the same
        // file.
        final String prefFileName = "pref_file_launcher";
        getPreferenceManager().setSharedPreferencesName(prefFileName);
        setPreferencesFromResource(R.xml.settings_bar_gesture, rootKey);
    }

    /**
     * フラグメントが非アクティブ（表示されなくなる時）になるとき
     */
    @Override
    public void onPause() {
        super.onPause();

        //設定値の変更を受け取るリスナーを解除
        Context context = this.getActivity().getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        // Must name the same file as the registration in onResume, or the listener stays attached
        // after the screen is hidden.
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * アクティブになるとき
     */
    @Override
    public void onResume() {
        super.onResume();


        //アクションバーの表示
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edgelauncher_ignition_bar_gesture_settings_title));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.getContext(), android.R.color.holo_blue_light)));



        }
        final String prefFileName = "pref_file_launcher";
        Context context = this.getContext();
        int targetInternalStorage = Context.MODE_PRIVATE;
        SharedPreferences sp = context.getSharedPreferences(prefFileName, targetInternalStorage);
        //設定値の変更を受け取るリスナーを登録
        sp.registerOnSharedPreferenceChangeListener(this);

        //バー登録アプリマッピングテーブルの読み込み
        //アプリケーション名の変更
        Preference buttonScrollHorizontal = findPreference("edgelauncher_ignition_bar_gesture_scroll_horizontal");
        // Slot 1001 is the same number the click listener sends as "index" and as request code for
        // this key. A null result, from no matching row or a database failure, leaves the entry
        // with no summary.
        String registered_scroll_horizontal_app_icon_path = getRegisteredAppName(1001);
        //アプリ名を設定
        buttonScrollHorizontal.setSummary(registered_scroll_horizontal_app_icon_path);
        //UIイベントリスナー
        buttonScrollHorizontal.setOnPreferenceClickListener(new GestureMenuClickListener(getActivity()));


        Preference buttonScrollDown = findPreference("edgelauncher_ignition_bar_gesture_scroll_down");
        String registered_scroll_down_app_icon_path = getRegisteredAppName(1002);
        //アプリ名を設定
        buttonScrollDown.setSummary(registered_scroll_down_app_icon_path);
        //UIイベントリスナー
        buttonScrollDown.setOnPreferenceClickListener(new GestureMenuClickListener(getActivity()));

        Preference buttonScrollUp = findPreference("edgelauncher_ignition_bar_gesture_scroll_up");
        String registered_scroll_up_app_icon_path = getRegisteredAppName(1003);
        //アプリ名を設定
        buttonScrollUp.setSummary(registered_scroll_up_app_icon_path);
        //UIイベントリスナー
        buttonScrollUp.setOnPreferenceClickListener(new GestureMenuClickListener(getActivity()));

        Preference buttonClickSingle = findPreference("edgelauncher_ignition_bar_gesture_single_tap");
        String registered_single_tap_icon_path = getRegisteredAppName(1004);
        //アプリ名を設定
        buttonClickSingle.setSummary(registered_single_tap_icon_path);
        //UIイベントリスナー
        buttonClickSingle.setOnPreferenceClickListener(new GestureMenuClickListener(getActivity()));

        Preference buttonDoubleTap = findPreference("edgelauncher_ignition_bar_gesture_double_tap");
        String registered_double_tap_icon_path = getRegisteredAppName(1005);
        //アプリ名を設定
        buttonDoubleTap.setSummary(registered_double_tap_icon_path);
        //UIイベントリスナー
        buttonDoubleTap.setOnPreferenceClickListener(new GestureMenuClickListener(getActivity()));

        Preference buttonLongPress = findPreference("edgelauncher_ignition_bar_gesture_long_press");
        String registered_long_press_icon_path = getRegisteredAppName(1006);
        //アプリ名を設定
        buttonLongPress.setSummary(registered_long_press_icon_path);
        //UIイベントリスナー
        buttonLongPress.setOnPreferenceClickListener(new GestureMenuClickListener(getActivity()));


        //スワイプ感度(スワイプから次アクションまでの移動量）
        SeekBarPreferenceX preferenceSeekBarSensitivityX = (SeekBarPreferenceX) findPreference("edgelauncher_ignition_bar_gesture_swipe_sensitivity");
        int iKeySensitivity = sp.getInt("edgelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
        // The summary is shown relative to 50: the fallback 50 shows "0", 30 shows "-20" and 80
        // shows "30". The subtraction happens before the string concatenation because the
        // operators group left to right.
        preferenceSeekBarSensitivityX.setSummary(iKeySensitivity - 50 + "");
        preferenceSeekBarSensitivityX.forceSetValue(iKeySensitivity);

        //スクロール感度(連続スワイプでの移動量）
        SeekBarPreferenceX preferenceSeekBarScrollSensitivityX = (SeekBarPreferenceX) findPreference("edgelauncher_ignition_bar_gesture_scroll_sensitivity");
        int iKeyScrollSensitivity = sp.getInt("edgelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
        preferenceSeekBarScrollSensitivityX.setSummary(iKeyScrollSensitivity - 50 + "");
        preferenceSeekBarScrollSensitivityX.forceSetValue(iKeyScrollSensitivity);

        // 長押しまでの時間
        SeekBarPreferenceX pref_duration = (SeekBarPreferenceX) findPreference("edgelauncher_ignition_bar_gesture_long_press_duration");
        //初期値
        iKeySensitivity = sp.getInt("edgelauncher_ignition_bar_gesture_long_press_duration", 20);
        //プリファレンス表示用に時間を計算
        int iAdjust = 0;
        // The displayed time is 100 ms plus 100 ms per step: the fallback 20 gives 2100 ms, and 0
        // gives 100 ms.
        iAdjust = 100 + iKeySensitivity * 100;
        pref_duration.setSummary(iAdjust  + " ms");
        pref_duration.forceSetValue(iKeySensitivity);

        //バーのタイルキャッシュを更新
        Intent svcIntent = new Intent(getContext(), NotificationService.class);
        svcIntent.setAction("refresh_bar_tile_cache");

        // Sent on every resume, including when this screen returns after the selection dialog
        // closes, once the summaries have been re-read from the database.
        getContext().startService(svcIntent);


    }

    /**
     * Looks up the app name stored for a gesture slot. It opens the database, queries
     * registered_app for rows whose local_index equals the slot, and returns app_name from the
     * first row. It returns null when opening fails or no row matches, and when several rows match
     * only the first is used. The parameter carries the slot number 1001–1006, the same number the
     * click listener uses as request code.
     */
    private String getRegisteredAppName(int requestCode){
        //アプリ名を設定
        AppDatabaseHelper helper = new AppDatabaseHelper(getContext());

        String result = null;

        SQLiteDatabase db = null;
        try {
            // A SQLiteException while opening closes the helper and returns null, so the caller
            // shows no summary.
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return null;

        }
        Cursor cursor = null;
        try {
            String tableName = "registered_app";

            String condition = "local_index = ?";

            // The slot is passed as a bound string argument, and the null column list selects
            // every column.
            cursor = db.query(tableName,
                    null,                                // 取得する列
                    condition,      // 抽出条件
                    new String[]{String.valueOf(requestCode)},    // 抽出条件のパラメータ
                    null,                                // グループ
                    null,                                // フィルタ
                    null                                 // ソート（null:デフォルト）
            );
            if (cursor != null && cursor.moveToFirst()) {

                int columnIndex = -1;

                // getColumnIndexOrThrow throws IllegalArgumentException if the row set has no
                // app_name column; the finally block still closes the cursor in that case.
                columnIndex = cursor.getColumnIndexOrThrow("app_name");

                //アプリ名を設定
                result = cursor.getString(columnIndex);


            }
        } finally {

            if(cursor != null){
                cursor.close();
            }

        }
        helper.close();
        return result;
    }
    //設定値変更の通知イベント
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the three slider keys are handled, and any other key is ignored. Each branch
        // refreshes its summary, waits 100 ms on the callback thread, then sends "show" to
        // NotificationService directly through the context.
        if (key.equals("edgelauncher_ignition_bar_gesture_swipe_sensitivity")) {
            //スワイプ感度
            SeekBarPreferenceX preferenceSeekBarSensitivityX = (SeekBarPreferenceX) findPreference("edgelauncher_ignition_bar_gesture_swipe_sensitivity");
            int iKeySensitivity = sharedPreferences.getInt("edgelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
            // Same centre-at-50 display as in onResume.
            preferenceSeekBarSensitivityX.setSummary(iKeySensitivity - 50 + "");

            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            getContext().startService(svcIntent);

        } else if (key.equals("edgelauncher_ignition_bar_gesture_scroll_sensitivity")) {
            //スクロール感度
            SeekBarPreferenceX preferenceSeekBarScrollSensitivityX = (SeekBarPreferenceX) findPreference("edgelauncher_ignition_bar_gesture_scroll_sensitivity");
            int iKeyScrollSensitivity = sharedPreferences.getInt("edgelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
            preferenceSeekBarScrollSensitivityX.setSummary(iKeyScrollSensitivity - 50 + "");

            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            getContext().startService(svcIntent);
        } else if (key.equals("edgelauncher_ignition_bar_gesture_long_press_duration")) {
            //長押し時間
            SeekBarPreferenceX preferenceSeekBarLongDurationX = (SeekBarPreferenceX) findPreference("edgelauncher_ignition_bar_gesture_long_press_duration");
            int iKeyLongDuration = sharedPreferences.getInt("edgelauncher_ignition_bar_gesture_long_press_duration", 5);
            // The fallback here is 5, which gives 100 + 5*100 = 600 ms when the key is absent.
            preferenceSeekBarLongDurationX.setSummary(100 + iKeyLongDuration * 100 + " ms");

            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            getContext().startService(svcIntent);
        }
    }
    /**
     * Opens the gesture selection dialog for the clicked entry. It maps the preference key to a
     * slot from 1001 to 1006 and puts "igniation_bar" and "index" on the intent. It then starts
     * the activity for a result with the slot as request code, so the result reaches the owning
     * activity tagged with that slot.
     */
    private static class GestureMenuClickListener implements Preference.OnPreferenceClickListener {
        private final WeakReference<Activity> activityRef ;

        GestureMenuClickListener(Activity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            //各ボタンから選択画面を表示する
            Intent intent = new Intent(activityRef.get(), GestureSettingsMenuDialogActivity.class);
            // REORDER_TO_FRONT brings an existing instance of the dialog activity in this task to
            // the front instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            int registerdNo = -1;
            if(preference.getKey().equals("edgelauncher_ignition_bar_gesture_scroll_horizontal")){
                registerdNo = 1001;
                intent.putExtra("igniation_bar", true);
            }else if(preference.getKey().equals("edgelauncher_ignition_bar_gesture_scroll_down")){
                registerdNo = 1002;
                intent.putExtra("igniation_bar", true);
            }else if(preference.getKey().equals("edgelauncher_ignition_bar_gesture_scroll_up")){
                registerdNo = 1003;
                intent.putExtra("igniation_bar", true);
            }else if(preference.getKey().equals("edgelauncher_ignition_bar_gesture_single_tap")){
                registerdNo = 1004;
                intent.putExtra("igniation_bar", true);
            }else if(preference.getKey().equals("edgelauncher_ignition_bar_gesture_double_tap")){
                registerdNo = 1005;
                intent.putExtra("igniation_bar", true);
            }else if(preference.getKey().equals("edgelauncher_ignition_bar_gesture_long_press")){
                registerdNo = 1006;
                intent.putExtra("igniation_bar", true);
            }
            // An unrecognised key leaves the slot at -1, so nothing is started, yet the click is
            // still reported as handled.
            if(registerdNo != -1){
                intent.putExtra("index", registerdNo);
                activityRef.get().startActivityForResult(intent, registerdNo);
            }

            return true;
        }
    }


}
