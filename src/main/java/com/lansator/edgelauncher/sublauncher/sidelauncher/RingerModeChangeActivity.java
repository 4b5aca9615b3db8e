/*
 * Plays one vibration, steps the ringer mode as selected by the "ringer_mode" extra, and finishes
 * without any UI. Without notification policy access it opens the system access settings and
 * finishes instead, leaving the ringer untouched. Each run that passes the access check sets
 * edgelauncher_db_updated_flag.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.Logger;

public class RingerModeChangeActivity extends Activity {

	private Vibrator vibrator = null;
	private long[] vibratePattern = null;

	private static final long[] defaultPattern = {
		0, 1, 40, 41
	};

	/**
	 * Copies the integer-array resource into longs for the vibration APIs, for example {0, 10, 20}
	 * becomes {0L, 10L, 20L}. A missing resource falls back to defaultPattern.
	 */
	private long[] loadPattern(final int resId) {
		int[] ar = null;
		try {
			ar = getResources().getIntArray(resId);
		} catch (Resources.NotFoundException e) {
		}
		if (ar == null) {
			return defaultPattern;
		}
		final int len = ar.length;
		final long[] pattern = new long[len];

		for (int i = 0; i < len; i++) {
			pattern[i] = (long) ar[i];
		}
		return pattern;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logCaller(Log.ERROR, "RingerModeChangeActivity!");
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		// マナーモード/サイレント変更権限チェック
		if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
			// Finishing right after opening settings means the ringer change happens only on a
			// later launch, once access is granted.
			Intent i = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
			startActivity(i);
			finish();
			return;
		}

	// バイブレーション・パターン
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibratePattern = loadPattern(R.array.config_virtualKeyVibePattern);
		// A missing extra behaves as RINGER_MODE_VIBRATE.
		final int setRingerMode = getIntent().getIntExtra("ringer_mode", AudioManager.RINGER_MODE_VIBRATE);

		final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// API 31+ uses the VibratorManager default vibrator, API 26 to 30 a VibrationEffect, older
		// versions the long[] overload; a repeat index of -1 plays the pattern once.
		if(sdkVersion >= Build.VERSION_CODES.S) {
			VibratorManager manager = (VibratorManager)getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
			VibrationEffect vibe = VibrationEffect.createWaveform(vibratePattern, -1);
			Vibrator vibrator = manager.getDefaultVibrator();
			vibrator.vibrate(vibe);
		}else{
			Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, -1));
			}else {
				vibrator.vibrate(vibratePattern, -1);
			}
		}

		if(am != null) {
			int currentMode = am.getRingerMode();

			// RINGER_MODE_VIBRATE goes silent to vibrate, vibrate to normal, normal to vibrate;
			// RINGER_MODE_NORMAL goes silent to normal, anything else to silent; any other value
			// leaves the mode unchanged. Example: extra VIBRATE with the phone normal gives
			// vibrate, and a second run gives normal.
			switch (setRingerMode) {
				case AudioManager.RINGER_MODE_VIBRATE:
					if (currentMode == AudioManager.RINGER_MODE_SILENT) {
						am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					} else if (currentMode == AudioManager.RINGER_MODE_VIBRATE) {
						am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					} else if (currentMode == AudioManager.RINGER_MODE_NORMAL) {
						am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					}
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					if (currentMode == AudioManager.RINGER_MODE_SILENT) {
						am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					} else if (currentMode == AudioManager.RINGER_MODE_VIBRATE || currentMode == AudioManager.RINGER_MODE_NORMAL) {
						am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					}
					break;
				case 3:
					// サイレント→通常→マナー→サイレントの順に切り替え
					if (currentMode == AudioManager.RINGER_MODE_SILENT) {
						am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					} else if (currentMode == AudioManager.RINGER_MODE_VIBRATE) {
						am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					} else if (currentMode == AudioManager.RINGER_MODE_NORMAL) {
						am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					}
					break;
			}
		}
			// Edge Launcher DB保存フラグを設定
			SharedPreferences appSharedPrefs = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
			// Set even when AudioManager is null and no mode changed.
			SharedPreferences.Editor editor = appSharedPrefs.edit();
			editor.putBoolean("edgelauncher_db_updated_flag", true);
			editor.apply();

		finish();
	}

}
