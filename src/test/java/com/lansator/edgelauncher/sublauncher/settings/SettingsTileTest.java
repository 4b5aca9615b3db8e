/*
 * Robolectric tests for the tile settings pages. setUp installs a launcher app named Mail, starts
 * the host, opens the pages and enters tile settings. Each test changes a setting, then reads
 * pager state from a freshly reopened Tiles, often from private fields through field(). Dialog
 * confirmations go through positive(), which also drains the main looper.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.db.Tiles;

import com.lansator.edgelauncher.AppHost;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.TestUtil;
import com.lansator.edgelauncher.sublauncher.sidelauncher.WiFiModeChangeActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;

import standin.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsTileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
    private final AppHost host = new AppHost();
    private Pages pages;

    @Before
    public void setUp() {
        // Gives the app pickers a real launchable package, which the flick test expects to be
        // started.
        TestUtil.installLauncherApp("com.example.mail", "Mail", Color.RED);
        host.startService();
        pages = Pages.open();
        pages.tap("pref_tile_settings");
    }


    /**
     * getDeclaredField looks only at owner's own class, so a field moved to a superclass throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }


    /**
     * Presses Yes on the newest alert dialog, then drains the main looper so work posted by the
     * button is done.
     */
    private void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChangedSizeIsWhatTheTilesShow() throws Exception {
        // Tiles.reopen builds fresh tiles, so both counts come from the stored settings and not
        // from a view that has not updated yet.
        int cells = Tiles.reopen(host).pager.getCellsPerPage();
        pages.tap("pref_tile_size");
        // Adding one column must raise the cell count per page above the count taken before.
        pages.page().getView().findViewById(R.id.imageButton_add_column).performClick();
        assertTrue(Tiles.reopen(host).pager.getCellsPerPage() > cells);
    }

    @Test
    public void aColoursDefaultIsTheOneTheTilesUse() throws Exception {
        pages.tap("pref_tile_looks");
        pages.tap("pref_tile_looks_color");
        pages.find("edgelauncher_tile_color").performClick();
        // The neutral button resets to the default colour; 0x586666AE must then be both in the
        // preferences and in the pager's tileColor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x586666AE, prefs.getInt("edgelauncher_tile_color", 0));
        assertEquals(0x586666AE, (int) field(Tiles.reopen(host).pager, "tileColor"));
    }

    @Test
    public void hiddenTitlesAndAPageNameReachTheTiles() throws Exception {
        pages.tap("pref_tile_looks");
        pages.tap("pref_tile_looks_title");
        pages.find("edgelauncher_no_title").performClick();
        ListFragment names = (ListFragment) pages.tap("edgelauncher_page_name_change");
        ListView rows = names.getListView();
        // getView builds row 0 of the page-name list, and clicking it opens the rename dialog for
        // the first page, whose name must become "Work".
        rows.getAdapter().getView(0, null, rows).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        TestUtil.find(rename.getWindow().getDecorView(), EditText.class).setText("Work");
        positive();

        Tiles tiles = Tiles.reopen(host);
        assertTrue((boolean) field(tiles.pager, "hideTitles"));
        assertEquals("Work", ((String[]) field(tiles.pager, "pageNames"))[0]);
    }

    @Test
    public void theAnimationSwitchReachesTheTiles() throws Exception {
        pages.tap("pref_tile_animation");
        CheckBoxPreference animation = pages.find("edgelauncher_menu_animation");
        animation.performClick();
        assertTrue(prefs.getBoolean("edgelauncher_menu_animation", false));
        // Both speeds at their highest: the slide in and a page turn each end after their frames.
        ViewGroup rows = ((PreferenceFragmentCompat) pages.page()).getListView();
        // Rows that show no up button are skipped by the null check; rows that do get 30 presses,
        // enough to push each value to its highest.
        for (int row = 0; row < rows.getChildCount(); row++) {
            View up = rows.getChildAt(row).findViewById(R.id.imageButtonUp);
            for (int i = 0; up != null && i < 30; i++) {
                up.performClick();
            }
        }
        // 9 is also the default passed here, so a value above 9 shows the speed was raised and
        // saved.
        assertTrue(prefs.getInt("edgelauncher_animation_page_speed", 9) > 9);
        Tiles tiles = Tiles.reopen(host);
        assertTrue((boolean) field(tiles.pager, "menuAnimation"));
        // Zero slide frames after reopening, and still zero after nextPage once Tiles.shown has
        // run.
        assertEquals(0, (int) field(tiles.pager, "slideFrames"));
        tiles.pager.nextPage();
        Tiles.shown(host);
        assertEquals(0, (int) field(tiles.pager, "slideFrames"));
    }

    @Test
    public void editTileOpensTheLauncherInEditModeOnThePickedPage() throws Exception {
        pages.find("pref_tile_edit").performClick();
        // Item 1 picks page index 1; the launcher must open on that page with its item view's
        // editMode set.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        host.settle();
        Tiles tiles = Tiles.shown(host);
        assertEquals(1, tiles.pager.getCurrentPage());
        assertTrue((boolean) field(tiles.launcher.getItemLauncherView(), "editMode"));
    }

    @Test
    public void deleteAllEmptiesTheTilesButNotTheGestureSlots() {
        // Slot 0 and slot 1004 both hold Mail; after delete-all only slot 1004 is left.
        AppHost.putSlot(0, "Mail", AppHost.MAIL, 0);
        AppHost.putSlot(1004, "Mail", AppHost.MAIL, 0);
        pages.find("pref_tile_deleteall").performClick();
        positive();
        assertNull(AppHost.slot(0));
        assertNotNull(AppHost.slot(1004));
    }

    @Test
    public void aFlickGivenAnAppRunsIt() throws Exception {
        pages.tap("pref_tile_gesture");
        pages.find("edgelauncher_launcher_tile_gesture_flick_down").performClick();
        ShadowActivity.IntentForResult menu = shadowOf(pages.activity()).getNextStartedActivityForResult();
        // The gesture entry starts its app menu for a result with request code 2001, and giveMail
        // answers with the Mail app.
        assertEquals(2001, menu.requestCode);
        pages.giveMail(menu.intent);
        host.settle();

        Tiles tiles = Tiles.reopen(host);
        // A press at cell 0 released 400 pixels lower forms a downward flick.
        Point start = tiles.cell(0);
        tiles.touch(MotionEvent.ACTION_DOWN, start);
        tiles.touch(MotionEvent.ACTION_UP, new Point(start.x, start.y + 400));
        host.settle();
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    /** The Wi-Fi toggle's icon, as the tile launcher shows it in cell 0. */
    private Bitmap wifiTile() throws Exception {
        // Reopens the tiles each time, so the icon shows what was last saved for the toggle.
        return Tiles.reopen(host).pager.getItemAt(0).getIcon().getBitmap();
    }

    /**
     * One centre pixel is enough to compare, because the chosen image is solid blue.
     */
    private static int middle(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void aChangedSwitchIconIsTheWifiTilesAndResetRestoresTheDefault() throws Exception {
        // Registers MediaStoreProvider under the "media" authority so the insert and
        // openOutputStream below resolve.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ContentValues row = new ContentValues();
        Intent toggle = new Intent(app, WiFiModeChangeActivity.class);
        AppHost.putSlot(0, app.getString(R.string.app_name_wifi_change), toggle, 0);
        // A toggle's row is of item type 1, as the action list stores it.
        new app.db.AppDatabaseHelper(app).getWritableDatabase().execSQL("UPDATE registered_app SET item_type = 1 WHERE local_index = 0");
        // The icon before any change, compared again after the reset at the end.
        int standard = middle(wifiTile());

        // A 200 by 200 solid blue PNG is stored in the media store to be returned as the gallery
        // pick.
        Bitmap blue = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "blue.png");
        Uri image = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = app.getContentResolver().openOutputStream(image)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        pages.tap("pref_tile_switchicon");
        View page = pages.page().getView();
        page.findViewById(R.id.imageView_wifi_on).performClick();
        // Two list dialogs appear in turn and item 0 is picked in each, which must lead to a
        // GET_CONTENT request.
        TestUtil.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        TestUtil.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(pages.activity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery result hands back the image uri, and the page then starts cropping for a
        // result.
        shadowOf(pages.activity()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
        ShadowActivity.IntentForResult crop = shadowOf(pages.activity()).getNextStartedActivityForResult();
        // The crop activity runs for real, and its saved result is fed back to the page.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.buttonCropSave).performClick();
        shadowOf(pages.activity()).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        assertEquals(Color.BLUE, middle(wifiTile()));

        page.findViewById(R.id.imageView_wifi_on).performClick();
        // Item 1 of the icon menu followed by Yes must bring back the standard icon measured at
        // the start.
        TestUtil.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        positive();
        assertEquals(standard, middle(wifiTile()));
    }
}
