package com.lansator.edgelauncher;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansator.edgelauncher.sublauncher.IntentFactory;
import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;
import com.lansator.edgelauncher.sublauncher.controller.LauncherReceiver;
import com.lansator.edgelauncher.sublauncher.settings.StartSettingsPageFromStatusbarActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.ActionStartConfirmationActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.AppWidgetSheetActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.ConfirmationDummyActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.SideLauncherSwitchActivity;

import app.db.AppDatabaseHelper;
import app.db.ItemLauncherView;
import app.db.LauncherShortcut;
import app.db.SideLauncherView;
import app.db.TileLauncherView;

import receiver.PackageChangeReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Implements both billing listeners, so the BillingClient built in onCreate reports setup and
 * purchase results to this same instance, and each successful callback hands the service to
 * launcherNative.
 */
public class NotificationService extends Service implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Set true in onCreate and on each start_service, and set false in onDestroy.
     */
    static boolean serviceRunning;
    /**
     * These three public actions are acted on directly in onStartCommand; the same string is then
     * also passed to handleAction, where none of them matches a branch.
     */
    public static String startAction = "start_service";
    public static String stopAction = "stop_service";
    public static String restartAction = "restart_service";
    /**
     * The open tile launcher window, set by showLauncherWindow and cleared by closeLauncherWindow
     * and stopMonitors; startTile treats a non-null value as already open and returns.
     */
    static TileLauncherView tileLauncher;
    /**
     * Within this class it is only torn down: on close (when the not-hold preference is set) and
     * in stopMonitors, each icon bitmap is recycled, the list emptied and the field set to null.
     */
    public static ArrayList<LauncherShortcut> tileCache;
    /**
     * Cleared by close, hide and previous_app, and by launchTileAction unless the launched action
     * is start_tile or jump_tile, the two that open or page the tile window.
     */
    public static boolean tileOpen;
    /**
     * Each monitor thread loops only while its own static field is non-null, so nulling the field
     * ends the loop at its next check, and interrupt() ends a thread sleeping between polls at
     * once.
     */
    private static TopPackageThread blacklistThread;
    private static InputMethodMonitorThread softKeyboardThread;
    /**
     * Created only through taisaku_kakuho_saisho in this class and not set back to null
     * afterwards; every bar routine returns early or skips its work while it is null.
     */
    static BarState barState;
    /**
     * The two extra tiles read by loadTileItems from registered_app rows with local_index 2001 and
     * 2002; kept apart from the six bar tiles in barState.tileItems.
     */
    public static TileItem[] tileItems;
    /**
     * Milliseconds each monitor thread sleeps between polls, so a blacklisted app or an opened
     * keyboard is noticed up to three seconds late.
     */
    public static long pollInterval;
    /**
     * Wrapped by Collections.synchronizedList, yet the monitor thread walks it by index inside
     * synchronized (blacklist), and both loadBlacklist calls are made under the same lock, so a
     * reload cannot interleave with a scan.
     */
    static List<BlacklistEntry> blacklist;

    static {
        // Runs once when the class is first loaded, before any instance exists and so before any
        // launcherNative call.
        NativeLoader.loadLibraries();
        barState = null;
        tileItems = new TileItem[2];
        pollInterval = 3000;
        blacklist = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Extra keys and action names shared by the static senders sendOpenIntent and sendCloseIntent
     * and by the handlers that read them back; changing one side alone breaks the round trip.
     */
    static private final String EXTRA_MODE = "mode";
    static private final String EXTRA_TOUCH_INDEX = "touch_index";
    static private final String EXTRA_IS_RIGHT_SIDE = "edgelauncher_isRightSide";
    static private final String EXTRA_ACTION = "action";
    static private final String EXTRA_IS_TIMEOUT = "isTimeOut";
    static private final String EXTRA_IS_LOCKNOW = "isLockNow";
    static private final String EXTRA_NORMAL_CLOSE = "normalClose";
    static private final String EXTRA_HIDE_SECONDS = "hide_seconds";
    static private final String ACTION_OPEN = "open";
    static private final String ACTION_CLOSE = "close";
    static private final String ACTION_SHOW = "show";
    static private final String ACTION_BAR_TOP = "bar_top";
    static private final String ACTION_GO_POINTER_MODE = "go_pointer_mode";
    static private final String ACTION_GO_SCREEN_MOVE = "go_screen_move";

    /**
     * Large notification icon, decoded in onCreate and scaled down to 100 by 100 when it has more
     * than 10000 pixels.
     */
    Bitmap iconBitmap;
    private BillingClient billingClient = null;
    /**
     * Guards bindHelperService and unbindHelperService so each binding is made and released once.
     */
    private boolean bound = false;
    private final IBinder binder = new LocalBinder();
    /**
     * Set to this in onCreate and passed to launcherNative, cast back to NotificationService.
     */
    private Service self = null;
    /**
     * The last foreground notification; onBind and onStartCommand reuse it for startForeground so
     * each start of the service stays in the foreground without rebuilding it.
     */
    Notification notification = null;
    NotificationCompat.Builder notificationBuilder = null;
    NotificationManagerCompat notificationCompat = null;
    String channelId = "notification_main_id";
    int pendingFlag = 0;
    /**
     * Registered in onCreate for screen on and off, the start_launcher_service broadcast and
     * several connectivity and time actions; unregistered in onDestroy.
     */
    LauncherReceiver launcherReceiver = null;
    long idleTimeoutMillis = 6000;
    int sensitivity = 75;
    /**
     * Picks the transparent small icon in updateNotification and, below API 26, the notification
     * priority.
     */
    boolean notificationHidden = false;
    boolean connected = true;
    private FirebaseAnalytics firebaseAnalytics = null;
    long lastAdTime = -1;
    boolean tileEditing = false;
    boolean restarting = false;
    long startTime = 0;
    /**
     * Both receivers are created and registered only by start_launcher_service while the field is
     * null, and unregistered and nulled by stopMonitors, so a repeated start does not register a
     * second copy.
     */
    ScreenConfigReceiver screenReceiver = null;
    PackageChangeReceiver packageReceiver = null;
    /**
     * Which side the tile window was opened from, read from the open intent in startTile; it picks
     * which bar's dragged position the window follows and the direction of the open animation.
     */
    private boolean isRightSide = true;
    private boolean menuAnimation = true;
    /**
     * Handler on the main looper, used for Toasts posted from the monitor thread, for the bar
     * restore after a close and for scheduling hideRunnable.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private int retryCount = 0;
    LauncherJNI launcherNative = new LauncherJNI();
    /**
     * True while the blacklist monitor has hidden the bars for a blacklisted top app, so the
     * monitor sends one hide on entering such an app and one show on leaving it.
     */
    private boolean blacklistActive = false;
    /**
     * Last blacklist entry that matched the top app; only written to the log.
     */
    public String blacklistedPackage = "";
    /**
     * Last top package the blacklist monitor judged. Setting it to the empty string makes the next
     * poll treat whatever app is on top as new and check it against the list again.
     */
    public String topPackage = "";
    /**
     * Raised by start_blacklist_monitor and refresh_blacklist_checking; the monitor thread resets
     * blacklistActive and topPackage at its next poll and then lowers this flag.
     */
    public boolean refreshBlacklist = false;
    /**
     * Raised by hideBarTemporarily when the hide intent carries extras; lowered by hideRunnable,
     * by the screen coming on and by closeLauncherWindow.
     */
    public boolean hideRequested = false;

    /**
     * The connection keeps no reference to the helper; its only work is to bind again when the
     * helper goes away.
     */
    private ServiceConnection helperConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
        }

        public void onServiceDisconnected(ComponentName className) {
            // 接続が切れたらヘルパーサービスへ再接続する
            unbindHelperService();
            // bindHelperService binds only while bound is false, which the unbind call just above
            // guarantees.
            bindHelperService();
        }
    };

    /**
     * Lets getTopPackage open the usage access settings only on its first call without access;
     * later calls skip the prompt and go on to query the usage stats.
     */
    boolean permissionPrompted = true;

    /**
     * Created on the thread that creates the service, the main thread, and used for the delayed
     * updateForegroundNotification after start_service.
     */
    Handler handler = new Handler();

    /**
     * Restores the bars after a timed hide. hideBarTemporarily posts it with the delay;
     * showBarIfEnabled and stop_launcher_service remove it so a pending restore cannot override a
     * newer show or run after a stop.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideRequested = false;
            // Rotation 0 or 2 (the display's natural rotation or upside down) counts as portrait;
            // the same test recurs wherever bar visibility is recomputed.
            int rotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Boolean isPortrait = false;
            if (rotation == 0 || rotation == 2) {
                isPortrait = true;
            } else {
                isPortrait = false;
            }

            SharedPreferences pref2 = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            boolean launcherService = pref2.getBoolean("service_launcher_start", false);

            // The bars are restored only while the launcher switch is on, so a hide that outlasts
            // the user turning the launcher off does not bring them back.
            if (launcherService) {
                updateBarVisibility(isPortrait);
            }
        }
    };

    // 直近で使われたアプリのパッケージ名を取得する（自分自身とシステムは除く）
    private String getTopPackage() {
        // Returns the package of the most recently used app, or null when access is missing on the
        // first call, when there is no usage data or when the newest app is this one; only the
        // blacklist monitor thread calls it.
        boolean granted = hasUsageAccessCheck(getApplicationContext());
        String result = null;
        // Without usage access, the first call shows a Toast through mainHandler, since this runs
        // on the monitor thread, which has no looper, opens the settings screen and returns null;
        // permissionPrompted keeps this from repeating on every poll.
        if (!granted && permissionPrompted) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.please_set_permission) + "\n" + getString(R.string.app_name),
                            Toast.LENGTH_LONG).show();
                }
            });
            Intent requestIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The settings screen may be missing or refuse the launch; either failure is ignored
            // and the prompt still counts as done.
            try {
                startActivity(requestIntent);
            } catch (ActivityNotFoundException | SecurityException e) {
            }
            permissionPrompted = false;
            return null;
        }
        // Asks for daily buckets over the last hour (3600000 ms), leaving out the system UI, the
        // framework package and the listed package name.
        long current = System.currentTimeMillis();
        List<UsageStats> stats = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE))
                .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, current - 3600000L, current);
        if (stats != null) {
            // Keyed by lastTimeUsed, so lastKey() is the most recent app; two apps with the same
            // time keep only the one later in the list. Example: A at 1000 and B at 2000 gives B.
            TreeMap<Long, UsageStats> sortedStats = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                if (!"com.android.systemui".equals(usageStats.getPackageName())
                        && !"android".equals(usageStats.getPackageName())
                        && !"com.example.edgelauncher".equals(usageStats.getPackageName())) {
                    sortedStats.put(usageStats.getLastTimeUsed(), usageStats);
                }
            }
            String packageName;
            if (!sortedStats.isEmpty()) {
                packageName = sortedStats.get(sortedStats.lastKey()).getPackageName();
            } else {
                packageName = null;
            }
            // A name containing this app's own package is reported as null, as is an empty or
            // missing result; the monitor thread skips null and keeps its previous top package.
            if (packageName == null || !packageName.contains(getPackageName())) {
                result = packageName;
            }
        }
        return result;
    }

    /**
     * Applies one Y offset and X margin to both bars alike; does nothing until barState exists.
     */
    public static void setBarMargins(int margin, int offset) {
        if (barState != null) {
            if (barState.leftBar != null) {
                barState.leftBar.setYPositionPixel(offset);
                barState.leftBar.setXMargin(margin);
            }
            if (barState.rightBar != null) {
                barState.rightBar.setYPositionPixel(offset);
                barState.rightBar.setXMargin(margin);
            }
        }
    }

    /**
     * Packs the three flags under the keys closeLauncherWindow reads and sends them as the close
     * action through startServiceCompat.
     */
    public static void sendCloseIntent(Context context, boolean isTimeOut, boolean isLockNow, boolean isNormalClose, String message) {
        Intent closeIntent = new Intent(context, NotificationService.class);
        closeIntent.setAction(ACTION_CLOSE);
        closeIntent.putExtra(EXTRA_IS_TIMEOUT, isTimeOut);
        closeIntent.putExtra(EXTRA_IS_LOCKNOW, isLockNow);
        closeIntent.putExtra(EXTRA_NORMAL_CLOSE, isNormalClose);
        startServiceCompat(context, closeIntent);
    }

    /**
     * Rebuilds the bar windows from barState: copies the settings, prepares the shared
     * layoutParams, removes the existing bar views and adds new SideLauncherViews for the chosen
     * side, so a second call replaces the bars instead of stacking new ones.
     */
    private void applyBarLayout(Context context, WindowManager windowManager, BarState barState, int targetLayerType) {
        if (barState == null) return;

        final int thickness = barState.thickness;
        final int thicknessColorFactor = barState.thicknessColorFactor;
        final int length = barState.length;
        final int position = barState.position;
        final float positionAdjust = barState.positionAdjust;
        final int color = barState.color;
        final int side = barState.side;
        final boolean haptics = barState.haptics;
        final int vibrationTime = barState.vibrationTime;
        final int swipSensitivity = barState.swipeSensitivity;
        final int scrollSensitivity = barState.scrollSensitivity;
        final int longPressDuration = barState.longPressDuration;

        WindowManager.LayoutParams layoutParams = barState.layoutParams;

        layoutParams.x = 0;
        // Not focusable so key input stays with the app underneath, not touch modal so touches
        // outside the bar go to the windows below, and laid out in screen coordinates.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.type = targetLayerType;

        int gravity;
        // position 0 anchors the bars to the top, 2 to the bottom, and any other value centres
        // them vertically.
        switch (position) {
            case 0:
                gravity = Gravity.TOP;
                break;
            case 2:
                gravity = Gravity.BOTTOM;
                break;
            default:
                gravity = Gravity.CENTER_VERTICAL;
                break;
        }
        // The sign flips for the bottom case. Example: a stored adjust factor of 35 gives
        // positionAdjust 0.1, so a top or centred bar gets verticalMargin -0.1 and a bottom bar
        // 0.1.
        layoutParams.verticalMargin = (position == 2 ? positionAdjust : -positionAdjust);

        // The old views are removed and the fields nulled before new views are created, so
        // repeated calls replace the bars rather than add more windows.
        if (barState.leftBar != null) {
            removeViewSafely(windowManager, barState.leftBar);
            barState.leftBar = null;
        }

        if (barState.rightBar != null) {
            removeViewSafely(windowManager, barState.rightBar);
            barState.rightBar = null;
        }

        int rotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        Boolean isPortrait = false;
        if (rotation == 0 || rotation == 2) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        // side 0 or 2 fills the leftBar field with a view anchored to the RIGHT edge, and side 1
        // or 2 fills rightBar with one anchored to the LEFT; gravity is written into the shared
        // layoutParams just before each addView.
        if (side == 0 || side == 2) {
            layoutParams.gravity = gravity | Gravity.RIGHT;
            barState.leftBar = new SideLauncherView(context, 0, windowManager, true, true, thickness, length, position, positionAdjust, color, thicknessColorFactor, haptics, vibrationTime, swipSensitivity, scrollSensitivity, longPressDuration, 0);

            windowManager.addView(barState.leftBar, layoutParams);
            if (isPortrait) {
                // Visible only when enabled and the orientation setting allows the current
                // rotation: 0 shows in both, 1 only in portrait, 2 only in landscape. Example:
                // orientation 1 in landscape gives INVISIBLE.
                barState.leftBar.setVisibility(barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE);
            } else {
                barState.leftBar.setVisibility(barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE);
            }
        }
        if (side == 1 || side == 2) {
            layoutParams.gravity = gravity | Gravity.LEFT;
            barState.rightBar = new SideLauncherView(context, 0, windowManager, true, false, thickness, length, position, positionAdjust, color, thicknessColorFactor, haptics, vibrationTime, swipSensitivity, scrollSensitivity, longPressDuration, 0);
            windowManager.addView(barState.rightBar, layoutParams);
            if (isPortrait) {
                barState.rightBar.setVisibility(barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE);
            } else {
                barState.rightBar.setVisibility(barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Creates the full-screen translucent tile window and stores it in tileLauncher before
     * attaching it, so forwardTouchEvent and the page actions can reach it; the return value is
     * always true.
     */
    private boolean showLauncherWindow(Context context, WindowManager windowManager, int itemShowIndex) {
        Display disp = windowManager.getDefaultDisplay();

        TileLauncherView launcherView = new TileLauncherView(context, true, disp, itemShowIndex);
        launcherView.onResume();
        tileLauncher = launcherView;

        WindowManager.LayoutParams initParams = new WindowManager.LayoutParams();
        initParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        initParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        initParams.format = PixelFormat.TRANSLUCENT;
        // TYPE_APPLICATION_OVERLAY exists from API 26, and older systems use TYPE_SYSTEM_ALERT;
        // both need the draw-over-apps permission that handleAction checks before building
        // anything.
        initParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Unlike the bars, this window leaves out FLAG_NOT_FOCUSABLE, so it can take focus while
        // open.
        initParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        windowManager.addView(launcherView, initParams);
        launcherView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Reads the bar settings into barState and rebuilds the bars through applyBarLayout; every
     * call marks the bars enabled, while resetBarState is what turns them off.
     */
    private void loadBarPreferences(Context context, WindowManager windowManager, int targetLayerType) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
        if (barState == null) return;

        barState.enabled = true;
        // These three list settings are stored as strings and parsed, so a non-numeric stored
        // value throws NumberFormatException here.
        barState.orientation = Integer.parseInt(sharedPreferences.getString("edgelauncher_view_ignition_bar_orientation_control", "0"));
        barState.side = Integer.parseInt(sharedPreferences.getString("edgelauncher_view_ignition_bar_side", "0"));
        barState.position = Integer.parseInt(sharedPreferences.getString("edgelauncher_view_ignition_bar_position", "1"));
        // The stored factor is centred on 25 and scaled to a fraction: 25 gives 0.0, 50 gives 0.25
        // and 0 gives -0.25.
        barState.positionAdjust = (sharedPreferences.getInt("edgelauncher_view_ignition_bar_positon_adjust_factor", 25) - 25) / 100.f;
        barState.thickness = sharedPreferences.getInt("edgelauncher_view_ignition_bar_thickness_factor", 22);
        barState.thicknessColorFactor = sharedPreferences.getInt("edgelauncher_view_ignition_bar_thickness_color_factor", 25);
        barState.length = sharedPreferences.getInt("edgelauncher_view_ignition_bar_length_factor", 26);
        barState.color = sharedPreferences.getInt("edgelauncher_view_ignition_bar_color", 0x3FFFFF00);
        barState.haptics = sharedPreferences.getBoolean("edgelauncher_view_ignition_bar_haptics_feedback", true);
        barState.vibrationTime = sharedPreferences.getInt("edgelauncher_view_ignition_bar_haptics_vibration_time", 3);
        barState.swipeSensitivity = sharedPreferences.getInt("edgelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
        barState.scrollSensitivity = sharedPreferences.getInt("edgelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
        barState.longPressDuration = sharedPreferences.getInt("edgelauncher_ignition_bar_gesture_long_press_duration", 5);

        applyBarLayout(context, windowManager, barState, targetLayerType);
    }

    /**
     * Exposes the shared bar state, which is null until taisaku_kakuho_saisho has run.
     */
    public static BarState getBarState() {
        return barState;
    }

    /**
     * hand_type travels as the mode extra and action as the action extra; handleOpenAction reads
     * the action, and startTile reads the mode, touch index and side.
     */
    public static void sendOpenIntent(Context context, boolean isRightSide, int hand_type, int startIndex, int action) {
        Intent tileIntent = new Intent(context, NotificationService.class);
        tileIntent.setAction(ACTION_OPEN);
        tileIntent.putExtra(EXTRA_MODE, hand_type);
        tileIntent.putExtra(EXTRA_TOUCH_INDEX, startIndex);
        tileIntent.putExtra(EXTRA_ACTION, action);
        tileIntent.putExtra(EXTRA_IS_RIGHT_SIDE, isRightSide);
        startServiceCompat(context, tileIntent);
    }

    /**
     * Asks each existing bar view to save its own preferences.
     */
    public static void refreshBars() {
        if (barState != null) {
            if (barState.leftBar != null) {
                barState.leftBar.savePreferences();
            }
            if (barState.rightBar != null) {
                barState.rightBar.savePreferences();
            }
        }
    }

    /**
     * Sends show first, which rebuilds the bars visible, then refresh_blacklist_checking, so the
     * blacklist monitor re-judges the top app at its next poll and hides the fresh bars again if
     * that app is blacklisted.
     */
    private static void sendShowIntents(Context context) {
        if (context != null) {
            Intent showIntent = new Intent(context, NotificationService.class);
            showIntent.setAction(ACTION_SHOW);
            startServiceCompat(context, showIntent);

            Intent tempIntent = new Intent(context, NotificationService.class);
            tempIntent.setAction("refresh_blacklist_checking");
            startServiceCompat(context, tempIntent);
        }
    }

    /**
     * Detaches both bar windows and nulls their fields; barState itself and its settings stay.
     */
    private void removeBarViews() {
        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        if (barState != null) {
            if (barState.leftBar != null) {
                removeViewSafely(windowManager, barState.leftBar);
                barState.leftBar = null;
            }
            if (barState.rightBar != null) {
                removeViewSafely(windowManager, barState.rightBar);
                barState.rightBar = null;
            }
        }
    }

    /**
     * Hides and disables the view first so that, even if removal fails, it neither shows nor
     * reacts. A view with no parent is not attached and removeView would throw for it, so it is
     * skipped; any IllegalArgumentException from removeView is absorbed.
     */
    private void removeViewSafely(WindowManager windowManager, View view) {
        if (view == null) return;
        view.setVisibility(View.INVISIBLE);
        view.setEnabled(false);
        if (view.getParent() == null) return;
        try {
            windowManager.removeView(view);
        } catch (IllegalArgumentException e) {
            e.fillInStackTrace();
        }
    }

    //タイルランチャーが起動している時にタッチイベントを送る。
    public static void forwardTouchEvent(MotionEvent event) {
        if (tileLauncher != null) {
            tileLauncher.handleTouchEvent(event);
        }
    }

    /**
     * Loads tile definitions from the registered_app table in two passes: six bar tiles for
     * local_index 1001 to 1006 when barState exists, then the two static tileItems for 2001 and
     * 2002 whether or not it does. Each index opens and closes its own database helper, and
     * failing to open the database ends the whole method, leaving later tiles as they were.
     */
    public static void loadTileItems(Context context) {
        if (barState != null) {
            // Also resets the bars' window parameters and replaces barState.tileItems with a new
            // array, so each slot below gets a fresh TileItem and earlier tiles are dropped.
            barState.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            barState.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            barState.layoutParams.format = PixelFormat.TRANSLUCENT;
            barState.layoutParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            barState.layoutParams.setTitle("edgelauncher");
            barState.tileItems = new TileItem[6];

            for (int i = 0; i < 6; ++i) {
                // Slot i maps to row local_index i + 1001: slot 0 reads 1001 and slot 5 reads
                // 1006.
                final int localIndex = i + 1001;
                //データベースを読んで初期作成する。
                int tileType = -2;
                // A slot with no matching row keeps type -2, no confirmation and a null intent.
                int needConfirmation = 0;
                String intentString = null;
                String appName = "";
                Intent intent = null;
                AppDatabaseHelper helper = new AppDatabaseHelper(context);
                SQLiteDatabase db;
                try {
                    db = helper.getWritableDatabase();
                } catch (SQLiteException e) {
                    //DBを開けなければそのまま終わる
                    helper.close();
                    return;
                }
                Cursor cursor = null;
                try {
                    cursor = db.query(
                            "registered_app",
                            null,
                            "local_index = ?",
                            new String[]{String.valueOf(localIndex)},
                            null,
                            null,
                            null
                    );
                    // Only the first row is used if several share a local_index;
                    // getColumnIndexOrThrow throws when a column is missing.
                    if (cursor != null && cursor.moveToFirst()) {
                        tileType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
                        needConfirmation = cursor.getInt(cursor.getColumnIndexOrThrow("needConfirmation"));
                        intentString = cursor.getString(cursor.getColumnIndexOrThrow("intent"));
                        appName = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
                helper.close();
                // The stored intent URI is parsed back and given the local index and app name as
                // extras; when parsing yields null the slot's intent stays null.
                if (intentString != null) {
                    intent = IntentFactory.parseUri(intentString, 0);
                    if (intent != null) {
                        intent.putExtra("lansator_local_index", localIndex);
                        intent.putExtra("launch_app_name", appName);
                    }
                }
                if (barState.tileItems[i] == null) {
                    barState.tileItems[i] = new TileItem();
                }
                if (barState.tileItems[i] != null) {
                    barState.tileItems[i].itemType = tileType;
                    barState.tileItems[i].needConfirmation = needConfirmation;
                    barState.tileItems[i].intent = intent;
                }
            }
        }

        for (int i = 0; i < 2; ++i) {
            // Same per-row read for the two static tiles: slot 0 reads row 2001 and slot 1 reads
            // row 2002.
            final int localIndex = i + 2001;
            //データベースを読んで初期作成する。
            int tileType = -2;
            int needConfirmation = 0;
            String intentString = null;
            String appName = "";
            Intent intent = null;
            AppDatabaseHelper helper = new AppDatabaseHelper(context);
            SQLiteDatabase db;
            try {
                db = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                //DBを開けなければそのまま終わる
                helper.close();
                return;
            }
            Cursor cursor = null;
            try {
                cursor = db.query(
                        "registered_app",
                        null,
                        "local_index = ?",
                        new String[]{String.valueOf(localIndex)},
                        null,
                        null,
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    tileType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
                    needConfirmation = cursor.getInt(cursor.getColumnIndexOrThrow("needConfirmation"));
                    intentString = cursor.getString(cursor.getColumnIndexOrThrow("intent"));
                    appName = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            helper.close();
            if (intentString != null) {
                intent = IntentFactory.parseUri(intentString, 0);
                if (intent != null) {
                    intent.putExtra("lansator_local_index", localIndex);
                    intent.putExtra("launch_app_name", appName);
                }
            }
            if (tileItems[i] == null) {
                tileItems[i] = new TileItem();
            }
            if (tileItems[i] != null) {
                tileItems[i].itemType = tileType;
                tileItems[i].needConfirmation = needConfirmation;
                tileItems[i].intent = intent;
            }
        }
    }

    /**
     * Only sets INVISIBLE: the windows stay attached with their layout, so showing them again
     * needs no rebuild.
     */
    private void hideBars() {
        if (barState != null) {
            if (barState.leftBar != null && barState.leftBar.getVisibility() == View.VISIBLE) {
                barState.leftBar.setVisibility(View.INVISIBLE);
            }
            if (barState.rightBar != null && barState.rightBar.getVisibility() == View.VISIBLE) {
                barState.rightBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    // バーに登録されたタイルのアクションを実行する。無料回数を使い切ると確認画面を経由する
    private void launchTileAction(int index, Intent intent) {
        // Launches bar tile index from barState.tileItems. keepTileOpen becomes true only for a
        // start_tile or jump_tile service tile, whose job is to open or page the tile window, so
        // tileOpen is then left alone at the end.
        boolean keepTileOpen = false;
        // An out-of-range index or missing tile array skips the launch and the analytics, but
        // tileOpen is still cleared.
        if (barState != null && barState.tileItems != null && index >= 0 && index < barState.tileItems.length) {
            TileItem item = barState.tileItems[index];
            boolean isPackageToAD = false;
            String packageString = "None";
            String actionString = "None";
            if (item != null) {
                int type = item.itemType;
                // pref is the TileItem's own stored intent, not a copy, so the flags and extras
                // added below stay on it for later launches.
                Intent pref = item.intent;
                if (pref != null) {
                    ComponentName componentName = pref.getComponent();
                    if (componentName != null) {
                        packageString = componentName.getPackageName();
                        // A tile whose component lies in this app sets isPackageToAD; such tiles,
                        // and start_tile or jump_tile actions, never use up the daily free count.
                        if (packageString != null && packageString.equals(getPackageName())) {
                            isPackageToAD = true;
                        }
                    }
                    actionString = pref.getAction();
                    SharedPreferences pref2 = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                    boolean adOff = pref2.getBoolean("ad_off", false);
                    boolean isAdtile = false;

                    if (!adOff) {
                        if (!actionString.equals("start_tile") && !actionString.equals("jump_tile") && !isPackageToAD) {
                            // Daily free count: defaults to 10, drops by one per counted launch on
                            // the same day and is set to 10 on the first counted launch of a new
                            // day, which is not subtracted. Example: a stored 10 on the same day
                            // becomes 9 and a toast shows 9; ten more launches take it to -1.
                            int tileCount = pref2.getInt("launcher_dairy_adfree_count", 10);
                            int julianDay;
                            // From API 26 the day is the day of the year (1 to 366); below that it
                            // is a Julian day number, a far larger value, and it is only compared
                            // with the stored day.
                            if (Build.VERSION.SDK_INT >= 26) {
                                julianDay = LocalDate.now().getDayOfYear();
                            } else {
                                Date date = new Date();
                                julianDay = Time.getJulianDay(date.getTime(), 0);
                            }
                            // The stored day defaults to today, so the very first counted launch
                            // takes the decrement branch; a stored 0 forces the count to 0.
                            int lastDay = pref2.getInt("launcher_open_last_date", julianDay);
                            if (lastDay == 0) {
                                tileCount = 0;
                            } else if (lastDay < julianDay) {
                                /* A new day. */
                                SharedPreferences.Editor editor = pref2.edit();
                                editor.putBoolean("edgelauncher_db_updated_flag", true);
                                editor.apply();
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent analyticsIntent = new Intent(getApplicationContext(), NotificationService.class);
                                        analyticsIntent.setAction("send_daily_analytics");
                                        startServiceSafely(analyticsIntent);
                                    }
                                });
                                tileCount = 10; // The initial number of tiles is allotted.
                            } else {
                                tileCount--;
                            }
                            // Once the count is below zero, a launch counts as an ad launch unless
                            // the time stored under lancher_saigono_koukoku lies within the window
                            // stored under lancher_omake_jikan (default 21600000 ms, six hours).
                            // Example: two hours since that time gives a direct launch; no stored
                            // time (-1) gives a huge gap and an ad launch.
                            if (tileCount < 0) {
                                long time = System.currentTimeMillis();
                                long lastTime = pref2.getLong("lancher_saigono_koukoku", -1);
                                long timePast = time - lastTime;
                                long bakuteKukan = pref2.getLong("lancher_omake_jikan", 6 * 60 * 60 * 1000L);
                                isAdtile = !(timePast > 0 && timePast < bakuteKukan);
                            } else {
                                if (tileCount >= 0) {
                                    try {
                                        Toast.makeText(this, getString(R.string.todays_ad_free_count) + tileCount, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable t2) {
                                    }
                                }
                            }
                            // Count and day are saved even when the count is negative, so it keeps
                            // falling through the day; two separate apply calls each write one
                            // key.
                            pref2.edit().putInt("launcher_dairy_adfree_count", tileCount).apply();
                            pref2.edit().putInt("launcher_open_last_date", julianDay).apply();
                        }
                    } else {
                        // With ads off only the day change matters: the first tile launch on a new
                        // day queues confirm_subs and send_daily_analytics, then today is stored.
                        int julianDay;
                        if (Build.VERSION.SDK_INT >= 26) {
                            julianDay = LocalDate.now().getDayOfYear();
                        } else {
                            Date date = new Date();
                            julianDay = Time.getJulianDay(date.getTime(), 0);
                        }
                        int lastDay = pref2.getInt("launcher_open_last_date", julianDay);
                        if (lastDay != julianDay) {
                            Intent intent2 = new Intent(getApplicationContext(), NotificationService.class);
                            intent2.setAction("confirm_subs");
                            startServiceSafely(intent2);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent analyticsIntent = new Intent(getApplicationContext(), NotificationService.class);
                                    analyticsIntent.setAction("send_daily_analytics");
                                    startServiceSafely(analyticsIntent);
                                }
                            });
                        }
                        pref2.edit().putInt("launcher_open_last_date", julianDay).apply();
                    }

                    // Launches directly when the tile needs no confirmation and this is not an ad
                    // launch; otherwise the confirmation screens below start instead.
                    if (item.needConfirmation != 1 && !isAdtile) {
                        // Types 0 and 1 are activities started in a new task; with fast start
                        // enabled a type 0 activity is started a second time right after the
                        // first.
                        if (type == 0 || type == 1) {
                            pref.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                getApplicationContext().startActivity(pref);
                                SharedPreferences pref3 = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                                if (type == 0 && pref3.getBoolean("edgelauncher_enable_fast_start", false)) {
                                    getApplicationContext().startActivity(pref);
                                }
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    Toast.makeText(getApplicationContext(), "ActivityNotFound.", Toast.LENGTH_SHORT).show();
                                } catch (Throwable t2) {
                                }
                            } catch (SecurityException se) {
                                try {
                                    Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_SHORT).show();
                                } catch (Throwable t2) {
                                }
                            }
                        } else if (type == -1) {
                            // A type -1 tile is started as a service after the open intent's
                            // extras are copied onto it, so for a start_tile tile startTile sees
                            // the mode, touch index and side of the bar gesture.
                            if (intent != null) {
                                Bundle bundle = intent.getExtras();
                                if (bundle != null) {
                                    pref.putExtras(bundle);
                                }
                            }
                            try {
                                startService(pref);
                            } catch (SecurityException se) {
                                try {
                                    Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_SHORT).show();
                                } catch (Throwable t2) {
                                }
                            }
                            if (actionString.equals("start_tile") || actionString.equals("jump_tile")) {
                                keepTileOpen = true;
                            }
                        }
                    } else {
                        // On the confirmation path a service tile still receives the open intent's
                        // extras, so the confirmed launch carries them.
                        if (type == -1) {
                            if (intent != null) {
                                Bundle bundle = intent.getExtras();
                                if (bundle != null) {
                                    pref.putExtras(bundle);
                                }
                            }
                            if (actionString.equals("start_tile") || actionString.equals("jump_tile")) {
                                keepTileOpen = true;
                            }
                        }
                        // The dummy activity starts first, then the confirmation activity, which
                        // receives the target intent as a URI, its item type and whether to
                        // vibrate.
                        Intent dummyIntent = new Intent(getApplicationContext(), ConfirmationDummyActivity.class);
                        dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getApplicationContext().startActivity(dummyIntent);

                        Intent dialogIntent = new Intent(getApplicationContext(), ActionStartConfirmationActivity.class);
                        dialogIntent.putExtra("action_start_confirmation_original_intent", pref.toUri(0));
                        dialogIntent.putExtra("action_start_confirmation_item_type", type);
                        dialogIntent.putExtra("use_vibration", barState.haptics);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getApplicationContext().startActivity(dialogIntent);
                    }
                }
            }
            // Each in-range tile action logs BarAction with the action string for tiles inside
            // this app and the package name otherwise; a tile with no intent or no component logs
            // None.
            Intent analyticsIntent = new Intent(getApplicationContext(), NotificationService.class);
            analyticsIntent.putExtra("ITEM_ID", "BarAction");
            analyticsIntent.putExtra("ITEM_NAME", "BarAction");
            analyticsIntent.putExtra("BarActionValue", isPackageToAD ? actionString : packageString);
            analyticsIntent.setAction("send_analytics");
            startServiceSafely(analyticsIntent);

            // A second BarActionAD event is logged only while ads are on.
            if (!getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).getBoolean("ad_off", false)) {
                Intent analyticsIntentAD = new Intent(getApplicationContext(), NotificationService.class);
                analyticsIntentAD.putExtra("ITEM_ID", "BarActionAD");
                analyticsIntentAD.putExtra("ITEM_NAME", "BarActionAD");
                analyticsIntentAD.setAction("send_analytics");
                startServiceSafely(analyticsIntentAD);
            }
        }
        if (!keepTileOpen) {
            tileOpen = false;
        }
    }

    /**
     * Applies the orientation rule from applyBarLayout to both existing bars without rebuilding
     * them.
     */
    private void updateBarVisibility(boolean isPortrait) {
        if (barState == null) return;
        if (barState.leftBar != null) {
            barState.leftBar.setVisibility(
                    isPortrait ? (barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE) : (barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE));
        }
        if (barState.rightBar != null) {
            barState.rightBar.setVisibility(
                    isPortrait ? (barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE) : (barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE));
        }
    }

    /**
     * Dispatches an action string passed on by onStartCommand. confirm_subs is tested on its own;
     * the rest form one else-if chain, so at most one of those runs, and an unknown string does
     * nothing.
     */
    private void handleAction(Intent intent, String actionString) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

        if (actionString.compareTo("confirm_subs") == 0) {
            this.launcherNative.kakinKakuninService((NotificationService) this.self);
        }
        // update_notify rebuilds the three notification buttons only while the launcher switch is
        // on, then posts the notification under the id R.layout.app_info_layout and calls
        // startForeground with the stored notification field.
        if (actionString.compareTo("update_notify") == 0) {
            if (notificationBuilder != null) {
                notificationBuilder.clearActions();
                SharedPreferences pref2 = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                if (pref2.getBoolean("service_launcher_start", false)) {
                    Intent menuIntent = new Intent(getApplicationContext(), StartSettingsPageFromStatusbarActivity.class);
                    PendingIntent pendingMenuIntent =
                            PendingIntent.getActivity(getApplicationContext(), 0, menuIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Intent showIntent = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
                    showIntent.putExtra("show", true);
                    PendingIntent pendingShowIntent =
                            PendingIntent.getActivity(getApplicationContext(), 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Show and hide target the same activity, and PendingIntents that differ only
                    // in extras count as one, so hide uses request code 1; with
                    // FLAG_UPDATE_CURRENT a shared code would give both buttons the hide extra.
                    Intent hideIntent = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
                    hideIntent.putExtra("show", false);
                    PendingIntent pendingHideIntent =
                            PendingIntent.getActivity(getApplicationContext(), 1, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.addAction(0, getString(R.string.app_name_goto_settings), pendingMenuIntent);
                    notificationBuilder.addAction(0, getString(R.string.statusbar_launcher_bar_show), pendingShowIntent);
                    notificationBuilder.addAction(0, getString(R.string.statusbar_launcher_bar_hide), pendingHideIntent);
                }
            }

            notificationBuilder.setWhen(System.currentTimeMillis());
            Notification notification = notificationBuilder.build();
            if (notificationCompat != null) {
                try {
                    notificationCompat.notify(R.layout.app_info_layout, notification);
                } catch (RuntimeException re) {
                }
                startForeground(R.layout.app_info_layout, this.notification);
            }
        } else if (actionString.compareTo("start_launcher_service") == 0) {
            // Without the overlay permission the settings screen for it opens and the service
            // stops itself through stop_launcher_service and then stop_service; nothing is built.
            if (!canDrawOverlays()) {
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent2 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);

                int apiLevel = Build.VERSION.SDK_INT;
                Intent stopIntent = new Intent(getApplicationContext(), NotificationService.class);
                stopIntent.setAction("stop_launcher_service");
                // startForegroundService exists only from API 26, so older systems use
                // startService.
                if (apiLevel < 26) {
                    startService(stopIntent);
                } else {
                    startForegroundService(stopIntent);
                }
                Intent intent3 = new Intent(getApplicationContext(), NotificationService.class);
                intent3.setAction(stopAction);
                if (apiLevel < 26) {
                    startService(intent3);
                } else {
                    startForegroundService(intent3);
                }
                return;
            }

            this.launcherNative.launcherInit((NotificationService) this.self);

            TileLauncherView itemLauncherViewHolder = new TileLauncherView(getApplicationContext(), true, null, -1);
            itemLauncherViewHolder.release();

            // Resets the bar state and reloads the tiles from the database; the blacklist is
            // emptied and refilled only when start_blacklist_monitor runs.
            resetBarState(getApplicationContext());
            blacklist.clear();

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            // The monitors are started by queuing actions to this service, so each starts in its
            // own onStartCommand after this branch has finished.
            if (pref.getBoolean("edgelauncher_blacklist_ignition_bar_enabled", false)) {
                Intent startIntent = new Intent(this, NotificationService.class);
                startIntent.setAction("start_blacklist_monitor");
                startServiceSafely(startIntent);
            }
            if (pref.getBoolean("edgelauncher_softkeyboard_monitor_enabled", true)) {
                Intent startIntent = new Intent(this, NotificationService.class);
                startIntent.setAction("start_softkeyboard_monitor");
                startServiceSafely(startIntent);
            }

            // Clears a one-shot flag so it does not apply to later starts.
            if (pref.getBoolean("start_settings_page_at_service_restart", false)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("start_settings_page_at_service_restart", false);
                editor.apply();
            }

            if (screenReceiver == null) {
                screenReceiver = new ScreenConfigReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                // The flags argument of registerReceiver is used only from API 26; older systems
                // get the two-argument form.
                if (Build.VERSION.SDK_INT >= 26) {
                    registerReceiver(screenReceiver, filter, 2);
                } else {
                    registerReceiver(screenReceiver, filter);
                }
            }
            if (packageReceiver == null) {
                packageReceiver = new PackageChangeReceiver();
                IntentFilter pkgFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
                pkgFilter.addAction("android.intent.action.PACKAGE_REMOVED");
                pkgFilter.addDataScheme("package");
                if (Build.VERSION.SDK_INT >= 26) {
                    registerReceiver(packageReceiver, pkgFilter, 2);
                } else {
                    registerReceiver(packageReceiver, pkgFilter);
                }
            }

            // Queues update_notify to add the notification buttons later, posts the notification
            // now and finally builds the bars if the launcher switch is on.
            Intent intent2 = new Intent(getApplicationContext(), NotificationService.class);
            intent2.setAction("update_notify");
            startServiceSafely(intent2);

            updateNotification(this);
            showBarIfEnabled(intent);
        } else if (actionString.compareTo("stop_launcher_service") == 0) {
            // Stops both monitor threads, then stopMonitors also unregisters the screen and
            // package receivers, frees the tile cache and removes the bars; removing hideRunnable
            // keeps a timed restore from firing after the stop.
            if (blacklistThread != null) {
                blacklistThread.interrupt();
                blacklistThread = null;
                topPackage = "";
            }
            if (softKeyboardThread != null) {
                softKeyboardThread.interrupt();
                softKeyboardThread = null;
            }
            stopMonitors();
            mainHandler.removeCallbacks(hideRunnable);
            removeBarViews();
        } else if (actionString.compareTo(ACTION_SHOW) == 0) {
            // Same permission fallback as start_launcher_service; with the permission, show
            // rebuilds the bars from the saved settings.
            if (!canDrawOverlays()) {
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent2 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);

                int apiLevel = Build.VERSION.SDK_INT;
                Intent stopIntent = new Intent(getApplicationContext(), NotificationService.class);
                stopIntent.setAction("stop_launcher_service");
                if (apiLevel < 26) {
                    startService(stopIntent);
                } else {
                    startForegroundService(stopIntent);
                }
                Intent intent3 = new Intent(getApplicationContext(), NotificationService.class);
                intent3.setAction(stopAction);
                if (apiLevel < 26) {
                    startService(intent3);
                } else {
                    startForegroundService(intent3);
                }
            } else {
                showBarIfEnabled(intent);
            }
        } else if (actionString.compareTo("hide") == 0) {
            // hide hides the bars, possibly only for a while (see hideBarTemporarily), and marks
            // the tile window closed.
            hideBarTemporarily(intent);
            tileOpen = false;
        } else if (actionString.compareTo(ACTION_OPEN) == 0) {
            handleOpenAction(intent);
        } else if (actionString.compareTo(ACTION_CLOSE) == 0) {
            closeLauncherWindow(intent);
            if (tileCache != null) {
                int cacheSize = tileCache.size();
            }
            // The tile cache is freed on close only when the user chose not to keep tile data.
            if (pref.getBoolean("edgelauncher_not_hold_tile_info_when_closed", false)) {
                if (tileCache != null) {
                    int cacheSize = tileCache.size();
                    for (int i = 0; i < cacheSize; i++) {
                        BitmapDrawable icon = tileCache.get(i).getIcon();
                        if (icon != null) {
                            Bitmap bitmap = icon.getBitmap();
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    }
                    // Removing index 0 cacheSize times empties the list from the front.
                    for (int i = 0; i < cacheSize; i++) {
                        tileCache.remove(0);
                    }
                    tileCache = null;
                }
            }
        } else if (actionString.compareTo("start_softkeyboard_monitor") == 0) {
            // A Thread can be started only once, so any running monitor is interrupted and a fresh
            // daemon thread is built. The old thread ends at its next sleep because its interrupt
            // flag is set; its loop test alone would not stop it, since the static field is
            // non-null again.
            if (softKeyboardThread != null) {
                softKeyboardThread.interrupt();
                softKeyboardThread = null;
            }
            if (softKeyboardThread == null) {
                softKeyboardThread = new InputMethodMonitorThread();
                softKeyboardThread.setDaemon(true);
            }
            if (!softKeyboardThread.isAlive()) {
                try {
                    softKeyboardThread.start();
                } catch (IllegalThreadStateException ise) {
                }
            }
        } else if (actionString.compareTo("stop_softkeyboard_monitor") == 0) {
            if (softKeyboardThread != null) {
                softKeyboardThread.interrupt();
                softKeyboardThread = null;
            }
        } else if (actionString.compareTo("start_blacklist_monitor") == 0) {
            // refreshBlacklist makes the new thread begin from a clean state, and the list is
            // reloaded under its lock after the thread has been started.
            refreshBlacklist = true;
            if (blacklistThread != null) {
                blacklistThread.interrupt();
                blacklistThread = null;
                topPackage = "";
            }
            if (blacklistThread == null) {
                blacklistThread = new TopPackageThread();
                blacklistThread.setDaemon(true);
            }
            if (!blacklistThread.isAlive()) {
                try {
                    blacklistThread.start();
                } catch (IllegalThreadStateException itse) {
                }
            }
            synchronized (blacklist) {
                loadBlacklist();
            }
        } else if (actionString.compareTo("stop_blacklist_monitor") == 0) {
            if (blacklistThread != null) {
                blacklistThread.interrupt();
                blacklistThread = null;
                topPackage = "";
            }
            // Bars that the stopped monitor hid come back.
            if (blacklistActive) {
                blacklistActive = false;
                startServiceSafely(new Intent(getApplicationContext(), NotificationService.class).setAction("show_ignition_bars_blacklist"));
            }
        } else if (actionString.compareTo("change_blacklist") == 0) {
            synchronized (blacklist) {
                loadBlacklist();
                // The monitor judges the app on top again against the changed list at its next poll.
                topPackage = "";
            }
        } else if (actionString.compareTo("start_tile") == 0) {
            startTile(intent);
        } else if (actionString.compareTo("jump_tile") == 0) {
            jumpToPage(intent);
        } else if (actionString.compareTo("change_page") == 0) {
            changePage(intent);
        } else if (actionString.compareTo("close_tile") == 0) {
            closeLauncherWindow(intent);
            if (tileCache != null) {
                int cacheSize = tileCache.size();
            }
        } else if (actionString.compareTo("previous_app") == 0) {
            // Marks the tile window closed before switching, since switching leaves it behind.
            tileOpen = false;
            switchToPreviousApp();
        } else if (actionString.compareTo(ACTION_BAR_TOP) == 0) {
            showBarOnTop(intent);
        } else if (actionString.compareTo("show_notification_bar") == 0) {
            toggleStatusBar(intent, true);
        } else if (actionString.compareTo("hide_notification_bar") == 0) {
            toggleStatusBar(intent, false);
        } else if (actionString.compareTo(ACTION_GO_SCREEN_MOVE) == 0) {
            startScreenMove(intent);
        } else if (actionString.compareTo(ACTION_GO_POINTER_MODE) == 0) {
            startPointerMode(intent);
        } else if (actionString.compareTo("temp_shift_bar_position") == 0) {
            tempShiftBarPosition(intent);
        } else if (actionString.compareTo("temp_mark_bar") == 0) {
            markBar(intent);
        } else if (actionString.compareTo("hide_ignition_bars_blacklist") == 0) {
            // Both monitor threads send this and the show action below; the hide only sets the
            // bars INVISIBLE.
            hideBars();
        } else if (actionString.compareTo("show_ignition_bars_blacklist") == 0) {
            // Restores the bars by the orientation rule, only while the launcher switch is on.
            int rotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Boolean isPortrait = false;
            if (rotation == 0 || rotation == 2) {
                isPortrait = true;
            } else {
                isPortrait = false;
            }
            boolean launcherService = pref.getBoolean("service_launcher_start", false);
            if (launcherService) {
                updateBarVisibility(isPortrait);
            }
        } else if (actionString.compareTo("refresh_blacklist_checking") == 0) {
            // Only raises the flag; the monitor thread does the reset at its next poll.
            refreshBlacklist = true;
        } else if (actionString.compareTo("refresh_bar_tile_cache") == 0) {
            // Reloads bar and extra tiles from the database while keeping the existing bar
            // windows.
            loadTileItems(getApplicationContext());
        } else if (actionString.compareTo("set_ad_off") == 0) {
            // Stored as given; launchTileAction and startTile read ad_off on each use.
            Boolean adOff = intent.getBooleanExtra("set_ad_off", false);
            pref.edit().putBoolean("ad_off", adOff).apply();
        } else if (actionString.compareTo("send_analytics") == 0) {
            // The analytics preference is applied on each event, so turning it off takes effect at
            // the next send_analytics without a restart; an event needs a non-empty ITEM_ID and
            // ITEM_NAME and is logged under the ITEM_ID as its name.
            Boolean isAnal = pref.getBoolean("analytics", true);
            if (isAnal) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.setAnalyticsCollectionEnabled(true);
                    if (intent != null) {
                        String id = intent.getStringExtra("ITEM_ID");
                        String item = intent.getStringExtra("ITEM_NAME");
                        if (id != null && !id.isEmpty()) {
                            if (item != null && !item.isEmpty()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("item_id", id);
                                bundle.putString("item_name", item);
                                firebaseAnalytics.logEvent(id, bundle);
                                Logger.log(Log.DEBUG, "FirebaseAnalytics", id);
                            }
                        }
                    }
                }
            } else {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.setAnalyticsCollectionEnabled(false);
                }
            }
        } else if (actionString.compareTo("send_daily_analytics") == 0) {
            String pagesInt = pref.getString("edgelauncher_max_page_count", "2");
            Intent analyticsIntent = new Intent(getApplicationContext(), NotificationService.class);
            analyticsIntent.putExtra("ITEM_ID", "Pages_" + pagesInt);
            analyticsIntent.putExtra("ITEM_NAME", "Pages_" + pagesInt);
            analyticsIntent.setAction("send_analytics");
            startServiceSafely(analyticsIntent);

            int column = pref.getInt("edgelauncher_view_icon_count_per_row", 2) + 2;
            int line = pref.getInt("edgelauncher_view_icon_count_per_column", 2) + 1;

            Intent analyticsIntent2 = new Intent(getApplicationContext(), NotificationService.class);
            analyticsIntent2.putExtra("ITEM_ID", "Items_" + column + "x" + line);
            analyticsIntent2.putExtra("ITEM_NAME", "Items_" + column + "x" + line);
            analyticsIntent2.setAction("send_analytics");
            startServiceSafely(analyticsIntent2);
        }
    }

    /**
     * Rebuilds the blacklist from a comma-separated preference; each entry's text before its first
     * colon is the package name, and its index is its position in the list. Example:
     * "com.a:x,com.b" gives com.a at 0 and com.b at 1. Both callers hold the blacklist lock.
     */
    private void loadBlacklist() {
        blacklist.clear();

        SharedPreferences pref = getApplicationContext().getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
        String str = pref.getString("edgelauncher_blacklist_ignition_bar_settings", null);
        String[] strBlackList = null;

        if (str != null && !str.isEmpty()) {
            // trim applies to the ends of the whole string only, so a space after a comma stays
            // part of the next package name; split drops trailing empty entries.
            strBlackList = str.trim().split(",", 0);
        }

        if (strBlackList != null) {
            for (int i = 0; i < strBlackList.length; ++i) {
                String blackListPackage = strBlackList[i];
                if (blackListPackage != null) {
                    // 各要素は「パッケージ名:...」の形式で、先頭だけを使う
                    String[] elements = blackListPackage.split(":", 0);
                    if (elements != null) {
                        String packageName = elements[0];
                        if (packageName != null) {
                            BlacklistEntry entry = new BlacklistEntry(blacklist.size(), packageName);
                            blacklist.add(entry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the ongoing notification from notificationBuilder, which onCreate creates before the
     * first call, posts it and puts the service in the foreground. While the launcher switch is on
     * it gets the settings, show and hide buttons and a tap opens the settings page; otherwise the
     * content intent is null.
     */
    private void updateNotification(Context context) {
        SharedPreferences pref = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
        PendingIntent pendingMenuIntent = null;
        if (pref.getBoolean("service_launcher_start", false)) {
            Intent menuIntent = new Intent(getApplicationContext(), StartSettingsPageFromStatusbarActivity.class);
            pendingMenuIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0, menuIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent showIntent = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
            showIntent.putExtra("show", true);
            PendingIntent pendingShowIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent hideIntent = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
            hideIntent.putExtra("show", false);
            PendingIntent pendingHideIntent =
                    PendingIntent.getActivity(getApplicationContext(), 1, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setOngoing(true);
            notificationBuilder.clearActions();
            notificationBuilder.addAction(0, getString(R.string.app_name_goto_settings), pendingMenuIntent);
            notificationBuilder.addAction(0, getString(R.string.statusbar_launcher_bar_show), pendingShowIntent);
            notificationBuilder.addAction(0, getString(R.string.statusbar_launcher_bar_hide), pendingHideIntent);
        }
        boolean priority = pref.getBoolean("notification_prioritized", false);

        int smallIconResource = !notificationHidden ? R.drawable.fukidasi : R.drawable.ic_stat_transparent;

        // From API 26 the priority follows notification_prioritized and the channel id must match
        // the channel created in onCreate; below API 26 the priority follows notificationHidden
        // instead.
        if (Build.VERSION.SDK_INT >= 26) {
            notification = notificationBuilder
                    .setSmallIcon(smallIconResource)
                    .setLargeIcon(iconBitmap)
                    .setShowWhen(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .setContentIntent(pendingMenuIntent)
                    .setPriority(!priority ? -2 : 1)
                    .setChannelId(getString(R.string.notification))
                    .build();
        } else {
            notification = notificationBuilder
                    .setSmallIcon(smallIconResource)
                    .setLargeIcon(iconBitmap)
                    .setShowWhen(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .setContentIntent(pendingMenuIntent)
                    .setPriority(!notificationHidden ? 2 : -2)
                    .build();
        }

        notificationBuilder.setWhen(System.currentTimeMillis());
        // These flags are set on the built notification so it cannot be cleared by the user.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // notify and startForeground share one try, so a RuntimeException from notify also skips
        // startForeground.
        try {
            notificationCompat.notify(R.layout.app_info_layout, notification);
            startForeground(R.layout.app_info_layout, notification);
        } catch (RuntimeException re) {
        }
    }

    private void cancelNotification(Context context) {
        if (notificationCompat != null) {
            notificationCompat.cancel(R.layout.app_info_layout);
        }
    }

    /**
     * Rebuilds both bar windows from the saved settings; toggleStatusBar sends this action right
     * after opening the notification panel.
     */
    private void showBarOnTop(Intent intent) {
        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        loadBarPreferences(getApplicationContext(), windowManager, Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    /**
     * Closes the tile window and, unless a timed hide is holding them, restores the bars.
     */
    private void closeLauncherWindow(Intent intent) {
        boolean isTimeOut = false;
        boolean isLockNow = false;
        boolean isNormalClose = false;
        if (intent != null) {
            isTimeOut = intent.getBooleanExtra(EXTRA_IS_TIMEOUT, false);
            isLockNow = intent.getBooleanExtra(EXTRA_IS_LOCKNOW, false);
            isNormalClose = intent.getBooleanExtra(EXTRA_NORMAL_CLOSE, false);
        }

        // A timed hide (hideBarTemporarily with extras) sets hideRequested. The close that follows
        // then leaves the bars hidden, so the delayed hideRunnable decides when they return. The
        // flag is cleared just below, and when the hide ends (hideRunnable or the screen coming
        // on), so it holds back only one close and none after the hide.
        if (!hideRequested) {
            // Posted to the main looper. Besides visibility it clears each bar's moved flag, so
            // the next tile open uses the default position rather than where a bar was dragged.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int rotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    Boolean isPortrait = false;
                    if (rotation == 0 || rotation == 2) {
                        isPortrait = true;
                    } else {
                        isPortrait = false;
                    }
                    if (barState != null) {
                        if (barState.leftBar != null) {
                            barState.leftBar.setVisibility(
                                    isPortrait ? (barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE) : (barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE));
                            barState.leftBar.moved = false;
                        }
                        if (barState.rightBar != null) {
                            if (isPortrait) {
                                barState.rightBar.setVisibility(
                                        barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE);
                            } else {
                                barState.rightBar.setVisibility(
                                        barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE);
                            }
                            barState.rightBar.moved = false;
                        }
                    }
                }
            });
        }
        hideRequested = false;

        // The tile window is detached, released and dropped, which lets startTile open a new one.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (tileLauncher != null) {
            removeViewSafely(windowManager, tileLauncher);
            tileLauncher.release();
            tileLauncher = null;
        }
        tileOpen = false;
    }

    /**
     * Static start helper taking any Context. Below API 31 it uses startService; from 31
     * startForegroundService, ignoring the exception thrown when a foreground start is not allowed
     * from the background. An IllegalStateException, as from a background startService, is ignored
     * too, so the intent can be lost.
     */
    static void startServiceCompat(Context context, Intent intent) {
        if (context != null) {
            try {
                if (Build.VERSION.SDK_INT < 31) {
                    context.startService(intent);
                } else {
                    try {
                        context.startForegroundService(intent);
                    } catch (ForegroundServiceStartNotAllowedException exception) {
                    }
                }
            } catch (IllegalStateException exception) {
            }
        }
    }

    /**
     * Hides the bars at once. With extras, hideRequested holds them hidden through the next close,
     * and a non-zero hide_seconds value goes straight to postDelayed as milliseconds. Example:
     * 8000 restores after 8 s and shows the hide toast; 3000 restores after 3 s with no toast. An
     * intent without extras, like the one startTile sends, leaves the bars hidden until a later
     * show or close.
     */
    private void hideBarTemporarily(Intent intent) {
        hideBars();
        Bundle tileBundle;
        int msecs = 0;
        if (intent != null && (tileBundle = intent.getExtras()) != null) {
            msecs = tileBundle.getInt(EXTRA_HIDE_SECONDS, 0);
            hideRequested = true;
        }
        //待ち時間がある場合だけ、その後に再表示する
        if (msecs != 0) {
            // Any earlier pending restore is removed first, so only the latest delay counts.
            mainHandler.removeCallbacks(hideRunnable);
            mainHandler.postDelayed(hideRunnable, msecs);
            if (msecs == 0 || msecs > 5000) {
                try {
                    Toast.makeText(getApplicationContext(), getString(R.string.edgelauncher_hide_toast), Toast.LENGTH_SHORT).show();
                } catch (Throwable t2) {
                }
            }
        }
    }

    /**
     * The page comes from launcher_page, with -1 passed on when the extra is missing; nothing
     * happens without an open tile window.
     */
    private void jumpToPage(Intent intent) {
        if (intent != null) {
            int tileBundle = intent.getIntExtra("launcher_page", -1);
            if (tileLauncher != null) {
                tileLauncher.setCurrentPage(tileBundle);
            }
        }
    }

    /**
     * From API 31 the panel is opened or closed through KeyAccessibilityService actions; older
     * systems call StatusBarManager's expandNotificationsPanel or collapsePanels by reflection,
     * and any reflection failure leaves the panel as it was. Opening also sends bar_top.
     */
    private void toggleStatusBar(Intent intent, boolean do_open) {
        if (Build.VERSION.SDK_INT >= 31) {
            if (do_open) {
                Intent statusBarIntent = new Intent(getApplicationContext(), KeyAccessibilityService.class);
                statusBarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                statusBarIntent.setAction("go_open_notification");
                startService(statusBarIntent);

                Intent topIntent = new Intent(this, NotificationService.class);
                topIntent.setAction(ACTION_BAR_TOP);
                startServiceSafely(topIntent);
            } else {
                Intent statusBarIntent = new Intent(getApplicationContext(), KeyAccessibilityService.class);
                statusBarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                statusBarIntent.setAction("go_close_notification");
                startService(statusBarIntent);
            }
            return;
        }
        try {
            if (do_open) {
                Object service = getSystemService("statusbar");
                Method expand = Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel");
                if (expand != null) {
                    expand.invoke(service);
                }
            } else {
                Object service = getSystemService("statusbar");
                Method collapse = Class.forName("android.app.StatusBarManager").getMethod("collapsePanels");
                if (collapse != null) {
                    collapse.invoke(service);
                }
            }
            if (do_open) {
                Intent topIntent = new Intent(this, NotificationService.class);
                topIntent.setAction(ACTION_BAR_TOP);
                startServiceSafely(topIntent);
            }
        } catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException
                 | IllegalAccessException | InvocationTargetException e) {
        }
    }

    private void changePage(Intent intent) {
    }

    /**
     * Maps the open intent's action extra to what happens. A missing extra (-1) opens the tile
     * window through startTile, 1 to 6 launch bar tiles 0 to 5, and anything else only clears
     * tileOpen. Example: action 3 launches barState.tileItems[2], the tile from row 1003.
     */
    private void handleOpenAction(Intent intent) {
        int actionId = intent.getIntExtra(EXTRA_ACTION, -1);
        int startIndex;
        switch (actionId) {
            case -1:
                startTile(intent);
                return;
            case 1:
                startIndex = 0;
                break;
            case 2:
                startIndex = 1;
                break;
            case 3:
                startIndex = 2;
                break;
            case 4:
                startIndex = 3;
                break;
            case 5:
                startIndex = 4;
                break;
            case 6:
                startIndex = 5;
                break;
            default:
                tileOpen = false;
                return;
        }
        launchTileAction(startIndex, intent);
    }

    /**
     * Pointer mode needs this app's accessibility service enabled; without it the acceptance
     * activity opens unless avoid_accessibility_check is set, and either way nothing more happens.
     * Otherwise hand_type is forwarded to KeyAccessibilityService.
     */
    private void startPointerMode(Intent intent) {
        if (intent == null) return;

        if (!isAccessibilityEnabled(getApplicationContext())) {
            SharedPreferences pref = getApplicationContext()
                    .getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            boolean avoidAccessibilityCheck = pref.getBoolean("avoid_accessibility_check", false);
            if (!avoidAccessibilityCheck) {
                Intent accessibilityIntent = new Intent(this, AcceptanceAccessibilityActivity.class);
                accessibilityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(accessibilityIntent);
            }
            return;
        }

        int hand_type = intent.getIntExtra("hand_type", 0);
        Intent pointerIntent = new Intent(getApplicationContext(), KeyAccessibilityService.class);
        pointerIntent.putExtra("hand_type", hand_type);
        pointerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pointerIntent.setAction(ACTION_GO_POINTER_MODE);
        startService(pointerIntent);
    }

    /**
     * Screen move needs API 30 and the same accessibility service; below API 30 a not-available
     * toast is shown instead.
     */
    private void startScreenMove(Intent intent) {
        if (Build.VERSION.SDK_INT < 30) {
            try {
                Toast.makeText(getApplicationContext(), getString(R.string.not_avaiable), Toast.LENGTH_LONG).show();
            } catch (Throwable t2) {
            }
            return;
        }
        if (intent == null) return;

        if (!isAccessibilityEnabled(getApplicationContext())) {
            SharedPreferences pref = getApplicationContext()
                    .getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            boolean avoidAccessibilityCheck = pref.getBoolean("avoid_accessibility_check", false);
            if (!avoidAccessibilityCheck) {
                Intent accessibilityIntent = new Intent(this, AcceptanceAccessibilityActivity.class);
                accessibilityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(accessibilityIntent);
            }
            return;
        }

        Intent pointerIntent = new Intent(getApplicationContext(), KeyAccessibilityService.class);
        pointerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 30) {
            pointerIntent.setAction(ACTION_GO_SCREEN_MOVE);
        }
        startService(pointerIntent);
    }

    /**
     * Cancels any pending timed restore before rebuilding, so it cannot run after this show; the
     * bars are built only while the launcher switch is on.
     */
    private void showBarIfEnabled(Intent intent) {
        mainHandler.removeCallbacks(hideRunnable);

        SharedPreferences pref2 = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        boolean launcherService = pref2.getBoolean("service_launcher_start", false);

        if (launcherService) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int targetLayerType = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            loadBarPreferences(getApplicationContext(), windowManager, targetLayerType);
        }
    }

    // 使用履歴から直前に使っていたアプリへ切り替える
    private void switchToPreviousApp() {
        // Without usage access this shows a toast and opens the settings screen on every call,
        // unlike getTopPackage, which prompts once.
        List<String> taskList = new ArrayList<>();
        if (!hasUsageAccess(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.please_set_permission, Toast.LENGTH_LONG).show();
            Intent requestIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(requestIntent);
            return;
        }

        // The current app is the most recently used one in the last hour, with no packages
        // filtered out, unlike getTopPackage.
        long current = System.currentTimeMillis();
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        String currentPackageName = null;
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, current - 3600000L, current);
        if (stats != null) {
            TreeMap<Long, UsageStats> sortedStats = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                sortedStats.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!sortedStats.isEmpty()) {
                currentPackageName = sortedStats.get(sortedStats.lastKey()).getPackageName();
            }
        }

        long maxInterval = 1000 * 60 * 120;//過去2時間までのイベントを取得
        UsageEvents usageEvents = mUsageStatsManager.queryEvents(current - maxInterval, current);
        String lastPackageName = "";

        // Events come oldest first. A package goes to the front of taskList when it differs from
        // the last one added and its launch intent is not app details, this app, the widget sheet
        // or the resolver, so taskList[0] is the newest such app and only back-to-back repeats
        // merge. Example: events A, B, A, C give [C, A, B, A].
        while (usageEvents.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            if (usageEvents.getNextEvent(event)) {
                String packge = event.getPackageName();
                if (packge != null && lastPackageName != null && !lastPackageName.equals(packge)) {
                    Intent lunchIntentForPackage = getPackageManager().getLaunchIntentForPackage(packge);
                    if (lunchIntentForPackage != null && !lunchIntentForPackage.getComponent().getClassName().equals("com.android.settings.applications.InstalledAppDetails")
                            && !lunchIntentForPackage.getComponent().getPackageName().equals(getPackageName())
                            && !lunchIntentForPackage.getComponent().getClassName().equals(AppWidgetSheetActivity.class.getName())
                            && !lunchIntentForPackage.getComponent().getClassName().equals("com.android.internal.app.ResolverActivity")) {
                        taskList.add(0, packge);
                        lastPackageName = packge;
                    }
                }
            }
        }

        // Needs two candidates. If the current app differs from taskList[0], as when this app is
        // on top, taskList[0] opens; otherwise taskList[1]. Example: [C, A, B, A] with C current
        // opens A.
        if (taskList.size() > 1) {
            String nextPackage = taskList.get(1);
            if (currentPackageName != null && currentPackageName.compareTo(taskList.get(0)) != 0) {
                nextPackage = taskList.get(0);
            }

            Intent packageDetail = getPackageManager().getLaunchIntentForPackage(nextPackage);
            try {
                packageDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(packageDetail);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(getApplicationContext(), "ActivityNotFound", Toast.LENGTH_SHORT).show();
            } catch (SecurityException se) {
                packageDetail = getPackageManager().getLaunchIntentForPackage(packageDetail.getComponent().getPackageName());
                try {
                    packageDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(packageDetail);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getApplicationContext(), "ActivityNotFound", Toast.LENGTH_SHORT).show();
                } catch (SecurityException se2) {
                    Toast.makeText(getApplicationContext(), "SecurityException", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Puts a temporary mark on both bars; is_long from the extras, false by default, is passed to
     * each.
     */
    private void markBar(Intent intent) {
        boolean isLong = false;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isLong = bundle.getBoolean("is_long", false);
            }
        }
        if (barState != null) {
            if (barState.leftBar != null) barState.leftBar.setTempMark(true, isLong);
            if (barState.rightBar != null) barState.rightBar.setTempMark(true, isLong);
        }
    }

    /**
     * Vibrates for 50 ms through the vibrator path for the running API level, switches both bars
     * into temporary position mode and shows a toast.
     */
    private void tempShiftBarPosition(Intent intent) {
        if (barState == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vbm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            Vibrator vb = vbm.getDefaultVibrator();
            vb.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
        }
        if (barState.leftBar != null) barState.leftBar.setTempPositionMode(true);
        if (barState.rightBar != null) barState.rightBar.setTempPositionMode(true);
        try {
            Toast.makeText(getApplicationContext(), getString(R.string.edgelauncher_ignition_bar_settings_temp_shift_bar_position_toast), Toast.LENGTH_SHORT).show();
        } catch (Throwable t2) {
        }
    }

    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(getApplicationContext());
    }

    /**
     * Usage access comes from the app-op; when the op is in its default mode the
     * PACKAGE_USAGE_STATS permission decides instead. switchToPreviousApp uses this method, and
     * getTopPackage uses hasUsageAccessCheck, which applies the same test.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
        int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return (context.checkPermission(Manifest.permission.PACKAGE_USAGE_STATS, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
        } else {
            return (mode == AppOpsManager.MODE_ALLOWED);
        }
    }

    public static boolean hasUsageAccessCheck(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOp(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.getPackageName()
        );
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return (context.checkPermission(Manifest.permission.PACKAGE_USAGE_STATS, android.os.Process.myPid(), android.os.Process.myUid())
                    == PackageManager.PERMISSION_GRANTED);
        } else {
            return (mode == AppOpsManager.MODE_ALLOWED);
        }
    }

    /**
     * Tears down what start_launcher_service set up, apart from the notification: the monitor
     * threads stop at their next check, the bar windows are removed, both receivers are
     * unregistered (the IllegalArgumentException for one not registered is ignored), the tile
     * cache is freed and the tile window reference dropped so startTile can open again.
     */
    void stopMonitors() {
        if (blacklistThread != null) {
            blacklistThread.interrupt();
            blacklistThread = null;
        }
        if (softKeyboardThread != null) {
            softKeyboardThread.interrupt();
            softKeyboardThread = null;
        }
        removeBarViews();
        // 画面回転/パッケージ変更のレシーバ解除
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            screenReceiver = null;
        }
        if (packageReceiver != null) {
            try {
                unregisterReceiver(packageReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            packageReceiver = null;
        }
        if (tileCache != null) {
            int cacheSize = tileCache.size();
            for (int i = 0; i < cacheSize; ++i) {
                BitmapDrawable icon = tileCache.get(i).getIcon();
                if (icon != null) {
                    Bitmap bitmap = icon.getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
            for (int i = 0; i < cacheSize; ++i) tileCache.remove(0);
            tileCache = null;
        }
        tileLauncher = null;
    }

    /**
     * The helper is started and then bound with BIND_AUTO_CREATE, so as a started service it keeps
     * running after an unbind until stopped; bound and connected are set at once, before the
     * connection reports in.
     */
    void bindHelperService() {
        if (!bound) {
            Intent bindIntent = new Intent(getApplicationContext(), NotificationHelperService.class);
            try {
                startService(bindIntent);
            } catch (IllegalStateException ise) {
            }
            bindService(bindIntent, helperConnection, Context.BIND_AUTO_CREATE);
            bound = true;
            connected = true;
        }
    }

    void unbindHelperService() {
        if (bound) {
            unbindService(helperConnection);
            bound = false;
            connected = false;
        }
    }

    /**
     * Turns the bars off (enabled false, orientation 0), resets their window parameters and tile
     * array, then reloads the tiles; loadTileItems repeats that reset when barState exists and
     * still loads the two static tiles when it does not.
     */
    void resetBarState(Context context) {
        if (barState != null) {
            barState.enabled = false;
            barState.orientation = 0;
            barState.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            barState.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            barState.layoutParams.format = PixelFormat.TRANSLUCENT;
            barState.layoutParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            barState.layoutParams.setTitle("edgelauncher");
            barState.tileItems = new TileItem[6];
        }
        loadTileItems(context);
    }

    /**
     * True only when accessibility is on and ENABLED_ACCESSIBILITY_SERVICES, a colon-separated
     * list, holds this app's KeyAccessibilityService as package/class, compared ignoring case; a
     * missing ACCESSIBILITY_ENABLED setting counts as off.
     */
    public boolean isAccessibilityEnabled(Context context) {
        String name = getPackageName() + "/" + KeyAccessibilityService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String componentName = colonSplitter.next();
                    if (componentName.equalsIgnoreCase(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the notification with title and icons and stores it as the foreground notification,
     * but only while the keyguard is not restricting input; on a locked screen nothing changes.
     */
    void updateForegroundNotification() {
        notificationBuilder.setContentTitle(getString(R.string.app_name_title));
        notificationBuilder.setSmallIcon(R.drawable.fukidasi);
        notificationBuilder.setLargeIcon(iconBitmap);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            //ロックされていないときのみ通知をセットする
            Notification notification = notificationBuilder.build();
            this.notification = notification;
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            try {
                notificationCompat.notify(R.layout.app_info_layout, notification);
                startForeground(R.layout.app_info_layout, this.notification);
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Self-start helper used for most actions the service and its threads send to it. Below API 26
     * it uses startService; from 26 startForegroundService, which obliges the service to call
     * startForeground, done at the top of onStartCommand.
     * ForegroundServiceStartNotAllowedException exists only from API 31, so it is caught only
     * there; an IllegalStateException drops the intent silently.
     */
    void startServiceSafely(Intent intent) {
        try {
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel < Build.VERSION_CODES.O) {
                startService(intent);
            } else if (apiLevel >= Build.VERSION_CODES.S) {
                try {
                    startForegroundService(intent);
                } catch (ForegroundServiceStartNotAllowedException ex) {
                }
            } else {
                startForegroundService(intent);
            }
        } catch (IllegalStateException ise) {
        }
    }

    /**
     * Opens the tile window unless one is already open. Mode 1 places it at a bar's position and
     * opens the menu, start index -2 or -3 places it from saved position ratios, and otherwise it
     * follows a bar the user has dragged; afterwards the bars are hidden and analytics logged.
     */
    public void startTile(Intent intent) {
        if (null != tileLauncher) {
            return;
        }

        int mode = intent.getIntExtra(EXTRA_MODE, 0);
        int startIndex = intent.getIntExtra(EXTRA_TOUCH_INDEX, -1);
        int launcherPage = intent.getIntExtra("launcher_page", -1);
        boolean openMenu = intent.getBooleanExtra("tile_edit_mode", false);

        Context context = getApplicationContext();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        tileLauncher = null;

        // getExtras must be non-null here; the side defaults to true, the right side.
        isRightSide = intent.getExtras().getBoolean(EXTRA_IS_RIGHT_SIDE, true);

        showLauncherWindow(context, windowManager, launcherPage);

        // In mode 1 each bar is refreshed and its saved Y reset; when both bars exist the leftBar
        // values are read last and win.
        if (mode == 1) {
            int offset = 0;
            int margin = 0;
            if (barState != null) {
                if (barState.rightBar != null) {
                    barState.rightBar.refreshLayout(barState.length, barState.position, barState.positionAdjust);
                    barState.rightBar.resetSavedYPosition();
                    offset = barState.rightBar.getYPosition();
                    margin = barState.rightBar.getXMargin();
                }
                if (barState.leftBar != null) {
                    barState.leftBar.refreshLayout(barState.length, barState.position, barState.positionAdjust);
                    barState.leftBar.resetSavedYPosition();
                    offset = barState.leftBar.getYPosition();
                    margin = barState.leftBar.getXMargin();
                }
            }
            if (tileLauncher != null) {
                tileLauncher.setPosition(margin, offset);
                ItemLauncherView itemLauncherView = tileLauncher.getItemLauncherView();
                if (itemLauncherView != null) {
                    itemLauncherView.openMenu();
                }
            }
        } else {
            // Position from saved ratios: Y is the display height times the ratio and the X margin
            // the width times the ratio. Example: height 2400 with ratio 0.5 gives 1200, width
            // 1080 with 0.1 gives 108. With the menu position preference false, the landscape
            // adjust key is read in either rotation.
            if ((startIndex == -2 || startIndex == -3) && tileLauncher != null) {
                SharedPreferences pref = getApplicationContext().getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
                boolean xFix = pref.getBoolean("edgelauncher_menu_position_fix", true);

                if (tileLauncher != null) {
                    Display disp = windowManager.getDefaultDisplay();
                    int rotation = disp.getRotation();
                    int offset;
                    float marginX;
                    if (rotation != 0 && rotation != 2) {
                        /* Landscape */
                        float offsetX = pref.getFloat("edgelauncher_view_y_position_ratio_landscape", 0.5f);
                        offset = (int) (disp.getHeight() * offsetX);
                        marginX = !xFix ? pref.getFloat("edgelauncher_view_x_position_adjust_landscape", 0.15f) : pref.getFloat("edgelauncher_view_x_position_ratio_landscape", 0.1f);
                    } else {
                        /* Portrait */
                        float offsetX = pref.getFloat("edgelauncher_view_y_position_ratio_portrait", 0.5f);
                        offset = (int) (disp.getHeight() * offsetX);
                        marginX = !xFix ? pref.getFloat("edgelauncher_view_x_position_adjust_landscape", 0.15f) : pref.getFloat("edgelauncher_view_x_position_ratio_portrait", 0.1f);
                    }
                    int margin = (int) (disp.getWidth() * marginX);
                    tileLauncher.setPosition(margin, offset);

                    if (openMenu) {
                        tileLauncher.getItemLauncherView().setTileEditMode(true);
                    }
                }
            }
            // For start index -1 and above, a right-side open follows the leftBar view, which
            // applyBarLayout anchors to the RIGHT edge, and a left-side open follows rightBar, but
            // only once that bar has been moved.
            if (startIndex > -2) {
                if (isRightSide) {
                    if (barState != null) {
                        if (barState.leftBar != null && barState.leftBar.moved) {
                            int offset = barState.leftBar.getYPosition();
                            if (tileLauncher != null) {
                                int margin = barState.leftBar.getXMargin();
                                tileLauncher.setPosition(margin, offset);
                            }
                        }
                    }
                } else {
                    if (barState != null) {
                        if (barState.rightBar != null && barState.rightBar.moved) {
                            int offset = barState.rightBar.getYPosition();
                            if (tileLauncher != null) {
                                int margin = barState.rightBar.getXMargin();
                                tileLauncher.setPosition(margin, offset);
                            }
                        }
                    }
                }
            }
        }
        SharedPreferences pref = getApplicationContext().getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
        // The open animation runs only when enabled, with its direction flag false for a
        // right-side open and true for a left-side one.
        menuAnimation = pref.getBoolean("edgelauncher_menu_animation", false);
        if (tileLauncher != null && menuAnimation) {
            ItemLauncherView itemLauncherView = tileLauncher.getItemLauncherView();
            if (itemLauncherView != null) {
                if (itemLauncherView.getItemView() != null) {
                    if (isRightSide) {
                        itemLauncherView.getItemView().startOpenAnimation(false);
                    } else {
                        itemLauncherView.getItemView().startOpenAnimation(true);
                    }
                }
            }
        }

        // hide without extras keeps the bars hidden while the window is open; closeLauncherWindow
        // brings them back.
        Intent intent2 = new Intent(getApplicationContext(), NotificationService.class);
        intent2.setAction("hide");
        startServiceSafely(intent2);
        Intent analyticsIntent = new Intent(getApplicationContext(), NotificationService.class);
        analyticsIntent.putExtra("ITEM_ID", "StartLauncherTile");
        analyticsIntent.putExtra("ITEM_NAME", "StartLauncherTile");
        analyticsIntent.setAction("send_analytics");
        startServiceSafely(analyticsIntent);

        Boolean adOff = pref.getBoolean("ad_off", false);
        if (!adOff) {
            Intent analyticsIntentAD = new Intent(getApplicationContext(), NotificationService.class);
            analyticsIntentAD.putExtra("ITEM_ID", "StartLauncherTileAD");
            analyticsIntentAD.putExtra("ITEM_NAME", "StartLauncherTileAD");
            analyticsIntentAD.setAction("send_analytics");
            startServiceSafely(analyticsIntentAD);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Only a response code of 0 passes this service to launcherNative, through kakinKakuninService
     * and then kakinSetKey.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            this.launcherNative.kakinKakuninService((NotificationService) this.self);
            this.launcherNative.kakinSetKey((NotificationService) this.self);
        }
    }

    /**
     * Binding also reasserts the foreground state with the stored notification; the returned
     * LocalBinder adds nothing to Binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            if (notification != null) {
                startForeground(R.layout.app_info_layout, notification);
            }
        } catch (RuntimeException e) {
        }
        return this.binder;
    }

    /**
     * Prepares what later actions rely on: the notification manager, channel and builder, the app
     * icon, the billing connection, the first foreground notification, the launcher receiver and
     * the helper binding. When both the launcher switch and checked_start are set it broadcasts
     * start_launcher_service, an action the receiver registered here listens for.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.self = this;
        notificationCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationBuilder = null;
        SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        // Moves the old tile size to the total size setting by adding 25. Example: the default 45
        // becomes 70; the old key is then removed, so this runs only once.
        if (pref.contains("edgelauncher_view_tile_size_factor")) {
            // 旧設定のタイルサイズを合計サイズの設定へ移行する
            int tileTotalSizeFactorInt = pref.getInt("edgelauncher_view_tile_size_factor", 45) + 30 - 5;
            pref.edit().putInt("edgelauncher_view_tile_total_size_factor", tileTotalSizeFactorInt).apply();
            pref.edit().remove("edgelauncher_view_tile_size_factor").apply();
        }
        boolean priority = pref.getBoolean("notification_prioritized", false);

        // Any Throwable from this launcherNative call is ignored, so the service still starts.
        try {
            this.launcherNative.kaizanFlag(this);
        } catch (Throwable t) {
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (firebaseAnalytics != null) {
            boolean analytics = pref.getBoolean("analytics", true);
            if (analytics) {
                firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            } else {
                firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            }
        }
        // The channel is created with importance 2 and then set to 3 or 1 by
        // notification_prioritized before it is registered; it has no lights, badge or sound and
        // is public on the lock screen.
        int importanceNotification = 2;
        int importanceNotificationPri = 3;
        int importanceNotificationPub = 1;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification), getString(R.string.notification), importanceNotification);
            //音なし
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            if (priority) {
                notificationChannel.setImportance(importanceNotificationPri);
            } else {
                notificationChannel.setImportance(importanceNotificationPub);
            }
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (notificationCompat != null) {
                notificationCompat.createNotificationChannel(notificationChannel);
            }
        }

        // Below API 26 the builder takes no channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification));
        } else {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setWhen(System.currentTimeMillis());

        if (priority) {
            notificationBuilder.setPriority(1);
        } else {
            notificationBuilder.setPriority(-2);
        }

        startTime = System.currentTimeMillis();

        // Example: a 192 by 192 icon (36864 pixels) is scaled to 100 by 100, while one of exactly
        // 100 by 100 is kept.
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.appicon1);
        if (iconBitmap != null) {
            if (iconBitmap.getWidth() * iconBitmap.getHeight() > 10000) iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 100, 100, true);
        }
        // This service is both the purchases listener and the connection listener, so results
        // arrive in onBillingSetupFinished and onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);

        updateNotification(this);

        if (launcherReceiver != null) {
            try {
                unregisterReceiver(launcherReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            launcherReceiver = null;
        }

        if (launcherReceiver == null) {
            launcherReceiver = new LauncherReceiver();
            IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            launcherFilter.addAction(Intent.ACTION_SCREEN_OFF);
            launcherFilter.addAction("start_launcher_service");
            launcherFilter.addAction("android.media.RINGER_MODE_CHANGED");
            launcherFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            launcherFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
            launcherFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            launcherFilter.addAction("android.intent.action.TIME_SET");
            launcherFilter.addAction("android.intent.action.TIMEZONE_CHANGED");

            if (Build.VERSION.SDK_INT >= 26) {
                registerReceiver(launcherReceiver, launcherFilter, 2);
            } else {
                registerReceiver(launcherReceiver, launcherFilter);
            }
        }

        serviceRunning = true;

        bindHelperService();
        boolean serviceButtonCheck = pref.getBoolean("service_launcher_start", false);
        boolean purchaseReturned = pref.getBoolean("checked_start", false);
        if (serviceButtonCheck && purchaseReturned) {
            Intent intent = new Intent("start_launcher_service");
            sendBroadcast(intent);
        }
    }

    /**
     * Undoes onCreate: the notification is cancelled and the foreground state dropped, the
     * launcher receiver unregistered, monitors, bars and receivers torn down, the helper unbound
     * and the billing connection ended.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelNotification(getApplicationContext());
        stopForeground(true);
        if (launcherReceiver != null) {
            try {
                unregisterReceiver(launcherReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            launcherReceiver = null;
        }
        stopMonitors();
        serviceRunning = false;
        unbindHelperService();
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult purchasesResult, List<Purchase> purchases) {
        // On a response code of 0 the service is handed to launcherNative again.
        if (purchasesResult.getResponseCode() == 0) {
            this.launcherNative.kakinKakuninService((NotificationService) this.self);
        }
    }

    /**
     * Each intent with an action first reasserts the foreground state, which a start through
     * startForegroundService requires, then the start, stop and restart actions are handled here
     * before the action goes on to handleAction. A null intent does nothing, and START_STICKY asks
     * the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                try {
                    if (notification != null) {
                        startForeground(R.layout.app_info_layout, notification);
                    }
                } catch (RuntimeException e) {
                }
                if (action.compareTo(startAction) == 0) {
                    SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                    // A restart proceeds only if checked_start is already saved as true; otherwise
                    // the service stops with checked_start 0, which saves false. Example: the
                    // restart alarm fires with checked_start 1, but the saved value is false, so
                    // stop_service runs and the extra 1 is never saved.
                    if (intent.getBooleanExtra("restart", false) && !pref.getBoolean("checked_start", false)) {
                        Intent stopIntent = new Intent(getApplicationContext(), NotificationService.class);
                        stopIntent.setAction(stopAction);
                        stopIntent.putExtra("checked_start", 0);
                        Logger.logCaller(Log.ERROR, "ACTION_START_SERVICE Restart and to stop");
                        startServiceSafely(stopIntent);
                        return START_STICKY;
                    }
                    updateNotification(this);
                    restarting = false;
                    serviceRunning = true;
                    bindHelperService();
                    // updateForegroundNotification runs 100 ms later on the main handler and does
                    // nothing on a locked screen.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateForegroundNotification();
                        }
                    }, 100);
                    if (pref.getBoolean("service_launcher_start", false)) {
                        Intent startIntent = new Intent(getApplicationContext(), NotificationService.class);
                        startIntent.setAction("start_launcher_service");
                        startServiceSafely(startIntent);
                    }
                    String message;
                    // Only an explicit checked_start of 1 saves the flag; a missing extra logs -1
                    // and changes nothing.
                    if (intent.getIntExtra("checked_start", -1) == 1) {
                        pref.edit().putBoolean("checked_start", true).apply();
                        message = "ACTION_START_SERVICE checked_start:1";
                    } else {
                        message = "ACTION_START_SERVICE checked_start:-1";
                    }
                    Logger.logCaller(Log.ERROR, message);
                }
                // Stop drops the helper binding and notification, tears down the bars through
                // stop_launcher_service while the launcher switch is on, saves checked_start false
                // on an explicit 0, stops KeyAccessibilityService and then this service.
                if (action.compareTo(stopAction) == 0) {
                    unbindHelperService();
                    cancelNotification(getApplicationContext());
                    SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                    if (pref.getBoolean("service_launcher_start", false)) {
                        Intent stopIntent = new Intent(getApplicationContext(), NotificationService.class);
                        stopIntent.setAction("stop_launcher_service");
                        startServiceSafely(stopIntent);
                    }
                    if (intent.getIntExtra("checked_start", -1) == 0) {
                        pref.edit().putBoolean("checked_start", false).apply();
                        Logger.logCaller(Log.ERROR, "STOP_LAUNCHER_SERVICE checked_start:0");
                    }
                    stopService(new Intent(getApplicationContext(), KeyAccessibilityService.class));
                    stopSelf();
                }
                if (action.compareTo(restartAction) == 0) {
                    Logger.logCaller(Log.ERROR, "ACTION_RESTART_SERVICE");
                    // Restart schedules a start_service carrying checked_start 1 and restart true
                    // two seconds ahead with an RTC alarm, which does not wake a sleeping device,
                    // and then stops this instance.
                    Intent restartIntent = new Intent(getApplicationContext(), NotificationService.class);
                    restartIntent.setAction(startAction);
                    restartIntent.putExtra("checked_start", 1);
                    restartIntent.putExtra("restart", true);
                    restartIntent.putExtra("analytics_ok", true);
                    PendingIntent pendingRestart = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // 2秒後にサービスを再起動する
                    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 2000L, pendingRestart);
                    unbindHelperService();
                    stopSelf();
                }
                // Also runs for start_service, stop_service and restart_service, which match no
                // branch there.
                handleAction(intent, action);
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public int taisaku_aruka(String classname) {
        // Returns 1 when System.loadLibrary succeeds for the given name and -1 when it throws
        // UnsatisfiedLinkError.
        int result = -1;
        try {
            System.loadLibrary(classname);
            result = 1;
        } catch (UnsatisfiedLinkError ule) {
        }
        return result;
    }

    // 購入済みのサブスクリプションを確認し、未承認なら承認する
    public void taisaku_haitteruka_getsugaku() {
        if (this.billingClient != null) {
            // The query runs asynchronously and its result code is not checked. For each purchase
            // with a product, the first product id goes to launcherNative followed by
            // kakinCheckService, and an unacknowledged purchase is acknowledged with its token;
            // the acknowledgement result is only logged.
            this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                    Logger.logCaller(Log.ERROR, "onQueryPurchasesResponse : called");
                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            List<String> productIds = purchase.getProducts();
                            if (productIds != null && productIds.size() > 0) {
                                String productId = productIds.get(0);
                                if (productId != null) {
                                    NotificationService.this.launcherNative.kakin_aidi_kakunin(productId);
                                    NotificationService.this.launcherNative.kakinCheckService((NotificationService) NotificationService.this.self);
                                    if (!purchase.isAcknowledged()) {
                                        Log.d("subs-a", "Not Acknowledged");
                                        AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
                                                Log.d("subs-a", "AcknowledgePurchaseResponseN Code:" + ackResult.getResponseCode());
                                            }
                                        };
                                        NotificationService.this.billingClient.acknowledgePurchase(ackParams, listener);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public void taisaku_kakuho_saisho() {
        // Creates the shared bar state on the first call only; later calls keep the existing one
        // and its views.
        if (barState == null) {
            barState = new BarState();
        }
    }

    public void taisaku_ki_wo_kakikomu_b(String key, boolean val) {
        // Writes one boolean into pref_file_launcher; apply updates memory at once and writes to
        // disk in the background. The int and string writers below do the same for their types.
        SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.edit().putBoolean(key, val).apply();
        }
    }

    public void taisaku_ki_wo_kakikomu_i(String key, int val) {
        SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.edit().putInt(key, val).apply();
        }
    }

    public void taisaku_ki_wo_kakikomu_s(String key, String val) {
        SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.edit().putString(key, val).apply();
        }
    }

    public int taisaku_ki_wo_shiraberu_b(String key) {
        // Returns 1 or 0 for a stored true or false and -1 when the key is absent; a key stored
        // with another type makes getBoolean throw ClassCastException.
        int result = -1;
        SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(key)) {
                boolean val = pref.getBoolean(key, false);
                if (val) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
        }
        return result;
    }

    public int taisaku_ki_wo_shiraberu_i(String key) {
        // Returns the stored int or -1 when the key is absent, so a stored -1 cannot be told from
        // a missing key.
        int result = -1;
        SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(key)) {
                result = pref.getInt(key, -1);
            }
        }
        return result;
    }

    public void taisaku_showIllegalToast(String message) {
        // Posted to the main looper so it can be called from any thread; the centred toast is
        // built but not shown on API 25 (N_MR1).
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                    toast.show();
                }
            }
        });
    }

    /**
     * Registered by start_launcher_service. A configuration change re-applies the orientation rule
     * and layout to the bars, closes an open tile window, then sends show and refresh; screen on
     * clears hideRequested, restores the bars and restarts the enabled monitors; screen off stops
     * them.
     */
    class ScreenConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // Orientation comes from the resources' configuration here, not from the display
                // rotation the other visibility code uses.
                switch (context.getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT://ポートレート
                        if (barState != null) {
                            if (barState.leftBar != null) {
                                barState.leftBar.setVisibility(barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE);
                                barState.leftBar.refreshLayout(barState.length, barState.position, barState.positionAdjust);
                                // The bar's first child follows enabled alone, whatever the
                                // orientation.
                                if (barState.leftBar.getChildCount() > 0) {
                                    barState.leftBar.getChildAt(0).setVisibility(barState.enabled ? View.VISIBLE : View.INVISIBLE);
                                }
                            }
                            if (barState.rightBar != null) {
                                barState.rightBar.setVisibility(barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE);
                                barState.rightBar.refreshLayout(barState.length, barState.position, barState.positionAdjust);
                                if (barState.rightBar.getChildCount() > 0) {
                                    barState.rightBar.getChildAt(0).setVisibility(barState.enabled ? View.VISIBLE : View.INVISIBLE);
                                }
                            }
                        }
                        if (tileLauncher != null) {
                            tileLauncher.closeLauncher();
                        }
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE://ランドスケープ
                        if (barState != null) {
                            if (barState.leftBar != null) {
                                barState.leftBar.setVisibility(barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE);
                                barState.leftBar.refreshLayout(barState.length, barState.position, barState.positionAdjust);
                                if (barState.leftBar.getChildCount() > 0) {
                                    barState.leftBar.getChildAt(0).setVisibility(barState.enabled ? View.VISIBLE : View.INVISIBLE);
                                }
                            }
                            if (barState.rightBar != null) {
                                barState.rightBar.setVisibility(barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE);
                                barState.rightBar.refreshLayout(barState.length, barState.position, barState.positionAdjust);
                                if (barState.rightBar.getChildCount() > 0) {
                                    barState.rightBar.getChildAt(0).setVisibility(barState.enabled ? View.VISIBLE : View.INVISIBLE);
                                }
                            }
                        }
                        if (tileLauncher != null) {
                            tileLauncher.closeLauncher();
                        }
                        break;
                    default:
                        break;
                }
                // Sent after the switch, so the bars are rebuilt for the new orientation and the
                // blacklist is checked again.
                sendShowIntents(context);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // A timed hide does not hold past the screen turning on: with the flag cleared the
                // next close restores the bars, though a pending hideRunnable still runs.
                hideRequested = false;
                int rotation2 = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                Boolean isPortrait2 = false;
                if (rotation2 == 0 || rotation2 == 2) {
                    isPortrait2 = true;
                } else {
                    isPortrait2 = false;
                }

                if (barState != null) {
                    if (barState.leftBar != null) {
                        barState.leftBar.setVisibility(
                                isPortrait2 ? (barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE) : (barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE));
                        if (barState.leftBar.getChildCount() > 0) {
                            barState.leftBar.getChildAt(0).setVisibility(barState.enabled ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                    if (barState.rightBar != null) {
                        barState.rightBar.setVisibility(
                                isPortrait2 ? (barState.enabled && (barState.orientation == 0 || barState.orientation == 1) ? View.VISIBLE : View.INVISIBLE) : (barState.enabled && (barState.orientation == 0 || barState.orientation == 2) ? View.VISIBLE : View.INVISIBLE));
                        if (barState.rightBar.getChildCount() > 0) {
                            barState.rightBar.getChildAt(0).setVisibility(barState.enabled ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }

                SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);

                if (pref.getBoolean("edgelauncher_blacklist_ignition_bar_enabled", false)) {
                    Intent blacklistIntent = new Intent(context, NotificationService.class);
                    blacklistIntent.setAction("start_blacklist_monitor");
                    startServiceSafely(blacklistIntent);
                }
                if (pref.getBoolean("edgelauncher_softkeyboard_monitor_enabled", true)) {
                    Intent softKeyBoardIntent = new Intent(context, NotificationService.class);
                    softKeyBoardIntent.setAction("start_softkeyboard_monitor");
                    startServiceSafely(softKeyBoardIntent);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off stops each enabled monitor so neither polls while the screen is off;
                // stopping the blacklist monitor also shows bars it had hidden.
                SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
                if (pref.getBoolean("edgelauncher_blacklist_ignition_bar_enabled", false)) {
                    Intent blacklistIntent = new Intent(context, NotificationService.class);
                    blacklistIntent.setAction("stop_blacklist_monitor");
                    startServiceSafely(blacklistIntent);
                }
                if (pref.getBoolean("edgelauncher_softkeyboard_monitor_enabled", true)) {
                    Intent softKeyBoardIntent = new Intent(context, NotificationService.class);
                    softKeyBoardIntent.setAction("stop_softkeyboard_monitor");
                    startServiceSafely(softKeyBoardIntent);
                }
            }
        }
    }

    // ソフトキーボードの表示を監視し、表示中はバーを隠す
    private class InputMethodMonitorThread extends Thread {
        /**
         * The input method manager, activity manager and this set are filled by start() and not
         * read by run().
         */
        private InputMethodManager inputMethodManager;
        private ActivityManager activityManager;
        private final Set<String> inputMethodPackages = new HashSet<>();

        private InputMethodMonitorThread() {
        }

        @Override
        public void run() {
            boolean softKeyboardActive = false;

            // Loops while the static field is set; an interrupt during sleep ends the loop at
            // once.
            while (NotificationService.softKeyboardThread != null) {
                int keybordHeight = -1;
                try {
                    // Reads the keyboard height through the InputMethodManager method
                    // getInputMethodWindowVisibleHeight by reflection; if that fails the height
                    // stays -1 and the keyboard counts as closed.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    Method method = imm.getClass().getDeclaredMethod("getInputMethodWindowVisibleHeight");
                    method.setAccessible(true);
                    keybordHeight = Integer.parseInt(method.invoke(imm).toString());
                } catch (Throwable t) {
                }
                // Edge triggered: a hide is sent only when the keyboard opens and a show only when
                // it closes, not on every poll.
                boolean openKeyboard = keybordHeight > 0;
                try {
                    if (openKeyboard) {
                        if (!softKeyboardActive) {
                            Intent hideIntent = new Intent(getApplicationContext(), NotificationService.class);
                            hideIntent.setAction("hide_ignition_bars_blacklist");
                            startServiceSafely(hideIntent);
                            softKeyboardActive = true;
                        }
                    } else {
                        if (softKeyboardActive) {
                            Intent hideIntent = new Intent(getApplicationContext(), NotificationService.class);
                            hideIntent.setAction("show_ignition_bars_blacklist");
                            startServiceSafely(hideIntent);
                            softKeyboardActive = false;
                        }
                    }
                    Thread.sleep(pollInterval);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }

        @Override
        public synchronized void start() {
            // super.start() runs first, then the managers and the process names of installed input
            // methods are collected on the calling thread.
            super.start();
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            inputMethodPackages.clear();
            for (InputMethodInfo ime : inputMethodManager.getInputMethodList()) {
                inputMethodPackages.add(ime.getServiceInfo().processName);
            }
        }
    }

    // 前面のアプリを監視し、ブラックリストのアプリではバーを隠す
    private class TopPackageThread extends Thread {

        private TopPackageThread() {
        }

        @Override
        public void run() {
            // Polls the top app every pollInterval ms while the static field is non-null.
            while (NotificationService.blacklistThread != null) {
                try {
                    //再チェック要求があれば状態をリセットする
                    if (refreshBlacklist) {
                        blacklistActive = false;
                        topPackage = "";
                        refreshBlacklist = false;
                    }
                    // This local topPackage shadows the field, which is reached as
                    // NotificationService.this.topPackage.
                    String topPackage = getTopPackage();
                    if (topPackage != null) {
                        synchronized (blacklist) {
                            // Only a change of top package is judged, under the blacklist lock.
                            // Example with list [com.a]: com.b then com.a sends one hide, com.a
                            // again does nothing, and then com.c sends one show.
                            if (!NotificationService.this.topPackage.equals(topPackage)) {
                                NotificationService.this.topPackage = topPackage;
                                Logger.logCaller(Log.ERROR, "mTopPackageThread : new package : " + topPackage);
                                if (blacklist != null) {
                                    boolean stopAppLock = false;
                                    for (int i = 0; i < blacklist.size() && !stopAppLock; ++i) {
                                        BlacklistEntry currentEntry = blacklist.get(i);
                                        if (currentEntry != null) {
                                            String blackListPackage = currentEntry.packageName;
                                            if (NotificationService.this.topPackage.equals(blackListPackage)) {
                                                blacklistedPackage = blackListPackage;
                                                if (!blacklistActive) {
                                                    Intent hideIntent = new Intent(getApplicationContext(), NotificationService.class);
                                                    hideIntent.setAction("hide_ignition_bars_blacklist");
                                                    startServiceSafely(hideIntent);
                                                    blacklistActive = true;
                                                }
                                                Logger.logCaller(Log.ERROR, "mTopPackageThread : startAppLock  new package : " + topPackage);
                                                stopAppLock = true;
                                            }
                                        }
                                    }
                                    // No entry matched, so bars this monitor hid are shown again.
                                    if (!stopAppLock) {
                                        if (blacklistActive) {
                                            Intent hideIntent = new Intent(getApplicationContext(), NotificationService.class);
                                            hideIntent.setAction("show_ignition_bars_blacklist");
                                            startServiceSafely(hideIntent);
                                            blacklistActive = false;
                                        }
                                        Logger.logCaller(Log.ERROR, "mTopPackageThread : stopAppLock  " + topPackage + ":" + blacklistedPackage);
                                    }
                                }
                            }
                        }
                    }
                    Thread.sleep(pollInterval);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    /**
     * index is the entry's position in the list when it was loaded.
     */
    private static class BlacklistEntry {
        protected int index;
        protected String packageName;

        private BlacklistEntry(int a_index, String a_packageName) {
            index = a_index;
            packageName = a_packageName;
        }
    }

    /**
     * Returned by onBind; it exposes nothing beyond Binder.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * One tile: itemType 0 or 1 starts an activity, -1 starts a service and -2 marks a slot with
     * no database row; needConfirmation 1 routes the launch through the confirmation screen.
     */
    public static class TileItem {
        public int itemType = 0;
        public int needConfirmation = 0;
        public Intent intent = null;
    }

    public static class BarState {
        /**
         * enabled and orientation drive the visibility rule: a bar is visible only when enabled
         * and orientation is 0, or 1 in portrait, or 2 in landscape.
         */
        boolean enabled = false;
        int orientation = 0;
        public SideLauncherView leftBar = null;
        public SideLauncherView rightBar = null;
        /**
         * One parameter object serves both bar windows and is rewritten by loadTileItems,
         * resetBarState and applyBarLayout.
         */
        public WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        int side = 0;//右端のみ:0、左端のみ:1、両方:2
        public int thickness = 0;
        public int thicknessColorFactor = 100;
        public int length = 0;
        public int position = 0;//上:0、まんなか:1、下:2
        public float positionAdjust = 0;
        int color = 0x3FFFFF00;
        boolean haptics = false;
        int vibrationTime = 50;
        int swipeSensitivity = 0;
        int scrollSensitivity = 0;
        int longPressDuration = 20;
        /**
         * Six bar tiles from registered_app rows 1001 to 1006, filled by loadTileItems.
         */
        TileItem[] tileItems = null;
    }
}
