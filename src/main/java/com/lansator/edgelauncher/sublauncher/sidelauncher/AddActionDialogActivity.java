/*
 * Shows a dialog listing launcher actions and stores the chosen one as a row in the registered_app
 * table, keyed by the local_index taken from the launching intent. onCreate fills resolveInfos
 * with one slot per ActionType ordinal and works out the icon size. onResume then shows the
 * managed menu dialog, whose ActionListAdapter turns those slots into labelled, resized rows.
 * Tapping a row runs clickListener, which sets the shared title and iconDrawable fields and either
 * saves at once or opens a follow-up dialog (launcher orientation, pointer hand, recent-apps
 * style, ringer, brightness, hide duration, URL or start page). registerShortcut and saveShortcut
 * serialize the intent to a URI, compress the icon to PNG, update or insert the row and raise a
 * preference flag. When the activity was opened from a tile, onDestroy restarts the tile service
 * unless a self-restart is pending.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.edgelauncher.AcceptanceAccessibilityActivity;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.db.AppDatabaseHelper;

/**
 * ショートカットを登録するためのActivity
 */
public class AddActionDialogActivity extends Activity {

    /**
     * Each constant's ordinal is also its index in resolveInfos, its row position in the menu and
     * the which value tested in clickListener, so reordering constants changes all three together.
     * PAGE_JUMP sits last. Its slot stays null unless the activity was opened from a tile, and the
     * adapter skips null slots without advancing its index. Only a trailing null slot keeps row
     * positions equal to ordinals.
     */
    public enum ActionType {
        APP_LAUNCHER,
        SCREEN_MOVE,
        POINTER_MODE,
        RECENT_APP,
        SMS,
        SCREEN_OFF,
        OPEN_STATUSBAR,
        HOME,
        BACK,
        SPLIT,
        QUICK_SETTINGS,
        URL,
        RINGER,
        WIFI,
        BLUETOOTH,
        ORIENTATION,
        BRIGHTNESS,
        BAR_ICON_HIDE,
        PAGE_JUMP,
    }
    /**
     * Set to this in onCreate and used for dialogs, intents, toasts and the database helper, so
     * nothing that reads it may run before onCreate.
     */
    private Context activityContext;

    /**
     * Id of the managed menu dialog. showDialog, onCreateDialog and dismissSelfDialog must all use
     * this same value.
     */
    private final int dialogId = 1;

	/**
	 * Builds every row in its constructor from the outer resolveInfos, iconWidth, iconHeight and
	 * fromTile fields. Those must already be set by onCreate before createMenuDialog creates the
	 * adapter.
	 */
	public class ActionListAdapter extends BaseAdapter {

		/**
		 * Row model. type holds the ActionType ordinal that the row stands for.
		 */
		public class ListItem {
			public final CharSequence label;
			public final Drawable icon;
			public final int type;

			public ListItem(String labelValue, BitmapDrawable iconValue, int kind) {
				label = labelValue;
				icon = iconValue;
				type = kind;
			}
		}

		private final ArrayList<ListItem> items = new ArrayList<ListItem>();
		private final LayoutInflater inflater;

