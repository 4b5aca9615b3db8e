/*
 * Forwards a show or hide request to NotificationService, then refreshes its notification, without
 * showing any UI. If "service_launcher_start" is set in pref_file_launcher, the "show" extra
 * (default true) picks the "show" or "hide" action, followed by "hide_notification_bar".
 * "update_notify" is sent every time, and the activity finishes in onCreate.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.lansator.edgelauncher.NotificationService;

public class SideLauncherSwitchActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sf = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
		boolean service_started = sf.getBoolean("service_launcher_start",false);
		if(service_started)
		{
			final Intent i;
			if (getIntent().getBooleanExtra("show", true)) {

				i = new Intent(SideLauncherSwitchActivity.this, NotificationService.class);
				i.setAction("show");
			} else {

				i = new Intent(SideLauncherSwitchActivity.this, NotificationService.class);
				i.setAction("hide");
			}
			startService(i);

			Intent i2 = new Intent(getApplicationContext(), NotificationService.class);
			i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i2.setAction("hide_notification_bar");
			startService(i2);

		}

		Intent i2 = new Intent(getApplicationContext(), NotificationService.class);
		i2.setAction("update_notify");
		// From API 26 the update goes through startForegroundService instead of startService.
		if (Build.VERSION.SDK_INT < 26) {
			startService(i2);
		}
		else
		{
			startForegroundService(i2);
		}
		finish();
	}
}
