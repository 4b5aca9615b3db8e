/*
 * Shows the device's launchable apps as an icon grid over a see-through dark backdrop, and returns
 * the icon the user taps to the calling activity as an image URI. The list comes from
 * AppListDatabase. onResume normally loads it through loadAppInfos. If the
 * "edgelauncher_applist_db_update_flag" preference is still 0 and auto-stop is off, MyAsyncTask
 * first rebuilds the table from PackageManager and then reloads the grid; the options menu runs
 * the same rebuild on demand. GridAdapter reads the shared appInfos list and draws each icon
 * through scaleIcon, and onItemClick saves the tapped bitmap with addImage before finishing. The
 * activity also finishes in onPause after recycling the bitmaps held in appInfos, so each pick
 * runs within one foreground session.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.BackgroundTask;
import com.lansator.edgelauncher.sublauncher.AppListDatabase;
import com.lansator.edgelauncher.sublauncher.IntentFactory;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.BitmapUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationIconPickerActivity extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Created on first use by doInBackground or loadAppInfos and, being static, kept across
	 * instances; each user calls open() before its work and close() after it.
	 */
	static AppListDatabase database = null; // アプリリストデータベース

	private GridView gridView;
	/**
	 * Metrics of the default display, filled in onCreate; widthPixels sets the column count and
	 * scaledDensity sets the image cap in getView.
	 */
	DisplayMetrics dm;
	/**
	 * Rows read back from the database by loadAppInfos. GridAdapter and onItemClick index this
	 * field directly, so a new adapter is set whenever it is replaced. The field is null after
	 * recycleAppInfos.
	 */
	private ArrayList<AppInfo> appInfos;
    /**
     * Cell size in pixels: the system app icon size times 1.85. scaleIcon fits every drawn icon
     * into iconWidth × iconHeight.
     */
    private int iconWidth; // アイコンサイズ
    private int iconHeight; // アイコンサイズ
 
    private Context context;
	
	/**
	 * True only between onResume and onPause/onDestroy; onPostExecute checks it so that a rebuild
	 * finishing after the activity has left the foreground does not touch the grid.
	 */
	private boolean resumed = false; // onResume()直後の状態になっている

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The translucent theme must be set before super.onCreate to apply to this window.
		setTheme(R.style.Theme_Transparent);
		super.onCreate(savedInstanceState);
		
		context = this;
		
        LinearLayout llaLayout = new LinearLayout(context);
        // Alpha 190 of 255 keeps the dark backdrop partly see-through over whatever lies beneath.
        llaLayout.setBackgroundColor(Color.argb(190, 31, 31, 31));
        llaLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(llaLayout);
		
		dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
		
    	int width = dm.widthPixels;
		Resources r = getResources();
		// getDimension returns pixels, so the cell scales with density; e.g. a 144 px system icon
		// size gives (int)(144 × 1.85) = 266 px.
		iconWidth = (int)(r.getDimension(android.R.dimen.app_icon_size) * (1.0+0.85));
		iconHeight = (int)(r.getDimension(android.R.dimen.app_icon_size)* (1.0+0.85));

    	int view_size = Math.min(iconWidth, iconHeight);
    	// Column count is screen width over cell side, rounded down; e.g. 1080 / 266 = 4 columns.
    	int x_count = width / view_size;
        gridView = new GridView(context);
        gridView.setNumColumns(x_count);
 
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
 
        gridView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        gridView.setPadding(10, 50, 10, 10);
 
        // 要素がちゃんと選べるように
        gridView.setOnItemClickListener(this);
 
        // レイアウトはサイズいっぱい
        setViewSize(gridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        llaLayout.addView(gridView);

	   // コンテンツプロバイダへのアクセスの権限チェック
        String permission;
        // From API 33 image access is requested through READ_MEDIA_IMAGES instead of broad storage
        // access, so the permission checked depends on the running version.
        if (Build.VERSION.SDK_INT < 33) {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        } else {
            permission = "android.permission.READ_MEDIA_IMAGES";
        }
        // Without the permission the activity requests it and finishes at once, so the grid only
        // appears on a later launch once the user has granted it.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {

            // 権限要求の説明が必要か確認
            this.shouldShowRequestPermissionRationale(permission);
            // Requestコードは0〜65535以内で好きな値を指定すればOK
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);

            // 権限がない場合は終了
            finish();
        }
	}

	/**
	 * Viewのサイズを指定する
	 */
	private static void setViewSize(View view, int width, int height) {
		view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}


	private ProgressDialog progressDialog = null;
	
	/*
	 * メニューにアプリリスト更新を追加する
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Id 0 is the only item added and is the id matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.edgelauncher_applist_update);
		return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * アプリリストを更新する
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Id 0 starts the same rebuild that onResume runs automatically while the update flag is
		// still 0.
		if (item.getItemId() == 0) {
			// 更新
			// アプリリストの更新
			MyAsyncTask ata = new MyAsyncTask(this);
		    ata.execute("Param1");
		    return true;
		}

		return true;
	}


	/*###################################################
	 * 非同期処理
	 */
	public class MyAsyncTask extends BackgroundTask<String, Integer, Long> {

	    Context context = null;
	    final String tag = "MyAsyncTask";

	    public MyAsyncTask(Context c)
	    {
	        super();
	        this.context = c;
	    }


	    @Override
	    protected void onPreExecute() {
	        // The dialog is built on the activity and kept in the outer progressDialog field, so
	        // doInBackground, onProgressUpdate, onPostExecute and onPause can all reach it; its
	        // 0–100 range matches the percentage published by doInBackground.
	        progressDialog = new ProgressDialog(ApplicationIconPickerActivity.this.context);
	        progressDialog.setTitle("Please wait");
	        progressDialog.setMessage("Updating info...");
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setCancelable(false); // キャンセル不可にする
	        progressDialog.setMax(100); // プログレスダイアログの最大値を設定
	        progressDialog.setProgress(0);

	        progressDialog.show();

	    }


		@Override
		protected Long doInBackground(String param) {
	        // The returned number is fixed and onPostExecute does not read it; the real output is
	        // the rewritten table and the update flag.
	        Long result = 123L;

	        final PackageManager pm = getPackageManager();
	        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	        mainIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
	        // Asks PackageManager for every activity that answers a MAIN/LAUNCHER intent (the
	        // entries a home screen lists), then sorts them by display label so rows are inserted
	        // in label order.
	        final List pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
	        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));

	        PackageManager pm2 = ApplicationIconPickerActivity.this.context.getPackageManager();
	        if(pkgAppsList == null)
	        {
	    		return result;
	        }

	        // The static database is still null here if loadAppInfos has not run yet in this
	        // process.
	        if(database == null)
	        {
	        	database = new AppListDatabase(getApplicationContext());
	        }
	        if(database != null)
	        {
	            database.open();

	            // データベース初期化
	            database.beginTransaction();
	            // The table is emptied and refilled inside one transaction, so the new rows
	            // replace the old ones together when setTransactionSuccessful and endTransaction
	            // run below.
	            database.deleteAll();

	        	int count = pkgAppsList.size();
	        	if(progressDialog != null)
	        	{
	        		progressDialog.setMax(100);
	        	}
	        	for (int i = 0; i < count; i++)
	        	{
				    ResolveInfo launchableApp = (ResolveInfo) pkgAppsList.get(i);
				    if(launchableApp != null)
				    {
				        ActivityInfo activity = launchableApp.activityInfo;

				        String appName = (activity==null)? null : activity.loadLabel(pm2).toString();

				        String packageName = null;
				        String className = null;

				        if(activity != null)
				        {
				        	packageName = activity.packageName;
				            className = activity.name;
				        }

				        Drawable icon = null;

				        if(activity != null)
				        {
				        	// On API 26 and later, the app-level icon comes from
				        	// getApplicationIcon and, if adaptive, is flattened to a bitmap; older
				        	// versions use the activity's own icon. In both cases only a
				        	// BitmapDrawable survives the check below.
				        	if(Build.VERSION.SDK_INT >= 26 && packageName != null)
				        	{
				        		try
				        		{
					        		icon = pm2.getApplicationIcon(packageName);

				        			if(icon instanceof AdaptiveIconDrawable)
				        			{
				        				// Drawing the background layer under the foreground layer
				        				// into a bitmap of the intrinsic size turns the adaptive
				        				// icon into a plain square bitmap with no mask applied.
				        				Drawable[] drawArray = {((AdaptiveIconDrawable) icon).getBackground(), ((AdaptiveIconDrawable) icon).getForeground()};

				        				LayerDrawable layerDrawable = new LayerDrawable(drawArray);
				        				Bitmap b = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),
				        						layerDrawable.getIntrinsicHeight(),
				        				        Bitmap.Config.ARGB_8888);
				        				Canvas c = new Canvas(b);
				        				layerDrawable.setBounds(0, 0, c.getWidth(), c.getHeight());
				        				layerDrawable.draw(c);

				        				Bitmap bb = BitmapUtils.deepCopy(b);
				        				b.recycle();
				        				icon = new BitmapDrawable(ApplicationIconPickerActivity.this.context.getResources(), bb);
				        			}
				        		}
				        		catch(PackageManager.NameNotFoundException e)
				        		{
				        			// Any failure here leaves icon null, so the row gets the
				        			// bundled default launcher image.
				        			icon = null;
				        		}
				        		catch(NullPointerException e)
				        		{
				        			icon = null;
				        		}
				        		catch(OutOfMemoryError e)
				        		{
				        			icon = null;
				        		}
				        	}
				        	else
				        	{
				        		try
				        		{
				        			icon = activity.loadIcon(pm2);
				        		}
				        		catch(OutOfMemoryError e)
				        		{
				        			// ActivityInfo.loadIcon()呼び出しでOutOfMemoryErrorが発生することがある。
				        			icon = null;
				        		}
				        	}
				        }
				        // Only BitmapDrawable icons are stored as they are; null and any other
				        // drawable type fall back to the bundled default launcher image below.
				        BitmapDrawable iconDrawable = null;
				        if(icon instanceof BitmapDrawable)
				        {
				        	iconDrawable = (BitmapDrawable)icon;
				        }

						// このActivityを開始するIntentを作成
				        Intent intent = new Intent(Intent.ACTION_MAIN);
				        intent.addCategory(Intent.CATEGORY_LAUNCHER);
				        // Package and class name together make the intent explicit, aimed at
				        // exactly the activity returned by the query.
				        intent.setClassName(packageName, className);
				        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// ServiceからActivity起動時に必要
				        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);	// 必要に応じてタスクをリセット

				        Bitmap icon2;
				        if(iconDrawable == null)
				        {
					    	icon2 = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_application);
				        }
				        else
				        {
				        	icon2 = iconDrawable.getBitmap();
				        }
				        // Drawableから得られる大きさはかなり大きい（例：ISW11SC）ので抑える。
				        if(icon2 != null)
				        {
					        // Icons over 40,000 pixels are forced to 200×200 without keeping the
					        // aspect ratio; e.g. 256×256 (65,536 px) becomes 200×200, while
					        // 192×192 (36,864 px) is stored unchanged.
					        if((icon2.getWidth() * icon2.getHeight()) > (200*200))
					        {
					        	// 200x200より大きいなら縮小する
					        	icon2 = Bitmap.createScaledBitmap(icon2, 200, 200, true);
					        }
				        }

				        // loadAppInfos later reads these rows back through the app_name, icon and
				        // intent columns.
				        database.insert(appName, icon2, intent);
				    }

				    // Percentage of apps handled before this one; e.g. with 50 apps, i = 25
				    // publishes 50.
				    int prog = (i * 100) / count;
		    		publishProgress(prog);
		    	}

		        // アプリリストの更新完了をSharedPrefenceに保存しておく。
		        Context context2 = getApplicationContext();
		        // A flag of 1 makes later onResume calls load the stored list instead of
		        // rebuilding it.
		        SharedPreferences sharedPreferences = context2.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = sharedPreferences.edit();
		        editor.putLong("edgelauncher_applist_db_update_flag", 1);
		        editor.apply();

		        // The commit makes the emptied and refilled table visible as one change; the
		        // preference above is written before this commit.
		        database.setTransactionSuccessful();
	            database.endTransaction();

		        database.close();
	        }

	        return result;
		}

	    // UI操作可
	    @Override
	    protected void onPostExecute(Long result)
	    {
	    	// onResume()後の状態の時のみ処理する
	    	if(resumed == true)
	    	{
		        // The rebuild is over, so the dialog opened in onPreExecute closes before the grid
		        // is refilled.
		        if(progressDialog != null)
		        {
		            progressDialog.dismiss();
		            progressDialog = null;
		        }
	
	            // loadAppInfos replaces appInfos, so a fresh adapter is set and the views are
	            // invalidated to draw the new rows.
	            loadAppInfos();
	            gridView.setAdapter(new GridAdapter(getApplicationContext()));
	            gridView.invalidateViews();
	    	}
	    }

	    @Override
	    protected void onProgressUpdate(Integer progress)
	    {
	        if(progressDialog != null)
	        {
	            progressDialog.setProgress(progress); // プログレスダイアログの現在の値を設定する
	        }
	    }

	}


	/**
	 * Holds the two child views of a grid cell, stored as the cell's tag in getView so reused
	 * cells skip the lookups.
	 */
	static class ViewHolder {
	    TextView text;
	    ImageView image;
	}

	/**
	 * One grid entry as read back from the database: label, parsed launch intent and decoded icon,
	 * any of which may be null.
	 */
	public class AppInfo {
		public AppInfo() {
		}

		public CharSequence title;
		public Intent intent;
		public Drawable icon;
	}
	


	/**
	 * Adapter over the outer appInfos field rather than a copy, so it always draws from whatever
	 * list the field holds when the grid asks for views.
	 */
	public class GridAdapter extends BaseAdapter {
	    private final LayoutInflater inflater;
	    private final Context context;

	    public GridAdapter(Context context) {
	        this.context = context;
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getCount() {
	    	// A null list, as left by recycleAppInfos, shows an empty grid instead of failing.
	    	return appInfos != null ? appInfos.size() : 0;
	    }

	    @Override
	    public Object getItem(int position) {
	    	return appInfos != null ? appInfos.get(position) : null;
	    }
 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	        // リスト項目を作成
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.add_list_itemview, parent, false);
	            // ViewHolderでViewを保持し、findViewByIdの実行回数を減らす
	            holder = new ViewHolder();
	            holder.text = (TextView) convertView.findViewById(R.id.add_list_text);
	            holder.image = (ImageView) convertView.findViewById(R.id.add_list_imageview);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // The image is capped at 50 scaled dp; e.g. a scaledDensity of 3.0 gives 150 px, which
	        // limits the larger bitmap that scaleIcon produces for the cell.
	        final int dotsPerDipImage = (int)(50 * dm.scaledDensity);
	        int size = dotsPerDipImage;
	        holder.image.setAdjustViewBounds(true);
	        holder.image.setMaxWidth(size);
	        holder.image.setMaxHeight(size);
	        holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
	        if(appInfos != null)
	        {
	            holder.text.setText(appInfos.get(position).title);
	            // scaleIcon normally builds a new bitmap on each call, so a redrawn cell gets a
	            // fresh one, while the drawable kept in appInfos stays at its stored size.
	            holder.image.setImageDrawable(scaleIcon(appInfos.get(position).icon));
	        }
	        return convertView;
	    }
	}
	
    // グリッドの項目が選択された時の処理
    @Override
	public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
    	
		// クリックされた項目を取得します
    	AppInfo item = (AppInfo) parent.getItemAtPosition(position);
    	
    	// The position is checked against the current list. The bitmap written out is the stored
    	// one from appInfos, not the scaled copy shown in the grid.
    	if(position < appInfos.size())
    	{
			AppInfo applist_data = appInfos.get(position);
			// loadAppInfos only ever stores a BitmapDrawable or null as the icon, so an entry
			// whose bytes failed to decode sets no result.
			if(applist_data != null && applist_data.icon != null && applist_data.icon instanceof BitmapDrawable)
			{
				Bitmap bitmap = ((BitmapDrawable)applist_data.icon).getBitmap();

		        Bundle args = new Bundle();
	    		ContentResolver contentResolver = getContentResolver();
		        Uri img_uri = null;
				try
				{
					// The title is empty and the date is 0, and every pick reuses the same display
					// name.
					img_uri = addImage(contentResolver, "", 0, "sublauncher_app_icon_temp_filename.png", bitmap);
					
		        	Intent resultIntent = new Intent();
		        	resultIntent.setData(img_uri);
		        	// The caller receives the content URI of the saved PNG as the result data.
		        	setResult(RESULT_OK, resultIntent);
		        	
				} catch (Exception e)
				{
					// 失敗時は結果を設定しない
				}
			}
    	}

    	// The activity finishes on every tap; when no result was set, the caller gets
    	// RESULT_CANCELED.
    	finish();
    }

	
	/**
	 * Saves source as a PNG and returns a content URI for it, or null if the output could not be
	 * opened. From API 29 the file goes through MediaStore into Pictures/sublauncher. Before that
	 * it is written to the app's private files directory, and a MediaStore row points at it
	 * through the DATA column.
	 */
	public Uri addImage(ContentResolver cr, String title, long dateTaken, String name, Bitmap source)
    {
		Uri uri = null;
		ContentValues values;

		if (29 <= Build.VERSION.SDK_INT) {
		    values = new ContentValues(7);
		    values.put(MediaStore.Images.ImageColumns.TITLE, title);
		    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
		    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/sublauncher");
		    // IS_PENDING = 1 keeps the new entry hidden from other apps while the bytes are
		    // written; it is cleared below once compress has run.
		    values.put(MediaStore.Images.Media.IS_PENDING, 1);

		    uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		    OutputStream outputStream = null;
		    try {

		        outputStream = getContentResolver().openOutputStream(uri);


		        if (source != null) {
		            // PNG is lossless, so the quality value 75 has no effect on the output.
		            source.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
		        }
		    } catch (FileNotFoundException e) {
		        return null;
		    } finally {
		        BitmapUtils.closeQuietly(outputStream);
		    }

		    values.put(MediaStore.Images.Media.IS_PENDING, 0);
		    cr.update(uri, values, null, null);
		}
		else
		{
		    FileOutputStream outputStream = null;
		    try {
		        // MODE_PRIVATE replaces any earlier file of the same name, so repeated picks reuse
		        // one file.
		        outputStream = openFileOutput(name, MODE_PRIVATE); /* filename:実際に作成されるファイルのファイル名 */
		        if (source != null) {
		            source.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
		        }
		    } catch (FileNotFoundException e) {
		        return null;
		    } finally {
		        BitmapUtils.closeQuietly(outputStream);
		    }
		    values = new ContentValues(7);
		    values.put(MediaStore.Images.ImageColumns.TITLE, title); //title:画像のタイトル
		    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name); //name:データベースで管理するときのファイル名
		    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		    // DATA gives MediaStore the absolute path of the file just written, which is where
		    // openFileOutput places it under getFilesDir().
		    values.put(MediaStore.Images.Media.DATA, getFilesDir() + "/" + name); //実際に取り扱うファイルの実体
		  
		    uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	  return uri;
    }


    @Override
    public void onDestroy()
    {
    	resumed = false;

    	super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Set before the check below so that a rebuild started here can refresh the grid when it
        // finishes.
        resumed = true;
        {
        	final Context context = this.getApplicationContext();
        	// アプリリストの更新状態をSharedPreferenceから読み込む
            final SharedPreferences sharedPreferences = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
			boolean stop = sharedPreferences.getBoolean("edgelauncher_applist_db_update_auto_stop", false);
            long flag = sharedPreferences.getLong("edgelauncher_applist_db_update_flag", 0);
            // The auto-stop preference overrides the update flag, so with it on no rebuild starts
            // here even if the list was never built.
            if(stop == true)
            {
            	// 更新の継続チェックを行わない。
            	flag = 1;
            }
            // A flag of 0 means no rebuild has been recorded yet; the task rebuilds the table, and
            // its onPostExecute then loads the grid.
            if(flag == 0)
            {
            	MyAsyncTask ata = new MyAsyncTask(this);
            	ata.execute("Param1");
            }
            else
            {
                // Otherwise the stored list is shown straight away.
                loadAppInfos();
	            gridView.setAdapter(new GridAdapter(this));
            }
        }
    }
	

    /**
     * Recycles the bitmap behind each BitmapDrawable in appInfos and drops the list, leaving the
     * field null. Nothing may draw those drawables afterwards, so a new list and adapter must
     * follow.
     */
    private void recycleAppInfos() {
        if (appInfos != null) {
            int l = appInfos.size();
            for (int i = 0; i < l; i++) {
            	AppInfo info = appInfos.get(i);
            	if(info != null) {
            		Drawable d = info.icon;
            		if(d != null && d instanceof BitmapDrawable) {
            			Bitmap b = ((BitmapDrawable) d).getBitmap();
            			if(b != null)
            				b.recycle();
            		}
            	}
            }
            
            appInfos.clear();
            appInfos = null;
        }
    }
 
    /**
     * Rebuilds appInfos from every database row and recycles the previous list's bitmaps first.
     * Each row's label and intent URI string are read back, and its icon bytes are decoded; an
     * icon that cannot be decoded stays null.
     */
    private void loadAppInfos() {

    	final Context context = this.getApplicationContext();

	    if (database == null)
	    {
	    	database = new AppListDatabase(context);
	    }
	
	    database.open();
	    
	    recycleAppInfos();
	
	    appInfos = null;
	    appInfos = new ArrayList<AppInfo>();
	
	    Cursor cursor = database.queryAll();
		if(cursor != null)
	    {
	        // moveToFirst is false on an empty table, which leaves appInfos as an empty list.
	        if (cursor.moveToFirst()) {
	            int count = cursor.getCount();
	            try
	            {
	                for (int i = 0; i < count; i++) {
	                    // Column indexes are looked up for each row; getColumnIndexOrThrow throws
	                    // IllegalArgumentException for a missing column, and the finally block
	                    // still closes the cursor.
	                    String applistName = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));
	                    String applistIntent = cursor.getString(cursor.getColumnIndexOrThrow("intent"));

	                	byte[] applistIcon_byteArray = cursor.getBlob(cursor.getColumnIndexOrThrow("icon"));
	                	BitmapDrawable applistIcon = null;

	                    if (applistIcon_byteArray != null)
	                    {
	                    	BitmapFactory.Options options = new BitmapFactory.Options();

	                        Bitmap image = null;
	                        try
	                        {
	                            // An OutOfMemoryError while decoding is caught and leaves the
	                            // entry without an icon; decodeByteArray also returns null for
	                            // bytes it cannot decode.
	                            image = BitmapFactory.decodeByteArray(applistIcon_byteArray, 0, applistIcon_byteArray.length, options);
	                        }
	                        catch(OutOfMemoryError e)
	                        {
	                        	// デコードできない場合はアイコンなし
	                        }

	                        if (image != null)
	                        {
	                        	applistIcon = new BitmapDrawable(getResources(), image);
	                        	// Bounds are set to the bitmap size so that scaleIcon has real
	                        	// bounds to save and restore around its own drawing.
	                        	applistIcon.setBounds(0,0,applistIcon.getBitmap().getWidth(), applistIcon.getBitmap().getHeight());
	                        }
	                    }
	                    Intent intent = null;
	                    if(applistIntent != null)
	                    {
	                    	intent = IntentFactory.parseUri(applistIntent, 0);
	                    }
	                    
	                    AppInfo app_info = new AppInfo();
	                    app_info.title = applistName;
	                    app_info.intent  = intent;
	                    app_info.icon = applistIcon;
	                    
	                    appInfos.add(app_info);
	                    
	                    cursor.moveToNext();
	                }
	            }
	            finally
	            {
		    		cursor.close();
	            }
	        } else {
	            cursor.close();
	        }
		}
		
	    database.close();
		
    }

    /**
     * Draws source into a new ARGB_8888 bitmap that fits iconWidth × iconHeight with its aspect
     * ratio kept, and wraps it in a BitmapDrawable. A null source returns null; if the bitmap
     * cannot be allocated even after one retry, source itself is returned.
     */
    private Drawable scaleIcon(Drawable source) {
    	Drawable result = source;
    	
    	int newWidth = iconWidth;
    	int newHeight = iconHeight;
    	Bitmap bmpOrg = null;

    	if(source == null) {
    		return null;
    	}

    	int width = source.getIntrinsicWidth();
    	int height = source.getIntrinsicHeight();
    	////////// Drawableを表示用画像と同じサイズのイメージに変換
    	if(newWidth > 0 && newHeight > 0)
    	{
    		// E.g. a 200×100 icon in a 266×266 cell has ratio 2.0, so newHeight = (int)(266 / 2.0)
    		// = 133 and the result is 266×133; a square icon fills the whole cell.
    		float aspectRatio = (float)width / height;

    		// 縦横比を保って表示用サイズに合わせる
    		if (width > height)
    		{
    			newHeight = (int)(newWidth / aspectRatio);
    		} else if (height > width)
    		{
    			newWidth = (int)(newHeight * aspectRatio);
    		}

    		try
    		{
        		bmpOrg = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
    		} catch (OutOfMemoryError e)
    		{
                // After an OutOfMemoryError a collection is requested and the allocation tried
                // once more; a second failure falls through and the unscaled source is returned.
                System.gc();
    			try
    			{
            		bmpOrg = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
    			} catch (OutOfMemoryError ee)
    			{
    				// 諦めてそのまま
    			}
    		}

    		if(bmpOrg != null)
    		{
    			Canvas canvas = new Canvas(bmpOrg);
    			// The filter clears DITHER_FLAG from each paint used on this canvas, so the icon
    			// is drawn without dithering.
    			canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
    					0));
    			// The source drawable is shared with appInfos, so its bounds are saved, set to the
    			// target size only for this draw, and then restored.
    			Rect rectOrg = new Rect();
    			rectOrg.set(source.getBounds());
    			source.setBounds(0, 0, newWidth, newHeight);
    			source.draw(canvas);
    			source.setBounds(rectOrg);

    			result = new BitmapDrawable(this.getResources(), bmpOrg);
    		}
    	}

    	return result;
    }

	@Override
	protected void onPause() {
	    super.onPause();

		// Leaving the foreground ends the picker: the dialog is closed, the bitmaps are recycled
		// and the activity finishes, so a returning user gets a new instance whose onResume
		// reloads the list.
		resumed = false;

        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
	
	    // 残リソースを破棄する
	    recycleAppInfos();
	
	    finish();
	
	    System.gc();
	}

}
