/*
 * Robolectric tests of what a bar gesture runs. setUp stores Mail in slot 1004 without
 * confirmation and in slot 1005 with it, then turns the service on. The gesture helper sends the
 * open intent carrying the gesture code and returns the activity the service started. One test
 * checks the direct route: Mail starts, and launcher_dairy_adfree_count drops from its default of
 * 10 to 9 with a toast. The other checks that a spent allowance or a confirming slot goes through
 * ActionStartConfirmationActivity instead.
 */
package com.lansator.edgelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;

import com.lansator.edgelauncher.sublauncher.sidelauncher.ActionStartConfirmationActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.ConfirmationDummyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BarGestureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        TestUtil.installLauncherApp("com.example.mail", "Mail", Color.RED);
        // The last argument is needConfirmation: 0 for slot 1004 and 1 for slot 1005, which the
        // second test depends on.
        AppHost.putSlot(1004, "Mail", AppHost.MAIL, 0);
        AppHost.putSlot(1005, "Mail", AppHost.MAIL, 1);
        host.startService();
    }

    /** The bar reports a gesture: 4 is a tap (slot 1004), 5 a double tap (slot 1005). */
    private Intent gesture(int code) {
        // Only the newest started activity is returned. Earlier ones stay queued, and
        // assertConfirmationRoute reads the next one.
        NotificationService.sendOpenIntent(app, true, 0, -1, code);
        host.settle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aBarGestureRunsItsSlotAndCountsTheDailyAllowance() {
        assertEquals("com.example.mail", gesture(4).getComponent().getPackageName());
        assertEquals(9, prefs.getInt("launcher_dairy_adfree_count", 10));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("today: 9"));
    }

    @Test
    public void usedUpAllowanceOrAConfirmingSlotTakesTheConfirmationRoute() {
        // At 0 the gesture still counts down, to -1, but takes the confirmation route.
        prefs.edit().putInt("launcher_dairy_adfree_count", 0).commit();
        Intent confirmation = assertConfirmationRoute(gesture(4));
        assertEquals(-1, prefs.getInt("launcher_dairy_adfree_count", 10));

        // Unpaid, Start waits five seconds, then runs the slot.
        Activity dialog = Robolectric.buildActivity(ActionStartConfirmationActivity.class, confirmation).setup().get();
        Button start = dialog.findViewById(R.id.buttonStartConfirmationStart);
        // Start is disabled at first. Only after five seconds of idling below does its click start
        // Mail.
        assertFalse(start.isEnabled());
        // The sheet takes the screen's width, so the app name and buttons show whole.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog.findViewById(R.id.layoutPosition).getWidth(),
                dialog.findViewById(R.id.layoutStartConfirmationControl).getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        start.performClick();
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // The allowance is set back to 10, so the confirmation route for slot 1005 can come only
        // from its needConfirmation flag.
        prefs.edit().putInt("launcher_dairy_adfree_count", 10).commit();
        assertConfirmationRoute(gesture(5));
    }

    /** Robolectric hands back the latest start first: the confirmation, then the dummy before it. */
    private Intent assertConfirmationRoute(Intent confirmation) {
        assertEquals(ActionStartConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        // The original intent travels as a string extra, so checking that it contains the package
        // name is enough.
        assertTrue(confirmation.getStringExtra("action_start_confirmation_original_intent").contains("com.example.mail"));
        assertEquals(ConfirmationDummyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return confirmation;
    }
}
