/*
 * Opens or closes the notification shade and finishes at once. The "down" extra, default true,
 * selects opening. From API 31 the request goes as "go_open_notification" or
 * "go_close_notification" to KeyAccessibilityService. Before that, the StatusBarManager methods
 * expandNotificationsPanel or collapsePanels are called by reflection on the "statusbar" system
 * service. Reflection failures are swallowed, so the activity still finishes.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StartNotificationBarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean bUp = true;
		// With no extras, bUp stays true and the shade opens.
		Bundle exras = this.getIntent().getExtras();
		if (exras != null)
			bUp = exras.getBoolean("down", true);

		Logger.logCaller(Log.ERROR,"StartNotificationBarActivity!");

		// API31以降はアクセシビリティサービス経由で開閉する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				Intent i;
				if(bUp) {
					i = new Intent(getApplicationContext(), KeyAccessibilityService.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction("go_open_notification");
				}
				else{
					i = new Intent(getApplicationContext(), KeyAccessibilityService.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction("go_close_notification");
				}
			startService(i);
		}
		else {
			try {

				// Each branch looks up the hidden method by name and invokes it on the service
				// object. Any reflection exception skips the rest of the try block, including the
				// "bar_top" message.
				if (bUp) {
					@SuppressLint("WrongConstant") Object service = getSystemService("statusbar");
					Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

					Method method = statusbarManager.getMethod("expandNotificationsPanel");
					if (method != null) {
						method.invoke(service);
					}
				} else {
					@SuppressLint("WrongConstant") Object service = getSystemService("statusbar");
					Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

					Method method = statusbarManager.getMethod("collapsePanels");
					if (method != null) {
						method.invoke(service);
					}
				}

				// "bar_top" is sent to NotificationService only after an open on the reflection
				// path, never after a close.
				if (bUp) {
					Intent i = new Intent(this, NotificationService.class);
					i.setAction("bar_top");
					startService(i);
				}

			} catch (ClassNotFoundException e) {
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

		this.finish();
	}
}
