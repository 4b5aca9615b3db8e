/*
 * Keeps a list of apps, each with a name, PNG icon bytes and package name, in the SQLite table
 * app_pkg_list. The helper creates the table on first open and, when the version changes, rebuilds
 * it and copies over the columns both versions share. open must be called before insert,
 * deleteAll, queryAll or the transaction methods, and close releases the helper. The transaction
 * methods do nothing before open, and let callers group many inserts into one transaction.
 */
package com.lansator.edgelauncher.sublauncher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPackageDao {

      /** データベース名 */
      static String DB_NAME  = "app_pkg_list_reg_db";

      /** SQLite3にアクセスするヘルパー */
      protected AppPackageDbHelper helper;
      
      /** オープン中のデータベース */
      protected SQLiteDatabase db;

      private final Context context;

      /** データーベースのバージョン */
      static int DB_VERSION = 1;

      /** カーソルファクトリ。今回は使用しない。 */
      static SQLiteDatabase.CursorFactory cursorFactory;

      /**
       * Column names come from a query limited to one row. The result is null only if rawQuery
       * returns no cursor, and the cursor is closed even when the query throws.
       */
      private static List<String> getColumnNames(final SQLiteDatabase db, final String tableName) {
          List<String> result = null;
          Cursor cursor = null;
          try {
              cursor = db.rawQuery(String.format("SELECT * FROM %s LIMIT 1", tableName), null);
              if (cursor != null) {
                  result = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
              }
          } finally {
              if (cursor != null) {
                  cursor.close();
              }
          }
          return result;
      }

      /**
       * Joins the items with the delimiter, so ["a","b"] and "," give "a,b", and an empty list
       * gives "".
       */
      private static String join(final List<String> list, final String delim)
      {
          final StringBuilder sb = new StringBuilder();
          final int len = list.size();
          for (int index = 0; index < len; index++) {
              if (index != 0) {
                  sb.append(delim);
              }
              sb.append(list.get(index));
          }
          return sb.toString();
      }
      
      public AppPackageDao(Context context) {
          this.context = context;
          helper = new AppPackageDbHelper(context);
      }

      /**
       * The name, factory and version are static fields passed to the superclass; raising
       * DB_VERSION makes the framework call onUpgrade on the next open.
       */
      private static class AppPackageDbHelper extends SQLiteOpenHelper {

          public AppPackageDbHelper(Context context) {
              super(context, DB_NAME, cursorFactory, DB_VERSION);
          }

          @Override
          public void onCreate(SQLiteDatabase db) {
              
              // When called from onUpgrade, this transaction nests inside the upgrade's
              // transaction.
              db.beginTransaction();
              try {
                  // テーブル作成
                  final String SQL_CREATE_ENTRIES = "CREATE TABLE app_pkg_list ("
                      // primary keyに自動でインクリメントの整数値を設定する場合はIDフィールドを「INTEGER PRIMARY KEY」
                      + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                      + "app_name TEXT,"
                      + "icon BLOB,"
                      + "pkg_name TEXT"
                      + ");";
                  db.execSQL(SQL_CREATE_ENTRIES);
                  db.setTransactionSuccessful();
              } finally {
                  db.endTransaction();
              }
              
          }

          @Override
          public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
              db.beginTransaction();
              
              try {
                  // Columns are read before the rename, so they describe the old table's layout.
                  List<String> columnsSrc = getColumnNames(db, "app_pkg_list");

                  // rename to temp table
                  String alterTable = "ALTER TABLE " + "app_pkg_list" + " RENAME TO temp_" + "app_pkg_list";
                  db.execSQL(alterTable);
                  
                  // create table
                  this.onCreate(db);
      
                  // pick columns
                  List<String> columnsDst = getColumnNames(db, "app_pkg_list");
                  // Only columns found in both tables are kept. remove(0) drops the first one,
                  // _id, because it is declared first, so copied rows receive new ids.
                  columnsSrc.retainAll(columnsDst);
                  columnsSrc.remove(0);
      
                  String cols = join(columnsSrc, ",");
                  // With cols "app_name,icon,pkg_name", this runs INSERT INTO app_pkg_list
                  // (app_name,icon,pkg_name) SELECT app_name,icon,pkg_name from temp_app_pkg_list.
                  db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "app_pkg_list", cols, cols, "app_pkg_list"));
                  // drop old table
                  db.execSQL("DROP TABLE temp_" + "app_pkg_list");
                  
                  // If any step above throws, this line is not reached, and endTransaction rolls
                  // back the rename, the create and the copy together.
                  db.setTransactionSuccessful();
              } finally {
                  db.endTransaction();
              }
          }
      }
      
      /**
       * openメソッドの代用。データベースを実際に使うようになる。
       * close()を必ず呼ぶこと。
       * @return インスタンス
       */
      public AppPackageDao open() {
          // The first call creates the database, or upgrades it, through the helper.
          db = helper.getWritableDatabase();
          return this;
      }
      
      /**
       * データベースを閉じる。
       */
      public void close() {
          helper.close();
      }

      public void beginTransaction() {
          if (null != db) {
              db.beginTransaction();
          }

      }

      public void setTransactionSuccessful() {
          if (null != db) {
              db.setTransactionSuccessful();
          }
      }

      public void endTransaction() {
          if (null != db) {
              db.endTransaction();
          }

      }

      public boolean deleteAll() {

          // Returns true only if at least one row was deleted, so an empty table gives false.
          return db.delete("app_pkg_list", null, null) > 0;
      }

      public void insert(String appName, Bitmap icon, String pkgName) {

          // A null icon is stored as a NULL blob. Any other icon is stored as PNG bytes, and PNG
          // ignores the quality value of 100.
          byte[] image = null;

          // Bitmap => byte[]
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          if (icon != null) {
              icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
              image = baos.toByteArray();
          }

          ContentValues values = new ContentValues();
          values.put("app_name", appName);
          values.put("icon", image);
          values.put("pkg_name", pkgName);

          // Throws SQLException on failure instead of returning -1.
          db.insertOrThrow("app_pkg_list", null, values);

      }

      public Cursor queryAll() {

          Cursor cursor;

          db.beginTransaction();

          try {

              // Rows come back in ascending _id order, which is insertion order for an
              // AUTOINCREMENT key. The caller must close the cursor.
              cursor = db.query("app_pkg_list", null, null, null, null, null, "_id asc");
              db.setTransactionSuccessful();

          } finally {
              db.endTransaction();
          }

          return cursor;
      }
}
