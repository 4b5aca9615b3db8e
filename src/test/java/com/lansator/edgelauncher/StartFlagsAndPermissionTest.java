/*
 * Checks two activities that do their whole job during creation. One stores the service start flag
 * in the launcher preference file and closes. The other asks only for image read permission and
 * closes. Each is only created, never resumed, so isFinishing shows that it called finish during
 * onCreate.
 */
package com.lansator.edgelauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lansator.edgelauncher.sublauncher.settings.RequestStoragePermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartFlagsAndPermissionTest {
    @Test
    public void notificationEnableSetsTheStartFlagAndCloses() {
        Activity activity = Robolectric.buildActivity(MainNotificationEnableActivity.class).create().get();
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE)
                .getBoolean("service_launcher_start", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsRequested() {
        Activity activity = Robolectric.buildActivity(RequestStoragePermissionActivity.class).create().get();
        // The request must name exactly this one permission; assertArrayEquals fails on any extra
        // entry.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.isFinishing());
    }
}
