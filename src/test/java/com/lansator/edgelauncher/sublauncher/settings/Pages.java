package com.lansator.edgelauncher.sublauncher.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lansator.edgelauncher.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** Taps the entry with the key on the page shown, and returns the page shown then. */
    Fragment tap(String key) {
        find(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity().getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return page();
    }
}
