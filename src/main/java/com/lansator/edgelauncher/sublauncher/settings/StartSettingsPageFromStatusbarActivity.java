/*
 * A short-lived activity that does its work in onResume and then finishes. It asks
 * NotificationService to hide the notification bar and then to update it. It then opens
 * SettingsActivity with a start_type extra of 1.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lansator.edgelauncher.NotificationService;

public class StartSettingsPageFromStatusbarActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();

        //hide notification bar
        Intent NotificationDeleteService = new Intent(this, NotificationService.class);
        NotificationDeleteService.setAction("hide_notification_bar");
        startService(NotificationDeleteService);

        //update notification bar
        Intent NotificationCreateService = new Intent(getApplicationContext(), NotificationService.class);
        NotificationCreateService.setAction("update_notify");
        // From API 26 on, a service started from the background must be started with
        // startForegroundService, and the service must then call startForeground promptly.
        if (android.os.Build.VERSION.SDK_INT < 26) {
            startService(NotificationCreateService);
        }
        else {
            startForegroundService(NotificationCreateService);
        }

        //start settings page
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this.getApplicationContext(), SettingsActivity.class);
        // NEW_TASK is needed because the intent is started from the application context.
        // REORDER_TO_FRONT brings an existing SettingsActivity forward instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("start_type", 1);
        startActivity(intent);

        finish();
    }
}
