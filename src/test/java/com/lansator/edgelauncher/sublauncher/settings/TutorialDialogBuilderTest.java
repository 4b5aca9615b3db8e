/*
 * Checks that the tutorial dialog names the apps registered at local_index 1001 to 1005 in its
 * gesture rows. The rows are written straight into registered_app, then the dialog is built with
 * createDialog(activity, true) and shown before its text views are read.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.AppDatabaseHelper;
import com.lansator.edgelauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialDialogBuilderTest {
    @Test
    public void pagesNameTheAppsSetForTheBarGestures() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SQLiteDatabase db = new AppDatabaseHelper(activity).getWritableDatabase();
        String[] names = {"Mail", "Clock", "Maps", "Phone", "Camera"};
        for (int i = 0; i < names.length; i++) {
            ContentValues values = new ContentValues();
            // By the assertions, 1001 to 1005 fill horizontal flick, down flick, up flick, single
            // click and double click in turn; long click has no row and shows "--".
            values.put("local_index", 1001 + i);
            values.put("app_name", names[i]);
            db.insert("registered_app", null, values);
        }
        db.close();

        AlertDialog dialog = TutorialDialogBuilder.createDialog(activity, true);
        // An AlertDialog only has its content views after it is created, so findViewById would
        // find nothing before show.
        dialog.show();
        assertEquals("Mail", text(dialog, R.id.textViewHFlickAction));
        assertEquals("Clock", text(dialog, R.id.textViewDownFlickAction));
        assertEquals("Maps", text(dialog, R.id.textViewUpFlickAction));
        assertEquals("Phone", text(dialog, R.id.textViewSingleClickAction));
        assertEquals("Camera", text(dialog, R.id.textViewDoubleClickAction));
        assertEquals("--", text(dialog, R.id.textViewLongClickAction));
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
