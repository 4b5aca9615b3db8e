/*
 * Shows a picker dialog of every activity that answers ACTION_CREATE_SHORTCUT, sorted by label and
 * drawn with scaled icons, and stores the shortcut that the chosen activity returns as a row of
 * the registered_app table keyed by the caller's "index" extra. onCreate queries and sorts
 * resolveInfos and works out the icon size. onResume then shows the dialog through showDialog, and
 * onCreateDialog builds the AppListAdapter from that list. A click starts the provider for result
 * code 512 and keeps its app icon in selectedIcon, and onActivityResult hands the returned data to
 * saveShortcut, which writes the row, sets a preference flag and finishes. When the activity was
 * launched from a tile, onDestroy asks NotificationService to refresh it.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShortCutDialogActivity extends Activity {

	private Context context;
	private AppListAdapter adapter;

	List<ResolveInfo> resolveInfos;

	/**
	 * Target icon size in pixels for the list rows. onCreate sets it before the adapter, built
	 * later in createPickerDialog, reads it.
	 */
	int iconWidth;
	int iconHeight;

	/**
	 * A compile-time constant, so it can serve as the case label in onCreateDialog.
	 */
	private final int dialogId = 1; 
	/**
	 * Slot taken from the launching intent's "index" extra, -1 when absent. It is both the row key
	 * in registered_app and the "db_register_index" extra stored inside the shortcut intent.
	 */
	private int localIndex = -1;
	/**
	 * True from the moment a provider is started until its result arrives, so that onPause does
	 * not finish the activity while the provider's screen covers it.
	 */
	private boolean selectionMade = false;
	/**
	 * Icon of the chosen provider app. saveShortcut uses it only when the result carries no icon
	 * bitmap.
	 */
	private BitmapDrawable selectedIcon = null;
	private String defaultLabel = null;

	private int spareCount = 0;

	//trueがタイルから呼ばれた場合。trueのとき終了時にタイルを更新する
	private boolean fromTile = false;

	/**
	 * Sends "start_tile" to NotificationService with mode 0 and -2 for both page and touch index.
	 * It is called only from onDestroy, and only when fromTile is set.
	 */
	private void startTileService(){
		Intent i2 = new Intent(getApplicationContext(), NotificationService.class);
		i2.setAction("start_tile");
		i2.putExtra("mode",0);
		
		i2.putExtra("launcher_page", -2);
		i2.putExtra("touch_index", -2);

		this.startService(i2);
	}

	/**
	 * dismissDialog fails when no managed dialog with this id is showing, so any exception is
	 * ignored and the call is harmless in that state.
	 */
	private void dismissPicker() {
		try {
			dismissDialog(dialogId);
		} catch (Exception e) {
		}
	}


	/**
	 * With a null intent, the name, target intent and icon come from the provider's result extras.
	 * With an intent given, the name is that activity's label. This file only calls it with a null
	 * intent.
	 */
	private void saveShortcut(Intent data,Intent intent) {

		Bitmap b = null;
		String name = null;

		if(intent == null) {
			// We got the shortcut from the "Select shortcut" list.
			// Extract the icon, name and intent from the result
			if (data != null) {
				name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				b = (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			}
		}
		else {
			PackageManager pm = getPackageManager();

			PackageItemInfo iteminfo  = null;
			try{
				ComponentName compName = intent.getComponent();
				iteminfo = (compName == null ? null : pm.getActivityInfo(compName, 0));
			}catch(PackageManager.NameNotFoundException e){
				e.printStackTrace();
			}
			if( iteminfo != null)
				name = iteminfo.loadLabel(pm).toString();
		}

		// Icon fallback order: the result's bitmap first, then the picked app's icon, then the
		// bundled shortcut drawable.
		if(b == null){
			if(selectedIcon != null)
				b = selectedIcon.getBitmap();
			else
				b = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_shortcut);
		}

		if(name == null && (defaultLabel != null))
			name = defaultLabel;

		if(intent != null) {
			// The slot is put into the intent before it is serialised, so the stored intent
			// carries its own slot number when launched.
			intent.putExtra("db_register_index",localIndex);

			// toUri(0) turns the intent, extras included, into one string for the intent column.
			String mIntent = intent.toUri(0);
			ByteArrayOutputStream baos  = new ByteArrayOutputStream();

			byte[] byteArray = null;
			// PNG at quality 100 is lossless. With no bitmap, byteArray stays null and the icon
			// column gets null.
			if(b != null){
				b.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byteArray = baos.toByteArray();
			}

			ContentValues values = new ContentValues();
			values.put("app_name",name);
			values.put("intent", mIntent);
			values.put("icon", byteArray);
			values.put("visible_type", 0);
			values.put("item_type", 0);
			values.put("needConfirmation",0);
			values.put("needRelaunchTile",0);

			values.put("local_index", localIndex );

			AppDatabaseHelper helper = new AppDatabaseHelper(context);
			SQLiteDatabase db;
			// If the database cannot be opened, the method returns before the toast and before
			// finish.
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				helper.close();
				return;
			}

			Cursor c = null;
			try{
				String sql = String.valueOf(localIndex);
				// Looking up the slot first means an existing row for this local_index is
				// overwritten instead of a second one being inserted.
				c = db.query("registered_app",
						null,
						"local_index = ?",
						new String[]{sql} ,
						null,
						null,
						null);
				if(c != null && c.moveToFirst()){
					db.update("registered_app",
							values,
							"local_index = ?",
							new String[]{sql});
				}else{
					db.insert("registered_app",null,values);
				}

			Toast.makeText(this.context, String.format(this.context.getString(R.string.sidelaucher_item_registered), name) , Toast.LENGTH_SHORT).show();

				// The flag is set to true after every successful write, in the same preference
				// file that the other activities here read.
				SharedPreferences preferences = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);

				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("edgelauncher_db_updated_flag", true);
				editor.apply();
			}finally {
				if (c != null) { c.close(); }
			}

			helper.close();

		}

		// A missing intent only reports failure. An ACTION_CALL shortcut without CALL_PHONE
		// permission triggers a request with code 1 and returns without finishing; the row has
		// already been saved by then.
		if(intent == null){
			Toast.makeText(context, "Failed...", Toast.LENGTH_SHORT).show();
		}
		else if((intent != null) && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_CALL)){
			if(ContextCompat.checkSelfPermission(ShortCutDialogActivity.this,Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){

				ActivityCompat.requestPermissions(this,new String[]{
						Manifest.permission.CALL_PHONE
				},1);
				return;
			}
		}

		finish();


	}

	// Listeners of the dialog that holds the list of shortcut providers

	public DialogInterface.OnCancelListener cancelListener =
		new DialogInterface.OnCancelListener() {
			// Back or an outside tap dismisses the picker and ends the activity.
			public void onCancel(DialogInterface dialogInterface) {

				dismissPicker();
				finish();
			}
		};

	public DialogInterface.OnDismissListener dismissListener =
		new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
		};

	/**
	 * Called through onCreateDialog. Because showDialog caches managed dialogs, the adapter, and
	 * all of its icon loading, is built once per activity instance, from resolveInfos as sorted in
	 * onCreate.
	 */
	Dialog createPickerDialog() {

		adapter = new AppListAdapter(context);
			
		AlertDialog.Builder bd = new AlertDialog.Builder(this);
		bd.setTitle(this.getString(R.string.edgelauncher_menu_item_add_item));
		bd.setAdapter(adapter, itemClickListener);
		bd.setInverseBackgroundForced(true);

		AlertDialog dialog = bd.create();
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);

		// The cancel button ends the activity as well as closing the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new Dialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				} );    

		return dialog;
	}

	public DialogInterface.OnClickListener itemClickListener =
		new DialogInterface.OnClickListener() {
			// which is the adapter position. The adapter adds items in resolveInfos order, so it
			// is also the index into resolveInfos.
			public void onClick(DialogInterface dialog, int which) {

				dismissPicker();
				if(which < resolveInfos.size()){
					ResolveInfo item = resolveInfos.get(which);
					if(item == null)   return;
					ActivityInfo pkgInfo = item.activityInfo;
					PackageManager pm = getPackageManager();

					String packageName = (pkgInfo == null ? null : pkgInfo.packageName);
					String className   = (pkgInfo == null ? null : pkgInfo.name);

					// ショートカット挿入
					Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
					// An explicit component makes only the chosen provider handle the request.
					// Code 512 is the one onActivityResult checks.
					if (packageName != null && className != null) {
						shortcutIntent.setClassName(packageName, className);
					}

					try {
						// The provider is launched before the icon is loaded; selectionMade is set
						// only at the end of this handler.
						startActivityForResult(shortcutIntent, 512);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "ActivityNotFound", Toast.LENGTH_SHORT).show();
						finish();
						return;
					} catch (SecurityException e) {
						Toast.makeText(context, "SecurityException", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}

					// アイコン取得

					Drawable result = null;

					// From API 26, an adaptive icon is flattened: its background and foreground
					// are layered, drawn into a bitmap of their intrinsic size, cropped by
					// BitmapUtils.cropBitmap and wrapped again. Lookup failures are ignored and
					// leave result as it was.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null)
					{
						try {
							result = pm.getApplicationIcon(packageName);
							if(result instanceof AdaptiveIconDrawable)
							{
								Drawable[] layer = new Drawable[2];
								layer[0] = ((AdaptiveIconDrawable)result).getBackground();
								layer[1] = ((AdaptiveIconDrawable)result).getForeground();

								LayerDrawable icon = new LayerDrawable(layer);
								Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
										icon.getIntrinsicHeight(),
										Bitmap.Config.ARGB_8888);

								Canvas canvas = new Canvas(bitmap);
								icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
								icon.draw(canvas);

								Bitmap resultBitmap = BitmapUtils.cropBitmap(bitmap);
								bitmap.recycle();

								result = new BitmapDrawable(ShortCutDialogActivity.this.context.getResources(), resultBitmap);
							}
						} catch (PackageManager.NameNotFoundException e) {
						} catch (NullPointerException e2) {
						}
					}else if(pkgInfo != null){
						result = pkgInfo.loadIcon(pm);
					}

					// Only a BitmapDrawable is kept. Any other drawable leaves selectedIcon null,
					// so saveShortcut falls back to the default icon.
					BitmapDrawable image = null;
					if(result instanceof BitmapDrawable)
						image = (BitmapDrawable)result;

					selectedIcon = pkgInfo != null ? image : null;
					selectionMade = true;
				}
				else if (which >= resolveInfos.size()) {
					if (which == resolveInfos.size())   return;
				}
			}
		};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result clears the flag. RESULT_OK with code 512 saves; OK with any other code does
		// nothing; every non-OK result finishes.
		selectionMade = false;
		if (resultCode == RESULT_OK)  {
			if(requestCode == 512)
				saveShortcut(data,null);
		}
		else {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// The defaults are -1 for "index" and false for "isFromTile".
		localIndex = getIntent().getExtras().getInt("index",-1);
		fromTile = getIntent().getExtras().getBoolean("isFromTile",false);

		Intent i = new Intent(Intent.ACTION_CREATE_SHORTCUT);	// Query for shortcut activities
		PackageManager pm = this.getPackageManager();
		resolveInfos = pm.queryIntentActivities(i, 0); 

		Resources res = getResources();
		// 1.85 times the system app icon size; for example, 96 px gives 177 px after truncation.
		iconWidth = (int)(res.getDimension(android.R.dimen.app_icon_size) * 1.85);
		iconHeight = (int)(res.getDimension(android.R.dimen.app_icon_size) * 1.85);

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		int w = dm.widthPixels;
		// If fewer than five icons fit across the screen, each side is capped at width / 5. For
		// example, a width of 720 with 177 px icons gives count 4, so both sides become 144.
		int count = w / Math.min(iconWidth, iconHeight);

		if(count < 5){
			int av = w / 5;
			iconWidth = Math.min(iconWidth, av);
			iconHeight = Math.min(iconHeight, av);
		}

		// Labels are loaded again on every comparison. A null label compares equal to anything, so
		// such entries keep no defined place.
		Collections.sort(resolveInfos,
				new Comparator<ResolveInfo>() {
					public int compare(ResolveInfo a, ResolveInfo b) {

						PackageManager manager = getPackageManager();

						// get the application's label
						PackageItemInfo aa = a.activityInfo;
						String aStr = (aa == null ? null : aa.loadLabel(manager).toString());

						// get the other application's label
						PackageItemInfo bb = b.activityInfo;

						String bStr = bb == null ? null : bb.loadLabel(manager).toString();

						// a missing label is treated as equal to anything
						if (aStr == null || bStr == null) return 0;
						return String.CASE_INSENSITIVE_ORDER.compare(aStr, bStr);	// case-insensitive compare
					} });
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case dialogId:
				return createPickerDialog();
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tile refresh happens on every destroy of a tile-launched instance, whatever the outcome.
		if(fromTile)
			startTileService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the picker ends the activity, but a started provider keeps it alive so that it
		// can receive the result.
		if (!selectionMade) {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume. showDialog reuses the cached dialog instead of rebuilding the
		// list.
		this.showDialog(dialogId);
	}

	/**
	 * All labels and icons are loaded and resized in the constructor, so getView only binds
	 * prepared items.
	 */
	public class AppListAdapter extends BaseAdapter {
		private final ArrayList<ShortCutDialogActivity.AppListAdapter.AppItem> items = new ArrayList<ShortCutDialogActivity.AppListAdapter.AppItem>();
		private final LayoutInflater inflater;

		public AppListAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			context.getResources();

			PackageManager pm = getPackageManager();

			// A null list leaves the adapter empty.
			if (resolveInfos == null) {
				return;
			}

			int index=0;
			for(ResolveInfo rinfo : resolveInfos) { 
				ActivityInfo pkgInfo = rinfo.activityInfo; 
				String title = pkgInfo != null ? pkgInfo.loadLabel(pm).toString() : null;

				String packageName = (pkgInfo == null ? null : pkgInfo.packageName);

				Drawable result = null;

				// Load the icon from its package
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null)
				{
					try {
						result = pm.getApplicationIcon(packageName);
						if(result instanceof AdaptiveIconDrawable)
						{
							Drawable[] layer = new Drawable[2];
							layer[0] = ((AdaptiveIconDrawable)result).getBackground();
							layer[1] = ((AdaptiveIconDrawable)result).getForeground();

							LayerDrawable icon = new LayerDrawable(layer);
							Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
									icon.getIntrinsicHeight(),
									Bitmap.Config.ARGB_8888);

							Canvas canvas = new Canvas(bitmap);
							icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							icon.draw(canvas);

							Bitmap resultBitmap = BitmapUtils.cropBitmap(bitmap);
							bitmap.recycle();

							result = new BitmapDrawable(context.getResources(), resultBitmap);
						}
					} catch (PackageManager.NameNotFoundException e) {
					} catch (NullPointerException e2) {
					}
				}
				else if(pkgInfo != null)
				{
					result = pkgInfo.loadIcon(pm);
				}

				BitmapDrawable image = null;
				if(result instanceof BitmapDrawable)
				{
					image = (BitmapDrawable)result;
				}

				// If the icon was not found, then use the standard icon for app shortcuts
				if (image == null) { 
					// Use a default icon
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable._lan_ic_launcher_shortcut);
					image = new BitmapDrawable(bitmap);

				}

				// Resize the image
				int width = image.getIntrinsicWidth();
				int height = image.getIntrinsicHeight();

				int scaleWidth = iconWidth;
				int scaleHeight = iconHeight;

				// When the target size is zero or less, the icon is kept unscaled.
				if (scaleWidth > 0 && scaleHeight > 0) {

					float ratio = (float) width / height;    //1未満は縦長画像,1超過は横長画像

					if (width > height) {
						scaleHeight = (int) (scaleWidth / ratio);
					} else if (height > width) {
						scaleWidth = (int) (scaleHeight * ratio);
					}

					// Images that are not opaque need an alpha channel (ARGB_8888); opaque ones
					// use the smaller RGB_565.
					Bitmap tmp_bitmap = Bitmap.createBitmap(scaleWidth, scaleHeight,
							image.getOpacity() != PixelFormat.OPAQUE ?
									Bitmap.Config.ARGB_8888 :
									Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(tmp_bitmap);
					canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

					// The old bounds are restored after drawing, so a drawable shared elsewhere
					// keeps its layout.
					Rect r_ = new Rect();
					r_.set(image.getBounds());
					image.setBounds(0, 0, scaleWidth, scaleHeight);
					image.draw(canvas);
					image.setBounds(r_);

					image = new BitmapDrawable(tmp_bitmap);
				}

				// index is the item's position in resolveInfos, matching the which value in the
				// click handler.
				items.add(new ShortCutDialogActivity.AppListAdapter.AppItem(title, image, index));
				index++;
			}
		}

		@Override public int getCount() {
			return items.size();
		}

		@Override public Object getItem(int i) {
			return items.get(i);
		}

		@Override public long getItemId(int i) {
			return i;
		}

		@Override public boolean isEnabled(int i) {
			return super.isEnabled(i);
		}

		/**
		 * Recycled views are reused. Each row shows the label with its icon on the left in black
		 * text, and the sub text is hidden.
		 */
		@Override public View getView(int i, View convertView, ViewGroup parent) {
			ShortCutDialogActivity.AppListAdapter.AppItem item = (ShortCutDialogActivity.AppListAdapter.AppItem) getItem(i);

			View view = convertView;
			if (view == null) {

				view = inflater.inflate(R.layout.add_list_item_with_sub, parent, false);
			}

			final TextView textView = (TextView) view.findViewById(R.id.add_list_textview_main);
			textView.setTag(item);
			textView.setText(item.label);
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon , null, null, null);

			final TextView textView2 = (TextView) view.findViewById(R.id.add_list_textview_sub);

			textView.setTextColor(Color.BLACK);
			textView2.setVisibility(View.GONE);

			return view;
		}

		public class AppItem {

			public final CharSequence label;
			public final Drawable icon;
			public final int index;

			public AppItem(String label, BitmapDrawable icon,int index) {
				this.label = label;
				this.icon = icon;
				this.index = index;
			}
		}
	}
}
