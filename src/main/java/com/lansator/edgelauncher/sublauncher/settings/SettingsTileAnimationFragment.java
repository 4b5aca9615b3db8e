/*
 * Shows the tile animation settings, with animation speed sliders, a light-ignition option and two
 * page colours, all stored in "pref_file_launcher". onResume pushes the stored speeds and colours
 * into the custom preference widgets through forceSetValue. Each slider and the light-ignition box
 * are enabled only while its animation switch is on. onSharedPreferenceChanged keeps that
 * enablement in step when a switch changes, and listens only between onResume and onPause.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.lansator.edgelauncher.R;

public class SettingsTileAnimationFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_tile_animation, rootKey);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters on the same named store that onResume registered on, so no callbacks arrive
        // while the screen is paused.
        getActivity().getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).
                unregisterOnSharedPreferenceChangeListener( this );
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // actionBarに戻るボタンを表示
            actionBar.setTitle(getString( R.string.edgelauncher_view_size_title)); // actionBarにtitle文字をセット
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light))); // Actionbarの背景色を設定
        }


        // The listener is registered before the widgets are set up. Any write made by
        // forceSetValue can therefore reach onSharedPreferenceChanged, which reacts only to the
        // two animation switch keys.
        SharedPreferences prefs = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener( this );

        // アニメーション
        boolean animation = prefs.getBoolean("edgelauncher_menu_animation", false);
        // The speed slider and the light-ignition box follow "edgelauncher_menu_animation", which
        // counts as off when the key is absent.
        SeekBarPreferenceX speed_quickBar = (SeekBarPreferenceX)findPreference("edgelauncher_animation_speed");
        speed_quickBar.setEnabled(animation);
        // forceSetValue loads the stored speed into the slider, or 9 when no speed has been saved
        // yet.
        int value = prefs.getInt("edgelauncher_animation_speed", 9);
        speed_quickBar.forceSetValue(value);
        ((CheckBoxPreference)findPreference("edgelauncher_menu_animation_light_ignition")).setEnabled(animation);

        // ページアニメーション、一応自動的にオンから始めておく
        boolean page_animation = prefs.getBoolean("edgelauncher_menu_animation_page", true);
        // The page speed slider follows "edgelauncher_menu_animation_page". It counts as on when
        // absent, and the same default of true is used in the change callback, so both places
        // agree.
        SeekBarPreferenceX speed_page = (SeekBarPreferenceX)findPreference("edgelauncher_animation_page_speed");
        speed_page.setEnabled(page_animation);
        value = prefs.getInt("edgelauncher_animation_page_speed", 9);
        speed_page.forceSetValue(value);

        // Stored colour ints are pushed into the two colour pickers. 0x00ff00 and 0x00ffff are the
        // defaults used when nothing has been saved yet.
        int color_switch = prefs.getInt("edgelauncher_page_switch_color", 0x00ff00);
        ColorPickerPreferenceX metering_color_palet = (ColorPickerPreferenceX)findPreference("edgelauncher_page_switch_color");
        metering_color_palet.forceSetValue(color_switch);

        int color_jump = prefs.getInt("edgelauncher_page_jump_color", 0x00ffff);
        ColorPickerPreferenceX metering_color_jump = (ColorPickerPreferenceX)findPreference("edgelauncher_page_jump_color");
        metering_color_jump.forceSetValue(color_jump);

    }

    /**
     * Re-reads the switch that changed and sets the enabled state of the widgets that depend on
     * it. Other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("edgelauncher_menu_animation")){
            // The defaults match onResume, false here and true for the page switch, so a removed
            // key yields the same state in both places.
            boolean animation = sharedPreferences.getBoolean("edgelauncher_menu_animation", false);
            ((SeekBarPreferenceX)findPreference("edgelauncher_animation_speed")).setEnabled(animation);
            ((CheckBoxPreference)findPreference("edgelauncher_menu_animation_light_ignition")).setEnabled(animation);
        }
        else if(key.equals("edgelauncher_menu_animation_page")){
            // Only the page speed slider depends on the page animation switch.
            boolean page_animation = sharedPreferences.getBoolean("edgelauncher_menu_animation_page", true);
            ((SeekBarPreferenceX)findPreference("edgelauncher_animation_page_speed")).setEnabled(page_animation);
        }
    }
}
