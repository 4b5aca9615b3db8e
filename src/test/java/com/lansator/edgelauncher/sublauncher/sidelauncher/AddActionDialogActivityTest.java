/*
 * Drives AddActionDialogActivity the way a slot menu does: it opens the action list for a slot,
 * picks an action by its label and, where a follow-up dialog appears, accepts one of its entries.
 * The test then runs the slot through the tile launcher and checks what was started or changed.
 * pick() must run before choose(), because choose() works on whichever alert dialog was shown
 * last. runSlot() settles the host, clears the record of started activities and runs cell 0, so
 * what it returns comes from that run alone. setUp installs one launcher app, Mail, and starts the
 * host service that every test relies on.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import app.db.SideLauncherView;
import app.db.TileLauncherView;
import app.db.Tiles;

import com.lansator.edgelauncher.AppHost;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.TestUtil;
import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddActionDialogActivityTest {
    /**
     * Shared Robolectric application; its shadow records started activities and services for the
     * assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Host that owns the launcher service and its windows; tests read and write slots through its
     * static helpers.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // Later steps find the mail app by its package name, in the grid taps and in the page-jump
        // launch.
        TestUtil.installLauncherApp("com.example.mail", "Mail", Color.RED);
        host.startService();
    }

    /** Opens the action list for tile cell 0 as the slot menu does and picks the named action. */
    private void pick(String label) {
        // Defaults to cell 0 of the tile launcher, the slot that runSlot() later runs.
        pick(label, 0, true);
    }

    /** Opens the action list for a slot (1004 is the bar's tap gesture) and picks the named action. */
    private void pick(String label, int index, boolean isFromTile) {
        // setup() takes the activity through resume, so its list dialog is already showing when
        // the next line reads it.
        Robolectric.buildActivity(AddActionDialogActivity.class,
                new Intent().putExtra("index", index).putExtra("isFromTile", isFromTile)).setup();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares the item's label for an exact match, so the label passed in must be the
            // visible text itself.
            if (((AddActionDialogActivity.ActionListAdapter.ListItem) items.getItem(i)).label.equals(label)) {
                shadowOf(menu).clickOnItem(i);
                // Idling the main looper lets work posted by the click, such as a follow-up dialog
                // or the slot write, finish before the caller inspects it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no list item carries the label, so a renamed action fails here instead
        // of picking something else.
        throw new AssertionError("no action " + label);
    }

    /** Chooses an entry of the follow-up dialog and presses its positive button. */
    private void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A negative index skips the item click, so the dialog's preselected entry or the values
        // typed into its views are what the positive button accepts.
        if (item >= 0) {
            shadowOf(dialog).clickOnItem(item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent runSlot() throws Exception {
        // Settling first lets earlier slot writes reach the tiles before the run. Clearing
        // afterwards means the returned intent, or null, comes from this run only.
        host.settle();
        shadowOf(app).clearNextStartedActivities();
        Tiles.run(host, 0);
        return shadowOf(app).getNextStartedActivity();
    }

    private void allow(String op) {
        // Marks the op as allowed for this app's uid and package, so code that checks
        // AppOpsManager behaves as though the user had granted it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(op,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }


    /** Taps the mail app's item in a grid of apps: the app starts. */
    private void tapMail(GridView grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches on the item's string form containing the package, whatever else the
            // adapter's item text holds.
            if (grid.getAdapter().getItem(i).toString().contains("com.example.mail")) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                // Reads the oldest recorded start, so the tap has to be the first start since the
                // last clear or read.
                assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
                return;
            }
        }
        throw new AssertionError("no mail app in the grid");
    }

    @Test
    public void anAccessibilityActionRunsThroughTheAccessibilityService() throws Exception {
        // Turning accessibility on and listing the app's KeyAccessibilityService as enabled lets
        // the Home action reach that service instead of failing.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + KeyAccessibilityService.class.getCanonicalName());
        pick("Home");
        assertEquals("Home", AppHost.slot(0).getAsString("app_name"));
        runSlot();
        // The first global action the service performed must be HOME, which shows the slot ran
        // through the accessibility service.
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME,
                (int) shadowOf(host.accessibility()).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void aToggleRunsItsActivity() throws Exception {
        pick("Wi-Fi");
        Intent started = runSlot();
        assertEquals(WiFiModeChangeActivity.class.getName(), started.getComponent().getClassName());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The state is read before the activity runs, so the check holds whether Wi-Fi started on
        // or off.
        boolean before = wifi.isWifiEnabled();
        Robolectric.buildActivity(WiFiModeChangeActivity.class, started).create();
        assertNotEquals(before, wifi.isWifiEnabled());
    }

    @Test
    public void theBrightnessSheetAndAFixedBrightness() throws Exception {
        // Without WRITE_SETTINGS allowed, the brightness activity could not change the system
        // setting asserted at the end.
        allow(AppOpsManager.OPSTR_WRITE_SETTINGS);
        pick("Brightness");
        // Accepting the dialog as it opens stores the sheet variant, whose activity shows the
        // brightness control layout.
        choose(-1);
        Intent sheet = runSlot();
        assertEquals(BrightnessChangeActivity.class.getName(), sheet.getComponent().getClassName());
        BrightnessChangeActivity shown = Robolectric.buildActivity(BrightnessChangeActivity.class, sheet).setup().get();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.layoutBrightnessControl).getVisibility());

        pick("Brightness");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.radiogroupBrightness)).check(R.id.radioButtonBrightnessConfSpec);
        ((SeekBar) dialog.findViewById(R.id.seekBarBrightnessConf)).setProgress(40);
        choose(-1);
        assertEquals("40%", AppHost.slot(0).getAsString("app_name"));
        // Starting from 200 makes the later value a visible change rather than a coincidence.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Robolectric.buildActivity(BrightnessChangeActivity.class, runSlot()).setup();
        // 40% of the 0–255 range gives 255 × 0.40 = 102.
        assertEquals(102, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void aUrlOpensThePage() throws Exception {
        pick("URL");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextViewURLTitle)).setText("News");
        ((EditText) dialog.findViewById(R.id.editTextViewURL)).setText("https://news.example.com/");
        choose(-1);
        assertEquals("News", AppHost.slot(0).getAsString("app_name"));
        Intent started = runSlot();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://news.example.com/", started.getDataString());
    }

    @Test
    public void aPageJumpOpensTheLauncherOnThatPage() throws Exception {
        // Three pages are configured so that the jump dialog offers a second page to choose.
        app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit()
                .putString("edgelauncher_max_page_count", "3").commit();
        pick("Jump to a page");
        // Entry 1 is the second page; the pager's current page below is 1, which shows the pages
        // are counted from zero.
        choose(1);
        Tiles.closeShown(host);
        // Index getCellsPerPage() is the first cell after page 0, so Mail lands at the start of
        // the page the jump opens.
        AppHost.putSlot(Tiles.open(host, 0).pager.getCellsPerPage(), "Mail", AppHost.MAIL, 0);
        Tiles.closeShown(host);
        runSlot();
        Tiles tiles = Tiles.shown(host);
        assertEquals(1, tiles.pager.getCurrentPage());
        // The launcher stays usable on that page: a tap there launches, and after a jump Back closes it.
        tiles.tap(tiles.cell(0));
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A second run after the jump is followed by closeShown, which must leave no tile launcher
        // window open.
        runSlot();
        Tiles.closeShown(host);
        assertTrue(AppHost.windows(TileLauncherView.class).isEmpty());
    }

    @Test
    public void hideHidesTheBarsForTheChosenTime() throws Exception {
        // Slot 1004 belongs to the bar, not a tile, so isFromTile is false.
        pick("Hide the bars", 1004, false);
        // Entry 4 has to be a hide shorter than the five seconds the looper is advanced below, or
        // the bar would still be invisible at the check.
        choose(4);
        // The gesture page reloads the bar's slots when the user is back, then a tap on the bar
        // runs gesture 4, slot 1004.
        host.send("refresh_bar_tile_cache");
        NotificationService.sendOpenIntent(app, true, 0, -1, 4);
        host.settle();
        SideLauncherView bar = AppHost.windows(SideLauncherView.class).get(0);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Advancing the main looper's clock by five seconds runs the delayed work that ends the
        // hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
        assertEquals(View.VISIBLE, AppHost.windows(SideLauncherView.class).get(0).getVisibility());
        // The hide has ended, so a later close of the tile launcher leaves the bars shown.
        Tiles.reopen(host);
        Tiles.closeShown(host);
        assertEquals(View.VISIBLE, AppHost.windows(SideLauncherView.class).get(0).getVisibility());
    }

    @Test
    public void smsOpensTheMessagingApp() throws Exception {
        pick("Messages");
        assertTrue(runSlot().hasCategory(Intent.CATEGORY_APP_MESSAGING));
    }

    @Test
    public void recentAppsListsTheUsedAppsAndLaunchesOne() throws Exception {
        pick("Recent apps");
        // Entry 1 stores the variant that opens CurrentTasksListDialogActivity, the activity the
        // next assertion expects.
        choose(1);
        Intent started = runSlot();
        assertEquals(CurrentTasksListDialogActivity.class.getName(), started.getComponent().getClassName());

        // Usage stats access must be allowed and a Mail ACTIVITY_RESUMED event recorded one second
        // ago, or the grid would have no app to show.
        allow(AppOpsManager.OPSTR_GET_USAGE_STATS);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.mail").setClass("com.example.mail.Main")
                        .setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        Robolectric.buildActivity(CurrentTasksListDialogActivity.class, started).setup();
        GridView grid = TestUtil.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class);
        // A long press opens the app's menu.
        grid.getChildAt(0).performLongClick();
        assertEquals(app.getString(R.string.edgelauncher_app_longpress_force_to_stop),
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        tapMail(grid);
    }

    @Test
    public void theAppLauncherGridsLaunchTheTappedApp() throws Exception {
        pick("App launcher");
        // Entry 0 stores the horizontal grid, while entry 1 later in the test stores the vertical
        // one.
        choose(0);
        Intent started = runSlot();
        assertEquals(AppLauncherDialogHorizontalActivity.class.getName(), started.getComponent().getClassName());
        AppLauncherDialogHorizontalActivity across = Robolectric.buildActivity(AppLauncherDialogHorizontalActivity.class, started).setup().get();
        GridView grid = across.findViewById(R.id.gridviewIcons);

        // A long vertical drag moves the grid's content down.
        long now = SystemClock.uptimeMillis();
        float x = grid.getWidth() / 2f;
        float y = grid.getHeight() / 4f;
        // A press at a quarter of the height, a move of half the height and a further 20 pixels
        // make a long downward drag; afterwards the top padding is 50.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y + grid.getHeight() / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y + grid.getHeight() / 2f + 20, 0));
        assertEquals(50, grid.getPaddingTop());
        // A touch outside the window puts it back and leaves the grid open.
        across.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_OUTSIDE on the decor view puts the top padding back to 10 without finishing the
        // activity.
        assertEquals(10, grid.getPaddingTop());
        assertFalse(across.isFinishing());

        tapMail(grid);

        pick("App launcher");
        choose(1);
        started = runSlot();
        AppLauncherDialogVerticalActivity down = Robolectric.buildActivity(AppLauncherDialogVerticalActivity.class, started).setup().get();
        tapMail(down.findViewById(R.id.gridviewIcons));
    }

    @Test
    public void aCancelledChoiceLeavesTheSlotAsItWas() {
        AppHost.putSlot(0, "Mail", AppHost.MAIL, 0);
        pick("Ringer mode");
        // The negative button must leave the slot untouched, so it still holds the Mail entry
        // written before the pick.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Mail", AppHost.slot(0).getAsString("app_name"));
    }
}
