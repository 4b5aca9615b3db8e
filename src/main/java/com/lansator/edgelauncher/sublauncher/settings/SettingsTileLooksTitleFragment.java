/*
 * Builds the settings screen for how tile titles and page labels look, with every value stored in
 * the "pref_file_launcher" preferences file. onCreatePreferences points the preference manager at
 * that file and inflates the screen from XML. onResume styles the action bar, registers this
 * fragment as a change listener, and fills summaries, enabled states and the custom widgets from
 * stored values. onSharedPreferenceChanged then keeps summaries and enabled states in step while
 * the screen is shown. onPause removes the listener, so updates only happen between onResume and
 * onPause.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lansator.edgelauncher.R;

public class SettingsTileLooksTitleFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // This has to run before setPreferencesFromResource so that the inflated preferences read
        // and write "pref_file_launcher" instead of the default file, which is the same file the
        // listener code below opens by name.
        preferenceManager.setSharedPreferencesName("pref_file_launcher");

        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.settings_tile_looks_title, rootKey);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters from the same named file that onResume registered on, so no change callbacks
        // arrive while the fragment is paused.
        Context targetContext = getActivity().getApplicationContext();
        SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity ac = this.getActivity();
        // The cast requires the host to be an AppCompatActivity; the support action bar can still
        // be absent, which is why it is null-checked.
        ActionBar actionBar = ((AppCompatActivity) ac).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.pref_launcher_title_title));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),android.R.color.holo_blue_light)));
        }

        Context targetContext = getContext();
        SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

        // Registration here pairs with the removal in onPause; without it, toggling "no title" or
        // moving a size slider would leave the summaries and enabled states stale.
        sp.registerOnSharedPreferenceChangeListener(this);

        {
            SeekBarPreferenceX pref = findPreference("edgelauncher_title_size");
            int value = sp.getInt("edgelauncher_title_size", 25);

            // The summary is the stored integer times 0.4, computed in float: the default 25 gives
            // "10.0" and 26 gives "10.4". onSharedPreferenceChanged uses the same formula.
            pref.setSummary(String.valueOf(4f * value / 10));
        }

        // When the "no title" box is set, all four title-related controls below are disabled, and
        // they are enabled again when it is cleared.
        boolean NoTitle = sp.getBoolean("edgelauncher_no_title", false);

        {
            ColorPickerPreferenceX pref2 = findPreference("edgelauncher_title_color");
            SeekBarPreferenceX pref3 = findPreference("edgelauncher_title_size");
            CheckBoxPreference pref4 = findPreference("edgelauncher_lower_title");
            SeekBarPreferenceX pref5 = findPreference("edgelauncher_title_selected_adjust");

            int value = sp.getInt("edgelauncher_title_size", 25);
            int color = sp.getInt("edgelauncher_title_color", Color.WHITE);
            int color2 = sp.getInt("edgelauncher_title_selected_adjust",0);

            pref3.setEnabled(!NoTitle);
            // forceSetValue hands the stored value to the custom preference widget so that it
            // shows what is saved in the file.
            pref3.forceSetValue(value);

            pref2.setEnabled(!NoTitle);
            pref2.forceSetValue(color);

            pref4.setEnabled(!NoTitle);

            pref5.setEnabled(!NoTitle);
            pref5.forceSetValue(color2);
        }

        {
            SeekBarPreferenceX pref = findPreference("edgelauncher_page_size");
            int value = sp.getInt("edgelauncher_page_size", 25);

            pref.setSummary(String.valueOf(4f * value / 10));
        }

        boolean NoPage = sp.getBoolean("edgelauncher_no_page", false);

        {
            ColorPickerPreferenceX pref2 = findPreference("edgelauncher_page_color");
            SeekBarPreferenceX pref3 = findPreference("edgelauncher_page_size");

            int value = sp.getInt("edgelauncher_page_size", 25);
            // The default page colour is an ARGB int: white at partial alpha.
            int color = sp.getInt("edgelauncher_page_color", 0x44FFFFFF);

            pref3.setEnabled(!NoPage);
            pref2.setEnabled(!NoPage);

            pref3.forceSetValue(value);
            pref2.forceSetValue(color);
        }

        {
            Preference pref = findPreference("edgelauncher_page_name_change");

            // The destination fragment class name is built from the runtime package name, so
            // PageNameChangeFragment has to exist under that package's sublauncher.settings path.
            pref.setFragment(getContext().getPackageName()+".sublauncher.settings.PageNameChangeFragment");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these four keys cause UI updates and any other key is ignored. The size branches
        // repeat the 0.4 summary formula, and the two "no" flags toggle the same controls that
        // onResume sets.
        if (key.equals("edgelauncher_title_size")) {
            {
                SeekBarPreferenceX pref = findPreference("edgelauncher_title_size");
                int value = sharedPreferences.getInt("edgelauncher_title_size", 25);

                pref.setSummary(String.valueOf(4f * value / 10));
            }
        }
        else
        if (key.equals("edgelauncher_no_title")) {
            {
                ColorPickerPreferenceX pref2 = findPreference("edgelauncher_title_color");
                SeekBarPreferenceX pref3 = findPreference("edgelauncher_title_size");
                CheckBoxPreference pref4 = findPreference("edgelauncher_lower_title");
                SeekBarPreferenceX pref5 = findPreference("edgelauncher_title_selected_adjust");

                boolean NoTitle = sharedPreferences.getBoolean("edgelauncher_no_title", false);

                pref3.setEnabled(!NoTitle);
                pref5.setEnabled(!NoTitle);
                pref4.setEnabled(!NoTitle);
                pref2.setEnabled(!NoTitle);
            }
        }
        else
        if (key.equals("edgelauncher_page_size")) {
            {
                SeekBarPreferenceX pref = findPreference("edgelauncher_page_size");
                int value = sharedPreferences.getInt("edgelauncher_page_size", 25);

                pref.setSummary(String.valueOf(4f * value / 10));
            }
        }
        else
        if (key.equals("edgelauncher_no_page")) {
            {
                ColorPickerPreferenceX pref2 = findPreference("edgelauncher_page_color");
                SeekBarPreferenceX pref3 = findPreference("edgelauncher_page_size");

                boolean NoPage = sharedPreferences.getBoolean("edgelauncher_no_page", false);

                pref3.setEnabled(!NoPage);
                pref2.setEnabled(!NoPage);
            }
        }

    }
}
