/*
 * Drives the settings screen to start the launcher service as a user would, then checks what the
 * start leaves behind. Overlay drawing is allowed, and first setup is marked done in the shared
 * preference file. The home page's start switch is clicked and its confirmation accepted. The test
 * then reads the stored flag, the posted notification and the bar windows that AppHost reports.
 */
package com.lansator.edgelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import android.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import app.db.SideLauncherView;

import com.lansator.edgelauncher.sublauncher.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the app reads, so values put here before the activity is built are
     * what the settings and the service see.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
    private final AppHost host = new AppHost();

    @Test
    public void theSettingsSwitchStartsTheServiceWithItsNotificationAndBars() {
        // Robolectric reports overlay drawing as permitted from here on.
        ShadowSettings.setCanDrawOverlays(true);
        // Marks the terms as agreed and the tutorial as done so the settings open on their home
        // page, and picks bar side "2".
        prefs.edit().putBoolean("agreed_terms_and_condition", true).putBoolean("need_tutrial", false)
                .putString("edgelauncher_view_ignition_bar_side", "2").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("start_type", 0)).setup().get();
        PreferenceFragmentCompat home = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The switch asks for confirmation first; the positive button of the newest dialog accepts
        // it.
        home.findPreference("service_launcher_start").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Everything below is read only after host.settle() has run.
        host.settle();

        assertTrue(prefs.getBoolean("service_launcher_start", false));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // Exactly three notification actions, in the order settings, show bar, hide bar, each
        // matched against its string resource.
        assertEquals(3, notification.actions.length);
        assertEquals(app.getString(R.string.app_name_goto_settings), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.statusbar_launcher_bar_show), notification.actions[1].title.toString());
        assertEquals(app.getString(R.string.statusbar_launcher_bar_hide), notification.actions[2].title.toString());
        // Side 2 is both edges.
        assertEquals(2, AppHost.windows(SideLauncherView.class).size());
    }
}
