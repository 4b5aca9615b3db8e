/*
 * Acts as the navigation hub for the tile appearance settings from R.xml.settings_tile_looks,
 * stored in "pref_file_launcher". On each resume it resets the action bar and points three entries
 * at the color, background and title sub-screens by class name. It registers a change listener
 * while resumed, but that listener does nothing.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lansator.edgelauncher.R;

public class SettingsTileLooksFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_tile_looks, s);
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edgelauncher_view_size_title));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light)));
        }

        // The application context returns the same named preferences file as the fragment's
        // context, so this registration matches the one removed in onPause.
        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        Preference looksColor = (Preference)findPreference("pref_tile_looks_color");
        String packageName = getContext().getPackageName();
        // Each entry's target is a fully qualified class name built from the app's package name;
        // the preference framework opens that fragment when the entry is tapped.
        looksColor.setFragment(packageName + ".sublauncher.settings.SettingsTileLooksColorFragment");

        Preference looksBackground = (Preference)findPreference("pref_tile_looks_background");
        looksBackground.setFragment(packageName + ".sublauncher.settings.SettingsTileLooksBackgroundFragment");

        Preference looksTitle = (Preference)findPreference("pref_tile_looks_title");
        looksTitle.setFragment(packageName + ".sublauncher.settings.SettingsTileLooksTitleFragment");
    }

    /**
     * Empty: no key on this screen changes any summary or enabled state.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
    }
}
