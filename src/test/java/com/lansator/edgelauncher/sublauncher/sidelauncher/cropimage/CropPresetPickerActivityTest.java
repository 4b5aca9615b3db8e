/*
 * One Robolectric test checks that the preset picker shows one grid item per asset under
 * preset_bg, and that tapping one returns RESULT_OK with a file URI whose file has the same bytes
 * as that asset.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.lansator.edgelauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CropPresetPickerActivityTest {
    @Test
    public void tappedPresetIsCopiedAndReturnedAsAFile() throws Exception {
        Activity activity = Robolectric.buildActivity(CropPresetPickerActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.cropPicerGridView);
        assertEquals(activity.getAssets().list("preset_bg").length, grid.getAdapter().getCount());
        // getItem gives the asset's file name, which is used below to open the asset for
        // comparison.
        String name = (String) grid.getAdapter().getItem(1);
        grid.performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getData().getPath();
        byte[] expected;
        try (InputStream in = activity.getAssets().open("preset_bg/" + name)) {
            expected = in.readAllBytes();
        }
        // Equal bytes show that the returned file is a plain copy of the asset and not a
        // re-encoded image.
        assertArrayEquals(expected, Files.readAllBytes(Paths.get(path)));
    }
}
