/*
 * A shortcut-creation activity for a launcher tile that opens StartShortcutActivity with
 * shortcut_id 1 and a "launcher_page" extra. It stops early with a toast if setup has not been
 * done. With a single page, or when the launcher always starts on the first page, it returns the
 * shortcut at once with page -1. Otherwise it shows a single-choice dialog of pages, and the OK
 * button builds a shortcut for the chosen page. Cancel, back, and the no-setup path all finish
 * without a result, so no shortcut is created.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.sidelauncher.StartShortcutActivity;

public class SetLauncherTileShortcutActivity extends Activity {

    /**
     * The dialog index currently selected. 0 means "not care", and i ≥ 1 means page i.
     */
    int selectedPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferencesLauncher = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        // A missing key counts as a first run, as in the quick-settings shortcut.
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
            // On this path no result is set, so the caller receives RESULT_CANCELED.
            finish();
            return;
        }

        //  preferencesLauncherから、最大ページ数を読み込む
        String pageCountStr = preferencesLauncher.getString("edgelauncher_max_page_count", "2");
        // Converts the stored page count into the highest zero-based page index. The default "2"
        // gives 1, and a stored "1" gives 0.
        int pageCount = Integer.parseInt(pageCountStr) - 1;
        if (!(pageCount >= 0)) {
            pageCount = 0;
        }

        //  preferencesLauncherから、最初に表示するページ
        boolean startPageFirst = preferencesLauncher.getBoolean("edgelauncher_start_page_first", false);
        // When there is nothing to choose, the shortcut is built at once with page -1, which is
        // the same value as picking "not care" in the dialog.
        if((startPageFirst)||(pageCount <= 0)){
            //  ランチャーの起動をショートカットとする
            Intent appIntent = new Intent(getApplicationContext(), StartShortcutActivity.class);

            appIntent.putExtra("shortcut_id", 1);
            appIntent.putExtra("launcher_page", -1);

            //  「ホーム画面にショートカットを追加」のIntentを組み立てる
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.edgelauncher_gesture_settings_launcher_tile));

            setResult(RESULT_OK, intent);

            finish();
        }else {

            //  Dialog表示
            String[] strList = new String[pageCount+2];
            strList[0] = getString(R.string.edgelauncher_gesture_settings_launcher_tile_start_page_not_care);
            for(int i = 1; i < (pageCount+2); i++){
                strList[i] = String.valueOf(i);
            }
            // Resets the selection so the dialog starts with "not care" checked, matching the
            // checked index passed below.
            selectedPage = 0;
            new AlertDialog.Builder(SetLauncherTileShortcutActivity.this).
                    setIcon(android.R.drawable.ic_dialog_alert).
                    setTitle(getString(R.string.edgelauncher_gesture_settings_launcher_tile_start_page_dialog)).
                    setSingleChoiceItems(strList, selectedPage, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only records the choice. Nothing is returned until OK is pressed.
                            selectedPage = which;
                        }
                    }).
                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String title = getString(R.string.edgelauncher_gesture_settings_launcher_tile);
                            // For example, choosing entry 2 gives the label "...Page2" and
                            // launcher_page 1. Choosing entry 0 keeps the plain label and gives
                            // -1.
                            if(selectedPage > 0) title += " Page"+selectedPage;
                            //  ランチャーの起動をショートカットとする
                            Intent appIntent = new Intent(getApplicationContext(), StartShortcutActivity.class);

                            appIntent.putExtra("shortcut_id", 1);
                            appIntent.putExtra("launcher_page", selectedPage-1);

                            //  「ホーム画面にショートカットを追加」のIntentを組み立てる
                            Intent intent = new Intent();
                            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
                            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
                            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

                            setResult(RESULT_OK, intent);

                            finish();
                        }
                    }).
                    setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the cancel button and dismissal by back finish without
                            // setResult, so no shortcut is made.
                            finish();
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).
                    show();
        }
    }
}
