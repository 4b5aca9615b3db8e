package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.graphics.Color;
import android.widget.GridView;

import com.lansator.edgelauncher.R;

/**
 * The "app launcher" action laid out down: the same dialog as AppLauncherDialogHorizontalActivity,
 * with the apps in one column, each icon beside its name.
 */
public class AppLauncherDialogVerticalActivity extends AppLauncherDialogHorizontalActivity {
    @Override
    protected int itemLayout() {
        return R.layout.add_list_itemview_horizontal_launcher;
    }

    @Override
    protected void setupGrid(GridView gridView) {
        gridView.setNumColumns(1);
        gridView.setBackgroundColor(Color.WHITE);
    }
}
