/*
 * Holds one launcher entry: its label, intent, icon, display flags and ordering counters. For an
 * unfixed activity-launch entry, it can also swap the icon to match a live system toggle. populate
 * stores every field and marks the entry loaded, then resolves the intent's component to an
 * activity and compares that activity's label with four string resources. A match calls the
 * matching apply method, which reads a system state and chooses between a bundled drawable id and
 * a negative constant. The negative constant is chosen when that state's boolean preference in
 * "pref_file_launcher" is set. The method then decodes either the resource or a private file named
 * after that preference key.
 */
package app.db;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lansator.edgelauncher.R;

import java.io.FileInputStream;

public class LauncherShortcut {
	/**
	 * Only this type value lets populate look up the activity and switch icons; every other type
	 * keeps the icon it was given.
	 */
	public static final int SHCUTTYPE_LAUNCH_ACTIVITY = 1;

	// Negative icon ids select a custom icon file instead of a drawable resource
	public static final int RINGER_ICON_OFF = -3;
	/**
	 * The icon families reuse the same negative values (-2 for on, -3 for off), but each apply
	 * method switches only over its own family, so equal values from different families never meet
	 * in one switch.
	 */
	public static final int RINGER_ICON_ON = -2;
	public static final int RINGER_ICON_VIBRATE = -4;
	public static final int WIFI_ICON_OFF = -3;
	public static final int WIFI_ICON_ON = -2;
	public static final int BLUETOOTH_ICON_OFF = -3;
	public static final int BLUETOOTH_ICON_ON = -2;
	public static final int AUTO_ORIENTATION_ICON_OFF = -3;
	public static final int AUTO_ORIENTATION_ICON_ON = -2;

	private String label = null;
	private Intent intent = null;
	private BitmapDrawable icon = null;
	private boolean checked = false;
	/**
	 * Kept only as a stored value; nothing here reads it beyond the getter and copy.
	 */
	private int opacity = 50;
	/**
	 * Becomes true only through populate, or through copy from an entry that was already
	 * populated.
	 */
	private boolean loaded = false;
	private boolean fixed = false;

	/**
	 * Stays -1 until setSortOrder is called; populate does not touch it.
	 */
	private int sortOrder = -1;
	private int type = 0;
	private int count = 0;
	/**
	 * Set to 1 by markUsed; populate may overwrite it with any value.
	 */
	private int usage = 0;
	private int index = 0;

	/**
	 * Returns null for a null source; otherwise a field-by-field copy in which the Intent and
	 * BitmapDrawable references point to the same objects as the source's.
	 */
	public static LauncherShortcut copy(LauncherShortcut src) {
		LauncherShortcut ret = null;
		if (src != null ) {
			ret = new LauncherShortcut() ;
			ret.label = src.label ;
			ret.intent = src.intent ;
			ret.icon = src.icon ;
			ret.checked  = src.checked ;
			ret.opacity  = src.opacity ;
			ret.loaded  = src.loaded ;
			ret.fixed = src.fixed ;
			ret.sortOrder = src.sortOrder ;
	
			ret.type = src.type ;
			ret.count = src.count ;
			ret.usage = src.usage ;
			ret.index = src.index ;
		}
		return ret;
	}
	public LauncherShortcut() {
	}
	
	public String getLabel() {
		return label;
	}

	public int getCount() {
		return count;
	}

	public BitmapDrawable getIcon() {
		return icon;
	}

	public Intent getIntent() {
		return intent;
	}

