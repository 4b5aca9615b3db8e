/*
 * Toggles the system auto-rotate setting and then finishes immediately, with no screen of its own.
 * Without permission to write system settings, it only opens that permission screen for this app.
 * Otherwise it flips ACCELEROMETER_ROTATION between 1 and 0, shows a toast with the new state, and
 * sets an update flag in the launcher's shared preferences.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.Logger;

/*
* 画面の自動回転設定を切り替える
*/
public class DispOrientationModeChangeActivity extends Activity {
    private static final long[] MODE_VALUES = {0L, 1L, 40L, 41L};

    /**
     * Returns the stored value, normally 1 for on and 0 for off, or -1 when the setting is
     * missing.
     */
    public int isAutoRotateOn() {
        int value = -1;
        try {
            value = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    public void setAutoRotate(boolean autoRotate) {
        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotate ? 1 : 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logCaller(Log.ERROR, "DispOrientationModeChangeActivity!");
        // Settings.System.putInt needs this grant; without it the toggle is skipped this time and
        // the activity still finishes.
        if(!Settings.System.canWrite(getApplicationContext())) {
            Intent mIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            mIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(mIntent);
        } else {
            // Only 1 counts as on, so either 0 or a missing setting (-1) turns rotation on.
            if (isAutoRotateOn()==1) {
                setAutoRotate(false);
                try {Toast.makeText(getApplicationContext(), getString(R.string.app_name_disp_orientation_change) + " : OFF", Toast.LENGTH_SHORT).show(); } catch (Throwable ignore){}
             } else {
                setAutoRotate(true);
                try {Toast.makeText(getApplicationContext(), getString(R.string.app_name_disp_orientation_change) + " : ON", Toast.LENGTH_SHORT).show(); } catch (Throwable ignore){}
            }
            // Marks the launcher preferences file as updated after the change.
            SharedPreferences pref = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();// 更新フラグを設定
        }

        finish();
    }

}
