/*
 * Creates each toggle activity (ringer, Wi-Fi, auto-rotate and Bluetooth) directly with create()
 * and checks the system state it leaves behind. The ringer activity reads a "ringer_mode" extra;
 * the others take no extras and flip whatever state they find. Most tests also check that the
 * edgelauncher_db_updated_flag preference in pref_file_launcher is set afterwards. Where a
 * permission or access is missing, the test checks that the matching settings screen or system
 * request is started instead.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ModeChangeActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    private void runRinger(int mode) {
        Intent intent = new Intent(app, RingerModeChangeActivity.class).putExtra("ringer_mode", mode);
        // Only create() runs, so the activity acts in onCreate alone.
        Robolectric.buildActivity(RingerModeChangeActivity.class, intent).create();
    }

    private boolean dbUpdatedFlag() {
        // Defaults to false, so a true result means the activity wrote the flag.
        return app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE)
                .getBoolean("edgelauncher_db_updated_flag", false);
    }

    @Test
    public void ringerModeFollowsItsExtra() {
        // Notification policy access lets the activity change the ringer mode directly.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Run from NORMAL with extra VIBRATE, the mode becomes VIBRATE. Run again from VIBRATE
        // with extra VIBRATE, it returns to NORMAL. From NORMAL with extra NORMAL it becomes
        // SILENT, and from SILENT with extra 3 it becomes NORMAL.
        runRinger(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        runRinger(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        runRinger(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        runRinger(3);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(dbUpdatedFlag());
    }

    @Test
    public void ringerWithoutPolicyAccessOpensItsSettings() {
        // Without policy access granted, the mode stays NORMAL and the activity opens the policy
        // access settings screen instead.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        runRinger(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiToggles() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Starting enabled, one run turns Wi-Fi off and the next turns it back on.
        wifi.setWifiEnabled(true);
        Robolectric.buildActivity(WiFiModeChangeActivity.class).create();
        assertFalse(wifi.isWifiEnabled());
        Robolectric.buildActivity(WiFiModeChangeActivity.class).create();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(dbUpdatedFlag());
    }

    @Test
    public void autoRotateToggles() throws Exception {
        // WRITE_SETTINGS is granted so the activity can write ACCELEROMETER_ROTATION, which flips
        // from 1 to 0 and back to 1.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Robolectric.buildActivity(DispOrientationModeChangeActivity.class).create();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        Robolectric.buildActivity(DispOrientationModeChangeActivity.class).create();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void bluetoothAsksToSwitchOnOrTurnsOffThroughQuickSettings() {
        // BLUETOOTH_CONNECT is granted before the adapter's state is changed and read.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        Activity activity = Robolectric.buildActivity(BluetoothModeChangeActivity.class).create().get();
        // With the adapter off, the activity asks the system to switch it on through a request for
        // result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        Robolectric.buildActivity(BluetoothModeChangeActivity.class).create();
        // With the adapter on, it does not turn it off directly; it starts KeyAccessibilityService
        // with the go_qsettings action.
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(KeyAccessibilityService.class.getName(), toService.getComponent().getClassName());
        assertEquals("go_qsettings", toService.getAction());
        assertTrue(dbUpdatedFlag());
    }
}
