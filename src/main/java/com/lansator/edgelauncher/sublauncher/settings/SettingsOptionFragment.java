/*
 * Shows the "other options" preference screen, inflated from settings_options and persisted in
 * "pref_file_launcher". Each time the screen becomes active, onResume gives the action bar a back
 * button, a title and a background colour, and registers this fragment as a change listener;
 * onPause unregisters it. The change callback matches only the key "test".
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

public class SettingsOptionFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_options, rootKey);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses the application context's handle to the same named store, so this unregister pairs
        // with the register call in onResume.
        Context context = getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener( this );
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host is an AppCompatActivity. The subtitle is cleared so no text is
        // left over from a previous screen.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // actionBarに戻るボタンを表示
            actionBar.setTitle(getString( R.string.sl_other_options)); // actionBarにtitle文字をセット
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light))); // Actionbarの背景色を設定
        }

        Context context = getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener( this );

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("test")){
        }
    }
}
