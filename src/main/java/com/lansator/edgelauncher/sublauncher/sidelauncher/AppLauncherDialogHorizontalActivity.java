/*
 * Queries the launcher activities once in onCreate, sorts them by label and shows them through an
 * inline adapter that reads the shared apps list by position, so grid position, item id and apps
 * index all agree. The item layout and the grid's look come from the overridable hooks itemLayout
 * and setupGrid, which onCreate calls after the adapter is set. Taps come back to onItemClick,
 * which starts the app and closes the dialog. Touches outside the window go to the resize listener
 * when setupGrid made one.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.edgelauncher.R;

import java.util.Collections;
import java.util.List;

/**
 * The "app launcher" action laid out across: a dialog with a grid of the launchable apps, an icon
 * above each name, that launches the tapped app. A long vertical drag on the grid moves its
 * content by its padding (GridResizeTouchListener); a touch outside the padded area, or outside
 * the window, resets it.
 */
public class AppLauncherDialogHorizontalActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Starting padding of the grid in pixels, applied once in onCreate; the bottom is larger than
     * the other sides.
     */
    public int gridPaddingTop = 10;
    public int gridPaddingBottom = 50;
    public int gridPaddingLeft = 10;
    public int gridPaddingRight = 10;
    public boolean resizing = false;

    /**
     * The sorted launcher activities; the adapter and onItemClick both index into this list, so it
     * must not change while the grid is shown.
     */
    private List<ResolveInfo> apps;
    private GridResizeTouchListener resizeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, as Android refuses window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_list_gridview_button);

        final PackageManager pm = getPackageManager();
        apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Sorted by the label each app shows, so the grid is alphabetical by label rather than in
        // package manager order.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

        GridView gridView = findViewById(R.id.gridviewIcons);
        gridView.setPadding(gridPaddingLeft, gridPaddingTop, gridPaddingRight, gridPaddingBottom);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return apps.size();
            }

            @Override
            public Object getItem(int position) {
                return apps.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the view the grid hands back and inflates only when there is none; icon
                // and label are set every time, so a reused view shows no stale app.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(itemLayout(), parent, false);
                ResolveInfo info = apps.get(position);
                ((ImageView) view.findViewById(R.id.add_list_imageview)).setImageDrawable(info.loadIcon(pm));
                ((TextView) view.findViewById(R.id.add_list_text)).setText(info.loadLabel(pm));
                return view;
            }
        });
        // Runs after the adapter is set, because subclasses replace the whole look here;
        // AppLauncherDialogVerticalActivity's version creates no resize listener.
        setupGrid(gridView);

        Button closeButton = findViewById(R.id.buttonReturn);
        closeButton.setText(R.string.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** The item layout, with the views add_list_imageview and add_list_text. */
    protected int itemLayout() {
        return R.layout.add_list_itemview;
    }

    protected void setupGrid(GridView gridView) {
        gridView.setNumColumns(GridView.AUTO_FIT);
        // The column width is the platform app icon size times 1.85, so a 48 px icon gives 88 px
        // columns; AUTO_FIT then fits as many columns as the width allows.
        gridView.setColumnWidth((int) (getResources().getDimension(android.R.dimen.app_icon_size) * 1.85));
        // Alpha 190 of 255 leaves the dark grey about a quarter see-through.
        gridView.setBackgroundColor(Color.argb(190, 31, 31, 31));
        resizeListener = new GridResizeTouchListener(this, gridView);
        gridView.setOnTouchListener(resizeListener);
        // Touches outside the window reach it as ACTION_OUTSIDE instead of closing it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // resizeListener stays null when a subclass's setupGrid creates none, so outside touches
        // then fall through to the default handling.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE && resizeListener != null) {
            resizeListener.onTouch(findViewById(R.id.gridviewIcons), event);
            // The outside touch is consumed here once the listener has seen it.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityInfo activityInfo = apps.get(position).activityInfo;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(activityInfo.packageName, activityInfo.name);
        // NEW_TASK starts the app in its own task, and RESET_TASK_IF_NEEDED lets an existing task
        // of it be reset as a home-screen launch would.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // A missing or forbidden activity only shows the exception's class name, such as
            // "SecurityException".
            Toast.makeText(this, e.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
        }
        // Closes the dialog whether or not the launch worked.
        finish();
    }
}
