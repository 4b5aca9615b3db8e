/*
 * Builds the bar settings screen from R.xml.settings_bar, stored in the "pref_file_launcher"
 * preferences file, and keeps NotificationService in step with it. When the screen is created it
 * asks the service to show a temporary mark on bar 0. onResume sets up the action bar, loads each
 * control from the stored values, rewrites the summaries under them and registers the fragment as
 * a change listener, which onPause removes again. While registered, onSharedPreferenceChanged
 * recomputes the summary for the changed key, waits briefly, then sends a "show" intent and, for
 * most keys, another temporary-mark intent. Each summary formula appears twice, once in onResume
 * and once in the change handler, so both copies must change together.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

/**
 * 概要：設定画面の項目を格納するFragment
 *
 */
public class SettingsBarFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Names the "pref_file_launcher" file before inflating the XML, because the preferences attach
     * to whichever file is set at inflation time. Reversing these two steps would make the
     * controls read and write the default file instead of the one that onResume and the listener
     * read.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final String prefFileName = "pref_file_launcher";
        getPreferenceManager().setSharedPreferencesName(prefFileName);
        setPreferencesFromResource(R.xml.settings_bar, rootKey);

        // Marks bar index 0 without the long-action flag as soon as the screen is built. Most
        // change handlers below resend this same mark after redrawing the bar.
        sendTempMarkIntent(0, false);
    }

    /**
     * バーの一時マーク表示のイベントを送信
     */
    private void sendTempMarkIntent(int action, boolean isLongAction) {
        // The intent goes through startService with action "temp_mark_bar". The parameter named
        // action is sent as the "bar_index" extra, not as the intent action.
        Intent svcIntent = new Intent(getContext(), NotificationService.class);
        //------------------------------------------------------------------------------------------
        // 画面表示イベントのための引数データを追加
        //------------------------------------------------------------------------------------------
        // セレクトバーのインデックス
        svcIntent.putExtra("bar_index",action);
        //ロングアクションかどうかを示すフラグ
        if(true == isLongAction){
            // is_long is only added when true, so for a short action a receiver finds the extra
            // absent rather than false.
            svcIntent.putExtra("is_long",true);
        }
        //------------------------------------------------------------------------------------------
        // 一時固定のためのデータ追加
        //------------------------------------------------------------------------------------------
        //一時固定のためのデータ
        svcIntent.setAction("temp_mark_bar");
        startNotificationService(svcIntent);
    }


    /**
     * 外部Serviceを開始
     * @param intent
     */
    private void startNotificationService(Intent intent) {

        // Callers run in onCreatePreferences, or between onResume and onPause while the listener
        // is registered, so the fragment is attached and getContext() has a value there.
        getContext().startService(intent);
    }

    /**
     * フラグメントが非アクティブ（表示されなくなる時）になるとき
     */
    @Override
    public void onPause() {
        super.onPause();

        //設定値の変更を受け取るリスナーを解除
        Context context = this.getActivity().getApplicationContext();
        // Unregistration must name the same file as registration in onResume. Android returns one
        // SharedPreferences instance per file name within a process, so going through the
        // application context here still removes the listener that was added through the fragment
        // context.
        SharedPreferences sp = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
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
            actionBar.setTitle(getString(R.string.sl_launcher_bar));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.getContext(), android.R.color.holo_blue_light)));
        }


        //設定値の変更を受け取るリスナーを登録
        final String prefFileName = "pref_file_launcher";
        Context context = this.getContext();
        int targetInternalStorage = Context.MODE_PRIVATE;
        SharedPreferences sp = context.getSharedPreferences(prefFileName, targetInternalStorage);
        // Registering here and unregistering in onPause limits change callbacks to the time the
        // screen is visible, so findPreference and getContext in the handler work on a live
        // fragment.
        sp.registerOnSharedPreferenceChangeListener(this);

        // バーの色
        ColorPickerPreferenceX pref_color =  (ColorPickerPreferenceX)findPreference("edgelauncher_view_ignition_bar_color");
        // The fallback applies only when the key has never been stored. The value is pushed into
        // the color picker with forceSetValue on every resume, so the picker reflects the file
        // after returning from another screen.
        int bar_color_val = sp.getInt("edgelauncher_view_ignition_bar_color",1073741568);
        pref_color.forceSetValue(bar_color_val);


        //ジェスチャメニュー
        final Preference preferenceBarGeasture = findPreference("pref_bar_gesture");
        // The class name is built from the runtime package name. It only resolves while the
        // application id equals the Java package prefix "com.lansator.edgelauncher".
        preferenceBarGeasture.setFragment(getContext().getPackageName() + ".sublauncher.settings.SettingsBarGestureFragment");

        //ブラックリストメニュー
        final Preference preferenceBarBlacklist = findPreference("pref_bar_blacklist");
        preferenceBarBlacklist.setFragment(getContext().getPackageName() + ".sublauncher.settings.SettingsBarBlacklistFragment");

        //一覧設定の反映
        // メニューの表示するサイド
        ListPreference listPrefSide = (ListPreference) findPreference("edgelauncher_view_ignition_bar_side");
        // Summary lookup: the stored value is matched against the entry-values array, and the
        // entry at the same index becomes the summary. The two arrays must stay aligned, and the
        // values array must be at least as long as the entries array or the loop runs past its
        // end. No match leaves an empty summary; with duplicate values the last match wins.
        String side_key = sp.getString("edgelauncher_view_ignition_bar_side", "0");
        final String[] SIDE_LIST = getResources().getStringArray(R.array.entries_list_edgelauncher_menu_side);
        final String[] SIDE_VALUE_LIST = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_side);
        String newSide = "";
        for (int i = 0; i < SIDE_LIST.length; i++) {
            if (side_key.equals(SIDE_VALUE_LIST[i])) {
                newSide = SIDE_LIST[i];
            }
        }
        // setDefaultValue only records the value used when the key is absent; it does not change
        // what is stored in the file.
        listPrefSide.setDefaultValue(side_key);
        listPrefSide.setSummary(newSide);
        // 表示の方向の制御を行うかどうか
        ListPreference listPrefOrientationControl = (ListPreference) findPreference("edgelauncher_view_ignition_bar_orientation_control");
        // Same aligned-array lookup as for the side, with "0" as the fallback.
        String orientation_control_key = sp.getString("edgelauncher_view_ignition_bar_orientation_control", "0");
        final String[] ORIENTATION_CONTROL_LIST = getResources().getStringArray(R.array.entries_list_edgelauncher_menu_orientation_control);
        final String[] ORIENTATION_CONTROL_VALUE_LIST = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_orientation_control);
        String newOrientationControl = "";
        for (int i = 0; i < ORIENTATION_CONTROL_LIST.length; i++) {
            if (orientation_control_key.equals(ORIENTATION_CONTROL_VALUE_LIST[i])) {
                newOrientationControl = ORIENTATION_CONTROL_LIST[i];
            }
        }
        listPrefOrientationControl.setDefaultValue(orientation_control_key);
        listPrefOrientationControl.setSummary(newOrientationControl);

        // メニューの表示する位置
        ListPreference listPrefPosition = (ListPreference) findPreference("edgelauncher_view_ignition_bar_position");
        // Same lookup again, but here the fallback is "1" rather than "0".
        String position_key = sp.getString("edgelauncher_view_ignition_bar_position", "1");
        final String[] POSITION_LIST = getResources().getStringArray(R.array.entries_list_edgelauncher_menu_position);
        final String[] POSITION_VALUE_LIST = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_position);
        String newPosition = "";
        for (int i = 0; i < POSITION_LIST.length; i++) {
            if (position_key.equals(POSITION_VALUE_LIST[i])) {
                newPosition = POSITION_LIST[i];
            }
        }
        listPrefPosition.setDefaultValue(position_key);
        listPrefPosition.setSummary(newPosition);
        // バーの長さ
        SeekBarPreferenceX pref_length = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_length_factor");
        int iKey = sp.getInt("edgelauncher_view_ignition_bar_length_factor", 26);
        int iLength = 0;
        // Converts the stored factor to a displayed percentage with integer division. The fallback
        // 26 gives 26*95/100 = 24, plus 5 = 29%; 0 gives 5% and 100 gives 100%.
        iLength = iKey * 95 / 100 + 5;
        pref_length.setDefaultValue(iKey);
        pref_length.setSummary(iLength + "%");
        pref_length.forceSetValue(iKey);

        // 位置の微調整
        SeekBarPreferenceX pref_adjust = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_positon_adjust_factor");
        //初期値 中心
        iKey = sp.getInt("edgelauncher_view_ignition_bar_positon_adjust_factor", 25);
        //プリファレンス表示用に中心からの値を計算（25未満:負の値、25:0、25超:正の値）
        int iAdjust = 0;
        iAdjust = iKey - 25;
        // The conditional yields either a String or an Integer, and either is concatenated with
        // "%". 30 shows "+5%", 25 shows "0%", and 20 shows "-5%" because a negative int already
        // carries its sign.
        pref_adjust.setSummary((iAdjust > 0 ? "+" + iAdjust : iAdjust) + "%");
        pref_adjust.forceSetValue(iKey);

        // バーの太さ
        int bar_thickness_val = sp.getInt("edgelauncher_view_ignition_bar_thickness_factor",45);
        int iThickness = 0;
        // Converts the factor to a displayed thickness with integer division. The fallback 45
        // gives 45*36/100 = 16, plus 2 = 18; 0 gives 2.
        iThickness = bar_thickness_val * 36 / 100 + 2;
        SeekBarPreferenceX pref_thickness = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_thickness_factor");
        pref_thickness.setSummary(String.valueOf(iThickness));
        pref_thickness.forceSetValue(bar_thickness_val);

        // バーの輪郭色
        int bar_thickness_color_val = sp.getInt("edgelauncher_view_ignition_bar_thickness_color_factor",25);
        SeekBarPreferenceX pref_thickness_color = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_thickness_color_factor");
        // The outline value is shown as the raw stored number followed by %, with no scaling.
        pref_thickness_color.setSummary(String.valueOf(bar_thickness_color_val) + "%");
        pref_thickness_color.forceSetValue(bar_thickness_color_val);

        // フィードバックの振動時間
        SeekBarPreferenceX pref_haptics_time = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_haptics_vibration_time");
        int iKeyTime = sp.getInt("edgelauncher_view_ignition_bar_haptics_vibration_time", 3);
        pref_haptics_time.setSummary(iKeyTime + "msec");
        boolean hapticsFeedback = sp.getBoolean("edgelauncher_view_ignition_bar_haptics_feedback", true);
        // The vibration-time slider is disabled while haptic feedback is off. The fallback true
        // keeps the slider enabled when the switch has never been stored.
        pref_haptics_time.setEnabled(hapticsFeedback);
        pref_haptics_time.forceSetValue(iKeyTime);

    }

    //設定値変更の通知イベント
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches on the changed key. Each branch reads the new value from the
        // SharedPreferences passed in, updates only its own summary, and asks NotificationService
        // to redraw the bar. Keys not listed here cause no action.
        if (key.equals("edgelauncher_view_ignition_bar_orientation_control")) {
            //方向の制御
            String control_key = sharedPreferences.getString("edgelauncher_view_ignition_bar_orientation_control", "0");
            // Same aligned-array lookup as in onResume; a value with no match clears the summary.
            final String[] CONTROL_LIST = getResources().getStringArray(R.array.entries_list_edgelauncher_menu_orientation_control);
            final String[] CONTROL_VALUE_LIST = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_orientation_control);
            String newControl = "";
            for (int i = 0; i < CONTROL_LIST.length; i++) {
                if (control_key.equals(CONTROL_VALUE_LIST[i])) {
                    newControl = CONTROL_LIST[i];
                }
            }
            ListPreference listPref = (ListPreference) findPreference("edgelauncher_view_ignition_bar_orientation_control");
            listPref.setSummary(newControl);

            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(500ms)
            try {
                // Thread.sleep blocks the thread delivering this callback, which for
                // SharedPreferences listeners is the main thread, for the full 500 ms before the
                // service is started. An interrupt only prints the stack trace, and the intent is
                // still sent.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The "show" request is sent before the temporary mark, so the service receives the
            // two intents in that order.
            startNotificationService(svcIntent);
            //一時マークの再表示
            sendTempMarkIntent(0, false);
        } else if (key.equals("edgelauncher_view_ignition_bar_side")) {
            //サイド
            String side_key = sharedPreferences.getString("edgelauncher_view_ignition_bar_side", "0");
            final String[] SIDE_LIST = getResources().getStringArray(R.array.entries_list_edgelauncher_menu_side);
            final String[] SIDE_VALUE_LIST = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_side);
            String newSide = "";
            for (int i = 0; i < SIDE_LIST.length; i++) {
                if (side_key.equals(SIDE_VALUE_LIST[i])) {
                    newSide = SIDE_LIST[i];
                }
            }
            ListPreference listPref = (ListPreference) findPreference("edgelauncher_view_ignition_bar_side");
            listPref.setSummary(newSide);


            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(500ms)
            try {
                // Side changes use the same 500 ms wait as orientation control; the slider
                // branches below wait 100 ms.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startNotificationService(svcIntent);
            //一時マークの再表示
            sendTempMarkIntent(0, false);
        } else if (key.equals("edgelauncher_view_ignition_bar_position")) {
            //位置
            String position_key = sharedPreferences.getString("edgelauncher_view_ignition_bar_position", "1");
            final String[] POSITION_LIST = getResources().getStringArray(R.array.entries_list_edgelauncher_menu_position);
            final String[] POSITION_VALUE_LIST = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_position);
            String newPosition = "";
            for (int i = 0; i < POSITION_LIST.length; i++) {
                if (position_key.equals(POSITION_VALUE_LIST[i])) {
                    newPosition = POSITION_LIST[i];
                }
            }
            // Position uses the fallback "1" here as well, matching onResume.
            ListPreference listPref = (ListPreference) findPreference("edgelauncher_view_ignition_bar_position");
            listPref.setSummary(newPosition);


            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(500ms)
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startNotificationService(svcIntent);
            //一時マークの再表示
            sendTempMarkIntent(0, false);
        } else if (key.equals("edgelauncher_view_ignition_bar_length_factor")) {
            final SeekBarPreferenceX pref_length = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_length_factor");
            int iKey = sharedPreferences.getInt("edgelauncher_view_ignition_bar_length_factor", 26);
            // Same length formula as in onResume. Both copies must agree, or the summary changes
            // value between resuming the screen and moving the slider.
            int iLength = iKey * 95 / 100 + 5;
            pref_length.setSummary(iLength + "%");

            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startNotificationService(svcIntent);
            //一時マークの再表示
            sendTempMarkIntent(0, false);
        } else if (key.equals("edgelauncher_view_ignition_bar_positon_adjust_factor")) {
            final SeekBarPreferenceX pref_adjust = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_positon_adjust_factor");
            //初期値 中心
            int iKey = sharedPreferences.getInt("edgelauncher_view_ignition_bar_positon_adjust_factor", 25);
            //表示用の数値を設定（25未満:負の値、25:0、25超:正の値）
            int iAdjust = 0;
            iAdjust = iKey - 25;
            // Same centre-at-25 display as in onResume; for example, 27 shows "+2%".
            pref_adjust.setSummary((iAdjust> 0 ? "+" + iAdjust : iAdjust)  + "%");

            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startNotificationService(svcIntent);
            //一時マークの再表示
            sendTempMarkIntent(0, false);
        } else if (key.equals("edgelauncher_view_ignition_bar_thickness_factor")) {
            //バーの太さ
            int bar_thickness_val = sharedPreferences.getInt("edgelauncher_view_ignition_bar_thickness_factor", 45);
            int iThickness = 0;
            // Same thickness formula as in onResume; for example, 70 gives 70*36/100 = 25, plus 2
            // = 27.
            iThickness = bar_thickness_val * 36 / 100 + 2;
            SeekBarPreferenceX pref_thickness = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_thickness_factor");
            pref_thickness.setSummary(String.valueOf(iThickness));


            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startNotificationService(svcIntent);
            //一時マークの再表示
            sendTempMarkIntent(0, false);
        } else if (key.equals("edgelauncher_view_ignition_bar_thickness_color_factor")) {
            //バーの輪郭
            int bar_thickness_color_val = sharedPreferences.getInt("edgelauncher_view_ignition_bar_thickness_color_factor",25);
            SeekBarPreferenceX pref_thickness_color = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_thickness_color_factor");
            pref_thickness_color.setSummary(String.valueOf(bar_thickness_color_val) + "%");


            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startNotificationService(svcIntent);
            //一時マークの再表示
            sendTempMarkIntent(0, false);
        } else if (key.equals("edgelauncher_view_ignition_bar_color")) {
            // バーの色
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            // The color branch updates no summary. It only redraws the bar and resends the mark.
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startNotificationService(svcIntent);
            //一時マークの再表示
            sendTempMarkIntent(0, false);

        } else if (key.equals("edgelauncher_view_ignition_bar_haptics_feedback")) {
            //振動
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            // This branch and the vibration-time branch send no temporary mark. Here the show
            // request goes out before the time slider is enabled or disabled.
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startNotificationService(svcIntent);

            //フィードバックの有無の値を取得
            boolean hapticsFeedback = sharedPreferences.getBoolean("edgelauncher_view_ignition_bar_haptics_feedback", true);
            SeekBarPreferenceX pref_haptics_time = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_haptics_vibration_time");
            pref_haptics_time.setEnabled(hapticsFeedback);


        } else if (key.equals("edgelauncher_view_ignition_bar_haptics_vibration_time")) {
            //フィードバック時間の設定を反映
            SeekBarPreferenceX pref_haptics_time = (SeekBarPreferenceX) findPreference("edgelauncher_view_ignition_bar_haptics_vibration_time");
            int iKeyTime = sharedPreferences.getInt("edgelauncher_view_ignition_bar_haptics_vibration_time", 3);
            //0の場合振動しないため1msecにする
            if (iKeyTime <= 0) {
                // A stored value of 0 or below is pushed back to the slider as 1, and the summary
                // shows "1 msec" instead of the stored number.
                pref_haptics_time.forceSetValue(1);
                iKeyTime = 1;
            }

            // This handler writes " msec" with a leading space, while onResume writes "msec" with
            // none.
            pref_haptics_time.setSummary(iKeyTime + " msec");
            //バーの再表示
            Intent svcIntent = new Intent(getContext(), NotificationService.class);
            svcIntent.setAction("show");
            // 変更が反映されるのを待ってから強制表示(100ms)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startNotificationService(svcIntent);
        }
    }
}
