/*
 * Replaces only buildPicker, with a multi-choice list of the same sorted labels whose ticks are
 * copied into a boolean array. OK reads the end cell from the intent and gathers the occupied
 * cells between the slot and that end with usedCells. It then walks the ticked apps in list order
 * and saves each one through the inherited saveApp into the next free cell.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.pm.PackageManager;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The same list of apps with a check box each: the checked apps fill the empty tile cells from
 * the slot on, up to the last cell of the last page (the "tile_count_size" extra), in list order.
 */
public class ApplicationMultiDialogActivity extends ApplicationDialogActivity {
    @Override
    protected AlertDialog.Builder buildPicker(AlertDialog.Builder builder) {
        PackageManager pm = getPackageManager();
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm);
        }
        // Holds the ticks, since the dialog reports each change only through the listener.
        final boolean[] checked = new boolean[labels.length];
        builder.setTitle(R.string.edgelauncher_group_applications_multi);
        builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        return builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without the extra, end is -1, so with a slot of -1 or more the first ticked app
                // already breaks the loop and nothing is saved.
                int end = getIntent().getIntExtra("tile_count_size", -1);
                Set<Integer> used = usedCells(end);
                // Example: slot 3, end 8, cells 3 and 5 used, four apps ticked; the first goes to
                // 4, the second to 6, the third to 7, and the fourth stops the loop at 8.
                int cell = localIndex;
                for (int i = 0; i < checked.length; i++) {
                    if (!checked[i]) {
                        continue;
                    }
                    while (used.contains(cell)) {
                        cell++;
                    }
                    if (cell >= end) {
                        break;
                    }
                    // The post-increment keeps a cell just filled from being used again, since
                    // that cell is not in used.
                    saveApp(cell++, apps.get(i));
                }
                finish();
            }
        });
    }

    /** The cells from the slot to end that already hold something to start. */
    private Set<Integer> usedCells(int end) {
        Set<Integer> used = new HashSet<>();
        AppDatabaseHelper helper = new AppDatabaseHelper(this);
        // Rows with a null intent count as free; the range is half-open, so the slot is included
        // and end is left out.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT local_index FROM registered_app WHERE intent IS NOT NULL AND local_index >= ? AND local_index < ?",
                new String[]{String.valueOf(localIndex), String.valueOf(end)})) {
            while (cursor.moveToNext()) {
                used.add(cursor.getInt(0));
            }
        }
        helper.close();
        return used;
    }
}
