/*
 * Robolectric tests of the service's edge bars, the SideLauncherView windows. setUp turns the
 * service on and takes the first bar, which must be visible. The tests send service actions,
 * screen broadcasts and activity starts, then advance the main looper and settle the host, so
 * delayed work and chained service starts run before visibility or marks are checked. After the
 * screen comes on, or after the switch activity shows the bars, the bar is fetched again from the
 * window list. Other tests cover the blacklist monitor hiding the bars while usage stats report a
 * listed app, and StartupReceiver starting the service only while service_launcher_start is true.
 */
package com.lansator.edgelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.db.SideLauncherView;

import com.lansator.edgelauncher.sublauncher.settings.SettingsActivity;
import com.lansator.edgelauncher.sublauncher.settings.StartSettingsPageFromStatusbarActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.SideLauncherSwitchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BarsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private SideLauncherView bar;

    @Before
    public void setUp() {
        host.startService();
        // get(0) takes the oldest bar window in the list.
        bar = AppHost.windows(SideLauncherView.class).get(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * Moves the fake clock forward by ms, then settles, so timers due in that span fire and any
     * service starts they make are handled.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    @Test
    public void hideMarkAndShiftActOnTheBars() {
        // The bar stays hidden until the looper has run 8000 ms, then shows again with no further
        // action.
        host.send(new Intent("hide").putExtra("hide_seconds", 8000));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        idle(8000);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // A short mark, with is_long false, clears itself within 1500 ms.
        host.send(new Intent("temp_mark_bar").putExtra("is_long", false));
        assertTrue(bar.getTempMark());
        idle(1500);
        assertFalse(bar.getTempMark());

        // Shift mode is only checked as turned on. Nothing in this test turns it off.
        host.send("temp_shift_bar_position");
        assertTrue(bar.getTempPositionMode());
    }

    @Test
    public void screenOffHidesTheBarsAndScreenOnShowsThem() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        // Showing lays the bars out anew.
        assertEquals(View.VISIBLE, AppHost.windows(SideLauncherView.class).get(0).getVisibility());
    }

    @Test
    public void theBlacklistMonitorHidesTheBarsOverAListedApp() throws Exception {
        // The blacklist entry has the form package:label. The list is enabled and usage-stats
        // access is granted before the monitor starts.
        app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit()
                .putString("edgelauncher_blacklist_ignition_bar_settings", "com.example.mail:Mail")
                .putBoolean("edgelauncher_blacklist_ignition_bar_enabled", true).commit();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // A daily usage record last used now makes Mail the app the monitor reads as most recent.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.mail")
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        host.send("start_blacklist_monitor");
        awaitHidden();
        // Screen off and on again over the listed app: the restarted monitor hides the bars anew.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        // The bar is fetched again because showing lays the bars out anew, so the old reference
        // may no longer be the shown window.
        bar = AppHost.windows(SideLauncherView.class).get(0);
        awaitHidden();
        host.send("stop_blacklist_monitor");
    }

    private void awaitHidden() throws InterruptedException {
        // Polls with real sleeps and a settle each round, at most 100 rounds of 50 ms (about five
        // seconds), and stops early once the bar is no longer visible.
        for (int i = 0; i < 100 && bar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            host.settle();
        }
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenItWasOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The receiver is called directly. service_launcher_start is still true from setUp, so a
        // NotificationService start is queued and read straight from the shadow without settling.
        new StartupReceiver().onReceive(app, boot);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the flag false, the same boot broadcast queues no start at all.
        app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit().putBoolean("service_launcher_start", false).commit();
        new StartupReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theNotificationsActionsOpenTheSettingsAndHideAndShowTheBars() {
        // The statusbar activity only forwards: it starts SettingsActivity with start_type 1.
        Robolectric.buildActivity(StartSettingsPageFromStatusbarActivity.class).setup();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("start_type", -1));

        // create alone is enough because the switch activity acts during creation, and settle runs
        // what it queued before visibility is checked.
        Robolectric.buildActivity(SideLauncherSwitchActivity.class, new Intent().putExtra("show", false)).create();
        host.settle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        Robolectric.buildActivity(SideLauncherSwitchActivity.class, new Intent().putExtra("show", true)).create();
        host.settle();
        assertEquals(View.VISIBLE, AppHost.windows(SideLauncherView.class).get(0).getVisibility());
    }
}
