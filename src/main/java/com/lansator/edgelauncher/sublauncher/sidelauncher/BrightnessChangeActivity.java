/*
 * Sets the system screen brightness from the launching intent's extras, or shows a movable
 * brightness panel and stores where it sits. In onResume, a missing write-settings permission
 * sends the user to the system settings page. Otherwise, when "isDlg" is false, the mode and level
 * are written, a toast is shown and the activity finishes after three seconds. When it is true,
 * the panel is laid out from per-orientation percentage extras. After a drag, rotation, new intent
 * or destroy, saveRegisteredIntent rebuilds the launching intent with the current ratios and
 * writes it into the registered_app row for the local index; a
 * "BrightnessChangeActivity.STOP_ACTIVITY" broadcast or any pause finishes the activity.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.db.AppDatabaseHelper;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.Logger;

import java.lang.ref.WeakReference;

public class BrightnessChangeActivity extends Activity
        implements BrightnessChangeViewLayout.OnCloseButtonPressedListener,
                   BrightnessChangeViewLayout.OnPositionChangedListener {

    private Vibrator vibrator;
    /**
     * Returned by loadVibratePattern when the resource array cannot be read.
     */
    private static final long[] defaultVibratePattern = new long[]{0, 1, 40, 41}; //in case of resource not found.
    private long[] vibratePattern;

    /**
     * Set from the "isDlg" extra in onResume: true shows the positionable panel, false applies the
     * brightness once and closes.
     */
    private boolean isDialog = false;

    /**
     * Set to true only when the "brightness_mode" extra equals the automatic mode; nothing in this
     * class sets it back to false.
     */
    private boolean autoBrightness = false;
    /**
     * Treated as a 0–255 level: it is shown as ×100/255 percent and written directly to
     * SCREEN_BRIGHTNESS.
     */
    private int brightnessValue = 0;

    // センサートリガー
    private boolean autoSensor = false;

    /**
     * Same object as this; used as the Context for the saved intent, the database helper and
     * applyLayout.
     */
    private Activity activity;

    // w,h(%), ml,mt, are saved in registered intent, and directly used to show the layout.
    BrightnessChangeViewLayout layout;
    /**
     * Percent-of-screen geometry for each orientation; the orientation not on screen is held here
     * so that saving one orientation writes the other one unchanged.
     */
    int portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio;
    int landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio;
	
    /**
     * Holds the activity only through a WeakReference, so the registered receiver does not by
     * itself keep the activity from being garbage collected.
     */
    private static class StopActivityReceiver extends BroadcastReceiver {
    	private final WeakReference<Activity> activityRef;
    	
    	public StopActivityReceiver(Activity activity) {
    		this.activityRef = new WeakReference<Activity>(activity);
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action, but the check also guards against a direct
			// delivery with another action.
			if (intent.getAction().equals("BrightnessChangeActivity.STOP_ACTIVITY")) {
				if(activityRef != null && activityRef.get() != null) {
					activityRef.get().finish();
				}
			}
		}
    }
    
    private BroadcastReceiver stopReceiver;
	
    //-------------------------------------------------------------
    // 開始・停止通知受信設定
    //-------------------------------------------------------------
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logCaller(Log.ERROR, "BrightnessChangeActivity!");
        
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);

        // タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.brightness_dlg);
		    
        layout = (BrightnessChangeViewLayout)findViewById(R.id.brightnessLayout);
        activity = this;
        
    	// Registered once per instance; onDestroy unregisters it and clears the field.
    	if(stopReceiver == null) {
    		stopReceiver = new StopActivityReceiver(this);
        	IntentFilter filter = new IntentFilter();
        	filter.addAction("BrightnessChangeActivity.STOP_ACTIVITY");
        	// From SDK O upward the three-argument overload with the exported flag is used; older
        	// versions use the two-argument overload.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        		registerReceiver(stopReceiver, filter, Context.RECEIVER_EXPORTED);
        	} else {
            	registerReceiver(stopReceiver, filter);
        	}
    	}
    }

    //-------------------------------------------------------------
    // Intentの保存
    //-------------------------------------------------------------
    int localIndex = -1;

    /**
     * Does nothing unless the panel was dragged since the last applyLayout, because applyLayout
     * clears the moved flag. The live panel ratios go into the keys for isPortrait, and the stored
     * fields fill the other orientation. The intent is written into the intent column of the first
     * registered_app row whose local_index matches the argument. If no row matches, nothing is
     * written. A preferences flag is then set, and tile items are reloaded for indexes above 1000.
     */
    private void saveRegisteredIntent(int localIndex, boolean isPortrait) {
		if (layout == null) return;
		if (!layout.isMoved()) return;
		
		int w = layout.getWidthRatio();
		int h = layout.getHeightRatio();
		int ml = layout.getMerginLeftRatio();
		int mt = layout.getMerginTopRatio();
		
		Intent intent = new Intent(this.activity, BrightnessChangeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("brightness_local_index", this.localIndex);
		intent.putExtra("isDlg", this.isDialog);
		intent.putExtra("auto_sensor", this.autoSensor);
		if (isPortrait) {
	   		intent.putExtra("portrait_width_ratio", w);
    		intent.putExtra("portrait_height_ratio", h);
    		intent.putExtra("portrait_left_ratio", ml);
    		intent.putExtra("portrait_top_ratio", mt);
    		intent.putExtra("landscape_width_ratio", this.landscapeWidthRatio);
    		intent.putExtra("landscape_height_ratio", this.landscapeHeightRatio);
    		intent.putExtra("landscape_left_ratio", this.landscapeLeftRatio);
    		intent.putExtra("landscape_top_ratio", this.landscapeTopRatio);
		} else {
	   		intent.putExtra("landscape_width_ratio", w);
    		intent.putExtra("landscape_height_ratio", h);
    		intent.putExtra("landscape_left_ratio", ml);
    		intent.putExtra("landscape_top_ratio", mt);
    		intent.putExtra("portrait_width_ratio", this.portraitWidthRatio);
    		intent.putExtra("portrait_height_ratio", this.portraitHeightRatio);
    		intent.putExtra("portrait_left_ratio", this.portraitLeftRatio);
    		intent.putExtra("portrait_top_ratio", this.portraitTopRatio);
		}
		// The intent is flattened to its URI string form, which is the text stored in the intent
		// column.
		String intentString =  intent.toUri(0);
		
        AppDatabaseHelper hlpr = new AppDatabaseHelper(this.activity);
        SQLiteDatabase db;
        
        // If the database cannot be opened for writing, the helper is closed and the save stops
        // before any preference flag is set.
        try {
            db = hlpr.getWritableDatabase();
        } catch (SQLiteException e) {
            hlpr.close();
            return;
        }
        // The lookup and update share one transaction. setTransactionSuccessful is reached only
        // without an exception, so endTransaction commits in that case and rolls back otherwise.
        // The exception is rethrown after the cursor is closed.
        db.beginTransaction();
        Cursor c = null;
        try {
            ContentValues values = null;
            c = db.query("registered_app",
                    new String[] {"_id", "local_index"},
                    "local_index = ?",
                    new String[] {String.valueOf(localIndex)}, null, null, null);
            if (c != null) {
	            // Only the first matching row is updated, even if several share the local index.
	            if (c.moveToFirst()) {
	                String id = c.getString(c.getColumnIndexOrThrow("_id"));
	                values = new ContentValues();
	                values.put("intent", intentString);
	                db.update("registered_app", values, "_id=?", new String[] {id});
	            }
	        }
	        
            if (c != null) c.close();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            if (c != null) c.close();
            throw e;
        } finally {
 	       db.endTransaction();
        }

        hlpr.close();
        
        // 通知の更新が必要
        SharedPreferences sharedPref = this.activity.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("edgelauncher_db_updated_flag", true);
        editor.apply();
        
        // Only indexes above 1000 trigger a reload through NotificationService.
        if (localIndex > 1000) {
		    NotificationService.loadTileItems(this.activity);
        }
    }

    //-------------------------------------------------------------
    // バイブレータ
    //-------------------------------------------------------------
    private long[] loadVibratePattern(int id) {
        // Converts the int array resource element by element into the long[] form; a missing
        // resource falls back to the default pattern.
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
        }
        if (pattern == null) return defaultVibratePattern;

        long[] tmp = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmp[i] = pattern[i];
        }
        return tmp;
    }

	//-------------------------------------------------------------
    // クローズ
    //-------------------------------------------------------------
    @Override
    public void onCloseButtonPressed() {
		// Finishing leads through onPause to onDestroy, which saves the panel position if it was
		// moved.
		finish();
    }

    //-------------------------------------------------------------
    // 位置変更
    //-------------------------------------------------------------
	@Override
    public void onPositionChanged() {
		// Called by the layout on ACTION_UP of a touch on its control area. A tap without a drag
		// writes nothing, because saveRegisteredIntent checks isMoved.
		if (layout == null) return;

        Configuration configuration = this.getResources().getConfiguration();
        boolean isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
        saveRegisteredIntent(localIndex, isPortrait);
    }

    //-------------------------------------------------------------
    // 向き変更
    //-------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The layout still shows the old orientation's geometry. Its getters divide by the screen
        // size stored at the last applyLayout, so they must be read before the new geometry is
        // applied. applyLayout also clears the moved flag.
        if (layout == null) return;

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 縦画面に変更されたときは横向きの情報を保存
			landscapeWidthRatio = layout.getWidthRatio();
			landscapeHeightRatio = layout.getHeightRatio();
			landscapeLeftRatio = layout.getMerginLeftRatio();
			landscapeTopRatio = layout.getMerginTopRatio();
			
			saveRegisteredIntent(localIndex, false);
			
			layout.applyLayout(activity, getWindow(), portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio, autoSensor);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横画面に変更されたときは縦向きの情報を保存
			portraitWidthRatio   = layout.getWidthRatio();
			portraitHeightRatio  = layout.getHeightRatio();
			portraitLeftRatio = layout.getMerginLeftRatio();
			portraitTopRatio = layout.getMerginTopRatio();

			saveRegisteredIntent(localIndex, true);
			
			layout.applyLayout(activity, getWindow(), landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio, autoSensor);
		}
    }
    
    //-------------------------------------------------------------
    // アクティブ化
    //-------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

		//輝度調整のアクセス権限取得
		if (!Settings.System.canWrite(getApplicationContext())){
			// Without WRITE_SETTINGS permission, opens this package's system settings page and
			// finishes, so nothing below runs and no brightness is changed.
			Intent permission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			permission.setData(Uri.parse("package:" + getPackageName()));
			startActivity(permission);
			finish();
			return;
		}

        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                isDialog        = data.getBoolean("isDlg", false);
                if (data.getInt("brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    autoBrightness = true;
                }
                brightnessValue = data.getInt("brightness_value", 0);
                // Defaults to -1 when the extra is absent, which matches no stored row in practice
                // only if -1 is never used as an index.
                this.localIndex = data.getInt("brightness_local_index", -1);

                // センサートリガー取得
                this.autoSensor = data.getBoolean("auto_sensor", false);
            } 
        }

        // One-shot path: write the setting, show the result, then close.
        if (!this.isDialog) {
            String message;
            
            if (this.autoBrightness) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                String autoStr = getString(R.string.brightness_auto);
                message = getString(R.string.app_name_brightness_change) + " : " + autoStr;
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // Example: brightnessValue 128 gives 12800 / 255 ≈ 50.2, truncated to 50%; 255
                // gives 100%.
                int percentVal = (int)((float)(brightnessValue * 100) / 255);
                message = getString(R.string.app_name_brightness_change) + " : " + percentVal + "%";
                // The level is written only in manual mode; automatic mode leaves
                // SCREEN_BRIGHTNESS untouched.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessValue);
            }

            Window window = getWindow();
            WindowManager.LayoutParams attr = window.getAttributes();
            // In manual mode also overrides this window's brightness, floored at 0.05 so it never goes fully
            // dark, e.g. 0 → 0.05, 255 → 1.0.
            attr.screenBrightness = this.autoBrightness ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    : Math.max(0.05f, (float) brightnessValue / 255);
            window.setAttributes(attr);

            // Any failure to show the toast is swallowed, so hiding the panel and the delayed
            // finish still happen.
            try {
            	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
            }
        
	        layout.setVisibility(View.GONE);

	        // 儚く消えて行くアクティビティ。
	        Handler handler = new Handler();
	        // The Handler is bound to the looper of the thread running onResume, so finish runs
	        // there about 3000 ms later unless onPause has already finished the activity.
	        handler.postDelayed(new Runnable(){
	            public void run() {
	            	finish();
	            }
	        }, 3000L);
        } else {
		    // 端末回転に応じて座標が変わるので、向きごとに保存しておく
        	this.portraitWidthRatio  = getIntent().getExtras().getInt("portrait_width_ratio", 50);
        	// Missing extras fall back to these defaults. A height ratio of 0 gives a popup height
        	// of 0, which applyLayout uses only when clamping the top margin.
        	this.portraitHeightRatio  = getIntent().getExtras().getInt("portrait_height_ratio", 0);
        	this.portraitLeftRatio = getIntent().getExtras().getInt("portrait_left_ratio", 30);
        	this.portraitTopRatio = getIntent().getExtras().getInt("portrait_top_ratio", 50);

        	this.landscapeWidthRatio  = getIntent().getExtras().getInt("landscape_width_ratio", 40);
        	this.landscapeHeightRatio  = getIntent().getExtras().getInt("landscape_height_ratio", 0);
        	this.landscapeLeftRatio = getIntent().getExtras().getInt("landscape_left_ratio", 30);
        	this.landscapeTopRatio = getIntent().getExtras().getInt("landscape_top_ratio", 50);

	        // For any orientation other than portrait or landscape, no geometry is applied; the
	        // listeners are still attached.
	        if (layout != null) {
		        Configuration configuration = this.getResources().getConfiguration();
		        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
		            layout.applyLayout(activity, getWindow(), portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio, autoSensor);
		        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		            layout.applyLayout(activity, getWindow(), landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio, autoSensor);
		        }

		        // Listeners are attached after applyLayout, so a close or position callback can
		        // only arrive once the geometry and moved flag are set.
		        layout.setOnCloseButtonPressedListener(this);
	            layout.setOnPositionChangedListener(this);
	        }
        }
    }
    
    //-------------------------------------------------------------
    // クローズ
    //-------------------------------------------------------------
	@Override
    protected void onDestroy() {
        super.onDestroy();

    	if (stopReceiver != null) {
    		try {
	    		unregisterReceiver(stopReceiver);
    		} catch (IllegalArgumentException ex) {
    			// すでに解除済みの場合 IllegalArgumentを throw！
    		}
    		stopReceiver = null;
    	}
        
		// Saves the final panel position under the current orientation; skipped inside
		// saveRegisteredIntent if the panel was not dragged.
		if (layout != null) {
	        Configuration configuration = this.getResources().getConfiguration();
	        boolean isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
	        saveRegisteredIntent(localIndex, isPortrait);
        }

        // Zero resource ids disable the exit transition animation.
        overridePendingTransition(0, 0);
    }

	//-------------------------------------------------------------
    // 新しい指示
    //-------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        // The reused instance gets the new intent here, and onResume then reads its extras. When
        // the new intent names a different local index, the current panel position is first saved
        // under the old index. The save must run before setIntent so the old geometry is not
        // attributed to the new entry.
        super.onNewIntent(intent);
    	boolean sameLocalIndex = false;
    	
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                int newId = data.getInt("brightness_local_index", -1);
                if (this.localIndex == newId) {
                	sameLocalIndex = true;
                }
            }
        }
		if ((layout != null) && !sameLocalIndex) {
	        Configuration configuration = this.getResources().getConfiguration();
	        boolean isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
	        saveRegisteredIntent(this.localIndex, isPortrait);
        }
        
        setIntent(intent);
    }

    @Override
    protected void onPause() {
    	super.onPause();
        // Finishing on every pause means the activity never stays in the background; the resulting
        // onDestroy performs the final position save.
        finish();
        overridePendingTransition(0, 0);
    }
}
