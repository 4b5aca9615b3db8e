/*
 * Round-trips two rows through AppPackageDao. The rows come back in insertion order with name,
 * package and icon. The icon is stored as encoded image bytes that decode to the same colour, and
 * a null icon stays null. deleteAll reports whether anything was removed.
 */
package com.lansator.edgelauncher.sublauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPackageDaoTest {
    @Test
    public void storesAppsAndReadsThemBackInOrder() {
        AppPackageDao dao = new AppPackageDao(RuntimeEnvironment.getApplication()).open();
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        dao.insert("Mail", icon, "com.example.mail");
        dao.insert("Clock", null, "com.example.clock");
        Cursor c = dao.queryAll();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Mail", c.getString(c.getColumnIndexOrThrow("app_name")));
        assertEquals("com.example.mail", c.getString(c.getColumnIndexOrThrow("pkg_name")));
        byte[] png = c.getBlob(c.getColumnIndexOrThrow("icon"));
        // Every pixel of the solid red 4 by 4 icon is red; (1, 1) lies inside it.
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(1, 1));
        c.moveToNext();
        assertEquals("Clock", c.getString(c.getColumnIndexOrThrow("app_name")));
        assertNull(c.getBlob(c.getColumnIndexOrThrow("icon")));
        c.close();
        // True while rows exist, then false on the now empty table.
        assertTrue(dao.deleteAll());
        assertFalse(dao.deleteAll());
        dao.close();
    }
}
