/*
 * Checks LockNowActivity in two cases. With the app's MyDeviceReceiver already an active device
 * admin, the activity locks the keyguard and finishes when created. Without it, the activity shows
 * a notice whose positive button asks for device admin through ACTION_ADD_DEVICE_ADMIN, and it
 * locks and finishes once that request returns RESULT_OK.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lansator.edgelauncher.sublauncher.MyDeviceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LockNowActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The admin component that the request must name and that the first test makes active
     * beforehand.
     */
    private final ComponentName admin = new ComponentName(app, MyDeviceReceiver.class);

    private boolean locked() {
        // The keyguard's locked state is how both tests observe that the lock happened.
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void locksAtOnceWhenDeviceAdminIsGranted() {
        // The admin is made active before the activity is built, so onCreate can lock at once
        // without asking.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        Activity activity = Robolectric.buildActivity(LockNowActivity.class).setup().get();
        assertTrue(locked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForDeviceAdminThenLocksOnceGranted() {
        Activity activity = Robolectric.buildActivity(LockNowActivity.class).setup().get();
        // Without an active admin, nothing is locked until the user goes through the notice and
        // the request.
        assertFalse(locked());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Feeding RESULT_OK back as the request's result is what triggers the lock and the finish
        // asserted below.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(locked());
        assertTrue(activity.isFinishing());
    }
}
