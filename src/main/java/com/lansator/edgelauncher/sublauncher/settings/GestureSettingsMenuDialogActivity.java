/*
 * Shows a list dialog of gesture actions, stores the chosen one as a row in the registered_app
 * table under the slot index passed in the starting Intent, and then finishes. onCreate reads the
 * slot index and flags and checks the database, onResume shows the managed menu dialog, and
 * mOnMainClick dispatches on the chosen item's actionTag. Some choices write a NotificationService
 * Intent URI straight to the database; others first ask for a page or delay in a follow-up dialog,
 * or open a picker activity for the same index. Every write also raises a shared preference flag
 * so other readers know the table changed.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Bundle;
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
import com.lansator.edgelauncher.sublauncher.sidelauncher.AddActionDialogActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.AppWidgetDialogActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.ApplicationDialogActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.ShortCutDialogActivity;

import java.util.ArrayList;

public class GestureSettingsMenuDialogActivity extends Activity {

    /**
     * Value of local_index for the database row this screen edits; it comes from the "index" extra
     * and stays -1 when that extra is absent.
     */
    private int localIndex = -1;
    /**
     * Chosen from the "igniation_bar" extra in onCreate; it swaps the close-tile item for the
     * launcher-tile item and adds the hide and temporary-shift items, so it must be set before the
     * adapter is built.
     */
    private boolean isIgnitionBar = false;

    /**
     * Filled by MainMenuAddAdapter and read by mOnMainClick, so a click position maps straight to
     * the ListItem shown at that row.
     */
    private final ArrayList<ListItem> items = new ArrayList<ListItem>();
    /**
     * Holds the row picked in whichever single-choice dialog is open, either launcher page or hide
     * delay; each flow resets it to 0 before it builds its dialog.
     */
    private int selectedChoice = 0;
    private final int defaultIndex = 1;
    /**
     * Holds only the confirmation-type dialog, so onPause and a repeat click can dismiss it.
     */
    private AlertDialog currentDialog = null;
    /**
     * When true the change-confirmation item is left out of the menu; onCreate also sets it when
     * no row exists yet for localIndex.
     */
    private boolean cannotConfirm = false;
    /**
     * needConfirmation value read from the database in onCreate; a value of 1 starts the checkbox
     * as checked.
     */
    private int confirmationType = 0;
    /**
     * Set to this activity in onCreate; the dialogs and database helpers use it, so none of them
     * may run before onCreate.
     */
    private Context context;

    /*
     * Data for one item in the menu list.
     */
    public class ListItem {
        public final CharSequence text;
        public final Drawable image;
        public final int actionTag;

        /**
         * tres and atag are required, while an ires of -1 means the row shows no icon and image
         * stays null.
         */
        public ListItem(Resources res, int tres, int ires, int atag) {
            text = res.getString(tres);
            if (ires != -1) {
                image = ResourcesCompat.getDrawable(res, ires, null);
            } else {
                image = null;
            }
            actionTag = atag;
        }
    }

    /**
     * Backs the menu dialog's list and builds the item set from isIgnitionBar and cannotConfirm at
     * construction time, so both flags have to be final before createMenuDialog runs.
     */
    public class MainMenuAddAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        /**
         * actionTag values that mOnMainClick switches on; they identify an action and are not list
         * positions, because the shown order depends on the flags.
         */
        public static final int ITEM_NOACTION = 0;
        public static final int ITEM_CLOSE_TILE = 1;
        public static final int ITEM_LAUNCHER_TILE = 2;
        public static final int ITEM_APPLICATION = 3;
        public static final int ITEM_SHORTCUT = 4;
        public static final int ITEM_WIDGET = 5;
        public static final int ITEM_ACTION = 6;
        public static final int ITEM_PREVIOUS_APP = 7;
        public static final int ITEM_HIDE_BAR = 8;
        public static final int ITEM_TEMP_SHIFT_BAR_POSITION = 9;
        public static final int ITEM_CHANGE_CONFIRMATION = 10;

        /**
         * Appends to the activity's shared items list instead of a private one. With isIgnitionBar
         * false and cannotConfirm false, for example, the rows are no action, close tile,
         * applications, shortcuts, widgets, actions, previous app and change confirmation, which
         * is eight in all.
         */
        public MainMenuAddAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

            Resources res = context.getResources();

            items.add(new ListItem(res, R.string.edgelauncher_gesture_settings_no_action, R.drawable._lan_btn_code_lock_touched, ITEM_NOACTION));

            // The launcher-tile and close-tile items exclude each other, so the list holds exactly
            // one of them.
            if (isIgnitionBar == true) {
                items.add(new ListItem(res, R.string.edgelauncher_gesture_settings_launcher_tile, R.drawable._lan_ic_appwidget_sheet, ITEM_LAUNCHER_TILE));
            }

            if (isIgnitionBar == false) {
                items.add(new ListItem(res, R.string.edgelauncher_gesture_settings_close_tile, R.drawable._lan_ic_hide_white, ITEM_CLOSE_TILE));
            }

            items.add(new ListItem(res, R.string.edgelauncher_group_applications, R.drawable._lan_ic_launcher_application, ITEM_APPLICATION));
            items.add(new ListItem(res, R.string.edgelauncher_group_shortcuts, R.drawable._lan_ic_launcher_shortcut, ITEM_SHORTCUT));
            items.add(new ListItem(res, R.string.edgelauncher_group_widgets, R.drawable._lan_ic_launcher_appwidget, ITEM_WIDGET));
            items.add(new ListItem(res, R.string.edgelauncher_group_actions, R.drawable._lan_ic_add_action, ITEM_ACTION));

            items.add(new ListItem(res, R.string.edgelauncher_gesture_settings_previous_app, R.drawable._lan_ic_menu_revert, ITEM_PREVIOUS_APP));

            if (isIgnitionBar) {
                items.add(new ListItem(res, R.string.edgelauncher_gesture_settings_hide_ignitionbar, R.drawable._lan_ic_menu_ignition_hide, ITEM_HIDE_BAR));
            }

            if (isIgnitionBar) {
                items.add(new ListItem(res, R.string.edgelauncher_ignition_bar_settings_temp_shift_bar_position, R.drawable._lan_ic_tempshift_bar, ITEM_TEMP_SHIFT_BAR_POSITION));
            }

            // Only offered when a row already exists for localIndex and the caller did not pass
            // cannot_confirm.
            if (cannotConfirm == false) {
                items.add(new ListItem(res, R.string.change_confirmation_type, R.drawable._lan_ic_menu_help, ITEM_CHANGE_CONFIRMATION));
            }
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, since the list has no stable keys of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem) getItem(position);
            View view;

            if (convertView == null)
                view = inflater.inflate(R.layout.add_list_item, parent, false);
            else
                view = convertView;

            TextView textView = (TextView) view;
            // The tag lets code that only holds the view get back to its ListItem.
            textView.setTag(item);
            textView.setText(item.text);
            // The change-confirmation row gets its own teal colour and every other row is dark
            // gray, which sets the settings entry apart from the actions.
            if (item.actionTag == ITEM_CHANGE_CONFIRMATION) {
                textView.setTextColor(Color.argb(255, 0, 100, 100));
            } else {
                textView.setTextColor(Color.DKGRAY);
            }
            // A null image leaves the row with no left drawable.
            textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);

            return view;
        }
    }

    /**
     * Back key or outside touch on the menu closes the whole activity without setting a result.
     */
    public DialogInterface.OnCancelListener mOnMainCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissMenuDialog();
            finish();
        }
    };

    public DialogInterface.OnDismissListener mOnMainDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    private MainMenuAddAdapter adapter;
    /**
     * Runs when a menu row is tapped. It maps the position to a ListItem, dismisses the managed
     * menu and then handles its actionTag. Direct actions register and finish with RESULT_OK; the
     * page and delay choices open a second dialog; applications, shortcuts, widgets and actions
     * hand localIndex to a picker activity.
     */
    public DialogInterface.OnClickListener mOnMainClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getResources();

            ListItem item = null;
            // A position past the end of the list leaves item null, so tag stays -1, no case
            // matches and nothing else happens.
            if ((items != null) && (which < items.size())) {
                item = items.get(which);
            }

            // The menu is closed before acting, so the follow-up dialogs below never open on top
            // of it.
            dismissMenuDialog();

            {
                Intent intent = null;
                int rid = -1;

                int tag = -1;
                if (item != null) {
                    tag = item.actionTag;
                }

                switch (tag) {
                    // Choosing no action deletes the slot's row instead of storing an empty
                    // action.
                    case MainMenuAddAdapter.ITEM_NOACTION:
                        unregisterItem(localIndex);
                        setResult(RESULT_OK, null);
                        finish();
                        break;

                    case MainMenuAddAdapter.ITEM_CLOSE_TILE:
                        intent = new Intent(getApplicationContext(), NotificationService.class);

                        intent.setAction("close_tile");
                        rid = R.string.edgelauncher_gesture_settings_close_tile;

                        // itemType -1 is passed for every action stored directly from this screen.
                        registerItem(intent, getString(rid), -1);
                        setResult(RESULT_OK, null);
                        finish();
                        break;

                    case MainMenuAddAdapter.ITEM_LAUNCHER_TILE:
                        SharedPreferences mP;
                        // Page count is kept as a string preference, so it is parsed here; a
                        // non-numeric value would throw NumberFormatException.
                        mP = getApplicationContext().getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
                        String preference = "edgelauncher_max_page_count";

                        // With the default "2" max_page is 1, and a stored "1" or smaller gives 0,
                        // which skips the page dialog.
                        int max_page = Integer.parseInt(mP.getString(preference, "2")) - 1;
                        if (max_page < 0) {
                            max_page = 0;
                        }

                        // The page choice is only offered when the launcher is not set to always
                        // open on its first page and there is more than one page.
                        if (mP.getBoolean("edgelauncher_start_page_first", false) == false) {
                            if (max_page > 0) {
                                // Row 0 means no particular page and rows 1 onward are page
                                // numbers shown from 1. With a stored count of "3", max_page is 2
                                // and the rows are not care, 1, 2 and 3.
                                String ary[] = new String[max_page + 2];

                                ary[0] = getString(R.string.edgelauncher_gesture_settings_launcher_tile_start_page_not_care);
                                for (int i = 1; i < ary.length; i++) {
                                    ary[i] = String.valueOf(i);
                                }

                                selectedChoice = 0;

                                AlertDialog.Builder dlg =
                                        new AlertDialog.Builder(context)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(getString(R.string.edgelauncher_gesture_settings_launcher_tile_start_page_dialog))
                                                .setSingleChoiceItems(ary, selectedChoice, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        selectedChoice = which;
                                                    }
                                                })
                                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
                                                        intent.setAction("start_tile");

                                                        // Converts the shown row to a zero-based page, so
                                                        // row 0 gives -1 (no page), and row 2 gives page 1
                                                        // with the label suffix " Page2".
                                                        int page = selectedChoice - 1;

                                                        intent.putExtra("launcher_page", page);

                                                        String addstr = "";
                                                        if (selectedChoice > 0) {
                                                            addstr = " Page" + String.valueOf(selectedChoice);
                                                        }

                                                        registerItem(intent, getString(R.string.edgelauncher_gesture_settings_launcher_tile) + addstr, -1);

                                                        setResult(RESULT_OK, null);
                                                        finish();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                });

                                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                }).show();

                                // Exits the switch once the dialog is shown, so the plain
                                // start_tile registration below runs only when the page dialog was
                                // skipped.
                                break;
                            }
                        }

                        {
                            // Fallback when no page can be chosen: page -1 and the label without a
                            // page suffix.
                            intent = new Intent(getApplicationContext(), NotificationService.class);
                            intent.setAction("start_tile");
                            intent.putExtra("launcher_page", -1);
                            rid = R.string.edgelauncher_gesture_settings_launcher_tile;

                            registerItem(intent, getString(rid), -1);
                            setResult(RESULT_OK, null);
                            finish();
                        }
                        break;

                    case MainMenuAddAdapter.ITEM_APPLICATION:
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClass(getApplicationContext(), ApplicationDialogActivity.class);
                        // Unlike the shortcut, widget and action pickers, this one is started
                        // without FLAG_ACTIVITY_NEW_TASK and is the only start here wrapped
                        // against ActivityNotFoundException and SecurityException, which are shown
                        // as a short toast.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        // Passes the slot index to the picker, and onPause then finishes this
                        // activity as the picker comes to the front.
                        intent.putExtra("index", localIndex);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            try {
                                Toast.makeText(context.getApplicationContext(),
                                        "ActivityNotFound", Toast.LENGTH_SHORT).show();
                            } catch (Throwable t) {
                                // ignore
                            }
                        } catch (SecurityException sec) {
                            try {
                                Toast.makeText(context.getApplicationContext(),
                                        "SecurityException", Toast.LENGTH_SHORT).show();
                            } catch (Throwable t) {
                                // ignore
                            }
                        }
                        break;

                    case MainMenuAddAdapter.ITEM_SHORTCUT:
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClass(getApplicationContext(), ShortCutDialogActivity.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("index", localIndex);
                        // isFromTile false is passed to the shortcut and action pickers; the
                        // widget picker gets only the index.
                        intent.putExtra("isFromTile", false);
                        startActivity(intent);
                        break;

                    case MainMenuAddAdapter.ITEM_WIDGET:
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClass(getApplicationContext(), AppWidgetDialogActivity.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("index", localIndex);
                        startActivity(intent);
                        break;

                    case MainMenuAddAdapter.ITEM_ACTION:
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClass(getApplicationContext(), AddActionDialogActivity.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("index", localIndex);
                        intent.putExtra("isFromTile", false);
                        startActivity(intent);
                        break;

                    case MainMenuAddAdapter.ITEM_PREVIOUS_APP:
                        intent = new Intent(getApplicationContext(), NotificationService.class);

                        intent.setAction("previous_app");
                        rid = R.string.edgelauncher_gesture_settings_previous_app;

                        registerItem(intent, getString(rid), -1);
                        setResult(RESULT_OK, null);
                        finish();
                        break;

                    case MainMenuAddAdapter.ITEM_HIDE_BAR:
                        // Delays in seconds; entry 0 is used as the until-refresh choice, not as a
                        // zero-second label.
                        final int[] delays = new int[] {
                                0, 1, 2, 3, 5, 10, 15, 30, 60, 60 * 3, 60 * 6
                        };

                        String[] ary = new String[delays.length];

                        ary[0] = getString(R.string.edgelauncher_gesture_settings_hide_until_refresh);
                        // Builds labels from index 1 onward, e.g. delays[4] is 5, so that row
                        // reads "5" followed by the seconds suffix string.
                        for (int i = 1; i < ary.length; i++) {
                            ary[i] = String.valueOf(delays[i]) + getString(R.string.edgelauncher_gesture_settings_hide_dlg_title_second);
                        }

                        selectedChoice = 0;

                        AlertDialog.Builder dlg =
                                new AlertDialog.Builder(context)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(getString(R.string.edgelauncher_gesture_settings_hide_dlg_title))
                                        .setSingleChoiceItems(ary, selectedChoice, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                selectedChoice = which;
                                            }
                                        })
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(getApplicationContext(), NotificationService.class);
                                                intent.setAction("hide");
                                                // Seconds are turned into milliseconds, so row 4
                                                // stores 5000 and row 0 stores 0, and the stored
                                                // label repeats the row text after " : ".
                                                intent.putExtra("hide_seconds", delays[selectedChoice] * 1000);
                                                registerItem(intent, getString(R.string.edgelauncher_gesture_settings_hide_ignitionbar) + " : " + ary[selectedChoice], -1);
                                                setResult(RESULT_OK, null);
                                                try {
                                                    Toast.makeText(context.getApplicationContext(),
                                                            context.getString(R.string.edgelauncher_gesture_settings_hide_toast_message), Toast.LENGTH_SHORT).show();
                                                } catch (Throwable t) {
                                                    // ignore
                                                }
                                                finish();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });

                        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).show();

                        break;

                    case MainMenuAddAdapter.ITEM_TEMP_SHIFT_BAR_POSITION:
                        intent = new Intent(getApplicationContext(), NotificationService.class);
                        // bar_index is -1 when localIndex is below 1000 and 0 otherwise, so the
                        // slot number alone decides the extra.
                        intent.putExtra("bar_index", localIndex < 1000 ? -1 : 0);

                        intent.setAction("temp_shift_bar_position");
                        rid = R.string.edgelauncher_ignition_bar_settings_temp_shift_bar_position;

                        registerItem(intent, getString(rid), -1);
                        setResult(RESULT_OK, null);
                        finish();
                        break;

                    case MainMenuAddAdapter.ITEM_CHANGE_CONFIRMATION:
                        // Closes any earlier confirmation dialog so only one is open and tracked
                        // at a time.
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                            currentDialog = null;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.change_confirmation_type);

                        final CheckBox checkBox = new CheckBox(context);
                        checkBox.setText(R.string.change_confirmation_type_title);
                        // The checkbox starts checked only when the stored needConfirmation is
                        // exactly 1.
                        checkBox.setChecked(confirmationType == 1 ? true : false);
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Each toggle writes to the database at once; there is no separate
                                // save step and closing does not undo it.
                                setNeedConfirmation(localIndex, isChecked);
                            }
                        });
                        builder.setView(checkBox);

                        // The only button closes the dialog and ends the activity; cancel and
                        // dismiss also finish, so each way out ends the screen.
                        builder.setPositiveButton(R.string.edgelauncher_app_current_tasks_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });

                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });

                        // Built with create() instead of show() so the dismiss listener can be
                        // attached and the dialog kept in currentDialog before it appears.
                        currentDialog = builder.create();
                        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                        currentDialog.show();
                        break;
                }
            }
        }
    };

    /**
     * Closes the managed menu with id 1. dismissDialog throws if that id was never shown through
     * showDialog, and the exception is ignored, so calling this more than once does no harm.
     */
    private void dismissMenuDialog() {
        try {
            dismissDialog(1);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns the needConfirmation column of the first row whose local_index equals index. It
     * returns 0 when the database cannot be opened or no row matches.
     */
    private int queryNeedConfirmation(int index) {
        int returnValue = 0;

        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return returnValue;
        }

        db.beginTransaction();
        try {
            String str = String.valueOf(index);
            Cursor cursor = null;

            String vn[] = {"needConfirmation"};
            try {
                // The column list is null, so every column is fetched and needConfirmation is then
                // looked up by name; getColumnIndexOrThrow throws if that column is missing.
                cursor = db.query("registered_app", null, "local_index = ?", new String [] { str }, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int nConf = cursor.getInt(cursor.getColumnIndexOrThrow(vn[0]));

                    returnValue = nConf;
                }

            } finally {
                if (cursor != null) cursor.close();
            }

        } finally {
            db.endTransaction();
        }
        helper.close();

        return returnValue;
    }

    /**
     * True when at least one registered_app row has this local_index. A failure to open the
     * database reads as not registered, which onCreate turns into hiding the confirmation option.
     */
    private boolean isRegistered(int index) {
        boolean returnValue = false;

        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return returnValue;
        }

        db.beginTransaction();
        try {
            String str = String.valueOf(index);
            Cursor cursor = null;

            try {
                cursor = db.query("registered_app", null, "local_index = ?", new String [] { str }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        returnValue = true;
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        helper.close();

        return returnValue;
    }

    /**
     * Stores intent and label as the row for localIndex: it updates the existing row or inserts a
     * new one, then toasts and raises the updated flag. The index parameter is ignored in favour
     * of the field, and a null intent writes nothing.
     */
    private void registerItem(Intent intent, String str, int itemType) {
        int index = localIndex;
        if (intent == null) return;

        // Added before toUri so the stored URI itself carries the slot index back to whoever runs
        // it.
        intent.putExtra("db_register_index", index);

        // The intent is flattened with flags 0 and kept as text; action, component and extras all
        // end up in the string.
        String intentstr = intent.toUri(0);

        ContentValues values = new ContentValues();

        values.put("app_name", str);
        values.put("intent", intentstr);
        values.put("icon", (byte[])null);
        values.put("visible_type", 0);
        values.put("item_type", itemType);
        // Each new registration resets needConfirmation to 0, so a confirmation set earlier for
        // this slot is cleared when its action changes.
        values.put("needConfirmation", 0);
        values.put("needRelaunchTile", 0);
        values.put("local_index", index);

        AppDatabaseHelper helper = new AppDatabaseHelper(getApplicationContext());
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return;
        }

        String str2 = String.valueOf(index);
        Cursor cur = null;

        try {
            cur = db.query("registered_app", null, "local_index = ?", new String [] { str2 }, null, null, null);

            // Upserts by local_index; the query only checks whether a row exists, and the update
            // then rewrites every matching row.
            if (cur != null && cur.moveToFirst()) {
                db.update("registered_app", values, "local_index = ?", new String[] { str2 });
            } else {
                db.insert("registered_app", null, values);
            }

            try {
                Toast.makeText(context.getApplicationContext(),
                        String.format(context.getString(R.string.sidelaucher_item_registered), str), Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                // ignore
            }

            SharedPreferences sharedPreferences;
            SharedPreferences.Editor editor;
            sharedPreferences = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
            editor = sharedPreferences.edit();
            // Signals other readers of pref_file_launcher that registered_app changed; apply()
            // writes the flag in the background.
            editor.putBoolean("edgelauncher_db_updated_flag", true);
            editor.apply();

        } finally {
            if (cur != null) cur.close();
        }
        helper.close();
    }

    /**
     * Writes needConfirmation as 1 or 0 for the slot. It updates the first matching row by its _id
     * or, if none exists, inserts a row holding only needConfirmation and localIndex, and then
     * raises the updated flag inside a committed transaction.
     */
    private void setNeedConfirmation(int index, boolean confirmation) {
        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return;
        }

        db.beginTransaction();
        try {
            String str = String.valueOf(index);
            Cursor cursor = null;

            String vn[] = {"_id", "local_index"};
            try {
                cursor = db.query("registered_app", vn, "local_index = ?", new String [] { str }, null, null, null);

                // Only the _id of the first matching row is used, so with duplicate local_index
                // rows only that one row is updated.
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.getCount();
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(vn[0]));
                    cursor.getInt(cursor.getColumnIndexOrThrow(vn[1]));

                    int nConf = confirmation ? 1 : 0;

                    ContentValues values = new ContentValues();
                    values.put("needConfirmation", nConf);

                    db.update("registered_app", values, "_id=?", new String[] { id });

                } else {
                    // Reached only when no row exists; the new row leaves the label, intent and
                    // other columns unset.
                    int nConf = confirmation ? 1 : 0;

                    ContentValues values = new ContentValues();
                    values.put("needConfirmation", nConf);
                    values.put("local_index", localIndex);

                    db.insert("registered_app", null, values);
                }

                SharedPreferences sharedPreferences;
                SharedPreferences.Editor editor;
                sharedPreferences = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
                editor = sharedPreferences.edit();
                editor.putBoolean("edgelauncher_db_updated_flag", true);
                editor.apply();

            } finally {
                if (cursor != null) cursor.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        helper.close();
    }

    /**
     * Deletes every row for the slot inside a committed transaction. The updated flag is raised
     * even when no row existed, so an empty slot still reports a change.
     */
    private void unregisterItem(int index) {
        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return;
        }

        db.beginTransaction();
        try {
            String str = String.valueOf(index);
            Cursor cursor = null;

            try {
                cursor = db.query("registered_app", null, "local_index = ?", new String [] { str }, null, null, null);

                // The existence check only skips the delete; a delete with no matching rows would
                // also change nothing.
                if (cursor != null && cursor.moveToFirst()) {
                    db.delete("registered_app", "local_index = ?", new String [] { str });
                }

                SharedPreferences sharedPreferences;
                SharedPreferences.Editor editor;
                sharedPreferences = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
                editor = sharedPreferences.edit();
                editor.putBoolean("edgelauncher_db_updated_flag", true);
                editor.apply();

            } finally {
                if (cursor != null) cursor.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        helper.close();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field so the inner listeners and database helpers share this activity as their
        // Context.
        context = this;

        // getExtras() is dereferenced directly, so the starting Intent must carry an extras bundle
        // or onCreate throws a NullPointerException.
        localIndex = getIntent().getExtras().getInt("index", -1);
        isIgnitionBar = getIntent().getExtras().getBoolean("igniation_bar", false);

        cannotConfirm = getIntent().getExtras().getBoolean("cannot_confirm", false);

        // A slot with no stored row has nothing to mark as needing confirmation, so the option is
        // hidden as if cannot_confirm had been passed.
        if (isRegistered(localIndex) == false) {
            cannotConfirm = true;
        }

        // Reads the stored flag only when the option will be shown; otherwise confirmationType
        // stays 0.
        if (cannotConfirm == false) {
            confirmationType = queryNeedConfirmation(localIndex);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = createMenuDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();

        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        finish();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Each resume shows the managed menu, and the framework reuses the dialog it created
        // earlier instead of building a new one.
        showDialog(1);
    }

    /**
     * Builds the menu from a fresh adapter, whose constructor fills items. Row taps go to
     * mOnMainClick, and cancel or the Cancel button both finish the activity.
     */
    Dialog createMenuDialog() {
        // The adapter gets the application context, which is enough for its inflater and
        // resources.
        adapter = new MainMenuAddAdapter(getApplicationContext());
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.edgelauncher_gesture_settings_menu_item_add));
        b.setAdapter(adapter, mOnMainClick);
        b.setInverseBackgroundForced(true);
        AlertDialog dialog = b.create();
        dialog.setOnCancelListener(mOnMainCancel);
        dialog.setOnDismissListener(mOnMainDismissListener);
        // The Cancel button dismisses the menu and finishes directly, without going through
        // mOnMainCancel, and no result is set.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        return dialog;
    }
}
