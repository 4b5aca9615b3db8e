/*
 * Shows recently used apps as an icon grid inside a dialog hosted by this activity, and closes the
 * activity as soon as the user picks, cancels or leaves. onCreate prepares the display metrics and
 * a gesture detector. onResume calls showDialog, which reaches createTaskDialog through
 * onCreateDialog. That method sizes and builds the grid, then calls loadRecentTasks, which fills
 * the shared tasks list from the last three hours of usage events and attaches a TaskAdapter to
 * render it. A tap launches the chosen app, a long press opens a per-app action menu, and a fling
 * mirrors the grid through the shared rotated flag.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

import java.util.ArrayList;

public class CurrentTasksListDialogActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, GestureDetector.OnGestureListener {

    /**
     * Set to the activity itself in onCreate; createTaskDialog and the adapter's icon code read
     * it, so they must run after onCreate.
     */
    private Context context;
    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the grid dialog only for
     * this value.
     */
    private final int dialogId = 1;     // タスク一覧ダイアログのID
    private PackageManager packageManager;

    /**
     * Entries built from usage events, most recent first, with at most one entry per package once
     * loadRecentTasks finishes; the adapter, tap handler and long-press handler all index into it
     * by grid position.
     */
    private ArrayList<ActivityManager.RecentTaskInfo> tasks;      // タスクリスト
    private TaskAdapter adapter;
    private GridView gridView;
    private int itemHeight;
    private int itemSize;

    private String topPackage = null;

    /**
     * Filled from the default display in createTaskDialog; getView reads scaledDensity from it, so
     * it must be populated before the grid draws items.
     */
    DisplayMetrics metrics;

    /**
     * Shared by the grid and every item view so both are mirrored together; toggled on each fling.
     */
    boolean rotated = false;
    GestureDetector gestureDetector = null;

    AlertDialog dialog = null;

    /* UsageStatsマネージャで使用状況へのアクセス許可をチェック（Android 5.0以上）
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageAccess(Context context) {
        // Usage access is granted as an app op, so the op mode decides. MODE_DEFAULT defers to
        // whether the PACKAGE_USAGE_STATS permission itself is granted, and any other mode except
        // MODE_ALLOWED counts as no access.
        AppOpsManager aoManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = aoManager.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return (context.checkPermission(Manifest.permission.PACKAGE_USAGE_STATS, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED);
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
    }


    private void dismissTaskDialog() {
        // dismissDialog throws when no dialog with this id is being managed, so failures are
        // ignored; callers finish the activity right after either way.
        try { dismissDialog(dialogId); } catch(Exception ignore) {}
    }

    /* 最近のタスクを列挙
     */
    @SuppressLint("NewApi")
    private void loadRecentTasks() {
        // The list is replaced first so the adapter and click handlers see an empty list rather
        // than stale entries. When access is missing, the user is sent to the usage access
        // settings screen and the grid gets no adapter.
        tasks = new ArrayList<>();
        if (!hasUsageAccess(getApplicationContext())){
            try {
                Toast.makeText(getApplicationContext(), R.string.please_set_permission, Toast.LENGTH_LONG).show();
            } catch (Throwable ignore){}
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        final long end = System.currentTimeMillis();
        // Looks back three hours: 3 × 60 × 60 × 1000 = 10,800,000 ms before now.
        final long begin = end - 3 * 60 * 60 * 1000;
        final UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        final UsageEvents usageEvents = usageStatsManager.queryEvents(begin, end);
        // Holds the package of the last entry added, so a run of consecutive events from one
        // package yields only one entry; it changes only when an entry is actually added.
        String lastPkgName = "";
        while (usageEvents.hasNextEvent()) {
            //usageStatsを探す
            final UsageEvents.Event lastEvent = new UsageEvents.Event();
            // getNextEvent fills the passed Event; a false result just goes back to the loop test.
            if (!usageEvents.getNextEvent(lastEvent)) {
                continue;
            }
            final String packageName = lastEvent.getPackageName();
            if(packageName == null || lastPkgName == null) continue;
            if (!lastPkgName.equals(packageName)) {
                Intent intent;
                // Packages without a launcher entry yield null and are skipped; the launch intent
                // is used only for filtering, while the entry itself records the event's own
                // class.
                intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {      /* サポートされないパッケージ(Home等)を外す */
                    continue;
                }
                if(intent.getComponent().getClassName().equals("com.android.settings.applications.InstalledAppDetails")) {  /* サポートされないパッケージ(アプリ情報画面)を外す */
                    continue;
                }
                // Excludes this app's own screens so the list never offers the launcher itself.
                if(intent.getComponent().getPackageName().equals(getPackageName())) {  /* サポートされないパッケージ(自分自身)を外す */
                    continue;
                }
                if(intent.getComponent().getClassName().equals(AppWidgetSheetActivity.class.getName())) {  /* サポートされないパッケージ（AppWidgetSheetActivity）を外す */
                    continue;
                }
                if(intent.getComponent().getClassName().equals("com.android.internal.app.ResolverActivity")) { /* サポートされないパッケージ(Default app. selector等)を外す */
                    continue;
                }

                /* 一覧に追加 */
                final String className = lastEvent.getClassName();
                // Events without a class name are skipped and do not update lastPkgName.
                if(className != null) {
                    final ActivityManager.RecentTaskInfo taskInfo = new ActivityManager.RecentTaskInfo();
                    Intent intentShim = new Intent();
                    intentShim.setClassName(packageName, className);
                    taskInfo.baseIntent = intentShim;
                    // Inserting at the front reverses the reading order, so the last event read
                    // ends up at index 0. For events A, A, B, A, the run of two A's yields one
                    // entry, giving [A, B, A].
                    tasks.add(0, taskInfo);
                    lastPkgName = packageName;
                }
            }
        }


        // Removes later entries whose package matches an earlier one, keeping the first, which is
        // the most recent. After a removal, size is refreshed and ii steps back so the element
        // shifted into that slot is also checked. Continuing the example, [A, B, A] becomes [A,
        // B].
        int size;
        if(tasks != null) {
            size = tasks.size();
            for (int i = 0; i < size; i++) {
                String p1 = tasks.get(i).baseIntent.getComponent().getPackageName();
                for(int ii = i+1; ii < size; ii++) {
                    String p2 = tasks.get(ii).baseIntent.getComponent().getPackageName();
                    if(p2.equals(p1)) {
                        tasks.remove(ii);
                        if(tasks != null) {
                            size = tasks.size();
                        } else {
                            size = 0;
                        }
                        ii--;
                    }
                }
            }
        }

        /* グリッドビューに登録 */
        if(tasks.size() > 0) {
            // Remembers the package at the front of the list, the most recently used one.
            topPackage = tasks.get(0).baseIntent.getComponent().getPackageName();
        }
        // This needs gridView to exist, which is why createTaskDialog creates the grid before
        // calling this method.
        gridView.setAdapter(new TaskAdapter(this));
    }

    /**
     * 指定されたViewのサイズを固定します。
     *
     * @param v 対象Veiw.
     * @param w 横サイズ.
     * @param h 縦サイズ.
     */
    private static void setFixedSize(View v, int w, int h) {
        // The new LinearLayout params replace whatever params the view had. Here both sides are
        // WRAP_CONTENT, so the dialog sizes the grid to its content, with LimitedGridView capping
        // the height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        v.setLayoutParams(lp);
    }

    /**
     * {@link #onCreateDialog(int)}で利用するDialogインスタンスを生成します。
     *
     * @return {@link Dialog}のインスタンス.
     */
    Dialog createTaskDialog() {
        // Reached once per dialog id through onCreateDialog; it relies on context, metrics and
        // gestureDetector having been set in onCreate.
        packageManager = getPackageManager();
        adapter = new TaskAdapter(context);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        // ディスプレイサイズの取得
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int dispX = metrics.widthPixels;
        Resources r = getResources();
        // Items are square, 1.85 times the platform app icon size; the column count is how many
        // whole items fit across the screen width.
        int defaultAppIconSize = (int) (r.getDimension(android.R.dimen.app_icon_size) * 1.85);
        itemSize = defaultAppIconSize;  // 縦横一致
        itemHeight = defaultAppIconSize;  // defaultAppIconSize == itemSize == itemHeight
        int numcol = dispX / Math.min(itemSize, itemHeight);
        // Below four columns the items shrink instead, so a row always holds at least four. A 720
        // px wide screen with a 266 px item fits only 2, so items become 720 / 4 = 180 px across 4
        // columns; a 1080 px screen fits 1080 / 266 = 4 and keeps 266 px.
        if(numcol < 4) {
            itemHeight = itemSize = dispX / 4;
            numcol = 4;
        }

        gridView = new LimitedGridView(context);
        ((LimitedGridView)gridView).setItemHeight(itemHeight);
        gridView.setNumColumns(numcol);
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        gridView.setPadding(10, 50, 10, 10);
        gridView.setBackgroundColor(Color.WHITE);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        this.setFixedSize(gridView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Must run after the grid is configured, since it attaches the adapter to gridView.
        loadRecentTasks();

        gridView.setRotationY(rotated ? 180 : 0);
        // Touches go to the gesture detector only to catch flings. Every gesture callback here
        // returns false, so the listener does not claim the events and the GridView still
        // processes taps, long presses and scrolling itself.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        adb.setView(gridView);
        adb.setInverseBackgroundForced(true);
        dialog = adb.create();          // AlertDialog generate!

        // タイトルにカスタムレイアウトを表示
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The custom title shows the screen name and a hint text. Its button would close the
        // activity, but it is hidden, so the dialog closes through cancel instead.
        View dialogCustomTitle = inflater.inflate(R.layout.add_dialog_custom_titlex, null);
        dialog.setCustomTitle(dialogCustomTitle);
        TextView tv = dialogCustomTitle.findViewById(R.id.custom_dialog_title_textview);        // タイトル
        tv.setText(R.string.app_name_current_tasks);
        tv = dialogCustomTitle.findViewById(R.id.custom_dialog_explanation_textview); // 解説
        tv.setText(R.string.edgelauncher_app_current_tasks_reverse);
        ImageView iv = dialogCustomTitle.findViewById(R.id.custom_dialog_title_button_imageview); // ボタン
        iv.setImageResource(R.drawable._lan_ic_hide_white);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTaskDialog();
                finish();
            }
        });
        iv.setVisibility(View.GONE);

        // ダイアログの表示を閉じるとき
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        // Touching outside the grid cancels the dialog, which runs cancelListener and finishes the
        // activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        return dialog;
    }


    /**
     * Binds tasks to grid cells by reading the outer list directly, so the grid must be re-adapted
     * or invalidated after tasks changes.
     */
    public class TaskAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;
        public TaskAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled cell and its ViewHolder when one is passed, and recomputes
         * everything per position: rotation, icon size cap, and icon and label from the package's
         * ApplicationInfo. If the package is not installed, the label is cleared and the icon is
         * set to null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.add_list_itemview, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.add_list_text);
                holder.icon = convertView.findViewById(R.id.add_list_imageview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Rotating each cell by the same 180 degrees as the grid flips its content back, so
            // icons and text read normally while their positions stay mirrored.
            convertView.setRotationY(rotated ? 180 : 0);        // グリッドに合わせて項目も反転
            // The icon is capped at 50 units of scaledDensity, for example 150 px when
            // scaledDensity is 3.
            int itemSize = (int) (metrics.scaledDensity * 50);
            holder.icon.setAdjustViewBounds(true);
            holder.icon.setMaxWidth(itemSize);
            holder.icon.setMaxHeight(itemSize);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable draw = null;
            ActivityManager.RecentTaskInfo info = tasks.get(position);
            ApplicationInfo ainfo = null;
            String  packagename = info.baseIntent.getComponent().getPackageName();
            if(packagename != null) {
                try {
                    ainfo = packageManager.getApplicationInfo(packagename, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            String label;
            if(ainfo != null) {
                // ** Adoptive Icon support **
                if(Build.VERSION.SDK_INT >= 26 && packagename != null) {
                    try {
                        draw = packageManager.getApplicationIcon(packagename);
                        // On API 26 and later, an adaptive icon is flattened by drawing its
                        // background and foreground layers into a bitmap at their intrinsic size,
                        // so the ImageView receives an ordinary BitmapDrawable.
                        if (draw instanceof AdaptiveIconDrawable) {
                            Drawable[] drawables = new Drawable[2];
                            drawables[0] = ((AdaptiveIconDrawable) draw).getBackground();
                            drawables[1] = ((AdaptiveIconDrawable) draw).getForeground();
                            LayerDrawable layerDrawable = new LayerDrawable(drawables);
                            Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            layerDrawable.draw(canvas);
                            draw = new BitmapDrawable(CurrentTasksListDialogActivity.this.context.getResources(), bitmap);
                        }
                    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                    }
                } else {
                    draw = ainfo.loadIcon(packageManager);
                }

                label = (String)ainfo.loadLabel(packageManager);
                holder.text.setText(label);
                int opacity = 255;
                // Entries with id -1 are drawn dimmed: text alpha 130 and icon alpha 120, out of
                // 255.
                if (info.id == -1) { // 実行中でないタスク
                    int color = holder.text.getTextColors().getDefaultColor();
                    color = Color.argb(130, Color.red(color), Color.green(color), Color.blue(color));
                    holder.text.setTextColor(color);
                    opacity = 120;
                }
                draw.setAlpha(opacity);
            } else {
                holder.text.setText(null);
            }
            holder.icon.setImageDrawable(draw);

            return convertView;
        }
    }

    /**
     * Caches the cell's views in its tag so recycled cells skip findViewById.
     */
    static class ViewHolder {
        TextView    text;
        ImageView   icon;
    }

    /**
     * context is assigned even before super.onCreate. The metrics object and gesture detector are
     * created here because createTaskDialog and the grid's touch listener use them later.
     */
    @Override
    public void onCreate(Bundle icicle) {
        context = this;
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        metrics = new DisplayMetrics();
        gestureDetector = new GestureDetector(getApplicationContext(), this);

        Intent intent = getIntent();
        boolean isDefaultRecentApps = intent != null ? intent.getBooleanExtra("isDefaultRecentApps", false) : false;
        // In this mode the accessibility service is asked, through the go_recent action, to show
        // the system recents instead, and the activity finishes without building its own list.
        if(isDefaultRecentApps) {
            Intent intent1 = new Intent(context.getApplicationContext(), KeyAccessibilityService.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setAction("go_recent");
            startService(intent1);
            finish();
        }
    }

    /**
     * Only dialogId builds the task grid; any other id falls through to the default, which yields
     * no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case dialogId:
                return createTaskDialog();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Any fling toggles the mirror flag and rotates the grid; invalidateViews re-runs getView so
     * each cell picks up the matching rotation. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        rotated ^= true;
        gridView.setRotationY(rotated ? 180 : 0);
        gridView.invalidateViews();
        return false;
    }

    /**
     * The launch intent is built in up to three steps. It starts from the entry's base intent, is
     * replaced by a launcher intent for origActivity when that is set, then is replaced again by
     * the package's own launch component unless that component is the system chooser. The activity
     * finishes whether or not the launch succeeds; failures only show a short toast.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        ActivityManager.RecentTaskInfo info = tasks.get(position);
        Intent intent = info.baseIntent;
        ComponentName origActivity = info.origActivity;
        if (origActivity != null) {
            // This is an alias; we should fire the launch Intent for this activity.
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(origActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        String pkg = intent.getComponent().getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launchIntent != null) {        /* サポートされないパッケージ(Home等)以外 */
            ComponentName comp = launchIntent.getComponent();
            if(comp != null) {
                if (!comp.getClassName().equals("com.android.internal.app.ResolverActivity")) { /* サポートされないパッケージ(Default app. selector等)でない */
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                String msg = "ActivityNotFound";
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignore) {}
        } catch (SecurityException e) {
            // インテントが許可されておらずエラーが発生
            String msg = "SecurityException";
            try {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignore) {}
        }
        finish();
    }

    // ロングタッチしたときにそのアプリの操作メニューを開く
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // The menu is titled with the activity's label, or the unknown string when the activity
        // cannot be resolved. The method returns true so the press is consumed and no tap launch
        // follows; entries without a component get no menu.
        ActivityManager.RecentTaskInfo info = tasks.get(position);
        Intent intent = info.baseIntent;
        final PackageManager mgr = getPackageManager();
        final ComponentName cn = intent.getComponent();
        if(cn != null) {
            ActivityInfo pi = null;
            try {
                pi = mgr.getActivityInfo(cn, 0);
            } catch (PackageManager.NameNotFoundException e) {}
            final String pgName = cn.getPackageName();
            String title;
            if(pi == null) {
                title = getString(R.string.unknown);
            } else {
                title = pi.loadLabel(mgr).toString();
            }

            String[] menu = new String[menuLabelIds.length];
            for(int i = 0; i < menuLabelIds.length; i++) {
                menu[i] = getResources().getString(menuLabelIds[i]);
            }

            new AlertDialog.Builder(this).setTitle(title).setItems(menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int which) {
                    Intent intent = null;
                    // Indexes follow menuLabelIds. The first two entries both open the app details
                    // settings screen, 2 asks to uninstall through ACTION_DELETE, and 3 opens a
                    // market details link. Any other index returns without finishing.
                    switch (which) {
                        case 0:         // ForceToStop
                        case 1:         // ApplicationInfo
                            intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", pgName, null));
                            break;

                        case 2:         // Uninstall
                            Uri packageUri = Uri.fromParts("package", pgName, null);
                            intent = new Intent(Intent.ACTION_DELETE, packageUri);
                            break;

                        case 3:         // MarketPage
                            Uri uri = Uri.parse("market://details?id=" + pgName);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            break;

                        default:
                            return;
                    }

                    // The activity finishes after starting the chosen screen.
                    startActivity(intent);
                    finish();
                }
            }).show();
        }
        return true;
    }

    /**
     * Order must match the case indexes in the long-press menu handler.
     */
    final int[] menuLabelIds = new int[] {
            R.string.edgelauncher_app_longpress_force_to_stop,
            R.string.edgelauncher_app_longpress_application_info,
            R.string.edgelauncher_app_longpress_uninstall,
            R.string.edgelauncher_app_longpress_market_page
    };

    /**
     * リスナ
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        // Cancel, from back or a touch outside the grid, dismisses the dialog and finishes the
        // activity.
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissTaskDialog();
            finish();
        }

    };

    /**
     * リスナ
     */
    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
        }

    };


    @Override
    public void onLongPress(MotionEvent e) {

}

    /**
     * Any pause, including the one caused by launching the chosen app, finishes the activity. The
     * next request therefore starts a fresh instance that loads a new list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // showDialog calls onCreateDialog only the first time for this id in this instance; later
        // calls reshow the same dialog.
        showDialog(dialogId);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }


    /**
     * A GridView whose height never exceeds five item heights, so long lists scroll inside the
     * dialog.
     */
    public class LimitedGridView extends GridView {
        int itemHeight = 0;
        public LimitedGridView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the size is lowered; the measure mode is kept. With itemHeight 266, a 2000 px
            // spec becomes 1330 px, while a 1000 px spec is left unchanged. Until setItemHeight is
            // called, the limit is zero.
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            if(heightSpecSize > itemHeight * 5) {
                heightSpecSize = itemHeight * 5;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        public void setItemHeight(int itemHeight) { this.itemHeight = itemHeight;}
    }

}
