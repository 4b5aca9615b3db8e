/*
 * Walks through MenuDialogActivity's entries for a tile cell and checks where each result ends up.
 * pick() opens the tile launcher with 1 as its second argument, taps a cell and builds the menu
 * activity from the intent that tap started. It then clicks the named entry and returns whatever
 * that entry started, which each test builds as the picker or editor activity. The picker's result
 * is read back from the slot through AppHost.slot and checked again by running or reopening the
 * tiles. Mail and Calc are installed and the host service started before every test.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.db.Tiles;

import com.lansator.edgelauncher.AppHost;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.TestUtil;
import com.lansator.edgelauncher.sublauncher.ColorPickerBoxX;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;

import standin.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogActivityTest {
    /**
     * Launch intent for Calc, put into slot 1 directly by the hide-and-empty test.
     */
    private static final Intent CALC = new Intent(Intent.ACTION_MAIN).setClassName("com.example.calc", "com.example.calc.Main");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        TestUtil.installLauncherApp("com.example.mail", "Mail", Color.RED);
        TestUtil.installLauncherApp("com.example.calc", "Calc", Color.BLUE);
        host.startService();
    }

    /** Opens a tile cell's menu as ItemLauncherView does in menu mode, and picks an entry. */
    private Intent pick(int cell, String entry) throws Exception {
        // A tile launcher that an earlier step reopened is closed first.
        Tiles.closeShown(host);
        // Clearing here makes the next read return the menu intent started by the cell tap, not an
        // older start.
        shadowOf(app).clearNextStartedActivities();
        Tiles tiles = Tiles.open(host, 1);
        tiles.tap(tiles.cell(cell));
        Intent menu = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MenuDialogActivity.class, menu).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched on an exact title, so the string passed must equal the menu
            // text.
            if (((MenuDialogActivity.MenuItem2) items.getItem(i)).title.equals(entry)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                // May be null when the entry starts nothing, as with hiding or emptying a tile.
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Index of the list entry whose text holds the given text. */
    private static int find(ListAdapter items, String text) {
        for (int i = 0; i < items.getCount(); i++) {
            // String.valueOf turns a null item into "null" instead of throwing, and the match is a
            // substring one.
            if (String.valueOf(items.getItem(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no " + text);
    }

    private String started() {
        // Reads the oldest recorded start, so earlier unread starts would be returned first.
        return shadowOf(app).getNextStartedActivity().getComponent().getPackageName();
    }

    private Intent runCell(int cell) throws Exception {
        // Does not clear the record of started activities first, so callers that need the run's
        // own start clear it beforehand.
        Tiles.run(host, cell);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aPickedAppLandsInTheSlotTheTilesReopenAndItRuns() throws Exception {
        ActivityController<ApplicationDialogActivity> picker =
                Robolectric.buildActivity(ApplicationDialogActivity.class, pick(0, "App")).setup();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(find(list.getListView().getAdapter(), "com.example.mail"));
        assertEquals("Mail", AppHost.slot(0).getAsString("app_name"));

        // Destroying the picker and settling lets the tile launcher come back, which Tiles.shown
        // then finds.
        picker.pause().stop().destroy();
        host.settle();
        Tiles tiles = Tiles.shown(host);
        tiles.tap(tiles.cell(0));
        assertEquals("com.example.mail", started());
    }

    @Test
    public void severalPickedAppsFillTheEmptyCellsFromTheSlotOn() throws Exception {
        // Slot 1 is occupied beforehand, so the two picked apps must go into the empty cells 0 and
        // 2.
        AppHost.putSlot(1, "Mail", AppHost.MAIL, 0);
        Robolectric.buildActivity(ApplicationMultiDialogActivity.class, pick(0, "Several apps")).setup();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (String app : new String[]{"Calc", "Mail"}) {
            int i = find(list.getListView().getAdapter(), app);
            // Clicks go through the list view so its checked state changes, and the click order
            // Calc then Mail decides the fill order.
            list.getListView().performItemClick(null, i, i);
        }
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Calc", AppHost.slot(0).getAsString("app_name"));
        // Calc fills slot 0, slot 1 is skipped because it holds Mail, and Mail goes to slot 2.
        assertEquals("Mail", AppHost.slot(2).getAsString("app_name"));
        assertEquals("com.example.calc", runCell(0).getComponent().getPackageName());
    }

    @Test
    public void aPickedShortcutLandsInTheSlotAndRuns() throws Exception {
        ActivityInfo provider = new ActivityInfo();
        provider.packageName = "com.example.mail";
        provider.name = "com.example.mail.NewMessage";
        provider.nonLocalizedLabel = "New message";
        provider.applicationInfo = app.getPackageManager().getApplicationInfo("com.example.mail", 0);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = provider;
        // Registers one ACTION_CREATE_SHORTCUT handler, so item 0 of the picker's list is that
        // provider.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_SHORTCUT), resolve);

        ShortCutDialogActivity picker = Robolectric.buildActivity(ShortCutDialogActivity.class, pick(0, "Shortcut")).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.getAction());
        Intent compose = new Intent("com.example.mail.COMPOSE").setClassName("com.example.mail", "com.example.mail.Compose");
        // The returned name and inner intent become the slot's title and the intent the cell later
        // runs.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Write to Ann").putExtra(Intent.EXTRA_SHORTCUT_INTENT, compose));
        assertEquals("Write to Ann", AppHost.slot(0).getAsString("app_name"));
        assertEquals("com.example.mail.COMPOSE", runCell(0).getAction());
    }

    @Test
    public void aPickedWidgetLandsInTheSlotAndTheSheetShowsIt() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        info.label = "Inbox";
        info.minWidth = 100;
        info.minHeight = 100;
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The provider must be installed for the picker to find it; its label "Inbox" becomes the
        // slot's title.
        shadowOf(widgets).addInstalledProvider(info);

        AppWidgetDialogActivity picker = Robolectric.buildActivity(AppWidgetDialogActivity.class, pick(0, "Widget")).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        // The id is read from the picker's request, with −1 when the extra is missing, so the test
        // binds and returns the same id the picker allocated.
        int widgetId = request.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binding the id to the provider in the shadow manager gives the sheet a real provider to
        // host for that id.
        shadowOf(widgets).bindAppWidgetId(widgetId, info.provider);
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertEquals("Inbox", AppHost.slot(0).getAsString("app_name"));

        Intent sheet = runCell(0);
        assertEquals(AppWidgetSheetActivity.class.getName(), sheet.getComponent().getClassName());
        AppWidgetSheetActivity shown = Robolectric.buildActivity(AppWidgetSheetActivity.class, sheet).setup().get();
        WidgetViewLayout layout = TestUtil.find(shown.getWindow().getDecorView(), WidgetViewLayout.class);
        assertTrue(layout.hasWidget());
        // The sheet's layout must hold exactly the widget id returned to the picker.
        assertEquals(widgetId, layout.getWidgetId());
    }


    @Test
    public void aNewTitleIsTheOneTheTileShows() throws Exception {
        AppHost.putSlot(0, "Mail", AppHost.MAIL, 0);
        Robolectric.buildActivity(TitleChangeDialogActivity.class, pick(0, "Change the title")).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TestUtil.find(dialog.getWindow().getDecorView(), EditText.class).setText("Post");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reopening the tiles shows the label now stored for slot 0.
        assertEquals("Post", Tiles.open(host, 0).pager.getItemAt(0).getLabel());
    }

    @Test
    public void aPickedAndCroppedImageIsTheTilesIcon() throws Exception {
        // Registers the test media provider under the "media" authority, so the insert and the
        // stream below work on a real row.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Bitmap blue = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "blue.png");
        Uri image = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A 200×200 all-blue PNG is written, so any crop of it is blue at the centre.
        try (OutputStream out = app.getContentResolver().openOutputStream(image)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppHost.putSlot(0, "Mail", AppHost.MAIL, 0);

        IconChangeDialogActivity changer = Robolectric.buildActivity(IconChangeDialogActivity.class, pick(0, "Change the icon")).setup().get();
        ListView sources = TestUtil.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        // Source 0 starts ACTION_GET_CONTENT, the gallery choice asserted next.
        sources.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(changer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Returning the image's URI makes the changer start the crop activity for result.
        shadowOf(changer).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));

        ShadowActivity.IntentForResult crop = shadowOf(changer).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.buttonCropSave).performClick();
        // The cropper's own result intent is passed back, as the system would do after the save
        // button.
        shadowOf(changer).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        byte[] png = AppHost.slot(0).getAsByteArray("icon");
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The saved icon is 128 pixels wide, whatever the 200-pixel source; its centre, at (64,
        // 64), is still blue.
        assertEquals(128, icon.getWidth());
        assertEquals(Color.BLUE, icon.getPixel(64, 64));
        Bitmap shown = Tiles.open(host, 0).pager.getItemAt(0).getIcon().getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void hideResetAndBackgroundActOnTheSlot() throws Exception {
        AppHost.putSlot(0, "Mail", AppHost.MAIL, 0);
        pick(0, "Tile background colour");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the colour box picks a colour, which the positive button then stores as the
        // slot's bg_color.
        TestUtil.tap(TestUtil.find(picker.getWindow().getDecorView(), ColorPickerBoxX.class));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        int color = AppHost.slot(0).getAsInteger("bg_color");
        // The tiles paint a slot's colour only when it is not fully transparent.
        assertEquals(0xFF, Color.alpha(color));
        assertEquals(color, Tiles.shown(host).pager.getItemAt(0).getCount());

        pick(0, "Hide this tile");
        // Hiding sets visible_type to 1 instead of removing the slot.
        assertEquals(1, (int) AppHost.slot(0).getAsInteger("visible_type"));
        Tiles.closeShown(host);
        // Cleared so that a null from runCell means the hidden cell started nothing at all.
        shadowOf(app).clearNextStartedActivities();
        assertNull(runCell(0));

        AppHost.putSlot(1, "Calc", CALC, 0);
        host.settle();
        pick(1, "Empty this tile");
        // Emptying removes the row, so AppHost.slot returns null for slot 1.
        assertNull(AppHost.slot(1));
    }

    @Test
    public void aCancelledPickLeavesTheSlotAsItWas() throws Exception {
        AppHost.putSlot(0, "Mail", AppHost.MAIL, 0);
        Robolectric.buildActivity(ApplicationDialogActivity.class, pick(0, "App")).setup();
        // Cancelling the app picker must leave the stored Mail entry in place and runnable.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Mail", AppHost.slot(0).getAsString("app_name"));
        assertEquals("com.example.mail", runCell(0).getComponent().getPackageName());
    }
}
