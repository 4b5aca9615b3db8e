/*
 * Sets service_launcher_start to true in pref_file_launcher and finishes at once without showing a
 * layout. MainActivity.onResume and StartupReceiver read this flag before starting
 * NotificationService.
 */
package com.lansator.edgelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MainNotificationEnableActivity extends Activity {
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("service_launcher_start", true);
        edit.apply();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
