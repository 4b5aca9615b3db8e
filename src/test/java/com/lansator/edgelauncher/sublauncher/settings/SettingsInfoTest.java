/*
 * Robolectric tests that work the launcher's settings pages through the Pages helper and check
 * that each choice reaches whatever reads it: a tile pager field, a started activity or dialog,
 * the app locale, a saved and restored backup, the premium gate and a home-screen shortcut. setUp
 * starts the host's service and then opens the pages, and each test taps entries by their
 * preference key. Clicks and dialogs post work to the main looper, so tests drain it before
 * checking. The backup steps wait with TestUtil.await instead, because their outcome arrives later
 * as a toast. State is prepared by writing straight into the "pref_file_launcher" preferences.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;

import app.db.Tiles;

import com.lansator.edgelauncher.AcceptanceAccessibilityActivity;
import com.lansator.edgelauncher.AppHost;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.TestUtil;
import com.lansator.edgelauncher.sublauncher.sidelauncher.StartShortcutActivity;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the file the settings pages write and the launcher reads, so values put here act as
     * if the user had chosen them.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
    private final AppHost host = new AppHost();
    private Pages pages;

    @Before
    public void setUp() {
        host.startService();
        pages = Pages.open();
    }

    /**
     * Runs every task already queued on the main looper, so work posted by a click or a dialog
     * button is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anOptionSwitchedOnChangesItsReader() throws Exception {
        pages.tap("pref_other_options");
        CheckBoxPreference enlarge = pages.find("edgelauncher_enlarge_selected_item");
        enlarge.performClick();
        // The pager keeps this option in a private field that is read by reflection; renaming the
        // field makes getDeclaredField throw NoSuchFieldException.
        Field f = app.db.TilePager.class.getDeclaredField("enlargeSelected");
        f.setAccessible(true);
        // The pager from Tiles.open must hold true, which shows the checkbox value travelled from
        // the preferences into the tile view.
        assertTrue((boolean) f.get(Tiles.open(host, 0).pager));
    }

    @Test
    public void eachInfosEntryOpensWhatItNames() {
        pages.tap("pref_infos");
        pages.find("pref_tutorial").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        pages.find("pref_appinfo").performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The app info dialog must show a version line starting with "Version" and license text
        // that includes the Apache License.
        assertTrue(((TextView) info.findViewById(R.id.textViewAppVersion)).getText().toString().startsWith("Version"));
        assertTrue(((TextView) info.findViewById(R.id.textViewFullLicense)).getText().toString().contains("Apache License"));

        pages.find("pref_accessibility").performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the entry just clicked.
        assertEquals(AcceptanceAccessibilityActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        pages.find("pref_termsandconditions").performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_terms_and_conditions)).length() > 0);

        pages.find("pref_evaluation").performClick();
        // The evaluation entry starts an intent whose data string carries the app's package name.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("com.lansator.edgelauncher"));
    }

    @Test
    public void aPickedLanguageIsTheOneThePageShows() {
        pages.tap("pref_infos");
        pages.find("pref_language").performClick();
        android.app.AlertDialog languages = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the row at position 1 of the language list; after the positive button and an idle,
        // the application locales must read "ja".
        languages.getListView().performItemClick(null, 1, 1);
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ja", AppCompatDelegate.getApplicationLocales().toLanguageTags());

        // The system hands the app its new language and the page comes back.
        RuntimeEnvironment.setQualifiers("ja");
        // recreate rebuilds the activity under the "ja" qualifier, so the page title now resolves
        // from the Japanese resources.
        pages.controller.recreate();
        idle();
        assertEquals("言語", pages.find("pref_language").getTitle().toString());
    }

    /** Opens the backup page with ad_off set, signed in through the sign-in screen. */
    private void openBackup() {
        // commit writes at once, and the pause and resume after it let anything the activity reads
        // on resume see ad_off as true.
        prefs.edit().putBoolean("ad_off", true).commit();
        pages.controller.pause().resume();
        idle();
        pages.tap("pref_backup");
        // Tapping backup starts sign-in for a result; the test runs that screen for real and hands
        // its result code and intent back to the page.
        ShadowActivity.IntentForResult signIn = shadowOf(pages.activity()).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(SignInStandInActivity.class, signIn.intent).setup().get();
        shadowOf(pages.activity()).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Presses an entry of the backup page, then Yes, and waits for the message. */
    private String backup(String key) throws Exception {
        // The entries are enabled once the saved files have been looked up.
        TestUtil.await(() -> pages.find("edgelauncher_save_db_to_sd").isEnabled());
        // Clears earlier toasts so the wait below cannot match a message left by an earlier backup
        // call.
        ShadowToast.reset();
        pages.find(key).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A "Wait..." toast may come first; the outcome's parts stand in paragraphs.
        TestUtil.await(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("\n\n"));
        // Callers look for the success or failure strings inside this whole text.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aSavedBackupBringsBackTheTilesAndSettings() throws Exception {
        openBackup();
        // With nothing saved, the lookup of the saved files leaves nothing to bring back.
        TestUtil.await(() -> !pages.find("edgelauncher_revert_db_from_sd").isEnabled());

        // Saved state: Mail in slot 0 and a page count of "3". Slot 1 and "5" are added after the
        // save, and the restore must undo both.
        AppHost.putSlot(0, "Mail", AppHost.MAIL, 0);
        prefs.edit().putString("edgelauncher_max_page_count", "3").commit();
        assertTrue(backup("edgelauncher_save_db_to_sd").contains(app.getString(R.string.edgelauncher_save_db_to_sd_sucess)));

        AppHost.putSlot(1, "Other", AppHost.MAIL, 0);
        prefs.edit().putString("edgelauncher_max_page_count", "5").commit();
        String told = backup("edgelauncher_revert_db_from_sd");
        assertTrue(told.contains(app.getString(R.string.edgelauncher_revert_db_from_sd_sucess)));
        assertTrue(told.contains(app.getString(R.string.edgelauncher_revert_settings_from_sd_sucess)));
        assertEquals("Mail", AppHost.slot(0).getAsString("app_name"));
        // Slot 1 was written after the save, so after the restore it holds nothing.
        assertEquals(null, AppHost.slot(1));
        // The default "2" would only come back if the key were missing, so "3" proves the settings
        // were restored.
        assertEquals("3", prefs.getString("edgelauncher_max_page_count", "2"));
    }

    @Test
    public void aDamagedSettingsBackupLeavesTheSettingsAsTheyAre() throws Exception {
        openBackup();
        TestUtil.await(() -> !pages.find("edgelauncher_revert_db_from_sd").isEnabled());
        prefs.edit().putString("edgelauncher_max_page_count", "3").commit();
        backup("edgelauncher_save_db_to_sd");

        // The saved settings file is cut short, as by a broken upload.
        try (Stream<Path> saved = Files.walk(new File(app.getFilesDir(), "drive").toPath())) {
            Path settings = saved.filter(p -> p.endsWith("tempPref.dat")).findFirst().get();
            // Only the first 10 bytes of the settings file are kept.
            Files.write(settings, Arrays.copyOf(Files.readAllBytes(settings), 10));
        }
        prefs.edit().putString("edgelauncher_max_page_count", "5").commit();
        String told = backup("edgelauncher_revert_db_from_sd");
        assertTrue(told.contains(app.getString(R.string.edgelauncher_revert_settings_from_sd_failed)));
        // The failed settings restore leaves the "5" written just before it.
        assertEquals("5", prefs.getString("edgelauncher_max_page_count", "2"));
    }

    @Test
    public void unpaidThePremiumDialogOffersNothingAndTheBackupShowsTheNotice() {
        pages.find("pref_premiumpack").performClick();
        idle();
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(premium.isShowing());
        // With ad_off unset, the buy area is hidden and ad_off stays false.
        assertEquals(View.GONE, premium.findViewById(R.id.LayoutBuy).getVisibility());
        assertFalse(prefs.getBoolean("ad_off", false));

        pages.find("pref_backup").performClick();
        idle();
        // Without the premium flag, the backup entry shows an alert with the purchase notice
        // instead of starting sign-in.
        assertEquals(app.getString(R.string.premium_pack_purchase),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theTileShortcutOpensTheLauncherAtItsPage() throws Exception {
        // Three pages are set before the shortcut maker starts, so its page dialog has items to
        // choose from.
        prefs.edit().putBoolean("first_time_run", false).putString("edgelauncher_max_page_count", "3").commit();
        Activity maker = Robolectric.buildActivity(SetLauncherTileShortcutActivity.class).setup().get();
        android.app.AlertDialog pagesDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of this dialog leads to current page 1 once the shortcut runs, as the last
        // assertion checks.
        shadowOf(pagesDialog).clickOnItem(2);
        pagesDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        // The result carries the intent to launch under EXTRA_SHORTCUT_INTENT, and that intent
        // must target StartShortcutActivity.
        Intent shortcut = shadowOf(maker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartShortcutActivity.class.getName(), shortcut.getComponent().getClassName());

        Robolectric.buildActivity(StartShortcutActivity.class, shortcut).setup();
        // settle lets the launcher come up before its current page is read.
        host.settle();
        assertEquals(1, Tiles.shown(host).pager.getCurrentPage());
    }
}
