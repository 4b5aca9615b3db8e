/*
 * Builds a four-page tutorial dialog whose pages show the app names stored in the registered_app
 * table for six action codes. createDialog inflates the layout, fills the labels through
 * getRegisteredAppName, and wires three handlers: the Next button, the Back button and the
 * back-key listener. All three step the static currentPage counter first and then switch which
 * page layout is visible, so the counter and the visible page must stay in step. The counter is
 * static, so every dialog built here shares it. The cancelable flag decides whether a back press
 * on page 1 closes the dialog.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.edgelauncher.R;

import java.util.Locale;

import app.db.AppDatabaseHelper;

public class TutorialDialogBuilder {
    /**
     * Holds 1 to 4 while a page is shown and reaches 5 on the final Next press, which dismisses
     * the dialog.
     */
    private static int currentPage;
    public static AlertDialog createDialog(final Activity activity, final boolean cancelable) {
        // Reset on each build so a new dialog starts on page 1 even if an earlier one closed on
        // another page.
        currentPage = 1;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the AlertDialog supplies the container, so layout params
        // on the XML root are not applied.
        final View view = inflater.inflate(R.layout.sublauncher_tutorial_layout, null);
        final Button backButton = view.findViewById(R.id.buttonBack);
        final Button nextButton = view.findViewById(R.id.buttonNext);
        final LinearLayout tutorialLayout1 = view.findViewById(R.id.tutorial1);
        final LinearLayout tutorialLayout2 = view.findViewById(R.id.tutorial2);
        final LinearLayout tutorialLayout3 = view.findViewById(R.id.tutorial3);
        final LinearLayout tutorialLayout4 = view.findViewById(R.id.tutorial4);
        tutorialLayout1.setVisibility(View.VISIBLE);
        tutorialLayout2.setVisibility(View.GONE);
        tutorialLayout3.setVisibility(View.GONE);
        tutorialLayout4.setVisibility(View.GONE);
        // GONE on the first showing takes no space, but returning to page 1 later uses INVISIBLE,
        // which keeps the button's space.
        backButton.setVisibility(View.GONE);

        Locale.getDefault();
        TextView hflickActionText = view.findViewById(R.id.textViewHFlickAction);
        TextView upflickActionText  = view.findViewById(R.id.textViewUpFlickAction);
        TextView downflickActionText  = view.findViewById(R.id.textViewDownFlickAction);
        TextView singleClickActionText = view.findViewById(R.id.textViewSingleClickAction);
        TextView doubleClickActionText = view.findViewById(R.id.textViewDoubleClickAction);
        TextView longClickActionText = view.findViewById(R.id.textViewLongClickAction);
        // Each label gets the app name registered under its code: "--" when no row matches, and
        // null (shown as empty text) when the database cannot be opened.
        hflickActionText.setText(getRegisteredAppName(activity.getApplicationContext(), 1001));
        upflickActionText.setText(getRegisteredAppName(activity.getApplicationContext(), 1003));
        downflickActionText.setText(getRegisteredAppName(activity.getApplicationContext(), 1002));
        singleClickActionText.setText(getRegisteredAppName(activity.getApplicationContext(), 1004));
        doubleClickActionText.setText(getRegisteredAppName(activity.getApplicationContext(), 1005));
        longClickActionText.setText(getRegisteredAppName(activity.getApplicationContext(), 1006));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(cancelable);
        // Returns true for every key, so no key event reaches the dialog's default handling.
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN makes one press move one page, not two (down and up).
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // On page 1 a back press closes the dialog only when it is cancelable;
                    // otherwise the press is swallowed.
                    if (currentPage <= 1) {//tutorial 1 is the first page
                        if (cancelable) {
                            dialog.dismiss();
                        }
                    }
                    else {
                        // Decrement first, then show the new page. For example, from page 4 the
                        // counter becomes 3, the Next label returns from "close" to "next", and
                        // page 4 is hidden below.
                        currentPage--;
                        switch (currentPage){
                            case 3:
                                backButton.setVisibility(View.VISIBLE);
                                nextButton.setText(R.string.next);
                                tutorialLayout1.setVisibility(View.GONE);
                                tutorialLayout2.setVisibility(View.GONE);
                                tutorialLayout3.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                backButton.setVisibility(View.VISIBLE);
                                nextButton.setText(R.string.next);
                                tutorialLayout1.setVisibility(View.GONE);
                                tutorialLayout2.setVisibility(View.VISIBLE);
                                tutorialLayout3.setVisibility(View.GONE);
                                break;
                            case 1:
                                backButton.setVisibility(View.INVISIBLE);
                                nextButton.setText(R.string.next);
                                tutorialLayout1.setVisibility(View.VISIBLE);
                                tutorialLayout2.setVisibility(View.GONE);
                                tutorialLayout3.setVisibility(View.GONE);
                                break;
                            // Reached only when the counter was above 4 before the decrement;
                            // views are left unchanged.
                            default:
                                return true;
                        }
                        tutorialLayout4.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        };

        builder.setOnKeyListener(onKeyListener);

        final AlertDialog dialog = builder.create();
        // Bottom gravity holds only until the show listener below replaces it with CENTER.
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        // Runs once the window is shown; copying the current attributes first keeps every other
        // window setting and changes only the width, height and gravity.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(layoutParams);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increment first, then show the page. On page 4 the Next label becomes "close",
                // so the next press, with the counter at 5, dismisses.
                currentPage++;
                switch(currentPage){
                    case 2:
                        backButton.setVisibility(View.VISIBLE);
                        tutorialLayout1.setVisibility(View.GONE);
                        tutorialLayout2.setVisibility(View.VISIBLE);
                        tutorialLayout3.setVisibility(View.GONE);
                        tutorialLayout4.setVisibility(View.GONE);
                        break;
                    case 3:
                        backButton.setVisibility(View.VISIBLE);
                        tutorialLayout1.setVisibility(View.GONE);
                        tutorialLayout2.setVisibility(View.GONE);
                        tutorialLayout3.setVisibility(View.VISIBLE);
                        tutorialLayout4.setVisibility(View.GONE);
                        break;
                    case 4:
                        //last page
                        backButton.setVisibility(View.VISIBLE);
                        nextButton.setText(R.string.edgelauncher_app_current_tasks_close);
                        tutorialLayout1.setVisibility(View.GONE);
                        tutorialLayout2.setVisibility(View.GONE);
                        tutorialLayout3.setVisibility(View.GONE);
                        tutorialLayout4.setVisibility(View.VISIBLE);
                        break;
                    // Dismisses at once when the counter is 5 or the dialog is cancelable.
                    // Example: not cancelable, counter 6 → the dismissal is posted to the main
                    // looper and runs after this click handler returns.
                    case 5:
                    default:
                        if (currentPage == 5 || cancelable) {
                            dialog.dismiss();
                        }
                        else{
                            // dismiss later on the main thread
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cancel a dialog.
                                    dialog.dismiss();
                                }
                            });
                        }
                        break;
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrement first, then show the page. On page 1 the button becomes INVISIBLE
                // rather than GONE, so it keeps its space in the layout.
                currentPage--;
                switch (currentPage){
                    case 1:
                        backButton.setVisibility(View.INVISIBLE);
                        tutorialLayout1.setVisibility(View.VISIBLE);
                        tutorialLayout2.setVisibility(View.GONE);
                        tutorialLayout3.setVisibility(View.GONE);
                        break;
                    case 2:
                        backButton.setVisibility(View.VISIBLE);
                        tutorialLayout1.setVisibility(View.GONE);
                        tutorialLayout2.setVisibility(View.VISIBLE);
                        tutorialLayout3.setVisibility(View.GONE);
                        break;
                    case 3:
                        backButton.setVisibility(View.VISIBLE);
                        tutorialLayout1.setVisibility(View.GONE);
                        tutorialLayout2.setVisibility(View.GONE);
                        tutorialLayout3.setVisibility(View.VISIBLE);
                        break;
                    // Any counter outside 1 to 3 returns early and skips the page-4 hide and the
                    // label reset below.
                    default:
                        return;
                }
                // Every case from 1 to 3 leaves page 4, so it is hidden and the Next label reset
                // from "close" here rather than in each case.
                tutorialLayout4.setVisibility(View.GONE);
                nextButton.setText(R.string.next);
            }
        });
        return dialog;
    }

    /**
     * Looks up the app_name of the first registered_app row whose local_index equals
     * shortcutAction. Returns "--" when the context is null or no row matches, and null when the
     * database cannot be opened. The helper is closed on both the success and the open-failure
     * paths.
     */
    private static String getRegisteredAppName(Context context, int shortcutAction){
        String nameText = "--";
        if(context != null) {
            SQLiteOpenHelper helper = new AppDatabaseHelper(context);
            SQLiteDatabase db;
            try {
                // getWritableDatabase may create or upgrade the database and throws
                // SQLiteException when it cannot be opened.
                db = helper.getWritableDatabase();
            } catch (SQLiteException sqLiteException) {
                helper.close();
                return null;
            }

            String selection = "local_index = ?";
            String[] selectionArgs =
                    new String[]{
                            String.valueOf(shortcutAction)};
            // Null columns fetch every column. The code is bound as a string argument, so for
            // example 1004 matches local_index = '1004'; only the first row is read.
            Cursor c = db.query("registered_app", null, selection, selectionArgs, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    nameText = c.getString(c.getColumnIndexOrThrow("app_name"));
                }
            } finally {
                // The cursor is closed in finally, so it is released even when
                // getColumnIndexOrThrow throws because app_name is absent.
                if(c != null) c.close();
            }
            helper.close();
        }
        return nameText;
    }
}
