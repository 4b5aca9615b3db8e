/*
 * Checks the icon picker that lists launchable apps from a cache and returns the tapped app's icon
 * as an image URI. The cache is kept across openings and is refreshed only when
 * PackageChangeReceiver gets a package change. A newly installed app therefore appears only after
 * that broadcast.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lansator.edgelauncher.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import receiver.PackageChangeReceiver;
import standin.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ApplicationIconPickerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        TestUtil.installLauncherApp("com.example.mail", "Mail", Color.RED);
    }

    private GridView openPicker() throws InterruptedException {
        // Each call builds a new activity, so the counts show what the cache gives a fresh picker.
        Activity activity = Robolectric.buildActivity(ApplicationIconPickerActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The grid is the first child of the activity layout's root view.
        GridView grid = (GridView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Waits until the background load has filled the adapter.
        TestUtil.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return grid;
    }

    @Test
    public void listsAppsFromTheCacheAndReturnsThePngOfTheTappedIcon() throws Exception {
        GridView grid = openPicker();
        // Sorted by name: this app, then Mail.
        assertEquals(2, grid.getAdapter().getCount());
        Activity activity = (Activity) grid.getContext();
        // Position 1 is Mail, second by name, so the returned icon should be its red one.
        grid.performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bitmap png;
        try (InputStream in = app.getContentResolver().openInputStream(result.getData())) {
            png = BitmapFactory.decodeStream(in);
        }
        // The centre pixel of the decoded icon is enough to tell Mail's red icon apart.
        assertEquals(Color.RED, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));

        // The cache stays while no package changes: a new app shows only once a change is received.
        TestUtil.installLauncherApp("com.example.clock", "Clock", Color.BLUE);
        assertEquals(2, openPicker().getAdapter().getCount());
        // A package-added broadcast to the receiver makes the next picker include Clock, taking
        // the count from 2 to 3.
        new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertEquals(3, openPicker().getAdapter().getCount());
    }
}
