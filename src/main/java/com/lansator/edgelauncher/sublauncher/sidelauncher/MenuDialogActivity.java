/*
 * Shows a long-press menu for one launcher tile slot, identified by the "index" extra, and carries
 * out the chosen entry. onCreate copies the starting intent's extras into fields, and onResume
 * builds the menu. MenuAdapter fills the shared menuItems list from those fields, and
 * clickListener maps the tapped entry's actionType to an action. Some entries open another dialog
 * activity. Others write the slot's registered_app row through AppDatabaseHelper, raise the
 * edgelauncher_db_updated_flag preference, and call restartTile, which asks NotificationService to
 * redraw the tile and finishes this activity. onPause closes every dialog and finishes, so the
 * activity never outlives its menu.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.ColorPickerDialog;
import com.lansator.edgelauncher.sublauncher.settings.SettingsActivity;

import java.util.ArrayList;

public class MenuDialogActivity extends Activity{

	private Context context;	// this contexta.k.a.
	/**
	 * Dialog id passed to dismissDialog; the field comment requires it to be positive.
	 */
	private final int baseCode = 0x0001;	// >0
	/**
	 * itemIndex is the slot key, matched against registered_app.local_index and forwarded to the
	 * sub-dialogs; an itemType of 1 leaves CHANGE_ICON out of the menu.
	 */
	private int itemIndex = -1, itemType=0;
	private String packageName = null;
	private boolean hasIntent = false;
	/**
	 * Comes from the "needRelaunchTile" extra; a value of 1 pre-checks the relaunch checkbox.
	 */
	private int needRelaunchTile = 0;
	/**
	 * Comes from the "needConfirmation" extra; a value of 1 pre-checks the confirmation checkbox.
	 */
	private int menuTypeUnused = 0;		// 起動確認をするか否かのフラグ。
	/**
	 * When true, the NEED_CONFIRMATION entry is left out of the menu.
	 */
	private boolean cannotConfirm = false;
	/**
	 * Starting colour for the background colour picker, read from the "bg_color" extra.
	 */
	private int bgColor = 0;
	/**
	 * Set by the first restartTile call, so later calls from stacked cancel and dismiss listeners
	 * do nothing.
	 */
	private boolean tileRestartRequested = false;

	private MenuAdapter adapter;
	private ColorPickerDialog colorDialog = null;
	/**
	 * Kept so that onPause and the repeated click handling can dismiss them; confirmDialog holds
	 * whichever checkbox or long-press dialog is open.
	 */
	private AlertDialog menuDialog = null, confirmDialog = null;

	/**
	 * Copied from extras and forwarded unchanged to the two application pickers; an isRegistered
	 * of 0 also adds the APPLICATIONS_MULTI entry.
	 */
	private int currentPage = -1, tileCountSize = -1, isRegistered = -1;

	Handler handler = null;

    /**
     * Filled by MenuAdapter's constructor; clickListener indexes this same list with the tapped
     * position, so the order in which entries are added decides which action each position runs.
     */
    private final ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();

    /**
     * Back or an outside touch on the menu lands here and restarts the tile, which also finishes
     * the activity.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dismissDialogSafely();
			restartTile();
		}
	};

    /**
     * Does nothing, so a plain dismiss of the menu, as done by onPause or by the item click
     * itself, does not restart the tile.
     */
    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
		}
	};

	/**
	 * Writes bg_color for the slot, updating the first row whose local_index matches or inserting
	 * a new row. The work runs in one transaction: on any throwable the cursor is closed and the
	 * transaction is ended without being marked successful, so it rolls back and the error is
	 * rethrown. On success it is marked and committed. If the database cannot be opened, nothing
	 * is written and the preference flag is left alone.
	 */
	private void saveBgColor(int inIndex, int inBgColor){
		AppDatabaseHelper util = new AppDatabaseHelper(context);
		SQLiteDatabase listDb;
		try {
			listDb = util.getWritableDatabase();
		} catch (SQLiteException e) {
			util.close();
			return;
		}

		// The query, the write and the flag update below all happen inside this transaction.
		listDb.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = listDb.query("registered_app", new String[] {"_id", "local_index"},
					"local_index = ?", new String[] {String.valueOf(inIndex)}, null, null, null);
			// Only the first matching row is updated; the unused getCount and getInt calls do not
			// affect the result.
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				String itemID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				cursor.getInt(cursor.getColumnIndexOrThrow("local_index"));
				ContentValues contentValues = new ContentValues();
				contentValues.put("bg_color", inBgColor);
				listDb.update("registered_app", contentValues, "_id=?", new String[]{itemID});
			}else{
				// The insert branch takes local_index from the itemIndex field, and every caller
				// in this class passes itemIndex as inIndex, so the two match.
				ContentValues contentValues = new ContentValues();
				contentValues.put("bg_color", inBgColor);
				contentValues.put("local_index", itemIndex);
				listDb.insert("registered_app", null, contentValues);
			}
			// The flag is queued with apply(), which runs asynchronously, before the commit below;
			// other code can read it to notice that the table changed.
			final SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("edgelauncher_db_updated_flag", true);
			editor.apply();

		} catch (Throwable t) {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				listDb.endTransaction();
			}
			throw t;
		}
		// Success path: the cursor is closed before the commit, and endTransaction runs even if
		// closing throws.
		try {
			if (cursor != null) {
				cursor.close();
			}
			listDb.setTransactionSuccessful();
		} finally {
			listDb.endTransaction();
		}
		util.close();
	}

	/**
	 * Same query, update-or-insert and transaction steps as saveBgColor, but it stores
	 * needConfirmation as 1 for true and 0 for false.
	 */
	private void saveNeedConfirmation(int inIndex, boolean inNeed){
		AppDatabaseHelper util = new AppDatabaseHelper(context);
		SQLiteDatabase listDb;
		try {
			listDb = util.getWritableDatabase();
		} catch (SQLiteException e) {
			util.close();
			return;
		}

		listDb.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = listDb.query("registered_app", new String[] {"_id", "local_index"},
					"local_index = ?", new String[] {String.valueOf(inIndex)}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				String itemID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				cursor.getInt(cursor.getColumnIndexOrThrow("local_index"));
				ContentValues contentValues = new ContentValues();
				contentValues.put("needConfirmation", (inNeed ? 1 : 0));
				listDb.update("registered_app", contentValues, "_id=?", new String[]{itemID});
			}else{
				ContentValues contentValues = new ContentValues();
				contentValues.put("needConfirmation", (inNeed ? 1 : 0));
				contentValues.put("local_index", itemIndex);
				listDb.insert("registered_app", null, contentValues);
			}
			final SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("edgelauncher_db_updated_flag", true);
			editor.apply();

		} catch (Throwable t) {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				listDb.endTransaction();
			}
			throw t;
		}
		try {
			if (cursor != null) {
				cursor.close();
			}
			listDb.setTransactionSuccessful();
		} finally {
			listDb.endTransaction();
		}
		util.close();
	}

	/**
	 * Same pattern as saveBgColor, setting visible_type to 1 for the slot; a missing row is
	 * created holding only visible_type and local_index.
	 */
	private void hideSlot(int inIndex){
		AppDatabaseHelper util = new AppDatabaseHelper(context);
		SQLiteDatabase listDb;
		try {
			listDb = util.getWritableDatabase();
		} catch (SQLiteException e) {
			util.close();
			return;
		}
		listDb.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = listDb.query("registered_app", new String[] {"_id", "local_index"},
					"local_index = ?", new String[] {String.valueOf(inIndex)}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				String itemID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				cursor.getInt(cursor.getColumnIndexOrThrow("local_index"));
				ContentValues contentValues = new ContentValues();
				contentValues.put("visible_type", 1);
				listDb.update("registered_app", contentValues, "_id=?", new String[]{itemID});
			}else{
				ContentValues contentValues = new ContentValues();
				contentValues.put("visible_type", 1);
				contentValues.put("local_index", itemIndex);
				listDb.insert("registered_app", null, contentValues);
			}
			final SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("edgelauncher_db_updated_flag", true);
			editor.apply();

		} catch (Throwable t) {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				listDb.endTransaction();
			}
			throw t;
		}
		try {
			if (cursor != null) {
				cursor.close();
			}
			listDb.setTransactionSuccessful();
		} finally {
			listDb.endTransaction();
		}
		util.close();
}

	/**
	 * Same pattern as saveBgColor, storing needRelaunchTile as 1 or 0.
	 */
	private void saveNeedRelaunchTile(int inIndex, boolean inNeed){
		AppDatabaseHelper util = new AppDatabaseHelper(context);
		SQLiteDatabase listDb;
		try {
			listDb = util.getWritableDatabase();
		} catch (SQLiteException e) {
			util.close();
			return;
		}

		listDb.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = listDb.query("registered_app", new String[] {"_id", "local_index"},
					"local_index = ?", new String[] {String.valueOf(inIndex)}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getCount();
				String itemID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				cursor.getInt(cursor.getColumnIndexOrThrow("local_index"));
				ContentValues contentValues = new ContentValues();
				contentValues.put("needRelaunchTile", (inNeed ? 1 : 0));
				listDb.update("registered_app", contentValues, "_id=?", new String[]{itemID});
			}else{
				ContentValues contentValues = new ContentValues();
				contentValues.put("needRelaunchTile", (inNeed ? 1 : 0));
				contentValues.put("local_index", itemIndex);
				listDb.insert("registered_app", null, contentValues);
			}
			final SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("edgelauncher_db_updated_flag", true);
			editor.apply();

		} catch (Throwable t) {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				listDb.endTransaction();
			}
			throw t;
		}
		try {
			if (cursor != null) {
				cursor.close();
			}
			listDb.setTransactionSuccessful();
		} finally {
			listDb.endTransaction();
		}
		util.close();
	}

	/**
	 * Deletes every registered_app row whose local_index equals inIndex, inside a transaction that
	 * rolls back on a throwable.
	 */
	private void resetSlot(int inIndex){
		AppDatabaseHelper util = new AppDatabaseHelper(context);
		SQLiteDatabase listDb;
		try {
			listDb = util.getWritableDatabase();
		} catch (SQLiteException e) {
			util.close();
			return;
		}
		listDb.beginTransaction();
		Cursor cursor = null;
		try {
			// All columns are fetched only to test whether any row exists; the delete then removes
			// every match, not just the first.
			cursor = listDb.query("registered_app", null,
					"local_index = ?", new String[] {String.valueOf(inIndex)}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				listDb.delete("registered_app", "local_index = ?", new String[]{String.valueOf(inIndex)});
			}
			// The flag is raised even when no row matched and nothing was deleted.
			final SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("edgelauncher_db_updated_flag", true);
			editor.apply();

		} catch (Throwable t) {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				listDb.endTransaction();
			}
			throw t;
		}
		try {
			if (cursor != null) {
				cursor.close();
			}
			listDb.setTransactionSuccessful();
		} finally {
			listDb.endTransaction();
		}
		util.close();
	}

	/**
	 * Asks NotificationService to start the tile again with page and touch index both set to -2,
	 * then ends this activity. Callers that return right after calling this rely on that finish().
	 * Only the first call in this instance has any effect.
	 */
	private void restartTile(){
		// Cancelling a dialog also dismisses it, so both the cancel and dismiss listeners call in
		// here; only the first call starts the service.
		if (tileRestartRequested) {
			return;
		}
		tileRestartRequested = true;
		Intent intent = new Intent(getApplicationContext(), NotificationService.class);
		intent.setAction("start_tile");
		intent.putExtra("mode", 0);
		intent.putExtra("launcher_page", -2);
		intent.putExtra("touch_index", -2);
		startService(intent);
		finish();
	}

    /**
     * Handles a tap on a menu entry. Entries that reach the final finish() launch another screen,
     * or do nothing, and end this activity. Hide and reset write to the database, then restart the
     * tile and return. The colour, checkbox and long-press entries open a second dialog and return
     * without finishing, leaving the restart to that dialog's close listeners.
     */
    public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {


			getResources();
			final MenuItem2 action;

			// An out-of-range position gives a null action with type -1, which the default case
			// ignores.
			if (menuItems != null && which < menuItems.size()) {
                final MenuItem2 menuItem = menuItems.get(which);
				action = menuItem;
			} else {
				action = null;
			}

  			dismissDialogSafely();

			final Intent launchIntent;
			final int actionType = action != null ? action.actionType : -1;
			Class cls;

			// Dispatch goes by actionType, not position. For example, position 1 is
			// APPLICATIONS_MULTI when isRegistered is 0, but SHORTCUTS otherwise.
			switch (actionType) {
				// The application pickers get the page, tile count and registration state as well
				// as the slot index.
				case MenuItem2.APPLICATIONS:
					launchIntent = new Intent(Intent.ACTION_MAIN);
					cls = ApplicationDialogActivity.class;
					launchIntent.setClass(context, cls);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.putExtra("index", itemIndex);
					launchIntent.putExtra("isFromTile", true);
					launchIntent.putExtra("current_page", currentPage);
					launchIntent.putExtra("tile_count_size", tileCountSize);
					launchIntent.putExtra("is_registered", isRegistered);
					// A missing or refused activity gives a short toast and still finishes; the
					// toast call itself is guarded.
					try {
						startActivity(launchIntent);
					} catch (ActivityNotFoundException ex) {
						try {
							Toast.makeText(context, "ActivityNotFound", Toast.LENGTH_SHORT).show();
						} catch(Throwable t) {
						}
						break;
					} catch (SecurityException ex) {
						try {
							Toast.makeText(context, "SecurityException", Toast.LENGTH_SHORT).show();
						} catch(Throwable t) {
						}
						break;
					}
					break;
				case MenuItem2.APPLICATIONS_MULTI:
					launchIntent = new Intent(Intent.ACTION_MAIN);
					cls = ApplicationMultiDialogActivity.class;
					launchIntent.setClass(context, cls);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.putExtra("index", itemIndex);
					launchIntent.putExtra("isFromTile", true);
					launchIntent.putExtra("current_page", currentPage);
					launchIntent.putExtra("tile_count_size", tileCountSize);
					launchIntent.putExtra("is_registered", isRegistered);
					try {
						startActivity(launchIntent);
					} catch (ActivityNotFoundException ex) {
						try {
							Toast.makeText(context, "ActivityNotFound", Toast.LENGTH_SHORT).show();
						} catch(Throwable t) {
						}
						break;
					} catch (SecurityException ex) {
						try {
							Toast.makeText(context, "SecurityException", Toast.LENGTH_SHORT).show();
						} catch(Throwable t) {
						}
						break;
					}
					break;
				// These launches have no catch, so a failed startActivity throws out of the
				// listener.
				case MenuItem2.SHORTCUTS:
					launchIntent = new Intent(Intent.ACTION_MAIN);
					cls = ShortCutDialogActivity.class;
					launchIntent.setClass(context, cls);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.putExtra("index", itemIndex);
					launchIntent.putExtra("isFromTile", true);
					startActivity(launchIntent);
					break;
				case MenuItem2.APPWIDGETS:
					launchIntent = new Intent(Intent.ACTION_MAIN);
					cls = AppWidgetDialogActivity.class;
					launchIntent.setClass(context, cls);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.putExtra("index", itemIndex);
					launchIntent.putExtra("isFromTile", true);
					startActivity(launchIntent);
					break;
				case MenuItem2.A_CONFIG:
					launchIntent = new Intent(Intent.ACTION_MAIN);
					cls = AddActionDialogActivity.class;
					launchIntent.setClass(context, cls);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.putExtra("index", itemIndex);
					launchIntent.putExtra("isFromTile", true);
					startActivity(launchIntent);
					break;
				// Marks the slot hidden, shows a toast, then restarts the tile, which finishes the
				// activity.
				case MenuItem2.HIDE:
					hideSlot(itemIndex);
					try {
						Toast.makeText(context, context.getString(R.string.sidelaucher_slot_hiden), Toast.LENGTH_SHORT).show();
					} catch(Throwable t) {
					}
					restartTile();
					return;
				// Deletes the slot's rows, shows a toast, then restarts the tile.
				case MenuItem2.RESET:
					resetSlot(itemIndex);
					try {
						Toast.makeText(context, context.getString(R.string.sidelaucher_slot_reset), Toast.LENGTH_SHORT).show();
					} catch(Throwable t) {
					}
					restartTile();
					return;
				// Opens the system app details screen for packageName; with no package name, it
				// only finishes.
				case MenuItem2.APP_INFO:
					if (packageName != null) {
						launchIntent = new Intent();
						launchIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						launchIntent.setData(Uri.fromParts("package", packageName, null));
						startActivity(launchIntent);
					}
					break;
				case MenuItem2.CHANGE_ICON:
					launchIntent = new Intent(Intent.ACTION_MAIN);
					cls = IconChangeDialogActivity.class;
					launchIntent.setClass(context, cls);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.putExtra("index", itemIndex);
					startActivity(launchIntent);
					break;
				case MenuItem2.CHANGE_TITLE:
					launchIntent = new Intent(Intent.ACTION_MAIN);
					cls = TitleChangeDialogActivity.class;
					launchIntent.setClass(context, cls);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.putExtra("index", itemIndex);
					startActivity(launchIntent);
					break;
				// Opens a colour picker that starts from bgColor; the activity stays open until
				// the picker reports back.
				case MenuItem2.CHANGE_BG:
					final int lastColor = bgColor;
					// Closes any picker still held from an earlier tap, so only one is live.
					if(colorDialog != null){
						if(colorDialog.getDialog() != null){
							colorDialog.getDialog().dismiss();
						}
						colorDialog = null;
					}
					colorDialog = new ColorPickerDialog(context, lastColor, 0,
							getString(R.string.edgelauncher_change_bgcolor_title), true,
							new ColorPickerDialog.ColorPickerListener() {
								@Override
								public void onOk(ColorPickerDialog sender, int resultColor) {
									// Saves only when the callback comes from the picker currently
									// held. If onPause has already cleared colorDialog, nothing is
									// saved, but the tile is still restarted.
									if ((sender != null) && sender.equals(colorDialog)) {
										if (colorDialog != null) {
											if(colorDialog.getDialog() != null){
												colorDialog.getDialog().dismiss();
											}
											colorDialog = null;
											saveBgColor(itemIndex, resultColor);
										}
									}
									restartTile();
								}

								@Override
								public void onCancel(ColorPickerDialog sender) {
									if ((sender != null) && sender.equals(colorDialog)) {
										if (colorDialog != null) {
											if(colorDialog.getDialog() != null){
												colorDialog.getDialog().dismiss();
											}
											colorDialog = null;
										}
									}
									restartTile();
								}
							});
					colorDialog.show();
					return;
				// Shows a checkbox dialog for the slot's confirmation setting, pre-checked when
				// needConfirmation was 1.
				case MenuItem2.NEED_CONFIRMATION:
					if(confirmDialog != null){
						confirmDialog.dismiss();
						confirmDialog = null;
					}
					AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
					builder2.setTitle(R.string.change_confirmation_type);
					final CheckBox checkBox = new CheckBox(context);
					checkBox.setText(R.string.change_confirmation_type_title);
					checkBox.setChecked(menuTypeUnused == 1);
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Each toggle is written to the database at once, so the close button
							// only closes the dialog.
							saveNeedConfirmation(itemIndex, isChecked);
						}
					});
					builder2.setView(checkBox);
					builder2.setPositiveButton(R.string.edgelauncher_app_current_tasks_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Cancel also leads to the dismiss listener; the guard in restartTile keeps
					// the restart to one.
					builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dismissDialogSafely();
							restartTile();
						}
					});

					confirmDialog = builder2.create();
					// Every way of closing this dialog, including the close button and onPause,
					// restarts the tile and finishes.
					confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dismissDialogSafely();
							restartTile();
						}
					});
					confirmDialog.show();
					return;
				// Same flow as NEED_CONFIRMATION, but for needRelaunchTile, with an icon instead
				// of a title.
				case MenuItem2.NEED_RELAUNCH_TILE:
					if(confirmDialog != null){
						confirmDialog.dismiss();
						confirmDialog = null;
					}
					AlertDialog.Builder builder3 = new AlertDialog.Builder(context);
					builder3.setIcon(R.drawable._lan_ic_menu_back );
					CheckBox checkBox2 = new CheckBox(context);
					checkBox2.setText(R.string.edgelauncher_change_relaunch_tile);
					checkBox2.setChecked(needRelaunchTile == 1);
					checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							saveNeedRelaunchTile(itemIndex, isChecked);
						}
					});
					builder3.setView(checkBox2);
					builder3.setPositiveButton(R.string.edgelauncher_app_current_tasks_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dismissDialogSafely();
							restartTile();
						}
					});
					confirmDialog = builder3.create();
					confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dismissDialogSafely();
							restartTile();
						}
					});
					confirmDialog.show();
					return;
				// Opens SettingsActivity with start_type 2, then finishes.
				case MenuItem2.SETTINGS:
					launchIntent = new Intent(Intent.ACTION_MAIN);
					launchIntent.setClass(context, SettingsActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.putExtra("start_type", 2);
					startActivity(launchIntent);
					break;
				// Asks before turning off long-press for tiles. OK stores the preference, and
				// either button closes the dialog, which restarts the tile through the dismiss
				// listener.
				case MenuItem2.DISABLE_LONGPRESS:
					if(confirmDialog != null){
						confirmDialog.dismiss();
						confirmDialog = null;
					}
					AlertDialog.Builder builder4 = new AlertDialog.Builder(context);
					builder4.setMessage(R.string.edgelauncher_launcher_tile_disable_longpress_summary);
					builder4.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							disableLongPress();
						}
					});
					builder4.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder4.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dismissDialogSafely();
							restartTile();
						}
					});
					confirmDialog = builder4.create();
					confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dismissDialogSafely();
							restartTile();
						}
					});
					confirmDialog.show();
					return;
				// Unknown types, including -1 for an out-of-range tap, return without finishing or
				// restarting the tile.
				default:
					return;
			}
			finish();
		}
	};

	/**
	 * Sets the edgelauncher_launcher_tile_disable_longpress preference in the shared launcher
	 * preference file; it does not touch the database flag.
	 */
	void disableLongPress(){
		SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("edgelauncher_launcher_tile_disable_longpress", true);
		editor.apply();
	}


	/**
     * 安全にダイアログを閉じる
     */
    private void dismissDialogSafely() {
        // Exceptions from the managed-dialog call are swallowed, so callers can use it whatever
        // state the dialogs are in.
        try {
            dismissDialog(baseCode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds and shows the menu from a new MenuAdapter, which appends its entries to menuItems. A
     * tap goes to clickListener, back goes to cancelListener, and the Cancel button closes the
     * menu and restarts the tile.
     */
    void showMenuDialog() {
        adapter = new MenuAdapter(context);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edgelauncher_menu_item_setting_item));
        builder.setAdapter(adapter, clickListener);
        menuDialog = builder.create();
        menuDialog.setOnCancelListener(cancelListener);
        menuDialog.setOnDismissListener(dismissListener);
        menuDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
				restartTile();
			}
		});
        menuDialog.show();

    }

    /**
     * One menu entry: a resolved title, an optional icon, and the action code that clickListener
     * switches on.
     */
    public class MenuItem2 {
        public final CharSequence title;
        public final Drawable icon;
		public final int actionType;

		/**
		 * Action codes are fixed values and do not depend on where an entry sits in the list.
		 */
		public final static int APPLICATIONS = 0;
		public final static int SHORTCUTS = 2;
		public final static int APPWIDGETS = 3;
		public final static int A_CONFIG = 4;
		public final static int HIDE = 5;
		public final static int RESET = 6;
		public final static int APPLICATIONS_MULTI = 1;
		public final static int APP_INFO = 7;
		public final static int CHANGE_ICON = 8;
		public final static int CHANGE_TITLE = 9;
		public final static int CHANGE_BG = 10;
		public final static int NEED_CONFIRMATION = 11;
		public final static int NEED_RELAUNCH_TILE = 12;
		public final static int SETTINGS = 13;
		public final static int DISABLE_LONGPRESS = 14;

		public MenuItem2(Resources res, int aTitleId, int aIconId, int actionType) {
            this.title = res.getString(aTitleId);
			// An icon id of -1 means no icon.
			this.icon = aIconId != -1 ? ResourcesCompat.getDrawable(res, aIconId, null) : null;
            this.actionType = actionType;
        }
    }

    /**
     * Adapter over the activity's menuItems list. Which entries appear depends on the fields read
     * in onCreate, so it must be built after onCreate has run.
     */
    public class MenuAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
        public MenuAdapter(Context aContext) {
        	inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Resources res = aContext.getResources();
			menuItems.add(new MenuItem2(res, R.string.edgelauncher_group_applications, R.drawable._lan_ic_launcher_application, MenuItem2.APPLICATIONS));
			// Example: with isRegistered 0, hasIntent true, a package name, itemType 0 and
			// cannotConfirm false, the menu holds 15 entries. With isRegistered not 0 and
			// hasIntent false, it holds 6.
			if(isRegistered == 0){
	            menuItems.add(new MenuItem2(res, R.string.edgelauncher_group_applications_multi, R.drawable._lan_ic_launcher_application, MenuItem2.APPLICATIONS_MULTI));
			}
			menuItems.add(new MenuItem2(res, R.string.edgelauncher_group_shortcuts,    R.drawable._lan_ic_launcher_shortcut,    MenuItem2.SHORTCUTS));
			menuItems.add(new MenuItem2(res, R.string.edgelauncher_group_widgets,      R.drawable._lan_ic_launcher_appwidget,   MenuItem2.APPWIDGETS));
			menuItems.add(new MenuItem2(res, R.string.edgelauncher_group_actions,      R.drawable._lan_ic_add_action,  	    MenuItem2.A_CONFIG));
			menuItems.add(new MenuItem2(res, R.string.app_name_hide,      R.drawable._lan_ic_hide_white,  		    MenuItem2.HIDE));

			// These per-item entries appear only when the "hasIntent" extra is true.
			if (hasIntent) {
				// アプリ共通の設定 //
				menuItems.add(new MenuItem2(res, R.string.app_name_reset,      R.drawable._lan_ic_menu_revert,  	MenuItem2.RESET));
				if (packageName != null) {
					menuItems.add(new MenuItem2(res, R.string.app_name_appinfo,  R.drawable._lan_ic_menu_info,  MenuItem2.APP_INFO));
				}
				// An itemType of 1 leaves out the change-icon entry.
				if (itemType != 1) {
					menuItems.add(new MenuItem2(res, R.string.app_name_change_icon,  R.drawable._lan_ic_menu_crop,  MenuItem2.CHANGE_ICON));
				}
				menuItems.add(new MenuItem2(res, R.string.app_name_change_title,  R.drawable._lan_ic_menu_edit,         MenuItem2.CHANGE_TITLE));
				menuItems.add(new MenuItem2(res, R.string.edgelauncher_change_bgcolor_title,  R.drawable._lan_yellowstar,     MenuItem2.CHANGE_BG));
				menuItems.add(new MenuItem2(res, R.string.edgelauncher_change_relaunch_tile,  R.drawable._lan_ic_menu_back,     MenuItem2.NEED_RELAUNCH_TILE));
				if (!cannotConfirm) {
					menuItems.add(new MenuItem2(res, R.string.change_confirmation_type,  R.drawable._lan_ic_menu_help,     MenuItem2.NEED_CONFIRMATION));
				}
			}
			menuItems.add(new MenuItem2(res, R.string.app_name_goto_settings,  R.drawable._lan_ic_menu_settings,  MenuItem2.SETTINGS));
			// Added after SETTINGS so the long-press entry is always last when present.
			if (hasIntent) {
				// アプリ共通の設定 //
				menuItems.add(new MenuItem2(res, R.string.edgelauncher_launcher_tile_disable_longpress_summary,  R.drawable._lan_colorpicker_target,  MenuItem2.DISABLE_LONGPRESS));
			}
        }

        public int getCount() {
            return menuItems.size();
        }

        public Object getItem(int position) {
            return menuItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row is a single TextView that shows the title with the icon on its left.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final MenuItem2 item = (MenuItem2) getItem(position);

            TextView text;
            if (convertView == null) {
            	// The root of add_list_item is cast to TextView, so that layout's root must be a
            	// TextView.
            	convertView = inflater.inflate(R.layout.add_list_item, parent, false);
                text = (TextView) convertView;
            } else {
                text = (TextView) convertView;
            }
            text.setTag(item);
            text.setText(item.title);
            // Recycled rows keep their old colour, so every branch sets one; two entries get their
            // own fixed colours and the rest are dark grey.
            if(item.actionType == MenuItem2.NEED_CONFIRMATION) {
            	text.setTextColor(Color.argb(0xFF, 0x00, 0x64, 0x64));
            }else if(item.actionType == MenuItem2.SETTINGS) {
            	text.setTextColor(Color.argb(0xFF, 0x00, 0x64, 0x00));
            }else{
            	text.setTextColor(Color.DKGRAY);
            }
            text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            return convertView;
        }
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Every database, preference and dialog call in this class uses this reference.
		context = this;

		Intent intent = getIntent();
		// The result of getExtras() is used without a null check, so the activity must be started
		// with extras; missing keys fall back to the defaults given here.
		itemIndex = intent.getExtras().getInt("index", -1);
		packageName = intent.getExtras().getString("packageName");
		hasIntent = intent.getExtras().getBoolean("hasIntent");
		bgColor = intent.getExtras().getInt("bg_color", 0);
		itemType = intent.getExtras().getInt("item_type", 0);
		needRelaunchTile = intent.getExtras().getInt("needRelaunchTile", 0);
		menuTypeUnused = intent.getExtras().getInt("needConfirmation", 0);
		cannotConfirm = intent.getExtras().getBoolean("cannot_confirm", false);
		currentPage = intent.getExtras().getInt("current_page", -1);
		tileCountSize = intent.getExtras().getInt("tile_count_size", -1);
		isRegistered = intent.getExtras().getInt("is_registered", -1);
		// Broadcasts a stop request under this action name before the menu appears.
		sendBroadcast(new Intent("AppWidgetSheetActivity.STOP_ACTIVITY"));


		handler = new Handler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Closes every open dialog and finishes on any pause, including when a launched sub-activity
	 * comes to the front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(colorDialog != null){
			if(colorDialog.getDialog() != null){
				colorDialog.getDialog().dismiss();
			}
			colorDialog = null;
		}
		if(menuDialog != null){
			menuDialog.dismiss();
			menuDialog = null;
		}
		// Dismissing a checkbox or long-press dialog here fires its dismiss listener, which
		// restarts the tile.
		if(confirmDialog != null){
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showMenuDialog();
	}
}
