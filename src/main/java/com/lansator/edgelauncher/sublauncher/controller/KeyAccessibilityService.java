/*
 * Runs as an accessibility service that turns intents delivered to onStartCommand into system
 * actions. These are global navigation actions (back, home, recents, split screen, quick settings,
 * notification shade), a synthetic tap at given coordinates, a pair of pointer overlays, and a
 * screen-move overlay that shows a screenshot. The three overlay fields are shared by the action
 * handlers, each overlay's close listener, the screen-off receiver and onDestroy. Every one of
 * those removes the view from the window manager before nulling its field. If the service is not
 * enabled in secure settings, or an action reports failure, it opens
 * AcceptanceAccessibilityActivity, unless the "avoid_accessibility_check" preference is true.
 */
package com.lansator.edgelauncher.sublauncher.controller;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.RequiresApi;

import com.lansator.edgelauncher.AcceptanceAccessibilityActivity;

import app.db.PointerOverlayView;
import app.db.PointerView;
import app.db.ScreenMoveView;

public class KeyAccessibilityService extends AccessibilityService {
    Service service;
    private BroadcastReceiver screenReceiver;
    boolean active = true;

    /**
     * Full-screen screen-move overlay added by startScreenMove; null while none is shown.
     */
    public ScreenMoveView screenshotView = null;
    public PointerOverlayView pointerOverlay = null;
    public PointerView pointerDrawView = null;

    /**
     * Set to the display size each time showPointerMode or startScreenMove runs; -1 until then.
     */
    int screenWidth = -1;
    int screenHeight = -1;