	public boolean isFixed() {
		return fixed;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public int getUsage() {
		return usage;
	}

	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	public boolean isChecked() {
		return checked;
	}

	public int getOpacity() {
		return opacity;
	}

	/**
	 * All fields are assigned before the icon check, so a matching toggle activity can replace the
	 * icon passed in here. A null context skips the check entirely and keeps that icon.
	 */
	public void populate(Context context, String label, BitmapDrawable icon,
			Intent intent, boolean checked, int opacity, boolean fixed, int type,
			int count, int usage, int index) {

		this.label = label ;
		this.icon = icon ;
		this.intent = intent ;
		this.checked  = checked ;
		this.opacity  = opacity ;
		this.fixed = fixed ;
		this.loaded = true ;

		this.type = type;
		this.count = count;
		this.usage = usage;
		this.index = index ;

		// Fixed entries and entries of any other type are never re-iconed, even when their intent
		// targets a toggle activity.
		if ((this.type == SHCUTTYPE_LAUNCH_ACTIVITY) && !fixed && (intent != null) && (context != null)) {
			PackageManager packageManager = context.getPackageManager();
			PackageItemInfo activity = null;
			try {
				// An intent without an explicit component gives a null name, so no lookup happens
				// and activity stays null.
				ComponentName cn = intent.getComponent();
				if (cn != null) {
					activity = packageManager.getActivityInfo(cn, 0);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown component is only printed; the method continues with activity null
				// and leaves the supplied icon in place.
				e.printStackTrace();
			}
			if (activity != null) {
				// The installed activity's label is compared with this app's own string resources.
				// For example, a label equal to app_name_wifi_change leads to applyWifiIcon and
				// nothing else.
				String str = activity.loadLabel(packageManager).toString();
				if (str != null) {

					if ((str.equals(context.getString(R.string.app_name_ringer_change))))
						applyRingerIcon(context);

					if ((str.equals(context.getString((R.string.app_name_wifi_change)))))
						applyWifiIcon(context);

					if ((str.equals(context.getString(R.string.app_name_bluetooth_change))))
						applyBluetoothIcon(context);

					if ((str.equals(context.getString(R.string.app_name_disp_orientation_change))))
						applyAutoOrientationIcon(context);
				}
			}
		}
	}
	
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Always sets 1 rather than incrementing, so repeated calls leave the value at 1.
	 */
	public void markUsed() {
		this.usage = 1;
	}
	
	/**
	 * Three ringer modes map to three icons, each of which can be either a bundled drawable or a
	 * custom file when its preference flag is true.
	 */
	private void applyRingerIcon(Context context) {
		if (context != null) {
			BitmapDrawable dr ;
			AudioManager lAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if (lAudioManager != null) {
				// Stays -1 if the ringer mode matches none of the three cases, and the check below
				// then leaves the icon unchanged.
				int resId = -1;
				SharedPreferences prefLauncher = context.getSharedPreferences(
						"pref_file_launcher", Context.MODE_PRIVATE);
				switch( lAudioManager.getRingerMode() ) {
				case AudioManager.RINGER_MODE_SILENT:
					// The preference defaults to false, so a missing key selects the bundled
					// drawable.
					if (prefLauncher.getBoolean("edgelauncher_switch_icon_ringer_sound_off", false))
						resId = RINGER_ICON_OFF;
					else
						resId = R.drawable._lan_ic_jog_dial_sound_off;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					if (prefLauncher.getBoolean("edgelauncher_switch_icon_ringer_sound_vibrate", false))
						resId = RINGER_ICON_VIBRATE;
					else
						resId = R.drawable._lan_ic_jog_dial_vibrate_on;
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					if (prefLauncher.getBoolean("edgelauncher_switch_icon_ringer_sound_on", false))
						resId = RINGER_ICON_ON;
					else
						resId = R.drawable._lan_ic_jog_dial_sound_on;
					break;
				}
				if( resId != -1 ){
					// Only the ringer path recycles the previous bitmap, once it has been replaced.
					// Any copy made with copy() shares this bitmap.
					BitmapDrawable prevIcon = this.icon ;
    				// A non-negative id is treated as a drawable resource, and a negative one
    				// selects one of the custom file names below.
    				if (resId >= 0) {
    					Bitmap oldBmp = BitmapFactory.decodeResource(context.getResources(), resId);
    					dr = new BitmapDrawable( oldBmp ) ;
    					// Bounds are set to the bitmap's own pixel size so the drawable draws at
    					// its natural dimensions.
    					dr.setBounds(0, 0, dr.getBitmap().getWidth(), dr.getBitmap().getHeight());
    					this.icon = dr ;
    				} else {
            	    	// Stays empty only for a negative id outside the three ringer constants,
            	    	// in which case no file is read.
            	    	String srcPath = "" ;
            	    	switch( resId ){
            	    	case RINGER_ICON_ON:
            	    		srcPath = "edgelauncher_switch_icon_ringer_sound_on" ;
            	    		break ;
            	    	case RINGER_ICON_OFF:
            	    		srcPath = "edgelauncher_switch_icon_ringer_sound_off" ;
            	    		break ;
            	    	case RINGER_ICON_VIBRATE:
            	    		srcPath = "edgelauncher_switch_icon_ringer_sound_vibrate" ;
            	    		break ;
            	    	}
            	    	if( !srcPath.isEmpty() ){
	    					try {
	    						// getFileStreamPath resolves the name inside the app's private
	    						// files directory. If the file is missing, the constructor throws
	    						// and the outer catch leaves the icon unchanged.
	    						FileInputStream iStream = new FileInputStream(context.getFileStreamPath(srcPath).getPath()) ;
								Bitmap customBmp = null ;
					            BitmapFactory.Options Options = new BitmapFactory.Options();
					            try {
					            	// An OutOfMemoryError is swallowed here, leaving customBmp
					            	// null so the current icon is kept.
					            	customBmp = BitmapFactory.decodeStream(iStream, null, Options);
					    		} catch(OutOfMemoryError oome) {
					    		}
					            if( customBmp != null ){
			    					dr = new BitmapDrawable( customBmp ) ;
			    					dr.setBounds(0, 0, dr.getBitmap().getWidth(), dr.getBitmap().getHeight());
			    					this.icon = dr ;
    							}
					            iStream.close() ;
	    					} catch(Exception e ) {
	    					}
    					}
    				}
    				// The check is by reference: if the custom decode failed, this.icon is still
    				// prevIcon and nothing is recycled.
    				if (prevIcon != null && prevIcon != this.icon) {
    					Bitmap bmp = prevIcon.getBitmap();
    					if( bmp != null ) bmp.recycle() ;
    				}
				}
			}
		}
		return ;
	}

	/**
	 * Two Wi-Fi states, enabled and disabled, pick a bundled drawable or a custom file in the same
	 * way as the ringer path. Here the previous icon is replaced without touching its bitmap.
	 */
	private void applyWifiIcon(Context context) {
		if (context != null) {
			BitmapDrawable dr ;
			WifiManager lWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (lWifiManager != null) {
				int resId;
				SharedPreferences prefLauncher = context.getSharedPreferences(
						"pref_file_launcher", Context.MODE_PRIVATE);
				// Any state other than enabled, including transitional ones, takes the off branch.
				if (lWifiManager.isWifiEnabled()) {
					if (prefLauncher.getBoolean("edgelauncher_switch_icon_wifi_on", false))
						resId = WIFI_ICON_ON;
					else
						resId = R.drawable._lan_ic_wifi_on;
				} else {
					if (prefLauncher.getBoolean("edgelauncher_switch_icon_wifi_off", false))
						resId = WIFI_ICON_OFF;
					else
						resId = R.drawable._lan_ic_wifi_off;
				}
				if (resId >= 0) {
					Bitmap oldBmp = BitmapFactory.decodeResource(context.getResources(), resId);
					dr = new BitmapDrawable( oldBmp ) ;
					dr.setBounds(0, 0, dr.getBitmap().getWidth(), dr.getBitmap().getHeight());
					this.icon = dr ;
				} else {
					String srcPath = "" ;
					switch( resId ){
					case WIFI_ICON_ON:
						srcPath = "edgelauncher_switch_icon_wifi_on" ;
						break ;
					case WIFI_ICON_OFF:
						srcPath = "edgelauncher_switch_icon_wifi_off" ;
						break ;
					}
					// srcPath is always set here, because resId can only be one of the two Wi-Fi
					// constants when it is negative.
					if( !srcPath.isEmpty() ){
						try {
							FileInputStream iStream = new FileInputStream(context.getFileStreamPath(srcPath).getPath()) ;
							Bitmap customBmp = null ;
							BitmapFactory.Options Options = new BitmapFactory.Options();
							try {
								customBmp = BitmapFactory.decodeStream(iStream, null, Options);
							} catch(OutOfMemoryError oome) {
							}
							if( customBmp != null ){
								dr = new BitmapDrawable( customBmp ) ;
								dr.setBounds(0, 0, dr.getBitmap().getWidth(), dr.getBitmap().getHeight());
								this.icon = dr ;
							}
							iStream.close() ;
						} catch(Exception e ) {
						}
					}
				}
			}
		}
		return ;
	}

	private void applyBluetoothIcon(Context context) {
		if (context != null) {
			BitmapDrawable dr ;
			// getDefaultAdapter gives null on a device without Bluetooth, and the method then
			// leaves the icon as it was.
			BluetoothAdapter lBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (lBlueToothAdapter != null) {
				int resId;
				SharedPreferences prefLauncher = context.getSharedPreferences(
						"pref_file_launcher", Context.MODE_PRIVATE);
				// Only the adapter's enabled flag is consulted, so a turning-on or turning-off
				// adapter follows whatever isEnabled reports.
				if (lBlueToothAdapter.isEnabled()) {
					if (prefLauncher.getBoolean("edgelauncher_switch_icon_bluetooth_on", false))
						resId = BLUETOOTH_ICON_ON;
					else
						resId = R.drawable._lan_ic_bluetooth_on;
				} else {
					if (prefLauncher.getBoolean("edgelauncher_switch_icon_bluetooth_off", false))
						resId = BLUETOOTH_ICON_OFF;
					else
						resId = R.drawable._lan_ic_bluetooth_off;
				}
				if (resId >= 0) {
					Bitmap oldBmp = BitmapFactory.decodeResource(context.getResources(), resId);
					dr = new BitmapDrawable( oldBmp ) ;
					dr.setBounds(0, 0, dr.getBitmap().getWidth(), dr.getBitmap().getHeight());
					this.icon = dr ;
				} else {
					String srcPath = "" ;
					switch( resId ){
					case BLUETOOTH_ICON_ON:
						srcPath = "edgelauncher_switch_icon_bluetooth_on" ;
						break ;
					case BLUETOOTH_ICON_OFF:
						srcPath = "edgelauncher_switch_icon_bluetooth_off" ;
						break ;
					}
					if( !srcPath.isEmpty() ){
						try {
							FileInputStream iStream = new FileInputStream(context.getFileStreamPath(srcPath).getPath()) ;
							Bitmap customBmp = null ;
							BitmapFactory.Options Options = new BitmapFactory.Options();
							try {
								customBmp = BitmapFactory.decodeStream(iStream, null, Options);
							} catch(OutOfMemoryError oome) {
							}
							if( customBmp != null ){
								dr = new BitmapDrawable( customBmp ) ;
								dr.setBounds(0, 0, dr.getBitmap().getWidth(), dr.getBitmap().getHeight());
								this.icon = dr ;
							}
							iStream.close() ;
						} catch(Exception e ) {
						}
					}
				}
			}
		}
		return ;
	}

	/**
	 * Reads the system accelerometer-rotation setting, with no service lookup, so only a null
	 * context stops it.
	 */
	private void applyAutoOrientationIcon(Context context) {
		if (context != null) {
			BitmapDrawable dr ;
			int autoOrientationEnabled = -1;
			try {
				autoOrientationEnabled = Settings.System.getInt(
				        context.getContentResolver(),
				        Settings.System.ACCELEROMETER_ROTATION);
			} catch (Settings.SettingNotFoundException e) {
				// A missing setting is printed and leaves the value at -1.
				e.printStackTrace();
			}
			// Any value except 1 counts as off. For example, 1 gives the on icon, while 0 or a
			// missing setting (-1) gives the off icon.
			autoOrientationEnabled = (autoOrientationEnabled==1 ? 1 : 0);
			// This initial value is always overwritten by one of the branches below.
			int resId = -1;
			SharedPreferences prefLauncher = context.getSharedPreferences(
					"pref_file_launcher", Context.MODE_PRIVATE);
			if (autoOrientationEnabled != 0) {
				if (prefLauncher.getBoolean("edgelauncher_switch_icon_auto_orientation_on", false))
					resId = AUTO_ORIENTATION_ICON_ON;
				else
					resId = R.drawable._lan_ic_menu_auto_orientation_on;
			} else {
				if (prefLauncher.getBoolean("edgelauncher_switch_icon_auto_orientation_off", false))
					resId = AUTO_ORIENTATION_ICON_OFF;
				else
					resId = R.drawable._lan_ic_menu_auto_orientation_off;
			}
			if (resId >= 0) {
				Bitmap oldBmp = BitmapFactory.decodeResource(context.getResources(), resId);
				dr = new BitmapDrawable( oldBmp ) ;
				dr.setBounds(0, 0, dr.getBitmap().getWidth(), dr.getBitmap().getHeight());
				this.icon = dr ;
			} else {
				String srcPath = "" ;
				switch( resId ){
				case AUTO_ORIENTATION_ICON_ON:
					srcPath = "edgelauncher_switch_icon_auto_orientation_on" ;
					break ;
				case AUTO_ORIENTATION_ICON_OFF:
					srcPath = "edgelauncher_switch_icon_auto_orientation_off" ;
					break ;
				}
				// As in the Wi-Fi and Bluetooth paths, a negative id here is always one of the two
				// orientation constants, so a file name is always chosen.
				if( !srcPath.isEmpty() ){
					try {
						FileInputStream iStream = new FileInputStream(context.getFileStreamPath(srcPath).getPath()) ;
						Bitmap customBmp = null ;
						BitmapFactory.Options Options = new BitmapFactory.Options();
						try {
							customBmp = BitmapFactory.decodeStream(iStream, null, Options);
						} catch(OutOfMemoryError oome) {
						}
						// A failed or empty decode keeps whatever icon populate stored before this
						// call.
						if( customBmp != null ){
							dr = new BitmapDrawable( customBmp ) ;
							dr.setBounds(0, 0, dr.getBitmap().getWidth(), dr.getBitmap().getHeight());
							this.icon = dr ;
						}
						iStream.close() ;
					} catch(Exception e ) {
					}
				}
			}
		}
		return ;
	}

}
