package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The launcher's item database: one registered_app row for each slot, keyed on local_index
 * (0.. tile cells, 1001-1006 the bar gestures, 2001-2002 the tile flicks).
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "edge_launcher.db";
    static final int DB_VERSION = 1;

    public AppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** The absolute path of the database file, which the backup copies. */
    public static String getDatabasePath(Context context) {
        return context.getDatabasePath(DB_NAME).getAbsolutePath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE registered_app ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "local_index INTEGER,"
                + "app_name TEXT,"
                + "intent TEXT,"
                + "icon BLOB,"
                + "visible_type INTEGER DEFAULT 0,"
                + "item_type INTEGER DEFAULT 0,"
                + "needConfirmation INTEGER DEFAULT 0,"
                + "needRelaunchTile INTEGER DEFAULT 0,"
                + "bg_color INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