    /**
     * Accessibility events are ignored; all work is driven by intents sent to onStartCommand.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;

        // Removes all three overlays when the screen turns off, so none stays attached across a
        // screen-off; the screen-on branch does nothing.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The two filters registered below admit only SCREEN_OFF and SCREEN_ON, so the
                // action is one of these.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    if (screenshotView != null) {
                        wm.removeView(screenshotView);
                        screenshotView = null;
                    }

                    if (pointerOverlay != null) {
                        wm.removeView(pointerOverlay);
                        pointerOverlay = null;
                    }

                    if (pointerDrawView != null) {
                        wm.removeView(pointerDrawView);
                        pointerDrawView = null;
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                }
            }
        };

        // The same receiver is registered once per filter, and the single unregisterReceiver in
        // onDestroy removes both registrations.
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // The registerReceiver overload that takes a flags argument exists only from API 26 (O),
        // so older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(screenReceiver, screenStateFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenReceiver, screenStateFilter);
        }

        screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(screenReceiver, screenStateFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenReceiver, screenStateFilter);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes each overlay that is still attached before unregistering the screen receiver.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        if (screenshotView != null) {
            wm.removeView(screenshotView);
            screenshotView = null;
        }

        if (pointerOverlay != null) {
            wm.removeView(pointerOverlay);
            pointerOverlay = null;
        }

        if (pointerDrawView != null) {
            wm.removeView(pointerDrawView);
            pointerDrawView = null;
        }

        unregisterReceiver(screenReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts true, so an action that matches no branch counts as success; only a handler that
        // returns false can reach the prompt further down.
        boolean res = true;

        if (intent != null) {
            // When the service is not listed as enabled, no action runs. Any non-null action other
            // than "go_close_notification" opens the acceptance screen instead.
            if (!isServiceEnabled(getApplicationContext())) {
                String action = intent.getAction();

                if (action != null && action.compareTo("go_close_notification") != 0) {
                    if (!getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).
                            getBoolean("avoid_accessibility_check", false)) {
                        Intent intent1 = new Intent(this, AcceptanceAccessibilityActivity.class);
                        // NEW_TASK is needed to start an activity from a service context;
                        // CLEAR_TOP brings an existing instance of the activity forward rather
                        // than stacking another.
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                    }
                }
            } else {
                String action = intent.getAction();

                if (action != null) {
                    if (action.compareTo("go_back") == 0) {
                        res = performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    } else if (action.compareTo("go_back2") == 0) {
                        res = performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);

                        Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            public void run() {
                                performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                            }
                        }, 200);
                    } else if (action.compareTo("go_home") == 0) {
                        res = performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                    } else if (action.compareTo("go_recent") == 0) {
                        res = performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                    } else if (action.compareTo("go_split") == 0) {
                        res = performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                    } else if (action.compareTo("go_qsettings") == 0) {
                        res = performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                    } else if (action.compareTo("go_open_notification") == 0) {
                        res = performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                    } else if (action.compareTo("go_close_notification") == 0) {
                        // 通知シェードを閉じる（結果は無視する）
                        int GLOBAL_ACTION_CLOSE_NOTIFICATIONS = 15;
                        performGlobalAction(GLOBAL_ACTION_CLOSE_NOTIFICATIONS);
                        res = true;
                    } else if (action.compareTo("go_screen_move") == 0) {
                        // startScreenMove needs API 30 (R) for takeScreenshot and WindowMetrics;
                        // on older releases this action does nothing and still counts as success.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            startScreenMove();
                        }
                        res = true;
                    } else if (action.compareTo("go_pointer_mode") == 0) {
                        showPointerMode(intent);
                        res = true;
                    } else if (action.compareTo("send_touch_up_event") == 0) {
                        // False for gesture types other than NONE and TOUCH_UP, and for a tap the
                        // system does not accept, which leads to the prompt below.
                        res = handleGesture(intent);
                    }

                    // A failed action opens the prompt unless the device is on API 33 or later and
                    // the service is still enabled. For example, go_split returning false on API
                    // 33 with the service enabled shows nothing, while the same failure on API 31
                    // opens the activity unless the preference suppresses it.
                    if (!res && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isServiceEnabled(getApplicationContext()))) {
                        if (!getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).
                                getBoolean("avoid_accessibility_check", false)) {
                            Intent intent1 = new Intent(this, AcceptanceAccessibilityActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent1);
                        }
                    }
                }
            }
        }


        // Runs on every path, right after the action is started; the delayed second back press and
        // the delayed screenshot are already posted and still run afterwards.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds "<package>/<full class name>" and matches it case-insensitively against each
     * colon-separated entry of ENABLED_ACCESSIBILITY_SERVICES. The list is read only when
     * ACCESSIBILITY_ENABLED is 1.
     */
    public boolean isServiceEnabled(Context context) {
        final String service = getPackageName() + "/" + KeyAccessibilityService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            // 設定が無い場合は無効とみなす
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        // A missing ACCESSIBILITY_ENABLED setting leaves this at 0, so the method returns false
        // without reading the service list.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String componentName = splitter.next();
                    if (componentName.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads "gesture_type" as a GestureType ordinal, defaulting to NONE. NONE is a no-op that
     * counts as success and TOUCH_UP dispatches a tap; any other value, or a null intent, returns
     * false.
     */
    private boolean handleGesture(Intent intent) {
        if (intent != null) {
            int gestuteTypeValue = intent.getIntExtra("gesture_type", GestureType.NONE.ordinal());
            if (gestuteTypeValue == GestureType.NONE.ordinal()) {
                return true;
            } else if (gestuteTypeValue == GestureType.TOUCH_UP.ordinal()) {
                return dispatchTap(intent);
            }
        }

        return false;
    }

    /**
     * Records the real display size and discards any pointer views already shown. It then adds a
     * full-screen PointerView for drawing and, above it, a wrap-content PointerOverlayView at the
     * top-left corner. The overlay gets the draw view, its own layout params and the "hand_type"
     * extra (default 0).
     */
    private void showPointerMode(Intent intent) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        if (pointerOverlay != null) {
            wm.removeView(pointerOverlay);
            pointerOverlay = null;
        }

        if (pointerDrawView != null) {
            wm.removeView(pointerDrawView);
            pointerDrawView = null;
        }

        int hand_type = intent.getIntExtra("hand_type", 0);
        // FLAG_NOT_TOUCHABLE lets every touch pass through this full-screen drawing layer to the
        // windows beneath.
        pointerDrawView = new PointerView(getApplicationContext());
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        wm.addView(pointerDrawView, wlp);

        if (pointerOverlay != null) {
            wm.removeView(pointerOverlay);
            pointerOverlay = null;
        }

        pointerOverlay = new PointerOverlayView(getApplicationContext(), wm, hand_type);
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the overlay's bounds reach other
        // windows, while WATCH_OUTSIDE_TOUCH still reports them to the overlay.
        wlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        wlp.gravity = Gravity.TOP | Gravity.LEFT;

        // Added after the draw view so it is stacked above it; setLayoutParamValue receives the
        // same params instance that was passed to addView.
        wm.addView(pointerOverlay, wlp);
        pointerOverlay.setPointerDrawView(pointerDrawView);
        pointerOverlay.setLayoutParamValue(wlp);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpi = dm.densityDpi;

        // Removes both pointer views together, so closing the overlay never leaves the drawing
        // layer behind.
        pointerOverlay.setOnViewCloseRequest(new PointerOverlayView.CloseRequestListener() {
            @Override
            public void onCloseRequest() {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                if (pointerOverlay != null) {
                    wm.removeView(pointerOverlay);
                    pointerOverlay = null;
                }

                if (pointerDrawView != null) {
                    wm.removeView(pointerDrawView);
                    pointerDrawView = null;
                }
            }
        });
    }

    // 指定座標へのタップをジェスチャーとして送る
    boolean dispatchTap(Intent intent) {
        // Builds a one-point Path at the "mod_x"/"mod_y" extras (default 0,0) and dispatches it as
        // a single stroke starting at 0 ms and lasting 1 ms, which is a tap. Gesture dispatch
        // exists only from API 24 (N); below that, res stays false. The returned value tells
        // whether the gesture was accepted for dispatch, not whether it completed, and both
        // callbacks only call super.
        boolean res = false;

        float mod_x = intent.getFloatExtra("mod_x", 0);
        float mod_y = intent.getFloatExtra("mod_y", 0);

        Path path = new Path();
        path.moveTo(mod_x, mod_y);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
            gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0, 1));

