/*
 * Lets the user pick installed apps from a checkbox dialog and stores their package names as a
 * comma-separated string under "edgelauncher_blacklist_ignition_bar_settings", and shows the
 * monitoring interval slider. Clicking the blacklist preference runs refreshApps, which either
 * starts MyAsyncTask to rebuild the app table in AppPackageDao from PackageManager, or goes
 * straight to showBlacklistDialog when the table is marked as built. The dialog reads rows through
 * loadAppList and queryInstalledApps into the shared appList, with a parallel checkedStates list
 * that the adapter's checkboxes write by position. OK writes the joined package names and sends
 * start, stop or change actions to NotificationService. The "pref_file_launcher" preference file
 * is also watched while resumed, so summaries and the poll interval follow later changes.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lansator.edgelauncher.BackgroundTask;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.AppPackageDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsBarBlacklistFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set true in onResume and false in onPause and onDestroy; onPostExecute reads it so no dialog
     * opens after the screen has left the foreground.
     */
    private boolean resumed = false;
    /**
     * One row of the app table: its label, its package name and its decoded icon, which is null
     * when the row had no icon blob.
     */
    public class AppInfo{
        public CharSequence title;
        public String pkg_name;
        public Drawable icon;
    }
    /**
     * The list the open dialog shows; set by showBlacklistDialog and read by position in both the
     * adapter and the OK handler.
     */
    private List<AppInfo> appList;
    /**
     * Parallel to appList: index i holds the checked flag of appList entry i. refreshApps replaces
     * it with an empty list before every path that reaches loadAppList, so the appended flags line
     * up with the newly loaded list.
     */
    private List<Boolean> checkedStates;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager manager = getPreferenceManager();
        // Must match the "pref_file_launcher" name used by the direct getSharedPreferences calls,
        // so the preference widgets and the listener read and write the same file.
        manager.setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_bar_blacklist, rootKey);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        resumed = false;
    }

    @Override
    public void onPause(){
        super.onPause();
        resumed = false;
        // The listener is removed while paused and registered again in onResume, so changes made
        // meanwhile don't update widgets that are off screen.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        resumed = true;
        // The cast requires the host activity to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edgelauncher_blacklist_title));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light)));
        }

        SharedPreferences pref = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(this);

        Preference prefsBlacklist = findPreference("edgelauncher_blacklist_ignition_bar_settings");
        // A fresh click listener is set on each resume; it holds the current activity only weakly.
        prefsBlacklist.setOnPreferenceClickListener(new BlacklistPreferenceClickListener(getActivity()));
        String val = pref.getString("edgelauncher_blacklist_ignition_bar_settings", "");
        // An empty or missing value shows the disabled text. Any stored list, which the OK handler
        // always ends with a comma, shows the enabled text.
        prefsBlacklist.setSummary(val.isEmpty() ? R.string.edgelauncher_ignition_bar_disabled : R.string.edgelauncher_ignition_bar_enabled);

        // The summary resolved from the string resource is wrapped so the whole text can be
        // colored: dark gray when empty, dark cyan otherwise.
        SpannableString spannable = new SpannableString(prefsBlacklist.getSummary());
        int color = val.isEmpty() ? Color.argb(255, 50, 50, 50) : Color.argb(255, 0, 100, 100);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
        prefsBlacklist.setSummary(spannable);

        //バックグランドアプリのチェック間隔設定
        SeekBarPreferenceX prefsPollInterval = (SeekBarPreferenceX) findPreference("edgelauncher_blacklist_monitoring_interval");
        // The stored value is a slider step, and the interval is 100*(step+1) ms. For example, the
        // default 29 gives 3000ms and step 0 gives 100ms.
        int poll_interval = pref.getInt("edgelauncher_blacklist_monitoring_interval", 29);
        prefsPollInterval.forceSetValue(poll_interval);
        prefsPollInterval.setSummary(String.valueOf(100*(poll_interval+1)) +  "ms");
    }

    /**
     * Holds the activity through a WeakReference. If the activity has been collected by click
     * time, get() returns null and that null is passed on to refreshApps.
     */
    private class BlacklistPreferenceClickListener implements Preference.OnPreferenceClickListener {
        private final WeakReference<Activity> activityRef;

        BlacklistPreferenceClickListener(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // List type 0 is the ignition bar blacklist, the only type whose key this code reads
            // or writes.
            refreshApps(activityRef.get(), 0);
            return true;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // This is the same summary logic as onResume, run again whenever the blacklist string
        // changes, for example right after the dialog's OK writes it.
        if (key.equals("edgelauncher_blacklist_ignition_bar_settings")) {
            Preference prefsBlacklist = findPreference("edgelauncher_blacklist_ignition_bar_settings");
            String val = sharedPreferences.getString("edgelauncher_blacklist_ignition_bar_settings", "");
            prefsBlacklist.setSummary(val.isEmpty() ? R.string.edgelauncher_ignition_bar_disabled : R.string.edgelauncher_ignition_bar_enabled);

            SpannableString spannable = new SpannableString(prefsBlacklist.getSummary());
            int color = val.isEmpty() ? Color.argb(255, 50, 50, 50) : Color.argb(255, 0, 100, 100);
            spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
            prefsBlacklist.setSummary(spannable);
        } else if (key.equals("edgelauncher_blacklist_monitoring_interval")) {
            // Same step-to-ms formula as onResume. It also writes the result into the static
            // NotificationService.pollInterval; for example, step 4 gives 500.
            int poll_interval = sharedPreferences.getInt("edgelauncher_blacklist_monitoring_interval", 29);
            SeekBarPreferenceX prefsPollInterval = (SeekBarPreferenceX) findPreference("edgelauncher_blacklist_monitoring_interval");
            prefsPollInterval.setSummary(String.valueOf(100 * (poll_interval + 1)) + "ms");
            NotificationService.pollInterval = 100 * (poll_interval + 1);
        }
        else if (key.equals("edgelauncher_softkeyboard_monitor_enabled")){
            Intent serviceIntent;
            // An absent key counts as enabled, so the start action is sent. Either way, the action
            // travels to NotificationService as an intent through startService.
            if (sharedPreferences.getBoolean("edgelauncher_softkeyboard_monitor_enabled", true)){
                serviceIntent = new Intent(getContext(), NotificationService.class);
                serviceIntent.setAction("start_softkeyboard_monitor");
            }
            else{
                serviceIntent = new Intent(getContext(), NotificationService.class);
                serviceIntent.setAction("stop_softkeyboard_monitor");
            }
            getContext().startService(serviceIntent);
        }
    }

    /**
     * Created lazily by queryInstalledApps or by the background task, then opened and closed
     * around each use; both the UI thread and MyAsyncTask use this one instance.
     */
    AppPackageDao appDatabase = null;

    /**
     * Loads the rows with this app's own package dropped, reads the stored blacklist for type 0
     * (other types leave it null), sorts, and appends one checked flag per row. Example: blacklist
     * "b.pkg,a.pkg," and rows Zeta(a.pkg), Alpha(c.pkg), Beta(b.pkg). Title order gives Alpha,
     * Beta, Zeta, and the grouping sort gives Beta, Zeta, Alpha with flags true, true, false.
     */
    private List<AppInfo> loadAppList(int listtype){
        SharedPreferences pref = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        List<AppInfo> appList = queryInstalledApps(true);
        String text = null;
        if (listtype == 0)
            text = pref.getString("edgelauncher_blacklist_ignition_bar_settings", null);
        // With limit 0, split drops trailing empty strings, so "a,b," becomes [a,b] and "" becomes
        // [""], which matches no package. A missing key leaves blacklist null, so both sorts are
        // skipped and rows keep table order.
        final String[] blacklist = text == null ? null : text.trim().split(",", 0);

        if (blacklist != null) {
            Collections.sort(appList, new Comparator<AppInfo>() {
                public int compare(com.lansator.edgelauncher.sublauncher.settings.SettingsBarBlacklistFragment.AppInfo a, com.lansator.edgelauncher.sublauncher.settings.SettingsBarBlacklistFragment.AppInfo b) {
                    // Titles come from cursor.getString, so the cast holds. String.compareTo is
                    // case-sensitive, which puts uppercase initials before lowercase ones.
                    return ((String) a.title).compareTo((String) b.title);
                }
            });
            final String[] black = blacklist;
            // Collections.sort is stable, so this second pass keeps the title order inside each
            // group. Each comparison scans the whole blacklist for both entries.
            Collections.sort(appList, new Comparator<AppInfo>() {
                public int compare(com.lansator.edgelauncher.sublauncher.settings.SettingsBarBlacklistFragment.AppInfo a, com.lansator.edgelauncher.sublauncher.settings.SettingsBarBlacklistFragment.AppInfo b) {
                    String ta = a == null ? null : a.pkg_name;
                    String tb = b == null ? null : b.pkg_name;
                    boolean ca = false;
                    boolean cb = false;

                    if (black != null) {
                        for (int i = 0; i < black.length; i++) {
                            if (black[i] != null) {
                                if (black[i].equals(ta))
                                    ca = true;
                                if (black[i].equals(tb))
                                    cb = true;
                            }
                        }
                    }
                    ta = (String) a.title;
                    tb = (String) b.title;

                    //ブラックリストに含まれるアプリを先頭に並べる（同じグループ内は名前順を保持）
                    return ca == cb ? 0 : (ca ? -1 : 1);

                }
            });
        }

        //ソート後
        if (appList != null) {
            // Each row gets exactly one flag, in row order, so checkedStates.get(i) always
            // describes appList.get(i).
            int size = appList.size();
            for (int i = 0; i < size; i++){
                AppInfo item = (AppInfo)appList.get(i);
                String tb = item == null ? null : item.pkg_name;
                boolean cb = false;

                if (tb != null && blacklist != null) {
                    for (int j = 0; j < blacklist.length; j++) {
                        if (blacklist[j] != null) {
                            if (blacklist[j].equals(tb))
                                cb = true;
                        }
                    }
                }
                checkedStates.add(cb);
            }
        }

        return appList;
    }

    /**
     * Reads every row returned by queryAll, decodes each icon blob into a BitmapDrawable sized to
     * its bitmap, and wraps the row in an AppInfo. The database is opened before the read and
     * closed after it.
     */
    private List<AppInfo> queryInstalledApps(boolean arbitlary){
        if (appDatabase == null)
            appDatabase = new AppPackageDao(getContext());
        appDatabase.open();

        List<AppInfo> itemList = new ArrayList<AppInfo>();
        Cursor cursor = appDatabase.queryAll();

        // When moveToFirst fails the cursor is empty, so it is only closed and an empty list is
        // returned.
        if (cursor != null && cursor.moveToFirst()){
            try {
                int count_rows = cursor.getCount();
                // The loop runs getCount times and advances with moveToNext at the end of each
                // pass, without checking its result.
                for (int i = 0; i <count_rows; i++) {
                    String label = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));
                    String pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    byte[] byteArray = cursor.getBlob(cursor.getColumnIndexOrThrow("icon"));
                    BitmapDrawable bitmapDrawable = null;
                    if (byteArray != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                        bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                        bitmapDrawable.setBounds(0, 0, bitmapDrawable.getBitmap().getWidth(), bitmapDrawable.getBitmap().getHeight());
                    }
                    //メニュー一覧を表示する際に、自アプリの表示を省く。
                    String packageSelf = getContext().getPackageName();
                    boolean isSelfPackage = (pkgName != null && packageSelf.equals(pkgName));
                    // A row is kept when arbitlary is false, or when it is not this app's own
                    // package. So with true, only the own-package row is dropped; with false,
                    // every row stays.
                    boolean csc = !arbitlary || !isSelfPackage;
                    if (csc) {
                        AppInfo item = new AppInfo();
                        item.title = label;
                        item.pkg_name = pkgName;
                        item.icon = bitmapDrawable;
                        itemList.add(item);
                    }
                    cursor.moveToNext();
                }
            } finally {
                // The finally block also closes the cursor when getColumnIndexOrThrow throws for a
                // missing column.
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        appDatabase.close();
        return itemList;
    }

    /**
     * Set by the dialog's refresh button so the next refreshApps rebuilds the table even when the
     * auto-stop preference is on; refreshApps clears it on every call.
     */
    private boolean forceRefresh = false;
    //App倉庫を更新
    private void refreshApps(Activity activity, int listtype){
        SharedPreferences pref = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        String pref_key = "edgelauncher_blacklist_applist_db_update_flag";
        long updateFlag = pref.getLong(pref_key, 0);  //0の場合、まだDBテーブルは未作成
        boolean stopContiauousSearch = pref.getBoolean("edgelauncher_applist_db_update_auto_stop", false);
        if (stopContiauousSearch && !forceRefresh)
            updateFlag = 1;  //続行停止なら、常に更新済と看做す。

        forceRefresh = false;
        // Cleared before either branch, so loadAppList appends flags from index 0 whether it runs
        // now or after the task finishes.
        checkedStates = new ArrayList<>();
        if (updateFlag == 0) {
            MyAsyncTask mTask = new MyAsyncTask(activity, listtype);
            mTask.execute("Param1");
        }else{
            showBlacklistDialog(activity, listtype);
        }
    }

    /**
     * The target box is the system app_icon_size dimension times scale, and the longer side is
     * fitted to it while keeping the aspect. Example: a 48px box and a 200x100 icon give aspect 2,
     * newWidth 48 and newHeight 24. A null drawable returns null, and a non-positive box returns
     * the drawable unchanged.
     */
    private Drawable scaleIcon(Drawable drawable, float scale){
        Resources r = getResources();
        int adjustedX = (int)(r.getDimension(android.R.dimen.app_icon_size) * scale);
        int adjustedY = (int)(r.getDimension(android.R.dimen.app_icon_size) * scale);
        if(drawable == null){
            return null;
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        if (adjustedX>0 && adjustedY>0) {
            int newWidth = adjustedX;
            int newHeight = adjustedY;

            float aspect = (float) width / (float) height;

            if (width > height) {
                newHeight = (int) (newWidth / aspect);
            } else if (height > width) {
                newWidth = (int) (newHeight * aspect);
            }

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap bmpOrg = null;
            // On OutOfMemoryError, the heap is collected once and the allocation retried. If that
            // also fails, bmpOrg stays null and the unscaled drawable is returned.
            try {
                bmpOrg = Bitmap.createBitmap(newWidth, newHeight, conf);
            } catch (OutOfMemoryError e){
                //Java Heap領域の解放
                System.gc();
                try {
                    bmpOrg = Bitmap.createBitmap(newWidth, newHeight, conf);
                }catch (OutOfMemoryError ee){
                    //メモリが足りない場合は元のDrawableを返す
                }
            }
            if (bmpOrg != null) {
                Canvas comboImage = new Canvas(bmpOrg);
                comboImage.setDrawFilter(new PaintFlagsDrawFilter(4, 0));   // ディザリングを設定 (Paint.DITHER_FLAG)

                // The caller's bounds are saved and restored around the draw, so rendering at the
                // new size leaves the passed drawable's bounds as they were.
                Rect before = new Rect();
                before.set(drawable.getBounds());
                drawable.setBounds(0, 0, newWidth, newHeight);
                drawable.draw(comboImage);
                drawable.setBounds(before);
                drawable = new BitmapDrawable(getResources(), bmpOrg);
            }
        }
        return drawable;
    }

    /**
     * Row view for the dialog: tapping anywhere on the inflated row toggles its checkbox, which
     * fires the listener the adapter installed.
     */
    class CheckBoxItemView extends LinearLayout {
        private final CheckBox checkBox;

        public CheckBoxItemView(Context context) {
            super(context);
            //inflate custom dialog item
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with this view as parent, so its layout params resolve, but
            // it is not attached; addView below attaches it.
            View v = inflater.inflate(R.layout.checkbox_icon_text_itemx, this, false);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            addView(v);
        }
    }

    /**
     * Caches the three child views, found once when a row is created and stored as that row's tag
     * for reuse.
     */
    static class ItemViewHolder {
        TextView titleView;
        ImageView iconView;
        CheckBox checkBox;
    }

    /**
     * Binds rows from the fragment's appList and checkedStates by position; the same list is
     * passed to the superclass, which supplies the row count.
     */
    public class MainMenuAddAdapter extends ArrayAdapter<AppInfo> {
        public MainMenuAddAdapter(Context context, List<AppInfo> objects) {
            super(context, 0, objects);

        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            //ビューを作成
            if (convertView == null) {
                convertView = new CheckBoxItemView(getContext());
                holder = new ItemViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.textViewAppName);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);
            }
            else{
                holder = (ItemViewHolder) convertView.getTag();
            }

            //アイコンをスケーリング
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            disp.getMetrics(dm);
            int ap_icon_px = (int)(50 * dm.scaledDensity);
            holder.iconView.setAdjustViewBounds(true);
            holder.iconView.setMaxWidth(ap_icon_px);
            holder.iconView.setMaxHeight(ap_icon_px);
            holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

            //ビューデータを制御
            if (position < appList.size()) {
                AppInfo item = appList.get(position);
                String title = item == null ? null : (String) item.title;
                Drawable  icon = item.icon;
                // Any icon that is not a BitmapDrawable, including null, is replaced with the
                // bundled default launcher image.
                BitmapDrawable b_icon = icon instanceof BitmapDrawable ? (BitmapDrawable) icon : null;
                if(b_icon == null){
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_application);
                    b_icon = new BitmapDrawable(getResources(), bitmap);
                }

                holder.titleView.setText(title);
                Drawable scale_icon = scaleIcon(b_icon, 1.0f);
                holder.iconView.setImageDrawable(scale_icon);

                //チェックボックスに位置を設定（コールバック先での判別用）
                holder.checkBox.setTag(position);
                // The listener is replaced before setChecked, so a recycled row's old listener
                // can't write to its former position. setChecked then fires this new listener,
                // which stores the same value back at this position.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int ndx = (int)((CheckBox)buttonView).getTag();
                        checkedStates.set(ndx, isChecked);
                    }
                });
                boolean checkState = checkedStates.get(position);
                holder.checkBox.setChecked(checkState);
            }

            return convertView;
        }
    }

    /**
     * Created in onPreExecute, dismissed and nulled in onPostExecute; onProgressUpdate checks for
     * null before updating it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Rebuilds the app table off the main thread, showing progress, then opens the dialog for the
     * requested list type.
     */
    public class MyAsyncTask extends BackgroundTask<String, Integer, Long>{

        final String tag = "MyAsyncTask";
        int listtype = 0;
        Activity activity;
        public MyAsyncTask(Activity activity,int listtype) {
            this.activity = activity;
            this.listtype = listtype;
        }

        // doInBackground の前に呼ばれる (Main)
        @Override
        protected void onPreExecute() {

            // プログレスダイアログを表示
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Updating info...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the user can't close it in the middle of a rebuild. Progress runs
            // from 0 to 100 percent.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();

        }
        // 非同期で実行したい処理 (Background)
        @Override
        @SuppressLint("NewApi")
        protected Long doInBackground(String params) {

            PackageManager pm = getContext().getPackageManager();
            // Includes disabled components and packages uninstalled with their data kept; the
            // launch-intent check below filters the list. Sorting by display name inserts rows in
            // label order.
            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
            Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

            PackageManager p1 = getContext().getPackageManager();
            if (installedApplications == null)
                return 123L;

            if (appDatabase == null)
                appDatabase = new AppPackageDao(getContext());
            if (appDatabase == null)
                return 123L;

            appDatabase.open();
            // deleteAll and all the inserts share one transaction, which commits only through
            // setTransactionSuccessful after the loop.
            appDatabase.beginTransaction();
            appDatabase.deleteAll();
            int count = installedApplications.size();
            for (int i = 0; i < count; i++) {
                ApplicationInfo value = installedApplications.get(i);
                //起動可能なアプリのみ登録
                if (value != null && pm.getLaunchIntentForPackage(value.packageName) != null) {
                    String label = pm.getApplicationLabel(value).toString();

                    Drawable drawable = null;
                    String pkgName = value.packageName;

                    //Android O対応
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pkgName != null)
                        try {
                            drawable = p1.getApplicationIcon(pkgName);
                            if (drawable instanceof AdaptiveIconDrawable) {
                                Drawable[] layers = new Drawable[2];
                                layers[0] = ((AdaptiveIconDrawable) drawable).getBackground();
                                layers[1] = ((AdaptiveIconDrawable) drawable).getForeground();
                                LayerDrawable layerDrawable = new LayerDrawable(layers);

                                Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                layerDrawable.draw(canvas);
                                drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                            }
                        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                            drawable = null;
                        }
                    else
                        drawable = value.loadIcon(p1);
                    BitmapDrawable bitmapDrawable = drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
                    // A non-bitmap drawable, or a missing one, is stored as the bundled default
                    // image.
                    Bitmap bmp = bitmapDrawable == null ? BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_application) : bitmapDrawable.getBitmap();
                    //大きい画像はリサイズ
                    if (bmp != null && bmp.getWidth() * bmp.getHeight() > 200 * 200) {
                        bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
                    }
                    appDatabase.insert(label, bmp, pkgName);
                }
                //ステータスの更新
                publishProgress((i) * 100 / count);
            }
            //更新済みフラグとして1を登録
            SharedPreferences pref = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            String pref_key = "edgelauncher_blacklist_applist_db_update_flag";
            long updateFlag = 1;
            SharedPreferences.Editor e = pref.edit();
            e.putLong(pref_key, updateFlag);
            e.apply();
            appDatabase.setTransactionSuccessful();
            appDatabase.endTransaction();
            appDatabase.close();
            // onPostExecute does not read the returned value.
            return 123L;
        }
        // 進捗状況の報告 (Main)
        @Override
        protected void onProgressUpdate(Integer progress) {
            // プログレスダイアログに処理状況を描画
            if (progressDialog != null)
                progressDialog.setProgress(progress);
        }
        // Background の処理が完了すると呼ばれる (Main)
        @Override
        protected void onPostExecute(Long aLong) {

            // 非同期処理が完了したのでプログレスダイアログを閉じる
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // If the screen was paused meanwhile, no dialog opens; the table is still rebuilt and
            // flagged, so the next click shows it at once.
            if (!resumed)
                return;

            // Type 1 opens the type-1 dialog; every other value falls back to type 0.
            if (listtype == 0){
                showBlacklistDialog(activity, 0);
            }
            else if (listtype == 1){
                showBlacklistDialog(activity, 1);
            }
            else{
                showBlacklistDialog(activity, 0);
            }
        }
    }

    //App一覧選択ダイアログの表示
    private void showBlacklistDialog(Activity activity, int listtype){
        appList = loadAppList(listtype);
        AlertDialog backgroundDialog = new AlertDialog.Builder(getContext()).create();

        ListView lv = new ListView(getContext());

        lv.setAdapter(new SettingsBarBlacklistFragment.MainMenuAddAdapter(getContext(), appList));
        lv.setItemsCanFocus(false);

        //上部のタイトルとリフレッシュボタンを備えるカスタムレイアウトの生成
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View titleView = inflater.inflate(R.layout.add_dialog_custom_titlex, null);
        //タイトルの表示
        TextView titleText = (TextView)titleView.findViewById(R.id.custom_dialog_title_textview);
        titleText.setText(R.string.edgelauncher_blacklist_title);
        //リフレッシュボタンの表示とイベントリスナーの登録
        ImageView btnRefresh = (ImageView)titleView.findViewById(R.id.custom_dialog_title_button_imageview);
        btnRefresh.setImageResource(R.drawable._lan_ic_refresh_small2);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //DB生成し直しのためのフラグ変更
                backgroundDialog.dismiss();
                SharedPreferences pref = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                String pref_key = "edgelauncher_blacklist_applist_db_update_flag";
                SharedPreferences.Editor e = pref.edit();
                e.putLong(pref_key, 0L);
                e.apply();
                forceRefresh = true;
                refreshApps(activity, listtype);
                return;
            }
        });

        // Not cancelable, so only OK, Cancel or refresh close it.
        backgroundDialog.setCancelable(false);
        backgroundDialog.setView(lv);
        backgroundDialog.setCustomTitle(titleView);
        backgroundDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Joins the checked rows in list order. Example: checking Beta(b.pkg) gives pkgs
                // "b.pkg," and names "Beta:b.pkg,"; the toast shows the names with commas turned
                // into line breaks.
                List<AppInfo> newappList = new ArrayList<AppInfo>();
                if (checkedStates != null){
                    String pkgs = "";
                    String names = "";
                    for(int i = 0; i < checkedStates.size(); i++){
                        if (checkedStates.get(i)){
                            AppInfo ai = appList.get(i);
                            String title = ai == null ? null : (String)ai.title;
                            String apname = ai == null ? null : ai.pkg_name;
                            pkgs += apname +",";
                            names += title+":"+apname+",";
                        }
                    }

                    SharedPreferences pref = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = pref.edit();
                    // Only type 0 writes the key. While the listener is registered, this write
                    // also updates the summary through onSharedPreferenceChanged.
                    if (listtype==0)
                        e.putString("edgelauncher_blacklist_ignition_bar_settings", pkgs);
                    e.apply();

                    if (!pkgs.equals("")) {
                        try {
                            // Any failure while showing the toast is swallowed, so the save and
                            // the service intents below still run.
                            Toast.makeText(getContext(), names.replace(",","\n"), Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                        }
                    }

                    Intent serviceIntent = null;
                    // For a non-empty list, start_blacklist_monitor is sent only when the enabled
                    // flag was false, and the flag is set to true first.
                    if (!pkgs.equals("")) {
                        if (listtype == 0) {
                            String key = "edgelauncher_blacklist_ignition_bar_enabled";
                            boolean monitor = pref.getBoolean(key, false);
                            if (!monitor) {
                                SharedPreferences.Editor et = pref.edit();
                                et.putBoolean(key, true);
                                et.apply();
                                serviceIntent = new Intent(getContext(), NotificationService.class);
                                serviceIntent.setAction("start_blacklist_monitor");
                                getContext().startService(serviceIntent);
                            }
                        }
                    } else {
                        if (listtype == 0) {
                            String key = "edgelauncher_blacklist_ignition_bar_enabled";
                            SharedPreferences.Editor et = pref.edit();
                            et.putBoolean(key, false);
                            et.apply();
                        }

                        // apply updates the in-memory preferences at once, so for type 0 this read
                        // sees false and stop_blacklist_monitor is sent. For other types, stop is
                        // sent only when the flag was already false.
                        String key = "edgelauncher_blacklist_ignition_bar_enabled";
                        boolean monitor = pref.getBoolean(key, false);
                        if (!monitor) {
                            serviceIntent = new Intent(getContext(), NotificationService.class);
                            serviceIntent.setAction("stop_blacklist_monitor");
                            getContext().startService(serviceIntent);
                        }
                    }
                    // change_blacklist is sent on every OK, after any start or stop intent above.
                    serviceIntent = new Intent(getContext(), NotificationService.class);
                    serviceIntent.setAction("change_blacklist");
                    getContext().startService(serviceIntent);
                }
                dialog.cancel();
            }
        });
        // Cancel closes the dialog without saving; the flag changes stay in checkedStates until
        // the next refreshApps replaces it.
        backgroundDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        backgroundDialog.show();
   }
}
