/*
 * Edits the tile and item colors from R.xml.settings_tile_looks_color, stored in
 * "pref_file_launcher". On each resume it loads six stored colors into their color pickers and
 * restores the tile edge thickness slider. Each value falls back to a hard-coded default when its
 * key is unset. Only the thickness has a computed summary, which the change listener keeps current
 * while the screen is resumed.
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

public class SettingsTileLooksColorFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_tile_looks_color, s);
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
            actionBar.setTitle(getString(R.string.pref_launcher_tile_color_settings_title));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light)));
        }

        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // Each picker is forced to the stored value, or to the default given in the getInt call,
        // on every resume.
        int tile_color = sharedPref.getInt("edgelauncher_tile_color", 0x586666AE);
        ColorPickerPreferenceX tile_color_seekbar = (ColorPickerPreferenceX) findPreference("edgelauncher_tile_color");
        tile_color_seekbar.forceSetValue(tile_color);

        int tileedgecolor = sharedPref.getInt("edgelauncher_tileedge_color", 0x000033FF);
        ColorPickerPreferenceX tileedgecolor_seekbar = (ColorPickerPreferenceX) findPreference("edgelauncher_tileedge_color");
        tileedgecolor_seekbar.forceSetValue(tileedgecolor);

        SeekBarPreferenceX edge_thickness_seekbar = (SeekBarPreferenceX)findPreference("edgelauncher_tileedge_thickness");
        int edge_thickness = sharedPref.getInt("edgelauncher_tileedge_thickness", 12);
        edge_thickness_seekbar.forceSetValue(edge_thickness);
        // The summary shows a quarter of the raw slider value, so the default 12 reads "3.0".
        edge_thickness_seekbar.setSummary(String.valueOf(edge_thickness * 0.25f));

        int item_background_color = sharedPref.getInt("edgelauncher_item_background_color", 0x00000000);
        ColorPickerPreferenceX item_background_color_seekbar = (ColorPickerPreferenceX) findPreference("edgelauncher_item_background_color");
        item_background_color_seekbar.forceSetValue(item_background_color);

        int item_edge_color = sharedPref.getInt("edgelauncher_item_edge_color", 0x00000000);
        ColorPickerPreferenceX item_edge_color_seekbar = (ColorPickerPreferenceX) findPreference("edgelauncher_item_edge_color");
        item_edge_color_seekbar.forceSetValue(item_edge_color);

        int item_selected_color = sharedPref.getInt("edgelauncher_item_select_color", 0x99FFFF00);
        ColorPickerPreferenceX item_selected_color_seekbar = (ColorPickerPreferenceX) findPreference("edgelauncher_item_select_color");
        item_selected_color_seekbar.forceSetValue(item_selected_color);

        int item_selected_mask_color = sharedPref.getInt("edgelauncher_item_selected_mask_color", 0x00000000);
        ColorPickerPreferenceX item_selected_mask_color_seekbar = (ColorPickerPreferenceX) findPreference("edgelauncher_item_selected_mask_color");
        item_selected_mask_color_seekbar.forceSetValue(item_selected_mask_color);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // The color keys need no handling here because their pickers show the color itself; only
        // the thickness summary is recomputed, with the same 0.25 factor.
        if (key.equals("edgelauncher_tileedge_thickness")) {
            int thickness = sharedPref.getInt("edgelauncher_tileedge_thickness", 12);
            SeekBarPreferenceX seekBarX = (SeekBarPreferenceX)findPreference("edgelauncher_tileedge_thickness");
            seekBarX.setSummary(String.valueOf(thickness * 0.25f));
        }
    }
}