            GestureDescription gesture = gestureBuilder.build();

            res = dispatchGesture(gesture, new GestureResultCallback() {
                @Override
                public void onCancelled(GestureDescription gestureDescription) {
                    super.onCancelled(gestureDescription);
                }

                @Override
                public void onCompleted(GestureDescription gestureDescription) {
                    super.onCompleted(gestureDescription);
                }
            }, null);
        }

        return res;
    }

    /**
     * Vibrates for 50 ms, records the current window bounds and replaces any existing
     * ScreenMoveView with a fresh full-screen one. About 100 ms later it captures the default
     * display and hands the bitmap to the view with a background colour and an offset of 100,100.
     * VibratorManager exists only from API 31 (S); earlier releases use VIBRATOR_SERVICE.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void startScreenMove() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            Vibrator vib = vibratorManager.getDefaultVibrator();
            vib.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        WindowInsets insets = metrics.getWindowInsets();
        Insets insets2 = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        screenWidth = metrics.getBounds().width();
        screenHeight = metrics.getBounds().height();

        int top = insets2.top;

        if (screenshotView != null) {
            wm.removeView(screenshotView);
            screenshotView = null;
        }

        screenshotView = new ScreenMoveView(getApplicationContext(), 0 , 0);
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        wm.addView(screenshotView, wlp);

        screenshotView.setOnViewCloseRequest(new ScreenMoveView.CloseRequestListener() {
            @Override
            public void onCloseRequested() {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                if (screenshotView != null) {
                    wm.removeView(screenshotView);
                    screenshotView = null;
                }
            }
        });

        // 少し待ってからスクリーンショットを撮る
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Callbacks run on the main executor, so the view is updated on the main thread.
                // screenshotView is checked again because a close request or a screen-off may have
                // removed it during the delay or the capture.
                takeScreenshot(
                        Display.DEFAULT_DISPLAY,
                        getMainExecutor(),
                        new TakeScreenshotCallback() {
                            @Override
                            public void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
                                HardwareBuffer buffer = screenshot.getHardwareBuffer();
                                Bitmap bmp = Bitmap.wrapHardwareBuffer(buffer, screenshot.getColorSpace());
                                buffer.close();

                                if (bmp != null && screenshotView != null) {
                                    screenshotView.setBGColor(0xCC2F4F4F);
                                    screenshotView.setOffset(100, 100);
                                    screenshotView.setBitmap(bmp);
                                }
                            }

                            // A failed capture leaves the overlay on screen without a bitmap.
                            @Override
                            public void onFailure(int errorCode) {

                            }
                        });
            }
        }, 100);
    }

    /**
     * Senders pass these by ordinal in "gesture_type", so reordering the constants changes what
     * existing values mean; handleGesture acts only on NONE and TOUCH_UP.
     */
    public enum GestureType {
        NONE,
        TOUCH_UP,
        SWIPE_LEFT,
        SWIPE_RIGHT,
        SWIPE_UP,
        SWIPE_DOWN,
        PINCH_OUT,
        PINCH_IN,
    }

}
