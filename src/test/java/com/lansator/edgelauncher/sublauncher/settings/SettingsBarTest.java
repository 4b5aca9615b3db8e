/*
 * Runs the bar settings pages end to end against a running service. Before every test the service
 * is started and the settings opened. Each test makes changes through the pages with the Pages
 * helper, then checks the stored preference and what the live bars, tiles or launched activities
 * show. host.settle() is called after a change before anything is read. The tests cover bar side,
 * a gesture bound to an app, the blacklist of apps that hide the bars, the quick settings page and
 * the quick settings shortcut.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.ListPreference;

import app.db.SideLauncherView;
import app.db.Tiles;

import com.lansator.edgelauncher.AppHost;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.TestUtil;
import com.lansator.edgelauncher.sublauncher.ColorPickerBoxX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsBarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
    private final AppHost host = new AppHost();
    private Pages pages;

    @Before
    public void setUp() {
        // Mail is the app the gesture and blacklist tests pick and list.
        TestUtil.installLauncherApp("com.example.mail", "Mail", Color.RED);
        host.startService();
        pages = Pages.open();
    }

    private SideLauncherView bar() {
        // The first bar window; when there are bars on both sides the tests still read only this
        // one.
        return AppHost.windows(SideLauncherView.class).get(0);
    }


    @Test
    public void aChangedBarSettingIsStoredAndTheRunningBarShowsIt() {
        // Goes from the home page into the bar page, where the side list is.
        pages.tap("pref_bar_settings");
        ListPreference side = pages.find("edgelauncher_view_ignition_bar_side");
        // Sets the list value as a choice would; both the stored string and the running bar are
        // then expected to follow it.
        side.setValue("1");
        host.settle();
        assertEquals("1", prefs.getString("edgelauncher_view_ignition_bar_side", "0"));
        // The mask keeps only the horizontal part of the gravity, so vertical bits don't matter;
        // side "1" must give LEFT.
        assertEquals(Gravity.LEFT, ((WindowManager.LayoutParams) bar().getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void aGestureGivenAnAppThroughTheMenuRunsItFromTheBar() throws Exception {
        pages.tap("pref_bar_settings");
        pages.tap("pref_bar_gesture");
        pages.find("edgelauncher_ignition_bar_gesture_single_tap").performClick();
        // The click starts the gesture menu as an activity; its index extra is the slot being
        // edited.
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(1004, menu.getIntExtra("index", -1));
        // Chooses App, then Mail, in the menu and comes back to the settings.
        pages.giveMail(menu);
        host.settle();

        // A tap on the bar is gesture 4, slot 1004.
        NotificationService.sendOpenIntent(app, true, 0, -1, 4);
        host.settle();
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The bars still work once the gesture page was opened: they come back after the tiles close.
        Tiles.reopen(host);
        Tiles.closeShown(host);
        assertEquals(View.VISIBLE, bar().getVisibility());
    }

    /** Opens the blacklist's app list, sets the named app's box and presses OK. */
    private void list(String name, boolean listed) throws Exception {
        pages.find("edgelauncher_blacklist_ignition_bar_settings").performClick();
        // The app list loads in the background, so this waits until the dialog is showing with its
        // OK button and a list view somewhere in its window.
        TestUtil.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && TestUtil.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = TestUtil.find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter one by one; only the row whose app name text
            // equals the name has its checkbox set.
            View row = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.textViewAppName)).getText())) {
                ((CheckBox) row.findViewById(R.id.checkBox1)).setChecked(listed);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.settle();
    }


    @Test
    public void anAppCheckedInTheBlacklistHidesTheBarsWhileOnTopAndUncheckingShowsThem() throws Exception {
        TestUtil.installLauncherApp("com.example.maps", "Maps", Color.GREEN);
        // Allows usage stats access for this app, so usage records can be read.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // Mail gets a daily usage record last used now, making it the app on top.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.mail")
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        pages.tap("pref_bar_settings");
        pages.tap("pref_bar_blacklist");

        // Both apps are listed; with Mail on top, the bar must turn invisible.
        list("Maps", true);
        list("Mail", true);
        // Each round settles the host again before the visibility check.
        TestUtil.await(() -> {
            host.settle();
            return bar().getVisibility() == View.INVISIBLE;
        });

        // Maps stays listed, so the monitor goes on and judges Mail again.
        list("Mail", false);
        TestUtil.await(() -> {
            host.settle();
            return bar().getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void quickSettingsChangeTheTilesAndTheBarColour() throws Exception {
        // Cells per page before any change, kept for the comparison at the end.
        int cells = Tiles.open(host, 0).pager.getCellsPerPage();
        pages.tap("pref_quick_settings");
        View page = pages.page().getView();
        page.findViewById(R.id.imageButton_add_column).performClick();
        page.findViewById(R.id.imageButton_add_row).performClick();
        page.findViewById(R.id.imageButtonTileSizeUp).performClick();
        // The size factor goes from its default 70 to 71, one step up.
        assertEquals(71, prefs.getInt("edgelauncher_view_tile_total_size_factor", 70));

        // Default 0x3FFFFF00 when nothing is stored yet.
        int before = prefs.getInt("edgelauncher_view_ignition_bar_color", 0x3FFFFF00);
        page.findViewById(R.id.button_ignition_bar_color).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Taps the centre of the colour box in the picker dialog; the colour chosen there must
        // differ from the stored one.
        TestUtil.tap(TestUtil.find(picker.getWindow().getDecorView(), ColorPickerBoxX.class));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.settle();
        int color = prefs.getInt("edgelauncher_view_ignition_bar_color", 0x3FFFFF00);
        assertTrue(color != before);
        // Once its short mark is gone, the bar draws itself in the new colour.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        View edge = bar().getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(edge.getWidth(), edge.getHeight(), Bitmap.Config.ARGB_8888);
        edge.draw(new Canvas(drawn));
        // Draws the bar's first child into a bitmap and reads the pixel 2 px in from its right
        // edge at half height.
        assertEquals(color, drawn.getPixel(edge.getWidth() - 2, edge.getHeight() / 2));

        // After reopening there are more cells per page than before the column and row were added.
        int wider = Tiles.reopen(host).pager.getCellsPerPage();
        assertTrue(wider > cells);
    }

    @Test
    public void theQuickSettingsShortcutIsReturnedAfterFirstSetupAndRefusedBefore() {
        // first_time_run true means first setup is not done, and the shortcut activity must then
        // return RESULT_CANCELED.
        prefs.edit().putBoolean("first_time_run", true).commit();
        Activity refused = Robolectric.buildActivity(QuickSettingsStartShortcutActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        prefs.edit().putBoolean("first_time_run", false).commit();
        Activity made = Robolectric.buildActivity(QuickSettingsStartShortcutActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(made).getResultCode());
        // The returned shortcut intent is used unchanged to launch the quick settings page.
        Intent shortcut = shadowOf(made).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Activity quick = Robolectric.buildActivity(QuickSettingsActivity.class, shortcut).setup().get();
        int columns = prefs.getInt("edgelauncher_view_icon_count_per_column", 2);
        // Add column raises the stored count by one from its default of 2.
        quick.findViewById(R.id.imageButton_add_column).performClick();
        assertEquals(columns + 1, prefs.getInt("edgelauncher_view_icon_count_per_column", 2));
    }
}
