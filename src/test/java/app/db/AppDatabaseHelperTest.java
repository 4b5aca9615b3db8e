package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {
    @Test
    public void aPartialRowIsStoredAndReadBackWithItsDefaults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("local_index", 1004);
        values.put("app_name", "Mail");
        values.put("intent", new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Main").toUri(0));
        values.put("icon", new byte[]{1, 2, 3});
        values.put("needConfirmation", 1);
        db.insert("registered_app", null, values);

        Cursor c = db.query("registered_app", null, "local_index = ?", new String[]{"1004"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Mail", c.getString(c.getColumnIndexOrThrow("app_name")));
        assertEquals("com.example.mail", Intent.parseUri(c.getString(c.getColumnIndexOrThrow("intent")), 0)
                .getComponent().getPackageName());
        assertEquals(3, c.getBlob(c.getColumnIndexOrThrow("icon")).length);
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("needConfirmation")));
        for (String column : new String[]{"visible_type", "item_type", "needRelaunchTile", "bg_color"}) {
            assertEquals(column, 0, c.getInt(c.getColumnIndexOrThrow(column)));
        }
        c.close();
        helper.close();
        assertTrue(new File(AppDatabaseHelper.getDatabasePath(context)).isFile());
    }
}
