package com.lansator.edgelauncher.sublauncher.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.sidelauncher.ApplicationDialogActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings as a user goes through them: the home page, then a tap on an entry a page. */
final class Pages {
    final ActivityController<SettingsActivity> controller;

    private Pages(ActivityController<SettingsActivity> controller) {
        this.controller = controller;
    }

    SettingsActivity activity() {
        return controller.get();
    }

    /** Opens the settings home after first setup, as the app's start does. */
    static Pages open() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit()
                .putBoolean("agreed_terms_and_condition", true).putBoolean("need_tutrial", false).commit();
        return new Pages(Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("start_type", 0)).setup());
    }

    Fragment page() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    <T extends Preference> T find(String key) {
        return ((PreferenceFragmentCompat) page()).findPreference(key);
    }

    /** Leaves the settings for another screen and comes back, as after a picker. */
    void returnTo() {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives a gesture slot the mail app as a user does: in the gesture menu that the page started,
     * App, then Mail in the app list; then back to the settings.
     */
    void giveMail(Intent gestureMenu) {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(GestureSettingsMenuDialogActivity.class, gestureMenu).setup();
        pick(ShadowAlertDialog.getLatestAlertDialog(), app.getString(R.string.edgelauncher_group_applications));
        Robolectric.buildActivity(ApplicationDialogActivity.class, shadowOf((Application) app).getNextStartedActivity()).setup();
        pick(ShadowAlertDialog.getLatestAlertDialog(), "com.example.mail");
        returnTo();
    }

    /** Clicks the list entry whose item names the text. */
    private static void pick(AlertDialog dialog, String text) {
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            String named = item instanceof GestureSettingsMenuDialogActivity.ListItem
                    ? ((GestureSettingsMenuDialogActivity.ListItem) item).text.toString() : item.toString();
            if (named.equals(text) || named.contains(text + "/")) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Taps the entry with the key on the page shown, and returns the page shown then. */
    Fragment tap(String key) {
        find(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity().getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return page();
    }
}
