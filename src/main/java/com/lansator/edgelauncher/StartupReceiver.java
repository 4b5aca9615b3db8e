/*
 * Reacts to boot-completed and package-replaced broadcasts by starting NotificationService, but
 * only when service_launcher_start is true in pref_file_launcher. It picks the start call by API
 * level: startService below 26 and startForegroundService from 26 on. On API 31 and above the
 * start is wrapped so a refused foreground start is dropped.
 */
package com.lansator.edgelauncher;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * システムからの外部イベントを受ける
 */

public class StartupReceiver extends BroadcastReceiver {
    public StartupReceiver() {
    }

    /**
     * システム外部からのIntentを受けるようにAnroidManifest.xmlに記述してください
     * - android.intent.action.BOOT_COMPLETED
     * - android.intent.action.MY_PACKAGE_REPLACED
     * @param context コンテキスト
     * @param intent 受けたIntent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        // Any other action is ignored, so a broadcast other than these two does nothing.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            Intent serviceIntent = new Intent(context, NotificationService.class);
            if (prefs.getBoolean("service_launcher_start", false)) {
                // From API 26 on, a service started with startForegroundService must call
                // startForeground soon after, or the platform stops it.
                if (android.os.Build.VERSION.SDK_INT < 26) {
                    context.startService(serviceIntent);
                } else if (android.os.Build.VERSION.SDK_INT < 31){
                    context.startForegroundService(serviceIntent);
                } else {
                    //Android12以降でフォアグラウンドサービスの起動が許可されない場合は無視する
                    try {
                        context.startForegroundService(serviceIntent);
                    } catch (ForegroundServiceStartNotAllowedException ea) {
                    }
                }
            }
        }
    }
}
