/*
 * Toggles Wi-Fi from a launcher action and finishes at once. onCreate plays a short haptic pulse,
 * flips the WifiManager enabled state, and opens the system Wi-Fi panel on API 29 and later. It
 * also sets edgelauncher_db_updated_flag in the launcher preferences. The vibration waveform comes
 * from the config_virtualKeyVibePattern integer array resource, with a built-in fallback.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;

import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.R;

/* Wi-FiのON・OFFを呼び出すActivityクラス */

public class WiFiModeChangeActivity extends Activity {
    private Vibrator vibrator;
    /**
     * Alternating off/on durations in milliseconds, used when the resource array cannot be loaded.
     */
    private static final long[] defaultVibratePattern = {
            0, 1, 40, 41
    };
    private long[] vibratePattern;

    /**
     * Converts the integer array resource into the long[] that the vibrate APIs take, or returns
     * the default pattern if the resource is missing.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return defaultVibratePattern;
        }

        // Each int widens to a long unchanged, e.g. {0,1,40,41} becomes the same values as longs.
        long[] tmp = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmp[i] = pattern[i];
        }
        return tmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logCaller(Log.ERROR,"WiFiModeChangeActivity!");

        vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);

        WifiManager wifiManager =  (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        // API 31 and later vibrate through VibratorManager's default vibrator; a repeat index of
        // -1 plays the waveform once.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            VibratorManager m = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            VibrationEffect v = VibrationEffect.createWaveform(vibratePattern, -1);
            Vibrator vv = m.getDefaultVibrator();
            vv.vibrate(v);
        }else {
            Vibrator vs = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vs.vibrate(VibrationEffect.createWaveform(vibratePattern, -1));
            } else {
                // Before API 26 only the raw pattern overload exists.
                vs.vibrate(vibratePattern, -1);
            }
        }


        if(wifiManager!=null) {
            // Inverts the current state; when no WifiManager is available, nothing is toggled.
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            } else {
                wifiManager.setWifiEnabled(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//10から(対応API開始)
            // The Wi-Fi settings panel opens on Android 10 (API 29) and later.
            startActivity(new Intent(Settings.Panel.ACTION_WIFI));
        }
        SharedPreferences prefs = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("edgelauncher_db_updated_flag", true);
        edit.apply();
        // Finishes straight away; the activity has no UI of its own.
        finish();
    }

}
