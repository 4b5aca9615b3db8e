/*
 * A launcher shortcut-creation activity. It returns a result Intent that describes a home-screen
 * shortcut; launching that shortcut opens QuickSettingsActivity with the boolean extra
 * "is_shortcut" set. If the "first_time_run" preference is still true (or missing), it shows a
 * toast, except on API level 25, and finishes without building a shortcut.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.lansator.edgelauncher.R;

public class QuickSettingsStartShortcutActivity extends Activity {
    int selectedPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferencesLauncher = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        // A missing key counts as a first run, so no shortcut is offered until the main app stores
        // false.
        boolean is_first_run = preferencesLauncher.getBoolean("first_time_run", true);
        if (is_first_run) {
            //  初回起動の場合は「設定してね」トーストを出す。
            if (Build.VERSION.SDK_INT != 25) {
                try {
                    Context contextForToast = getApplicationContext();
                    Toast toast = Toast.makeText(contextForToast, "Error : Error : Needs first settings via main app...", Toast.LENGTH_LONG);
                    toast.show();
                } catch (Throwable t) {}
            }
            // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
            // creates no shortcut.
            finish();
            return;
        }


        Intent appIntent = new Intent(getApplicationContext(), QuickSettingsActivity.class);

        // The extra is stored inside the shortcut, so it is delivered every time the shortcut is
        // launched.
        appIntent.putExtra("is_shortcut", true);

        //  「ホーム画面にショートカットを追加」のIntentを組み立てる
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.sl_quick_settings));
        // The shortcut's icon is the app's launcher mipmap, and its label is the quick-settings
        // string.
        setResult(RESULT_OK, intent);

        finish();

    }
}
