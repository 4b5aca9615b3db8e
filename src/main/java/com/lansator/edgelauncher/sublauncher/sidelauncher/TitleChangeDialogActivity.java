/*
 * Renames one app entry, chosen by the "index" intent extra, in the registered_app table. onCreate
 * loads the entry's current app_name and icon by local_index, then shows an AlertDialog with the
 * name in an editable field. The positive button writes the new name to the same row, shows a
 * confirmation toast and sets edgelauncher_db_updated_flag. Every way out (positive, negative,
 * cancel, back, or the activity pausing) finishes the activity. onDestroy then dismisses the
 * dialog, recycles the decoded icon bitmap and asks NotificationService to redraw the tiles.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

/* アプリアイコンのラベル名を変更するダイアログを表示するActivity */

public class TitleChangeDialogActivity extends Activity {

    /*
	onCreate()
		-> 元ラベル名とアイコンをDBから引っ張り、すぐにダイアログを表示
	ダイアログ構成
		editテーブルにラベル名を設定 & アイコン表示
		変更／キャンセルボタン
	-> 変更は選択されたラベル名でラベル名を変更
	-> キャンセルすればそのまま
    "index"を受信(クリックされたアプリのindex値)
     */
    private int local_index;
    /**
     * Stays empty when no row matches, so the dialog then shows an empty field and an empty
     * message.
     */
    private String title = "";
    /**
     * Null when the row has no icon blob or decoding fails; the dialog then has no icon and
     * onDestroy skips recycling.
     */
    private BitmapDrawable icon = null;
    private Context context;
    private AlertDialog renameDialog = null;

    Handler handler = null;

    /**
     * Fills title and icon from the first row whose local_index equals localidx; if the database
     * cannot be opened it returns quietly and both fields keep their defaults.
     */
    private void loadAppInfo(int localidx) {
        int index_recived = localidx;
        AppDatabaseHelper helper_ = new AppDatabaseHelper(context);
        SQLiteDatabase db_;
        try {
            db_ = helper_.getWritableDatabase();
        } catch (SQLiteException e) {
            helper_.close();
            return;
        }
        Cursor cursor = null;
        String sql = "local_index" + " = ?";
        String params[] = {String.valueOf(index_recived)};

        String rcolumn[] = {"_id", "local_index", "app_name", "icon"};

        // The finally block closes the cursor and ends the transaction even if
        // getColumnIndexOrThrow throws on a missing column.
        db_.beginTransaction();
        try {
            cursor = db_.query("registered_app", rcolumn, sql, params, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));

                    //アイコンをスクリーンに登録済みならその情報を得る
                    byte[] imgByte = cursor.getBlob(cursor.getColumnIndexOrThrow("icon"));
                    if (imgByte != null) {
                        Bitmap bitmap = null;
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        try {
                            // An OutOfMemoryError while decoding is swallowed, leaving bitmap null
                            // so the dialog simply has no icon.
                            bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, opts);
                        } catch (OutOfMemoryError e) {
                        }
                        if (bitmap != null) {
                            icon = new BitmapDrawable(bitmap);
                            // Bounds match the bitmap's pixel size, e.g. a 96x96 bitmap gives
                            // bounds (0,0,96,96).
                            icon.setBounds(0, 0, icon.getBitmap().getWidth(), icon.getBitmap().getHeight());
                        }
                    }

                }
            }
            db_.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db_.endTransaction();
        }
        helper_.close();

    }

    /**
     * Finds the row by local_index, then updates its app_name by _id. If no row matches, nothing
     * is updated and no toast appears, yet the updated flag below is still set.
     */
    private void updateAppName(int localidx, String s) {

        int index_recived = localidx;
        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return;
        }
        Cursor cursor = null;
        String sql = "local_index" + " = ?";
        String params[] = {String.valueOf(index_recived)};

        String rcolumn[] = {"_id", "local_index"};

        db.beginTransaction();
        try {
            cursor = db.query("registered_app", rcolumn, sql, params, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String _id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    ContentValues values = new ContentValues();
                    values.put("app_name", s);
                    sql = "_id" + "=?";
                    params = new String[]{_id};
                    db.update("registered_app", values, sql, params);

                    //変更完了メッセージ
                    try {
                        // The string resource is used as a format pattern with the new name as its
                        // argument.
                        Toast.makeText(this.context, String.format(context.getString(R.string.sidelaucher_item_registered), s), Toast.LENGTH_SHORT).show();
                    } catch (Throwable e) {
                    }
                }
            }

            SharedPreferences prefs = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Set outside the row check, so it is written whenever the query itself succeeds, even
            // if no row was renamed.
            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();

            db.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
        helper.close();

    }

    private void closeDialog() {
        finish();
    }


    private void showRenameDialog(){

        final EditText et = new EditText(this);
        et.setText(title);
        et.setSingleLine();
        // The whole name starts selected, so typing replaces it instead of appending.
        et.setSelection(0,et.getText().length());
        // Input is capped at 30 characters.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name_change_title));
        builder.setIcon(icon);
        builder.setMessage(title);
        builder.setPositiveButton(getString(R.string.change),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK button pressed
              String s = et.getText().toString();
              updateAppName(local_index,s);
              dialog.dismiss();
              closeDialog();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel button pressed
                dialog.dismiss();
                closeDialog();
            }
        });
        builder.setView(et);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                closeDialog();
            }
        });

        final AlertDialog dialog = builder.create();
        // Kept so that onDestroy can dismiss the dialog if it is still showing.
        renameDialog = dialog;
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the field gains focus, the soft keyboard is forced visible for this
                // dialog's window.
                if (b)dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed(){
        // Back only finishes the activity; the dialog is dismissed later in onDestroy.
        closeDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        local_index = -1;


        // getExtras() must be non-null here. A missing "index" gives -1, which matches no row
        // unless some row has local_index -1.
        local_index = getIntent().getExtras().getInt("index", -1);

        loadAppInfo(local_index);

        showRenameDialog();

        handler = new Handler();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the destroyed activity.
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
        }
        //iconがnull以外の場合、元Bitmapをrecycle -> 明示的にActivity終了時に開放
        if (icon != null) {
            // The bitmap was decoded only for this dialog, so it is recycled once the activity
            // ends.
            Bitmap bm = icon.getBitmap();
            if(bm != null)
                bm.recycle();
        }
        //ランチャの表示を再開させる
        requestTileUpdate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode){
            // The back key is consumed here and finishes the activity, the same as onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                closeDialog();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Finishing on pause means the dialog does not survive the user leaving, e.g. switching
        // apps; onDestroy still runs the cleanup and the tile refresh.
        finish();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Sends start_tile with launcher_page -2 and touch_index -2, whereas the shortcut path passes
     * the page taken from its intent.
     */
    private void requestTileUpdate(){
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        intent.setAction("start_tile");
        intent.putExtra("mode", 0);
        intent.putExtra("launcher_page", -2);
        intent.putExtra("touch_index", -2);
        startService(intent);
    }
}
