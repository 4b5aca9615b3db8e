/*
 * Relays broadcasts to NotificationService and to the "pref_file_launcher" preferences. Start and
 * stop actions become matching service commands, and screen on and off become "show" and "hide"
 * only while "service_launcher_start" is true. A time or timezone change resets
 * "launcher_open_last_date" to 0, and a ringer, Wi-Fi, Bluetooth connection or connectivity change
 * sets "edgelauncher_db_updated_flag".
 */
package com.lansator.edgelauncher.sublauncher.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.Logger;

public class LauncherReceiver extends BroadcastReceiver {
    Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Holds the context of the most recent broadcast, which the screen on/off branches use to
        // start the service.
        appContext = context;
        SharedPreferences appData = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

        // Each action has its own if rather than else-if, but the branches test distinct actions,
        // so at most one of them runs per broadcast.
        if (action.equals("start_launcher_service")) {
            Logger.logCaller(Log.ERROR, "NotificationService.START_LAUNCHER_SERVICE!");
            Intent intent2 = new Intent(context, NotificationService.class);
            intent2.setAction("start_launcher_service");
            context.startService(intent2);
        }

        if (action.equals("stop_launcher_service")) {
            Logger.logCaller(Log.ERROR, "NotificationService.STOP_LAUNCHER_SERVICE!");
            Intent intent2 = new Intent(context, NotificationService.class);
            intent2.setAction("stop_launcher_service");
            context.startService(intent2);
        }

        // スクリーンON/OFF時のブロードキャスト
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Logger.logCaller(Log.ERROR, "Screen ON!");
            // With the flag false or never set, screen events are ignored and no service command
            // is sent.
            if (!appData.getBoolean("service_launcher_start", false)) {
                return;
            }

            Intent intent2 = new Intent(appContext, NotificationService.class);
            intent2.setAction("show");
            appContext.startService(intent2);
        }

        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Logger.logCaller(Log.ERROR, "Screen OFF!");
            if (!appData.getBoolean("service_launcher_start", false)) {
                return;
            }

            Intent intent2 = new Intent(appContext, NotificationService.class);
            intent2.setAction("hide");
            appContext.startService(intent2);
        }

        // アップデート時のブロードキャスト
        if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            String dataString = intent.getDataString();
            // Only logs; the check is a substring match of this app's package name against the
            // data string.
            if (dataString.contains(context.getPackageName())) {
                Logger.logCaller(Log.ERROR, "APK updated!");
            }
        }

        // 時刻/Timezone変更時のブロードキャスト
        if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            SharedPreferences.Editor editor = appData.edit();

            // 0 stands for no stored date, so the next date comparison elsewhere starts fresh.
            editor.putInt("launcher_open_last_date", 0); // 日付をクリア
            editor.apply();
        }

        // Ringer/WiFi/Bluetooth/接続状態の変更時
        if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Logger.logCaller(Log.ERROR, "Ringer/WiFi Mode Changed!");
            SharedPreferences.Editor editor = appData.edit();

            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();
        }

    }
}
