/*
 * Opens the tile colour preference's dialog and sets a colour by touching the picker's three
 * boxes. It then checks that OK writes that colour to the preference file while Cancel leaves the
 * last stored value. The fragment is hosted in a bare AppCompatActivity.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerPreferenceXTest {
    private static void touch(View view, float xFraction, float yFraction) {
        // Lays the box out at 360 by 100 before the touch so fractions map to pixels: 1/3 across
        // is x = 120, 0 down is y = 0. Only a down event is sent.
        view.layout(0, 0, 360, 100);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360 * xFraction, 100 * yFraction, 0));
    }

    private static ViewGroup openPicker(SettingsTileLooksColorFragment page) {
        page.findPreference("edgelauncher_tile_color").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is the first child of the dialog's custom container; its children 0, 1 and 2
        // are the boxes touched below.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void okStoresThePickedColourAndCancelKeepsIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsTileLooksColorFragment page = new SettingsTileLooksColorFragment();
        // commitNow attaches the page at once, so its preferences can be found straight away.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        ViewGroup picker = openPicker(page);
        touch(picker.getChildAt(0), 1f, 0f);      // full saturation and value
        touch(picker.getChildAt(1), 1f / 3, 0f);  // hue 120: green
        touch(picker.getChildAt(2), 1f, 0f);      // opaque
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after OK so anything it posted has run before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        int stored = activity.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).getInt("edgelauncher_tile_color", 0);
        // Full saturation and value at hue 120 with full alpha gives ARGB 0xFF00FF00.
        assertEquals(0xFF00FF00, stored);

        picker = openPicker(page);
        touch(picker.getChildAt(1), 0f, 0f);      // red
        // Cancel after choosing red must leave the stored green untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stored = activity.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).getInt("edgelauncher_tile_color", 0);
        assertEquals(0xFF00FF00, stored);
    }
}
