/*
 * Robolectric tests of MainActivity's first screen. start builds the activity, idles the looper so
 * a posted dialog can appear, and returns the latest dialog. Without agreed_terms_and_condition
 * that dialog shows the terms. Agreeing stores the flag and opens SettingsActivity with start_type
 * 0, while cancelling stores only first_time_run and finishes the activity. Once the terms are
 * agreed but overlay permission is missing, the dialog is a prompt whose positive button opens the
 * system overlay-permission screen.
 */
package com.lansator.edgelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.lansator.edgelauncher.sublauncher.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

    private MainActivity activity;

    /**
     * The activity is kept in a field so the cancel test can check afterwards that it is
     * finishing.
     */
    private Dialog start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstRunShowsTheTermsAndAgreeOpensTheSettingsHome() {
        ShadowSettings.setCanDrawOverlays(true);
        Dialog terms = start();
        assertNotNull(terms.findViewById(R.id.textview_terms_and_conditions));
        TestUtil.tap(terms.findViewById(R.id.FirstAgree));

        assertTrue(prefs.getBoolean("agreed_terms_and_condition", false));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("start_type", -1));
    }

    @Test
    public void cancellingTheTermsCloses() {
        Dialog terms = start();
        // cancel runs the dialog's cancel path rather than a button, and the idle runs whatever it
        // posted before the flags are read.
        terms.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("first_time_run", false));
        assertTrue(!prefs.getBoolean("agreed_terms_and_condition", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheOverlayPermissionThePromptAsksForIt() {
        prefs.edit().putBoolean("agreed_terms_and_condition", true).commit();
        // The terms are stored as agreed first, so the dialog that start returns is the overlay
        // prompt and not the terms.
        ShadowSettings.setCanDrawOverlays(false);
        Dialog prompt = start();
        assertNotNull(prompt.findViewById(R.id.textViewGoSidebar));
        ((android.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
