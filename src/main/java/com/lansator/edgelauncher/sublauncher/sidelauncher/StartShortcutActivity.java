/*
 * Acts as a short-lived entry point started from a shortcut. It stops with only a toast until the
 * main app's first-run setup has cleared first_time_run. Otherwise it opens
 * MainNotificationEnableActivity, sets service_launcher_start, and starts NotificationService if
 * checked_start is still false. When the intent carries shortcut_id 1, it also sends
 * NotificationService a start_tile request for the requested page. Every path ends in finish(), so
 * the activity never stays on screen.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.MainNotificationEnableActivity;
import com.lansator.edgelauncher.NotificationService;

/* ショートカットからランチャを開始するActivityクラス */

public class StartShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode 0 is MODE_PRIVATE, so this is the same preferences file that is read again further
        // down.
        SharedPreferences prefs = getSharedPreferences("pref_file_launcher",0);

        /* そもそも初回起動時のみのフラグが立っていればまだ起動してないのでメッセージだけ出す */
        if(prefs.getBoolean("first_time_run", true)){
            // Android 7.1以外の場合はToastを出す

            if(android.os.Build.VERSION.SDK_INT!=android.os.Build.VERSION_CODES.N_MR1) {
                // Any failure while showing the toast is swallowed so the early finish() still
                // runs; on API 25 (N_MR1) no toast is attempted at all.
                try {
                    Toast.makeText(getApplicationContext(), "Error : Needs first settings via main app...", Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                }
            }

            finish();
            return;
        }

        /* ShortcutIDを得る */
        int sid = -1;
        int lpage = -1;
        // Both values stay -1 when the intent has no extras, so such a shortcut never reaches the
        // start_tile request below.
        if(getIntent().getExtras()!=null) {
            sid = getIntent().getExtras().getInt("shortcut_id", -1);
            lpage = getIntent().getExtras().getInt("launcher_page", -1);
        }

        /* メイン画面を表示する */
        Intent mni = new Intent(getApplicationContext(), MainNotificationEnableActivity.class);
        // NEW_TASK is needed because the start goes through the application context rather than
        // this activity.
        mni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mni);

        /* 本来の通知ドロワー表示 */
        prefs.edit().putBoolean("service_launcher_start",true).apply();

        // checked_start is only read in this file; the extra checked_start=1 tells the service
        // that this is a first start.
        if(!prefs.getBoolean("checked_start",false)) {
            // まだ一度もStartしていなければ、ここでサービスを起動しておく
            Intent staintent = new Intent(getApplicationContext(), NotificationService.class);
            staintent.setAction(NotificationService.startAction);
            staintent.putExtra("checked_start", 1);//最初の起動の場合
            staintent.putExtra("analytics_ok",true);
            Logger.logCaller(Log.ERROR,"StartShortcut onCreate()");

            // From API 26 (O) a service started this way must use startForegroundService; older
            // versions use plain startService.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                startService(staintent);
            }else{
                startForegroundService(staintent);
            }
        }

        /* ショートカットIDの内容に従い、ランチャを開始するサービスメッセージを再度Intent起動 */
        if(sid==1 && getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).getBoolean("service_launcher_start",false) ) {
            // Only shortcut id 1 gets here, because the flag checked above was set to true just
            // before; lpage tells the service which page to open.
            Intent intent = new Intent(getApplicationContext(), NotificationService.class);
            intent.setAction("start_tile");
            intent.putExtra("mode", 0);
            intent.putExtra("launcher_page", lpage);//どのページを起動するのかをここで制御
            intent.putExtra("touch_index", -2);
            startService(intent);
        }
        // Finishing at once keeps this trampoline activity off the back stack.
        finish();
    }


}