		/**
		 * Walks resolveInfos in order and, for each non-null slot, works out a label and an icon,
		 * scales the icon to the target size and appends a ListItem.
		 */
		public ActionListAdapter(Context context) {

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			@SuppressWarnings("unused")
			Resources resources = context.getResources();

			PackageManager pm = getPackageManager();
			// indexValue advances only for non-null slots, so it matches the slot's ordinal only
			// while every null slot comes after all the listed ones.
			if (resolveInfos != null) {
				int indexValue = 0;
				for (ResolveInfo resolveInfo : resolveInfos) {
					if(resolveInfo == null) continue;
					// activityInfo is null for slots that onCreate filled without a lookup or
					// whose lookup failed. In that case label and package both stay null until the
					// fixed per-action values below supply them.
					ActivityInfo activityInfo = resolveInfo.activityInfo;
					String activityText = null;
					if (activityInfo != null) {
						activityText = activityInfo.loadLabel(pm).toString();
					}
					String packageText = null;
					if (activityInfo != null) {
						packageText = activityInfo.packageName;
					}

					Drawable icon = null;
					// From API 26 the icon is fetched by package name. Adaptive icons are
					// flattened below because they are not BitmapDrawables and would otherwise be
					// turned into null by the instanceof check further down.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (packageText != null) {
							try {
								icon = pm.getApplicationIcon(packageText);

								if(icon instanceof AdaptiveIconDrawable) {
									// The background and foreground layers are stacked in a
									// LayerDrawable and painted at its intrinsic size into an
									// ARGB_8888 bitmap, which keeps transparency for the circular
									// crop.
									Drawable[] layers = new Drawable[2];
									layers[0] = ((AdaptiveIconDrawable) icon).getBackground();
									layers[1] = ((AdaptiveIconDrawable) icon).getForeground();

									LayerDrawable layerDrawable = new LayerDrawable(layers);
									Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

									Canvas canvas = new Canvas(bitmap);
									layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
									layerDrawable.draw(canvas);

									// toCircle receives the flattened bitmap. The source bitmap is
									// recycled right after, so only roundBitmap may be used from
									// here on.
									Bitmap roundBitmap = BitmapUtils.toCircle(bitmap);
									bitmap.recycle();

									icon = new BitmapDrawable(activityContext.getResources(), roundBitmap);
								}
							} catch (PackageManager.NameNotFoundException e) {
								icon = (activityInfo != null) ? activityInfo.loadIcon(pm) : null;
							} catch (NullPointerException ne) {
								icon = (activityInfo != null) ? activityInfo.loadIcon(pm) : null;
							}
						} else {
							icon = (activityInfo != null) ? activityInfo.loadIcon(pm) : null;
						}
					} else {
						icon = (activityInfo != null) ? activityInfo.loadIcon(pm) : null;
					}
					// Any drawable that is not a BitmapDrawable becomes null here and is replaced
					// later by a fixed icon or the default shortcut icon.
					BitmapDrawable bitmapDrawable =
							(icon instanceof BitmapDrawable) ? (BitmapDrawable)icon : null;
					// From here the slot's ordinal selects a fixed localized label and resource
					// icon, which replace whatever the lookup produced. Each check is independent
					// and at most one of them matches a given indexValue.
					if(indexValue == ActionType.APP_LAUNCHER.ordinal()){
						activityText = getString(R.string.app_name_application_launcher);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_app_launcher);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.SCREEN_MOVE.ordinal()) {
						activityText = getString(R.string.app_name_screen_move);

						// Below API 30 this row gets a stock platform image, getView greys its
						// label, and clickListener refuses the action.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
							Bitmap bmp = BitmapFactory.decodeResource(getResources(), android.R.drawable.screen_background_light);
							bitmapDrawable = new BitmapDrawable(bmp);
						}
						else{
							Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_litesub_statusbar);
							bitmapDrawable = new BitmapDrawable(bmp);
						}
					}
					if(indexValue == ActionType.POINTER_MODE.ordinal()){
						activityText = getString(R.string.app_name_pointer_mode);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_stb_boll1);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.RECENT_APP.ordinal()){
						activityText = getString(R.string.app_name_current_tasks);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_show_current_tasks);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.SMS.ordinal()){
						activityText = getString(R.string.app_name_sms);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_start_conversation);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.SCREEN_OFF.ordinal()){
						activityText = getString(R.string.app_name_screen_off);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_close_clear_cancel);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.OPEN_STATUSBAR.ordinal()){
						activityText = getString(R.string.app_name_status_bar);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_open_statusbar);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.HOME.ordinal()){
						activityText = getString(R.string.app_name_home);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_home);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.BACK.ordinal()){
						activityText = getString(R.string.app_name_back);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_revert);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.SPLIT.ordinal()){
						activityText = getString(R.string.app_name_split);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_ab_down_holo);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.QUICK_SETTINGS.ordinal()){
						activityText = getString(R.string.app_name_settings_panel);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_settings_panel);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.BAR_ICON_HIDE.ordinal()){
						activityText = getString(R.string.edgelauncher_gesture_settings_hide_ignitionbar);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_ignition_hide);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.URL.ordinal()){
						activityText = "URL";

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_home);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.RINGER.ordinal()){
						activityText = getString(R.string.app_name_ringer_change);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_jog_dial_vibrate_on);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.WIFI.ordinal()){
						activityText = getString(R.string.app_name_wifi_change);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_wifi_on);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.BLUETOOTH.ordinal()){
						activityText = getString(R.string.app_name_bluetooth_change);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_bluetooth_on);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.ORIENTATION.ordinal()){
						activityText = getString(R.string.app_name_disp_orientation_change);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_auto_orientation_on);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					if(indexValue == ActionType.BRIGHTNESS.ordinal()){
						activityText = getString(R.string.app_name_brightness_change);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_brightness);
						bitmapDrawable = new BitmapDrawable(bmp);
					}
					// The page-jump row is built only when fromTile is true, matching onCreate,
					// which fills that slot only in the tile case.
					if(fromTile && indexValue == ActionType.PAGE_JUMP.ordinal()){
						activityText = getString(R.string.app_name_jump_page);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_icon3);
						bitmapDrawable = new BitmapDrawable(bmp);
					}

					// If the row still has no bitmap icon, the default shortcut image is used, so
					// every row draws an icon.
					if(bitmapDrawable == null){
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_shortcut);
						bitmapDrawable = new BitmapDrawable(bmp);
					}

					// リサイズ
					int originalWidth = bitmapDrawable.getIntrinsicWidth();
					// Fits the icon into iconWidth by iconHeight while keeping its aspect ratio:
					// the longer side takes the target size and the shorter side is scaled by
					// widthRate. Example with a 100x100 target: a 96x48 source gives widthRate 2.0
					// and a 100x50 result, a 48x96 source gives 50x100, and a square source stays
					// 100x100.
					int originalHeight = bitmapDrawable.getIntrinsicHeight();
					int destWidthValue = iconWidth;
					int destHeightValue = iconHeight;
					// A target of zero or less in either dimension skips resizing, and the
					// drawable keeps its intrinsic size.
					if( destWidthValue > 0 && destHeightValue > 0 ){

						float widthRate = (float) originalWidth / (float) originalHeight;
						if( originalWidth > originalHeight ) {
							// 横長
							destHeightValue = (int)(destWidthValue / widthRate);
						}else if(originalHeight > originalWidth){
							// 縦長
							destWidthValue = (int)(destHeightValue * widthRate);
						}
						// Opaque drawables get RGB_565, which uses two bytes per pixel instead of
						// four. Anything with transparency keeps ARGB_8888 so its alpha survives.
						Bitmap bitmap = Bitmap.createBitmap(destWidthValue, destHeightValue,
								bitmapDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(bitmap);
						// The draw filter clears Paint.DITHER_FLAG on every draw made to this
						// canvas.
						canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

						// The drawable's own bounds are saved and restored around the scaled draw,
						// so resizing the row icon leaves the source drawable as it was.
						Rect rect = new Rect();
						rect.set(bitmapDrawable.getBounds());

						bitmapDrawable.setBounds(0, 0, destWidthValue, destHeightValue);
						bitmapDrawable.draw(canvas);

						bitmapDrawable.setBounds(rect);

						// The row then uses a new drawable that wraps the resized bitmap.
						bitmapDrawable = new BitmapDrawable(bitmap);
					}

					items.add(new ListItem(activityText, bitmapDrawable, indexValue));
					
					indexValue++;
				}
			}

		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * The row id is just the position, which equals the ActionType ordinal for every listed
		 * row.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the list offers one, so every attribute (text, color, icon and
		 * sub-line visibility) is set on every call. If any attribute were skipped, a recycled row
		 * would keep the previous row's value.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem entry = (ListItem) getItem(position);
			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.add_list_item_with_sub, parent, false);
			} else {
				view = convertView;
			}

			TextView textViewMain = (TextView) view.findViewById(R.id.add_list_textview_main);
			// The ListItem is stored as the tag of the main text view, so it can be read back from
			// the view.
			textViewMain.setTag(entry);
			textViewMain.setText(entry.label);
			// Draws the icon at its intrinsic bounds, which is the size the constructor already
			// scaled it to.
			textViewMain.setCompoundDrawablesWithIntrinsicBounds(entry.icon, null, null, null);

			TextView textViewSub = (TextView) view.findViewById(R.id.add_list_textview_sub);

			// Rows are recognised by comparing their label with localized strings, so changing a
			// string resource changes which branch runs. Both branches set black text and hide the
			// sub line. The second branch also greys the screen-move row below API 30.
			if( entry.label.equals(getString(R.string.app_name_back)) ||
					entry.label.equals(getString(R.string.app_name_settings_panel))
					){
					textViewMain.setTextColor(Color.BLACK);
					textViewSub.setVisibility(View.GONE);
			}
			else {
				textViewMain.setTextColor(Color.BLACK);
				textViewSub.setVisibility(View.GONE);

				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R
					&& entry.label.equals(getString(R.string.app_name_screen_move)) )
					textViewMain.setTextColor(Color.LTGRAY);
			}

			return view;
		}

		/**
		 * Every row stays enabled, the greyed screen-move row included, so clickListener must
		 * refuse that action itself.
		 */
		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}
	}

	/**
	 * One slot per ActionType ordinal, built in onCreate. The adapter reads it to build the rows,
	 * and clickListener reads a slot's ActivityInfo to aim its CREATE_SHORTCUT intent.
	 */
	List<ResolveInfo> resolveInfos;

	/**
	 * Target size of row icons in pixels, computed in onCreate. A value of 0 turns off resizing in
	 * the adapter.
	 */
	int iconWidth = 0;
	int iconHeight = 0;
	/**
	 * Slot key taken from the launching intent's index extra, or -1 when that extra is missing. It
	 * is written as the local_index column and as the db_register_index extra, and it is used to
	 * find the row to overwrite.
	 */
	private int localIndex = -1;

	private ActionListAdapter adapter;

	/**
	 * Set only at the end of clickListener's generic path. While it is false, onPause treats
	 * leaving the activity as a cancel and finishes it.
	 */
	private boolean iconLoaded = false;

	/**
	 * Icon of the shortcut being saved, set by clickListener or showStartPageDialog.
	 * registerShortcut and saveShortcut compress its bitmap to PNG, or use the default shortcut
	 * image when it is null.
	 */
	private BitmapDrawable iconDrawable = null;
	/**
	 * Label fallback for registerShortcut. It is used outright when isDialog is false, as in the
	 * URL flow and fixed-value brightness.
	 */
	private String title = null;

	/**
	 * Choice in whichever single-choice follow-up dialog is open. Each show method resets it to 0,
	 * so a choice made in an earlier dialog does not carry over.
	 */
	private int selectedIndex = 0;

	/**
	 * Read from the isFromTile extra. It adds the page-jump row, switches BACK to go_back2 and
	 * makes onDestroy restart the tile service. The BACK path clears it, and so does the
	 * brightness path when write permission is missing, which stops that restart.
	 */
	private boolean fromTile = false;
	/**
	 * Set just before this activity finishes and relaunches itself for an unavailable action, so
	 * that onDestroy of the old instance does not restart the tile service.
	 */
	private boolean restartPending = false;

	/**
	 * Back or an outside tap on the menu closes the managed dialog and ends the activity.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dismissSelfDialog();
			finish();
		}
	};

	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
		}
	};

	/**
	 * Handles taps on menu rows. which is the list position, which equals the ActionType ordinal.
	 * The menu dialog is dismissed first, so a follow-up dialog or finish does not happen with the
	 * menu still on screen.
	 */
	public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dismissSelfDialog();

			// Positions beyond the slot list, and null slots, are ignored, and the menu stays
			// dismissed.
			if (which < resolveInfos.size()) {
				ResolveInfo resolveInfo = resolveInfos.get(which);
				if (resolveInfo == null)
					return;

				ActivityInfo activityInfo = resolveInfo.activityInfo;
				PackageManager pm = getPackageManager();

				String packageText = null;
				String classText = null;
				if (activityInfo != null) {
					packageText = activityInfo.packageName;
					classText = activityInfo.name;
				}
				// Generic intent: CREATE_SHORTCUT aimed at the slot's activity when onCreate
				// resolved one, with no component otherwise. RECENT_APP, SCREEN_OFF, RINGER, WIFI,
				// BLUETOOTH, ORIENTATION and BRIGHTNESS store this intent, some of them with
				// extras added.
				Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
				if (packageText != null && classText != null) {
					intent.setClassName(packageText, classText);
				}
				// Only the icon and title are set here. The stored intent is chosen later in
				// showAppLauncherTypeDialog.
				if(which == ActionType.APP_LAUNCHER.ordinal()){
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_app_launcher);
					iconDrawable = new BitmapDrawable(bmp);
					title = getString(R.string.app_name_application_launcher);

					showAppLauncherTypeDialog();
					return;
				}
				if(which == ActionType.SCREEN_MOVE.ordinal()) {
					// Below API 30 the action is refused with a toast. The activity then finishes
					// and relaunches with its own intent and no animation, so the menu appears
					// again. restartPending stops onDestroy from restarting the tile service in
					// between.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
						Toast.makeText(getApplicationContext(),getString(R.string.not_avaiable), Toast.LENGTH_LONG).show();

						final Intent intentReload = getIntent();
						// overridePendingTransition(0, 0) is called around both finish and
						// startActivity so that neither step animates.
						overridePendingTransition(0, 0);
						intentReload.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						restartPending = true;
						finish();
						overridePendingTransition(0, 0);
						startActivity(intentReload);
					}
					else {
						// On API 30 and later the shortcut targets NotificationService with action
						// go_screen_move. Its flags are encoded into the stored URI together with
						// everything else.
						Intent serviceIntent = new Intent(activityContext.getApplicationContext(), NotificationService.class);
						serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						serviceIntent.setAction("go_screen_move");

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_litesub_statusbar);
						iconDrawable = new BitmapDrawable(bmp);
						title = getString(R.string.app_name_screen_move);

						// registerShortcut saves the row and calls finish. The accessibility check
						// after it still runs, because finish only schedules the teardown.
						registerShortcut(null, serviceIntent, true);

						// ユーザ操作の時だけAcc有無をチェック
						if (!isAccessibilityEnabled(getApplicationContext())) {
							Intent intentAccessibility = new Intent(activityContext, AcceptanceAccessibilityActivity.class);
							intentAccessibility.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentAccessibility);
						}
					}
					return;
				}
				if(which == ActionType.POINTER_MODE.ordinal()){
					// Below API 24 the action is refused with the same toast-and-relaunch sequence
					// used for screen move.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						Toast.makeText(getApplicationContext(),getString(R.string.not_avaiable), Toast.LENGTH_LONG).show();

						final Intent intentReload = getIntent();
						overridePendingTransition(0, 0);
						intentReload.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						restartPending = true;
						finish();
						overridePendingTransition(0, 0);
						startActivity(intentReload);
					}
					else{
						title = getString(R.string.app_name_pointer_mode);

						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_stb_boll1);
						iconDrawable = new BitmapDrawable(bmp);

						// Icon and title are ready, and the hand choice in showPointerModeDialog
						// decides the intent extras.
						showPointerModeDialog();
					}

					return;
				}
				if(which == ActionType.RECENT_APP.ordinal()){
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_show_current_tasks);
					iconDrawable = new BitmapDrawable(bmp);
					title = getString(R.string.app_name_current_tasks);

					// The generic intent, aimed at the recent-tasks activity slot, is passed on so
					// the chosen style can be added to it as an extra.
					showRecentAppsDialog(intent);

					return;
				}
				if(which == ActionType.SMS.ordinal()){
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_start_conversation);
					iconDrawable = new BitmapDrawable(bmp);
					title = getString(R.string.app_name_sms);

					// SMS stores a MAIN intent in the messaging category instead of the generic
					// one, so any app that handles that category can open it.
					intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_APP_MESSAGING);

					registerShortcut(null, intent, true);
					return;
				}
				if(which == ActionType.SCREEN_OFF.ordinal()) {
					title = getString(R.string.app_name_screen_off);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_close_clear_cancel);
					iconDrawable = new BitmapDrawable(bmp);

					// Screen off stores the generic intent aimed at the slot's activity without a
					// follow-up dialog.
					registerShortcut(null, intent, true);
					return;
				}
				if(which == ActionType.OPEN_STATUSBAR.ordinal()) {
					// Opening the status bar targets NotificationService with
					// show_notification_bar. registerShortcut classifies this label as item_type
					// -1.
					Intent serviceIntent = new Intent(activityContext.getApplicationContext(), NotificationService.class);
					serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					serviceIntent.setAction("show_notification_bar");

					title = getString(R.string.app_name_status_bar);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_open_statusbar);
					iconDrawable = new BitmapDrawable(bmp);

					registerShortcut(null, serviceIntent, true);
					return;
				}
				if(which == ActionType.HOME.ordinal()) {
					// HOME targets KeyAccessibilityService with go_home, and the accessibility
					// prompt follows when that service is not enabled.
					Intent serviceIntent = new Intent(activityContext.getApplicationContext(), KeyAccessibilityService.class);
					serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					serviceIntent.setAction("go_home");

					title = getString(R.string.app_name_home);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_home);
					iconDrawable = new BitmapDrawable(bmp);

					registerShortcut(null, serviceIntent, true);

					// ユーザ操作の時だけAcc有無をチェック
					if (!isAccessibilityEnabled(getApplicationContext())) {
						Intent intentAccessibility = new Intent(activityContext, AcceptanceAccessibilityActivity.class);
						intentAccessibility.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAccessibility);
					}
					return;
				}
				if(which == ActionType.BACK.ordinal()) {
					Intent serviceIntent = new Intent(activityContext.getApplicationContext(), KeyAccessibilityService.class);
					serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// When opened from a tile the action is go_back2 instead of go_back.
					serviceIntent.setAction((fromTile)?"go_back2":"go_back");

					title = getString(R.string.app_name_back);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_revert);
					iconDrawable = new BitmapDrawable(bmp);

					registerShortcut(null, serviceIntent, true);

					// ユーザ操作の時だけAcc有無をチェック
					if (!isAccessibilityEnabled(getApplicationContext())) {
						Intent intentAccessibility = new Intent(activityContext, AcceptanceAccessibilityActivity.class);
						intentAccessibility.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAccessibility);
					}
					// Clearing fromTile after registerShortcut means that onDestroy, which runs
					// later, does not restart the tile service on this path.
					fromTile = false;
					return;
				}
				if(which == ActionType.SPLIT.ordinal()) {
					// SPLIT sends go_split to KeyAccessibilityService and needs the same
					// accessibility check as the other key actions.
					Intent intentValue = new Intent(activityContext.getApplicationContext(), KeyAccessibilityService.class);
					intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentValue.setAction("go_split");

					title = getString(R.string.app_name_split);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_ab_down_holo);
					iconDrawable = new BitmapDrawable(bmp);

					registerShortcut(null, intentValue, true);

					// ユーザ操作の時だけAcc有無をチェック
					if (!isAccessibilityEnabled(getApplicationContext())) {
						Intent intentAccessibility = new Intent(activityContext, AcceptanceAccessibilityActivity.class);
						intentAccessibility.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAccessibility);
					}
					return;
				}
				if(which == ActionType.RINGER.ordinal()) {
					title = getString(R.string.app_name_ringer_change);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_jog_dial_vibrate_on);
					iconDrawable = new BitmapDrawable(bmp);
					// Ringer defers saving until a mode is chosen, and the mode is added to the
					// generic intent as an extra.
					showRingerModeDialog(intent);
					return;
				}
				if(which == ActionType.WIFI.ordinal()) {
					title = getString(R.string.app_name_wifi_change);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_wifi_on);
					iconDrawable = new BitmapDrawable(bmp);
					// Wi-Fi, Bluetooth and orientation are stored directly with the generic
					// intent, and registerShortcut marks their labels as item_type 1.
					registerShortcut(null, intent, true);
					return;
				}
				if(which == ActionType.BLUETOOTH.ordinal()) {
					title = getString(R.string.app_name_bluetooth_change);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_bluetooth_on);
					iconDrawable = new BitmapDrawable(bmp);
					registerShortcut(null, intent, true);
					return;
				}
				if(which == ActionType.ORIENTATION.ordinal()) {
					title = getString(R.string.app_name_disp_orientation_change);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_auto_orientation_on);
					iconDrawable = new BitmapDrawable(bmp);
					registerShortcut(null, intent, true);
					return;
				}
				if(which == ActionType.BRIGHTNESS.ordinal()) {
					title = getString(R.string.app_name_brightness_change);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_brightness);
					iconDrawable = new BitmapDrawable(bmp);
					// Brightness opens a dialog that decides whether the shortcut opens a
					// brightness dialog or applies fixed values.
					showBrightnessDialog(intent);
					return;
				}
				if(which == ActionType.QUICK_SETTINGS.ordinal()) {
					Intent serviceIntent = new Intent(activityContext.getApplicationContext(), KeyAccessibilityService.class);
					serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Quick settings sends go_qsettings to KeyAccessibilityService and gets the
					// accessibility check.
					serviceIntent.setAction("go_qsettings");

					title = getString(R.string.app_name_settings_panel);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_settings_panel);
					iconDrawable = new BitmapDrawable(bmp);

					registerShortcut(null, serviceIntent, true);

					// ユーザ操作の時だけAcc有無をチェック
					if (!isAccessibilityEnabled(getApplicationContext())) {
						Intent intentAccessibility = new Intent(activityContext, AcceptanceAccessibilityActivity.class);
						intentAccessibility.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAccessibility);
					}
					return;
				}

				if(which == ActionType.BAR_ICON_HIDE.ordinal()) {
					title = getString(R.string.edgelauncher_gesture_settings_hide_ignitionbar);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_menu_ignition_hide);
					iconDrawable = new BitmapDrawable(bmp);
					// Hiding the bar saves through saveShortcut after a duration is picked, using
					// the title set here as part of its label.
					showHideDurationDialog();
					return;
				}

				if(which == ActionType.URL.ordinal()) {
					// This title is a placeholder that showUrlDialog replaces with the title the
					// user types.
					title = "URL";

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_home);
					iconDrawable = new BitmapDrawable(bmp);
					showUrlDialog();
					return;
				}

				// Checked only for tile launches, since the page-jump row is listed only then.
				if (fromTile && which == ActionType.PAGE_JUMP.ordinal()) {
					title = getString(R.string.app_name_jump_page);

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_icon3);
					iconDrawable = new BitmapDrawable(bmp);
					showStartPageDialog();
					return;
				}

				// Any other slot loads its app icon the same way the adapter does, keeps it only
				// when it is a BitmapDrawable and ActivityInfo exists, and marks the icon as
				// loaded. This path neither saves anything nor finishes the activity.
				Drawable icon = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (packageText != null) {
						try {
							icon = pm.getApplicationIcon(packageText);

							if(icon instanceof AdaptiveIconDrawable) {
								Drawable[] layers = new Drawable[2];
								layers[0] = ((AdaptiveIconDrawable) icon).getBackground();
								layers[1] = ((AdaptiveIconDrawable) icon).getForeground();

								LayerDrawable layerDrawable = new LayerDrawable(layers);
								Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

								Canvas canvas = new Canvas(bitmap);
								layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
								layerDrawable.draw(canvas);

								Bitmap roundBitmap = BitmapUtils.toCircle(bitmap);
								bitmap.recycle();

								icon = new BitmapDrawable(activityContext.getResources(), roundBitmap);
							}
						} catch (PackageManager.NameNotFoundException e) {
							icon = (activityInfo != null) ? activityInfo.loadIcon(pm) : null;
						} catch (NullPointerException ne) {
							icon = (activityInfo != null) ? activityInfo.loadIcon(pm) : null;
						}
					} else {
						icon = (activityInfo != null) ? activityInfo.loadIcon(pm) : null;
					}
				} else {
					icon = (activityInfo != null) ? activityInfo.loadIcon(pm) : null;
				}
				BitmapDrawable bitmapDrawable =
						(icon instanceof BitmapDrawable) ? (BitmapDrawable)icon : null;

				if (activityInfo == null)
					bitmapDrawable = null;

				iconDrawable = bitmapDrawable;
				iconLoaded = true;
			}
		}
	};

	/**
	 * Stores intentValue under the given label and item type in the registered_app row whose
	 * local_index equals localIndex. Unlike registerShortcut, it does not derive the label and
	 * does not finish, so callers call finish themselves. A null intent saves nothing.
	 */
	private void saveShortcut(Intent intentValue, String labelValue, int type){
		if(intentValue == null)
			return;

		Bitmap bitmap = null;
		if(iconDrawable != null)
			bitmap = iconDrawable.getBitmap();
		else {
			Resources resources = getResources();
			bitmap = BitmapFactory.decodeResource(resources, R.drawable._lan_ic_launcher_shortcut);
		}

		// The slot index is put into the intent before serialization so that the stored URI
		// carries it.
		intentValue.putExtra("db_register_index", localIndex);
		// toUri(0) encodes action, component, flags and extras into the single string kept in the
		// intent column.
		String intentUri = intentValue.toUri(0);

		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		byte[] imageInByte = null;
		if(bitmap != null) {
			// PNG ignores the quality argument of 100. The bytes go into the icon column, or null
			// is stored when there is no bitmap.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bstream);
			imageInByte = bstream.toByteArray();
		}else{
			imageInByte = null;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("app_name", labelValue);
		contentValues.put("intent", intentUri);
		contentValues.put("icon", imageInByte);
		// visible_type, needConfirmation and needRelaunchTile are set to 0 for every row written
		// here.
		contentValues.put("visible_type", 0);
		contentValues.put("item_type", type);
		contentValues.put("needConfirmation", 0);
		contentValues.put("needRelaunchTile", 0);
		contentValues.put("local_index", localIndex);
		AppDatabaseHelper helper = new AppDatabaseHelper(getApplicationContext());
		SQLiteDatabase db = null;

		// If the database cannot be opened, the helper is closed and the method returns without
		// writing a row, showing a toast or setting the flag.
		try {
			db = helper.getWritableDatabase();
		}catch (SQLiteException se){
			if(helper != null)
				helper.close();
			return;
		}

		Cursor cursor = null;
		try {
			String candidateId = String.valueOf(localIndex);
			// The slot's row is looked up by local_index. A match is overwritten with the new
			// values, and otherwise a new row is inserted.
			cursor = db.query(
					"registered_app",
					null,
					"local_index = ?",
					new String[]{ candidateId },
					null,
					null,
					null
			);

			if (cursor != null && cursor.moveToFirst()) {
				db.update(
						"registered_app",
						contentValues,
						"local_index = ?",
						new String[]{candidateId}
				);
			}
			else
				db.insert("registered_app", null, contentValues);

			// The localized message contains a format placeholder that is filled with the saved
			// label.
			String messageText =
					String.format(activityContext.getString(R.string.sidelaucher_item_registered), labelValue);
			Toast.makeText(activityContext.getApplicationContext(), messageText, Toast.LENGTH_SHORT).show();

			// After a successful write, edgelauncher_db_updated_flag is set to true in
			// pref_file_launcher.
			SharedPreferences sp =
					activityContext.getSharedPreferences("pref_file_launcher",MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("edgelauncher_db_updated_flag", true);
			editor.apply();
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if(helper != null)
			helper.close();
	}

	/**
	 * Offers a horizontal or vertical app launcher. The single-choice listener does nothing,
	 * because the OK handler reads the checked position from the dialog's ListView instead.
	 */
	private void showAppLauncherTypeDialog(){
		final String[] items = {
				getString(R.string.app_launcher_horizontal),
				getString(R.string.app_launcher_vertical)
		};
		new AlertDialog.Builder(activityContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.app_name_application_launcher))
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intentValue = null;
						AlertDialog alertDialog = (AlertDialog) dialog;
						ListView listView = alertDialog.getListView();
						// Position 0 selects the horizontal launcher activity, and any other
						// position selects the vertical one.
						int checkedIndex = listView.getCheckedItemPosition();
						if( checkedIndex == 0 ) {
							intentValue = new Intent(activityContext, AppLauncherDialogHorizontalActivity.class);
						}else{
							intentValue = new Intent(activityContext, AppLauncherDialogVerticalActivity.class);
						}
						intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// The first call saves the launcher intent and finishes. The second call,
						// with both intents null, writes nothing and only calls finish again.
						registerShortcut(null, intentValue, true);
						registerShortcut(null, null, true);

						finish();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	/**
	 * seconds and items are parallel arrays of 11 entries. Entry 0 is the "until refresh" choice
	 * and pairs with 0 seconds, and entries 1 to 10 display their seconds value followed by a
	 * localized suffix.
	 */
	private void showHideDurationDialog(){
		final int[] seconds = {0,1,2,3,5,10,15,30,60,180,360};
		final String[] items = {
				getString(R.string.edgelauncher_gesture_settings_hide_until_refresh),
				null, null, null, null, null, null, null, null, null, null
		};
		for(int i = 1; i < items.length; i++) {
			items[i] = seconds[i] + getString(R.string.edgelauncher_gesture_settings_hide_dlg_title_second);
		}

		selectedIndex = 0;
		new AlertDialog.Builder(activityContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.edgelauncher_gesture_settings_hide_dlg_title))
				.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = which;
					}
				})
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intentValue = new Intent(AddActionDialogActivity.this.getApplicationContext(), NotificationService.class);
						intentValue.setAction("hide");
						// The value stored under hide_seconds is in milliseconds: choosing entry 5
						// (10 s) stores 10000, and the first entry stores 0.
						int timeoutMsec = seconds[selectedIndex] * 1000;
						intentValue.putExtra("hide_seconds", timeoutMsec);
						String labelValue = getString(R.string.edgelauncher_gesture_settings_hide_ignitionbar)
								+ " : " + items[selectedIndex];

						// The label is passed straight to saveShortcut with item_type -1, so title
						// does not replace it.
						saveShortcut(intentValue, labelValue, -1);
						setResult(RESULT_OK, null);
						Toast.makeText(activityContext.getApplicationContext(), activityContext.getString(R.string.edgelauncher_gesture_settings_hide_toast_message), Toast.LENGTH_SHORT).show();
						finish();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	/**
	 * Lets the user store either a shortcut that opens a brightness dialog or one that applies
	 * fixed brightness and mode values. While open, the dialog changes the system brightness live.
	 * Its dismiss and cancel listeners write the original mode and level back, so the chosen
	 * values survive only as extras in the saved intent.
	 */
	private void showBrightnessDialog(final Intent paramIntent){
		// Without WRITE_SETTINGS permission the system permission screen is opened and fromTile is
		// cleared, and the dialog below is still built. Opening that screen pauses this activity,
		// and onPause then finishes it because iconLoaded is false.
		if(!Settings.System.canWrite(getApplicationContext())) {
			// 許可が無いとアクセスできない
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
			fromTile = false;
			Toast.makeText(getApplicationContext(), "Give the permission for the brightness.", Toast.LENGTH_LONG).show();
		}

		int mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
		try {
			// A missing mode setting leaves manual mode, and a missing level leaves 0.
			mode = Settings.System.getInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
		}

		int brightness = 0;
		try {
			brightness = Settings.System.getInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}
		// The system level (0 to 255) is converted to a truncated percentage: 128 becomes 50 and
		// 255 becomes 100.
		int brightnessForView = (int)(brightness * 100f / 255f);

		final LayoutInflater factory = LayoutInflater.from(this);
		final View content = factory.inflate(R.layout.brightness_conf, null);
		// Snapshots taken before any change. Restoring converts the percentage back, so an
		// original level of 128 comes back as 127.
		final int originalMode = mode;
		final int originalBrightness = brightnessForView;

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// The live screenBrightness override is applied to this activity's window, not to the
		// dialog's window.
		final Window window = getWindow();

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert );
		alertDialog.setView(content);
		alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				RadioGroup radioGroup = (RadioGroup)content.findViewById(R.id.radiogroupBrightness);
				RadioButton radioButtonDlg = (RadioButton)content.findViewById(R.id.radioButtonBrightnessConfDlg);
				RadioButton radioButtonSpec = (RadioButton)content.findViewById(R.id.radioButtonBrightnessConfSpec);
				final CheckBox checkBoxAuto = (CheckBox)content.findViewById(R.id.checkBoxBrightnessAutoConf);
				final SeekBar seekBarBrightness = (SeekBar)content.findViewById(R.id.seekBarBrightnessConf);
				final TextView textViewBrightness = (TextView)content.findViewById(R.id.textViewBrightnessRatio);

				// isDlg starts as true to match the pre-checked dialog radio button, and the radio
				// group listener below switches it.
				paramIntent.putExtra("isDlg", true);
				radioGroup.check(R.id.radioButtonBrightnessConfDlg);
				radioButtonDlg.setSelected( true );
				radioButtonSpec.setSelected( false );
				checkBoxAuto.setChecked(
						originalMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC );
				seekBarBrightness.setProgress( originalBrightness );
				textViewBrightness.setText( originalBrightness + "%" );

				// In dialog mode the checkbox and slider are disabled and the percentage is
				// hidden. Fixed-value mode enables them again.
				checkBoxAuto.setEnabled( false );
				seekBarBrightness.setEnabled( false );
				textViewBrightness.setVisibility( SeekBar.INVISIBLE );

				SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
				List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
				// Without a light sensor the auto checkbox is hidden and auto_sensor is false. The
				// OK handler then treats the mode as manual.
				if( sensors.size() <= 0 ) {
					// 自動調光非対応
					checkBoxAuto.setVisibility(View.GONE);
					paramIntent.putExtra("auto_sensor", false);
				}else {
					paramIntent.putExtra("auto_sensor", true);
				}

				radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						if( checkedId == R.id.radioButtonBrightnessConfDlg ){
							paramIntent.putExtra("isDlg", true);

							checkBoxAuto.setEnabled( false );
							seekBarBrightness.setEnabled( false );
							textViewBrightness.setVisibility( SeekBar.INVISIBLE );
						}else if( checkedId == R.id.radioButtonBrightnessConfSpec ){
							paramIntent.putExtra("isDlg", false);

							checkBoxAuto.setEnabled( true );
							seekBarBrightness.setEnabled( true );
							textViewBrightness.setVisibility( SeekBar.VISIBLE );
						}
					}
				});

				checkBoxAuto.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Ticking the checkbox writes the brightness mode to system settings
						// immediately, not only on OK.
						if( isChecked ){
							Settings.System.putInt( getContentResolver(),
									Settings.System.SCREEN_BRIGHTNESS_MODE,
									Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC );
						}else{
							Settings.System.putInt( getContentResolver(),
									Settings.System.SCREEN_BRIGHTNESS_MODE,
									Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL );
						}
					}
				});

				seekBarBrightness.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Converts the slider percentage back to 0 to 255, so 50 gives 127. The
						// window brightness is kept at 0.05 or above, so 0 % gives 0.05 and the
						// screen never goes fully dark while the user adjusts it.
						int brightness = (int)(progress * 255f / 100f);
						textViewBrightness.setText( progress + "%" );

						Settings.System.putInt( getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS, brightness );
						WindowManager.LayoutParams layoutParams = window.getAttributes();
						layoutParams.screenBrightness = Math.max( 0.05f, brightness / 255f ) ;
						window.setAttributes( layoutParams );
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
			}

		});

		alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, getString( R.string.ok ),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The values read below are the ones the user set live. The dismiss
						// listener restores the originals only after dialog.dismiss at the end of
						// this handler.
						setResult(RESULT_OK, null);

						if(paramIntent != null) {
							paramIntent.putExtra("brightness_local_index", localIndex);

							int brightnessModeForPref = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
							try {
								brightnessModeForPref = Settings.System.getInt(getContentResolver(),
										Settings.System.SCREEN_BRIGHTNESS_MODE);
							} catch (Settings.SettingNotFoundException e) {
							}

							int brightnessForPref = 0;
							try {
								brightnessForPref = Settings.System.getInt(getContentResolver(),
										Settings.System.SCREEN_BRIGHTNESS);
							} catch (Exception e) {
							}
							// autoが無い場合はマニュアル扱い
							if(((CheckBox) content.findViewById(R.id.checkBoxBrightnessAutoConf)).getVisibility() == View.GONE)
								brightnessModeForPref = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

							paramIntent.putExtra("brightness_mode", brightnessModeForPref);
							paramIntent.putExtra("brightness_value", brightnessForPref);

							boolean isDlg = true;
							// If isDlg is true, or the intent has no extras, the localized label
							// is kept. In fixed mode the title becomes the percentage (a level of
							// 204 gives "80%"), or the auto string when the mode is automatic, and
							// isDlg=false makes registerShortcut use that title as the label.
							if(paramIntent.getExtras() == null || paramIntent.getExtras().getBoolean("isDlg", false)) {
								// isDlg - true: dlg or false: spec
								isDlg = true;
							}else{
								int brightnessForView = (int) (brightnessForPref * 100f / 255f);
								title = brightnessForView + "%";

								isDlg = false;
								if( brightnessModeForPref == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
									title = getString(R.string.brightness_auto);
								}
							}
							// registerShortcut saves the row and finishes the activity. The
							// dismiss that follows then puts the original brightness back.
							registerShortcut(null, paramIntent, isDlg);
						}
						dialog.dismiss();
					}
				});

		alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString( R.string.cancel ),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only finishes the activity. Restoring the original brightness is
						// left to the dismiss listener.
						finish();
					}
				});

		alertDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				// On cancel, the original mode and level are written back at once, and the
				// activity finishes three seconds later.
				Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, originalMode );
				Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
						(int)(originalBrightness * 255f / 100f) );
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				// The restored window brightness is the percentage divided by 100, kept at 0.05 or
				// above, so 50 gives 0.5.
				layoutParams.screenBrightness = Math.max( 0.05f, originalBrightness / 100f) ;
				window.setAttributes( layoutParams );

				Handler handler = new Handler();
				handler.postDelayed( new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 3000);
			}
		});

		alertDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				// Runs on every close of the dialog, including after OK, so system brightness
				// never keeps the values the user previewed.
				Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, originalMode );
				Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
						(int)(originalBrightness * 255f / 100f) );
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				layoutParams.screenBrightness = Math.max( 0.05f, originalBrightness / 100f) ;
				window.setAttributes( layoutParams );
			}
		});

		alertDialog.show();
	}

	/**
	 * The page count is read from a string preference, and one is subtracted from it, so the
	 * dialog appears only for two or more pages. Example: "2" gives 1, which is incremented back
	 * to two choices, "1" and "2". "1" or less gives 0, and the activity simply finishes.
	 */
	private void showStartPageDialog(){
		Context context = getApplicationContext();
		SharedPreferences sp =
				context.getSharedPreferences("pref_file_launcher",AddActionDialogActivity.MODE_PRIVATE);

		int maxPage = Integer.parseInt(sp.getString("edgelauncher_max_page_count", "2")) - 1;
		if(maxPage < 0)
			maxPage = 0;

		if (maxPage > 0) {
			maxPage++;
			final String[] items = new String[maxPage];
			for(int i = 0; i < maxPage; i++) {
				items[i] = String.valueOf(i+1);
			}

			selectedIndex = 0;
			new AlertDialog.Builder(activityContext)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.edgelauncher_gesture_settings_launcher_tile_start_page_dialog))
					.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedIndex = which;
						}
					})
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intentValue = new Intent(AddActionDialogActivity.this.getApplicationContext(), NotificationService.class);
							intentValue.setAction("jump_tile");
							// launcher_page is zero-based, so the first page is stored as 0.
							intentValue.putExtra("launcher_page", selectedIndex);

							int iconResource = -1;
							// Pages 1 to 8 have their own icons. Beyond page 8, iconResource stays
							// -1 and the page-jump icon set by clickListener is kept.
							switch (selectedIndex+1) {
								case 1:
									iconResource = R.drawable._lan_ic_page1;
									break;
								case 2:
									iconResource = R.drawable._lan_ic_page2;
									break;
								case 3:
									iconResource = R.drawable._lan_ic_page3;
									break;
								case 4:
									iconResource = R.drawable._lan_ic_page4;
									break;
								case 5:
									iconResource = R.drawable._lan_ic_page5;
									break;
								case 6:
									iconResource = R.drawable._lan_ic_page6;
									break;
								case 7:
									iconResource = R.drawable._lan_ic_page7;
									break;
								case 8:
									iconResource = R.drawable._lan_ic_page8;
									break;
							}
							if(iconResource != -1) {
								Bitmap bmp = BitmapFactory.decodeResource(getResources(), iconResource);
								// The previous bitmap, decoded in clickListener, is recycled
								// before iconDrawable is replaced.
								if (iconDrawable != null) {
									Bitmap imageBitmap = iconDrawable.getBitmap();
									if (imageBitmap != null)
										imageBitmap.recycle();
								}
								iconDrawable = new BitmapDrawable(bmp);
							}

							// The label starts with a space and uses the one-based page number, so
							// page index 2 is saved as " Page 3".
							String labelValue = " Page " + (selectedIndex+1);
							saveShortcut(intentValue, labelValue, -1);
							setResult(RESULT_OK, null);
							finish();
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.show();
		}else{
			finish();
		}
	}

	/**
	 * Items are listed right hand first, so hand_type 0 is the first entry and 1 the second.
	 */
	private void showPointerModeDialog(){
		final String[] items = {
				getString(R.string.pointer_mode_right_hand),
				getString(R.string.pointer_mode_left_hand),
		};

		selectedIndex = 0;
		new AlertDialog.Builder(activityContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.app_name_pointer_mode))
				.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = which;
					}
				})
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent serviceIntent = new Intent(activityContext.getApplicationContext(), NotificationService.class);
						serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						serviceIntent.setAction("go_pointer_mode");
						switch (selectedIndex){
							case 0:
								serviceIntent.putExtra("hand_type", 0);
								break;
							case 1:
								serviceIntent.putExtra("hand_type", 1);
								break;
						}

						// Saves the row and finishes. The explicit finish after the accessibility
						// check calls finish a second time.
						registerShortcut(null, serviceIntent, true);
						// ユーザ操作の時だけAcc有無をチェック
						if (!isAccessibilityEnabled(getApplicationContext())) {
							Intent intentAccessibility = new Intent(activityContext, AcceptanceAccessibilityActivity.class);
							intentAccessibility.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentAccessibility);
						}
						finish();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	/**
	 * Option 0 marks the stored intent with isDefaultRecentApps=true. Option 1 stores it without
	 * that extra.
	 */
	private void showRecentAppsDialog(final Intent intentValue){
		final String[] items = {
				getString(R.string.current_tasks_system_default),
				getString(R.string.current_tasks_dialog),
		};

		selectedIndex = 0;
		new AlertDialog.Builder(activityContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.app_name_current_tasks))
				.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = which;
					}
				})
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if( selectedIndex == 0 ) {
							// system default
							intentValue.putExtra("isDefaultRecentApps", true);
						}

						registerShortcut(null, intentValue, true);
						finish();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	private void showRingerModeDialog(final Intent intentValue){

		final String[] items = {
				getString(R.string.lock_settings_entries_list_ringer_mode_normal_manner),
				getString(R.string.lock_settings_entries_list_ringer_mode_normal_silent),
				getString(R.string.lock_settings_entries_list_ringer_mode_normal_manner_silent),
		};

		selectedIndex = 0;
		new AlertDialog.Builder(activityContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.app_name_ringer_change))
				.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = which;
					}
				})
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 maps to AudioManager.RINGER_MODE_VIBRATE, and each later choice
						// adds one to it.
						int setting = selectedIndex + AudioManager.RINGER_MODE_VIBRATE;
						intentValue.putExtra("ringer_mode", setting);
						registerShortcut(null, intentValue, true);
						finish();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	/**
	 * Asks for a title and a URL and stores an ACTION_VIEW shortcut for that URL. Both fields
	 * start fully selected, so typing replaces the defaults.
	 */
	private void showUrlDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewInflated = inflater.inflate(R.layout.add_url_and_title, null);
		final EditText editTextTitle = (EditText) viewInflated.findViewById(R.id.editTextViewURLTitle);
		final EditText editTextUrl = (EditText) viewInflated.findViewById(R.id.editTextViewURL);

		// 初期値設定
		editTextTitle.setText("Site Title");
		editTextTitle.setSingleLine();
		editTextTitle.setSelection(0, editTextTitle.getText().length());
		editTextUrl.setText("http://");
		editTextUrl.setSingleLine();
		editTextUrl.setSelection(0, editTextUrl.getText().length());
		// 長すぎるURLを入力された場合は制限する
		editTextTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		editTextUrl.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("URL");
		alertDialog.setIcon(R.drawable._lan_ic_launcher_home);

		AlertDialog addInfoDlg;

		alertDialog.setPositiveButton( getString( R.string.newshortcut_register ),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String titleText = editTextTitle.getText().toString();
						String urlText = editTextUrl.getText().toString();

						// An empty URL closes the dialog and finishes without saving anything.
						if (urlText == null || urlText.isEmpty()) {
							dialog.dismiss();
							finish();
							return;
						}

						title = titleText;
						Intent perseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
						// isDialog=false makes the typed title the label. registerShortcut then
						// saves the row and finishes.
						registerShortcut(null, perseIntent, false);

						dialog.dismiss();
					}
				}
		);

		alertDialog.setNegativeButton( getString( R.string.cancel ),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}
		);

		alertDialog.setView(viewInflated);
		alertDialog.setCancelable(true);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});

		// The dialog is created before the focus listeners are attached, because they refer to it
		// to change its soft-input mode.
		addInfoDlg = alertDialog.create();

		editTextTitle.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if( hasFocus ) {
					// When either field gains focus, the dialog's soft-input mode is set to show
					// the keyboard.
					addInfoDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
				}
			}
		});

		editTextUrl.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if( hasFocus ) {
					addInfoDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
				}
			}
		});

		addInfoDlg.show();
	}

	/**
	 * Sends start_tile to NotificationService with mode 0 and -2 for both launcher_page and
	 * touch_index. onDestroy calls it after a tile-launched session.
	 */
	private void startTileService(){
		final Intent intent = new Intent(getApplicationContext(), com.lansator.edgelauncher.NotificationService.class);
		intent.setAction("start_tile");
		intent.putExtra("mode", 0);
		intent.putExtra("launcher_page", -2);
		intent.putExtra("touch_index", -2);
		startService(intent);
	}

	/**
	 * dismissDialog throws if the managed dialog was never shown. The exception is swallowed, so
	 * callers can dismiss without checking first.
	 */
	private void dismissSelfDialog(){
		try {
			dismissDialog(dialogId);
		}catch (Exception e){
		}
	}

	/**
	 * Saves a shortcut and always ends the activity. When intentValue is given, the label comes
	 * from the activity its component resolves to. When only data is given, label, intent and icon
	 * come from the standard shortcut extras. title replaces the label when none was found or when
	 * isDialog is false.
	 */
	private void registerShortcut(Intent data, Intent intentValue, boolean isDialog) {

		String labelValue = null;
		Bitmap bitmap = null;

		if (intentValue == null) {
			if (data != null) {
				labelValue = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				intentValue = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				bitmap = (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			}
		} else {
			labelValue = null;
			{
				PackageManager pm = getPackageManager();
				ActivityInfo activityInfo = null;
				try {
					ComponentName compName = intentValue.getComponent();
					activityInfo = (compName != null) ? pm.getActivityInfo(
							compName, 0) : null;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (activityInfo != null)
					labelValue = activityInfo.loadLabel(pm).toString();
			}
		}

		// An icon from the shortcut extras takes priority, then iconDrawable, then the default
		// shortcut image.
		if( bitmap == null ) {
			if( iconDrawable != null )
				bitmap = iconDrawable.getBitmap();
			else {
				Resources resources = getResources();
				bitmap = BitmapFactory.decodeResource(resources, R.drawable._lan_ic_launcher_shortcut);
			}
		}

		if(labelValue == null || !isDialog) {
			if(title != null)
				labelValue = title;
		}

		// The item type is chosen from the label text: 1 for the ringer, Wi-Fi, Bluetooth and
		// orientation toggles, -1 for the status bar, settings panel, screen move, pointer, home,
		// split and back actions, and 0 for anything else. A label resolved from an activity
		// rather than from title stays 0 unless it matches one of these strings.
		int type = 0;
		if(labelValue != null){
			if( labelValue.equals(getString(R.string.app_name_ringer_change)) ||
					labelValue.equals(getString(R.string.app_name_wifi_change)) ||
					labelValue.equals(getString(R.string.app_name_bluetooth_change)) ||
					labelValue.equals(getString(R.string.app_name_disp_orientation_change))){
				type = 1;
			}
			else if( labelValue.equals(getString(R.string.app_name_status_bar)) ||
					labelValue.equals(getString(R.string.app_name_settings_panel)) ||
					labelValue.equals(getString(R.string.app_name_screen_move)) ||
					labelValue.equals(getString(R.string.app_name_pointer_mode)) ||
					labelValue.equals(getString(R.string.app_name_home)) ||
					labelValue.equals(getString(R.string.app_name_split)) ||
					labelValue.equals(getString(R.string.app_name_back)) ){
				type = -1;
			}
		}

		// With no intent to store, the database is left untouched, but finish below still runs.
		if (intentValue != null) {
			intentValue.putExtra("db_register_index", localIndex);
			String intentUri = intentValue.toUri(0);
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			byte[] imageInByte = null;
			if( bitmap != null ){
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bstream);
				imageInByte = bstream.toByteArray();
			}else{
				imageInByte = null;
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put("app_name", labelValue);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", imageInByte);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", type);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			contentValues.put("local_index", localIndex);

			// Same lookup by local_index as saveShortcut: an existing row for this slot is
			// overwritten, otherwise a row is inserted.
			AppDatabaseHelper helper = new AppDatabaseHelper(activityContext);
			SQLiteDatabase db = null;

			try {
				db = helper.getWritableDatabase();
			}catch (SQLiteException se){
				if(helper != null)
					helper.close();
				return;
			}

			Cursor cursor = null;
			try {
				String candidateId = String.valueOf(localIndex);
				cursor = db.query(
						"registered_app",
						null,
						"local_index = ?",
						new String[]{ candidateId },
						null,
						null,
						null
				);

				if (cursor != null && cursor.moveToFirst()) {
					db.update(
							"registered_app",
							contentValues,
							"local_index = ?",
							new String[]{ candidateId }
					);
				}
				else
					db.insert("registered_app", null, contentValues);

				String messageText =
						String.format(activityContext.getString(R.string.sidelaucher_item_registered), labelValue);
				Toast.makeText(activityContext, messageText, Toast.LENGTH_SHORT).show();

				SharedPreferences sp =
						activityContext.getSharedPreferences("pref_file_launcher",MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("edgelauncher_db_updated_flag", true);
				editor.apply();
			}finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if(helper != null)
				helper.close();
		}

		// Runs on every path, including a failed database open, which returns before this line
		// only when an intent was present.
		finish();
	}

	/**
	 * Looks for this app's KeyAccessibilityService in the colon-separated
	 * ENABLED_ACCESSIBILITY_SERVICES list, but only when ACCESSIBILITY_ENABLED is 1. Entries are
	 * compared without case against "package/canonical class name", and a missing setting counts
	 * as disabled.
	 */
	public boolean isAccessibilityEnabled(Context context) {
		final String service =
			getPackageName() + "/" + KeyAccessibilityService.class.getCanonicalName();
		int accessibilityEnabled = 0;

		try {
			accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
		}

		final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

			if (settingValue != null) {
				splitter.setString(settingValue);
				while (splitter.hasNext()) {
					String accessibilityService = splitter.next();
					if (accessibilityService.equalsIgnoreCase(service)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);		
	}

	/**
	 * The launching intent must carry extras, because index and isFromTile are read through
	 * getExtras() without a null check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityContext = this;

		localIndex = getIntent().getExtras().getInt("index", -1);
		fromTile = getIntent().getExtras().getBoolean("isFromTile", false);

		// One null slot is added per ActionType first, so that set(ordinal, ...) can fill the
		// slots in any order.
		resolveInfos = new ArrayList<ResolveInfo>();
		for( int index = 0; index < ActionType.values().length; index++ ){
			resolveInfos.add(index, null);
		}

		PackageManager pm = getPackageManager();
		{
			// Actions with no target activity get an empty ResolveInfo. It is not null, so the
			// adapter lists the row, but its ActivityInfo is null.
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo = null;
			int index = ActionType.APP_LAUNCHER.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo = null;
			int index = ActionType.SCREEN_MOVE.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo = null;
			int index = ActionType.POINTER_MODE.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			// Slots backed by one of this app's activities resolve that activity's ActivityInfo,
			// which clickListener later uses as the CREATE_SHORTCUT target. If the lookup fails,
			// ActivityInfo stays null but the slot is still listed.
			Intent intentValue = new Intent(activityContext, CurrentTasksListDialogActivity.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.RECENT_APP.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo	= null;
			int index = ActionType.SMS.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			Intent intentValue = new Intent(activityContext, LockNowActivity.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.SCREEN_OFF.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			// Service-backed slots go through the same getActivityInfo lookup. If it throws
			// NameNotFoundException, the slot keeps a null ActivityInfo and is still listed.
			Intent intentValue = new Intent(activityContext.getApplicationContext(), NotificationService.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentValue.setAction("show_notification_bar");

			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.OPEN_STATUSBAR.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo = null;
			int index = ActionType.HOME.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo = null;
			int index = ActionType.BACK.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo = null;
			int index = ActionType.SPLIT.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo = null;
			int index = ActionType.QUICK_SETTINGS.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			Intent intentValue = new Intent(activityContext, RingerModeChangeActivity.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.RINGER.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			Intent intentValue = new Intent(activityContext, WiFiModeChangeActivity.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.WIFI.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			Intent intentValue = new Intent(activityContext, BluetoothModeChangeActivity.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.BLUETOOTH.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			Intent intentValue = new Intent(activityContext, DispOrientationModeChangeActivity.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.ORIENTATION.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			Intent intentValue = new Intent(activityContext, BrightnessChangeActivity.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.BRIGHTNESS.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			Intent intentValue = new Intent(activityContext.getApplicationContext(), NotificationService.class);
			intentValue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentValue.setAction("hide");

			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if(compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo	= activityInfo;
			int index = ActionType.BAR_ICON_HIDE.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		{
			ResolveInfo resolveInfoValue = new ResolveInfo();
			resolveInfoValue.activityInfo = null;
			int index = ActionType.URL.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}
		// The page-jump slot is filled only for tile launches. Otherwise it stays null, and the
		// adapter skips it as the last entry.
		if(fromTile) {
			Intent intentValue = new Intent(getApplicationContext(), com.lansator.edgelauncher.NotificationService.class);
			intentValue.setAction("start_tile");

			ResolveInfo resolveInfoValue = new ResolveInfo();
			ActivityInfo activityInfo = null;
			try {
				ComponentName compName = intentValue.getComponent();
				if (compName != null)
					activityInfo = pm.getActivityInfo(compName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			resolveInfoValue.activityInfo = activityInfo;
			int index = ActionType.PAGE_JUMP.ordinal();
			resolveInfos.set(index, resolveInfoValue);
		}

		{
			Resources resource = getResources();
			// Row icons are 1.85 times the platform app icon size and are then shrunk so that five
			// fit across the screen width. Example: with a 144 px icon size the target is 266, and
			// on a 1080 px wide screen 1080/266 = 4, which is less than 5, so both sides become
			// 1080/5 = 216.
			iconWidth = (int) (resource.getDimension(android.R.dimen.app_icon_size) * 1.85);
			iconHeight = (int) (resource.getDimension(android.R.dimen.app_icon_size) * 1.85);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int displayLength = metrics.widthPixels;
			int iconLength = Math.min(iconWidth, iconHeight);

			// 画面幅に5個並ばない場合はアイコンを縮める
			final int displayColumn = 5;
			if ((displayLength / iconLength) < displayColumn) {
				int dpValue = displayLength / displayColumn;
				if (iconWidth >= dpValue)
					iconWidth = dpValue;
				if (iconHeight >= dpValue)
					iconHeight = dpValue;
			}
		}
	}

	/**
	 * Managed dialog factory, called by showDialog. For dialogId it builds the action menu.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		switch( id ){
			case dialogId:
				return createMenuDialog();
			default:
				return super.onCreateDialog( id );
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Starts the tile service again only for tile launches that are not being relaunched and
		// that no action path has cleared.
		if( !restartPending && fromTile ) {
			startTileService();
		}
	}

	/**
	 * Any pause before iconLoaded is set ends the activity. Starting the permission or
	 * accessibility screen therefore ends it as well.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// アイコン未取得ならキャンセルとみなす
		if(!iconLoaded)
			finish();
	}

	/**
	 * Shows the managed menu dialog each time the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Context context = getApplicationContext();
		context.getSharedPreferences("pref_file_launcher",MODE_PRIVATE);
		showDialog(dialogId);
	}

	/**
	 * Creates the adapter, which loads and resizes every icon, and the list dialog. Row taps go to
	 * clickListener, back or an outside tap goes to cancelListener, and the Cancel button
	 * dismisses the dialog and finishes the activity.
	 */
	@SuppressWarnings("deprecation")
	Dialog createMenuDialog() {

		adapter = new ActionListAdapter(activityContext);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edgelauncher_menu_item_add_item));
		builder.setAdapter(adapter, clickListener);
		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);

		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});

		return dialog;
	}
}
