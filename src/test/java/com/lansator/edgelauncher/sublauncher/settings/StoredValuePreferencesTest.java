/*
 * Checks that three value preferences read their stored values when their rows bind, and step from
 * those values. The Page fragment builds them with the keys "color", "seek" and "int" in
 * "pref_file_launcher". The test stores the values before attaching the page, so nothing but the
 * stored values can reach the widgets.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.lansator.edgelauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredValuePreferencesTest {
    /** A page that shows the three value preferences and, unlike the app's pages, pushes no value into them. */
    public static class Page extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The page must use the file the test writes, or the preferences would bind to their
            // defaults.
            getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            // An empty attribute set, so the key set below is the only value configured by the
            // page.
            AttributeSet attrs = Robolectric.buildAttributeSet().build();
            Preference[] preferences = {new ColorPickerPreferenceX(context, attrs),
                    new SeekBarPreferenceX(context, attrs), new IntValueChangePreference(context, attrs)};
            for (int i = 0; i < preferences.length; i++) {
                preferences[i].setKey(new String[] {"color", "seek", "int"}[i]);
                screen.addPreference(preferences[i]);
            }
            setPreferenceScreen(screen);
        }
    }

    /**
     * Searches only the rows laid out as list children for the id, and fails with an
     * AssertionError when none shows it.
     */
    private static View widget(Page page, int id) {
        ViewGroup rows = page.getListView();
        for (int row = 0; row < rows.getChildCount(); row++) {
            View view = rows.getChildAt(row).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no row shows " + id);
    }

    @Test
    public void aPageOpenedAgainShowsAndStepsFromTheStoredValues() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        prefs.edit().putInt("color", 0xFF123456).putInt("seek", 40).putInt("int", 200).commit();
        Page page = new Page();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Idling lets the list bind its rows before the widgets are searched.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xFF123456, ((ColorDrawable) widget(page, R.id.colorpicker_pref_widget_kotak).getBackground()).getColor());
        assertEquals(40, ((SeekBar) widget(page, R.id.pref_seekbar)).getProgress());
        widget(page, R.id.imageButtonUp).performClick();
        widget(page, R.id.buttonPlus1).performClick();
        // Up on the stored 40 gives 41 and Plus1 on 200 gives 201, so both step from the stored
        // value and write the result back.
        assertEquals(41, prefs.getInt("seek", 0));
        assertEquals(201, prefs.getInt("int", 0));
    }
}
