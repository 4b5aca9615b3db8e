/*
 * Toggles Bluetooth from a launcher action and finishes at once. When BLUETOOTH_CONNECT is missing
 * on API 31 or later, it only requests the permission, so this launch does not toggle. Otherwise
 * it plays a vibration pattern, then either enables or disables the adapter directly (API 32 and
 * below) or goes through a system enable request or the accessibility service (API 33 and above),
 * and sets the launcher's updated flag.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

public class BluetoothModeChangeActivity extends Activity{

    private Vibrator vibrator;
    private long[] vibratePattern;
    /**
     * Used when the pattern resource is not found.
     */
    private static final long[] fallbackVibratePattern = {0, 1, 40, 41};

    /**
     * Vibration waveforms take long[] timings, so the int resource array is widened element by
     * element.
     */
    private long[] loadVibratePattern(int resId) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(resId);
        } catch (Resources.NotFoundException ignored) {
        }
        if (pattern == null) {
            return fallbackVibratePattern;
        }

        long[] patternLong = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            patternLong[i] = pattern[i];
        }
        return patternLong;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logCaller( Log.ERROR, "BluetoothModeChangeActivity!");

        int permissionCheck;
        permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT);
        // Below API 31 the SDK condition is false, so the toggle path runs whatever the check
        // returns.
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1 );
        }else{


            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
                // Android 12
                // Haptic feedback (Vibration)
                VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                // A repeat index of -1 plays the pattern once.
                vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createWaveform(vibratePattern, -1));
            }else {
                // Android 11 or before
                // Haptic feedback (Vibration)
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, -1));
                } else {
                    vibrator.vibrate(vibratePattern, -1); // Vibrate
                }
            }
            // On API 33 and above, a disabled adapter triggers the system enable prompt. An
            // enabled one sends the accessibility service the go_qsettings action instead of
            // switching Bluetooth here.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
                // Apps may not switch Bluetooth ON and OFF here. Use the quick settings through the accessibility service.
                if (btAdapter != null && !btAdapter.isEnabled()) {
                    // Ask the user to enable Bluetooth
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1000);
                }else if (btAdapter != null){
                    Intent intent;
                    intent = new Intent(this.getApplicationContext(), KeyAccessibilityService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("go_qsettings");
                    startService(intent);
                }

            }else {
                // Android 12L or before
                if (btAdapter != null) {
                    // On API 32 and below the adapter state is flipped directly; a null adapter
                    // (no Bluetooth) does nothing.
                    if (btAdapter.isEnabled()) {
                        btAdapter.disable();
                    } else {
                        btAdapter.enable();
                    }
                }
            }

            // Set flag for redrawing buttons
            SharedPreferences updateDatasetFlagPref = BluetoothModeChangeActivity.this.getSharedPreferences("pref_file_launcher", Activity.MODE_PRIVATE);
            // Set on every path that passes the permission check, even when no adapter exists.
            SharedPreferences.Editor editor = updateDatasetFlagPref.edit();
            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();

        }

        finish();

    }
}
