/*
 * Walks the picker that pulls images out of an installed app. The user chooses the app in a
 * dialog, picks an image from the grid and confirms, and the activity returns an image URI. The
 * media provider and read permission are set up so the result can be written and read back through
 * the content resolver. Loading runs off the main thread, so each step waits with TestUtil.await.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import standin.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExtractImagePickerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsAnAppsImagesAndReturnsTheChosenOne() throws Exception {
        // Registers MediaStoreProvider under the "media" authority that the result URI points
        // into.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        TestUtil.installLauncherApp("com.example.mail", "Mail", Color.RED);
        Activity activity = Robolectric.buildActivity(ApplicationExtractImagePickerActivity.class).setup().get();

        // Waits for the app chooser: an AlertDialog that uses a custom view instead of a built-in
        // list, and is actually showing.
        TestUtil.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() == null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog appDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The app list is the first child of the dialog's custom view container.
        ListView apps = (ListView) ((ViewGroup) appDialog.findViewById(android.R.id.custom)).getChildAt(0);
        // The launchable apps from the cache by name: this app, then Mail.
        assertEquals(2, apps.getAdapter().getCount());
        // Position 0 is this app, so the offered images come from its own resources.
        apps.performItemClick(null, 0, 0);

        GridView images = activity.findViewById(R.id.gridviewIcons);
        TestUtil.await(() -> images.getAdapter() != null && images.getAdapter().getCount() > 0);
        // Picks the first image; the confirmation dialog it opens is accepted next.
        images.performItemClick(null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap png;
        // Decodes the bytes behind the returned URI.
        try (InputStream in = app.getContentResolver().openInputStream(shadowOf(activity).getResultIntent().getData())) {
            png = BitmapFactory.decodeStream(in);
        }
        // The first drawable of this app's resources, by id.
        int first = Integer.MAX_VALUE;
        // Drawable ids are static int fields of R.drawable, read with getInt(null); the smallest
        // is kept.
        for (java.lang.reflect.Field f : R.drawable.class.getFields()) {
            first = Math.min(first, f.getInt(null));
        }
        Bitmap expected = ((BitmapDrawable) app.getDrawable(first)).getBitmap();
        // Only centre pixels are compared, so the two bitmaps may differ in size.
        assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2), png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
    }
}
