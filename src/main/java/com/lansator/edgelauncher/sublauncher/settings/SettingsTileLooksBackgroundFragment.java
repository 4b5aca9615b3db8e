/*
 * Edits the tile background settings from R.xml.settings_tile_looks_background, stored in
 * "pref_file_launcher". On resume it pushes the stored background color and icon size into their
 * custom widgets. The icon-size slider is enabled only while the background icon switch is on.
 * While resumed, a change listener keeps the size summary and that enabled state current.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.lansator.edgelauncher.R;

public class SettingsTileLooksBackgroundFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_tile_looks_background, s);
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
            actionBar.setTitle(getString(R.string.pref_tile_looks_background_title));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light)));
        }

        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // 0xdf000000 is the color used when the key has never been written.
        int background_color = sharedPref.getInt("edgelauncher_background_color", 0xdf000000);
        ColorPickerPreferenceX bgColorSeekBarX = (ColorPickerPreferenceX) findPreference("edgelauncher_background_color");
        bgColorSeekBarX.forceSetValue(background_color);

        SeekBarPreferenceX iconSizeSeekBarX = (SeekBarPreferenceX)findPreference("edgelauncher_background_icon_size");
        int background_icon_size = sharedPref.getInt("edgelauncher_background_icon_size", 60);
        // The summary shows the stored value plus 10 as a percentage, so the default 60 reads
        // "70%"; onSharedPreferenceChanged applies the same offset.
        iconSizeSeekBarX.setSummary((background_icon_size + 10) + "%");

        // The size slider follows the "edgelauncher_background_icon" switch, off by default.
        iconSizeSeekBarX.setEnabled(sharedPref.getBoolean("edgelauncher_background_icon", false));
        iconSizeSeekBarX.forceSetValue(background_icon_size);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // Repeats the resume-time summary and enabled rules whenever either key changes, so the
        // screen stays consistent without being reopened.
        if (key.equals("edgelauncher_background_icon_size")) {
            int icon_size = sharedPref.getInt("edgelauncher_background_icon_size", 60);
            SeekBarPreferenceX seekBarX = (SeekBarPreferenceX)findPreference("edgelauncher_background_icon_size");
            seekBarX.setSummary((icon_size + 10) + "%");
        } else if (key.equals("edgelauncher_background_icon")) {
            boolean have_icon = sharedPref.getBoolean("edgelauncher_background_icon", false);
            SeekBarPreferenceX seekBar = (SeekBarPreferenceX)findPreference("edgelauncher_background_icon_size");
            seekBar.setEnabled(have_icon);
        }
    }
}
