/*
 * Tests the accessibility service by sending it start commands with action strings and reading
 * what the Robolectric shadow recorded: global actions, dispatched gestures and overlay windows.
 * Actions reach the system once enable() has written this service into the secure settings;
 * without that, the service opens an activity that asks for it. A tap on an overlay comes back to
 * the service as a second start with action send_touch_up_event. The test forwards that start
 * itself before reading the last gesture.
 */
package com.lansator.edgelauncher.sublauncher.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.db.PointerOverlayView;
import app.db.PointerView;
import app.db.ScreenMoveView;

import com.lansator.edgelauncher.AcceptanceAccessibilityActivity;
import com.lansator.edgelauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyAccessibilityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so each test gets a freshly created
     * service and shadow.
     */
    private final ServiceController<KeyAccessibilityService> controller =
            Robolectric.buildService(KeyAccessibilityService.class).create();
    private final KeyAccessibilityService service = controller.get();
    private final ShadowAccessibilityService shadow = (ShadowAccessibilityService) shadowOf(service);

    private void enable() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The entry uses the package/class form of that settings list.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + KeyAccessibilityService.class.getCanonicalName());
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 on every call.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void send(String action) {
        send(new Intent(app, KeyAccessibilityService.class).setAction(action));
    }

    private List<View> windows() {
        // The views added through the service's window manager, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void tap(View view, float x, float y) {
        // Unlike TestUtil.tap, this dispatches straight to the view, so x and y are in the view's
        // own coordinates.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Hands the service the start that the app made, as the system would. */
    private void deliverNextServiceStart() {
        // Robolectric records started services instead of running them; the recorded intent must
        // carry the touch-up action before it is forwarded.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("send_touch_up_event", started.getAction());
        send(started);
    }

    private RectF lastGestureStart() {
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadow.getGesturesDispatched();
        RectF bounds = new RectF();
        // Uses the first stroke of the latest gesture; the left and top of its path bounds are
        // compared with the expected tap point.
        gestures.get(gestures.size() - 1).description().getStroke(0).getPath().computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void eachGlobalActionReachesTheSystem() {
        enable();
        for (String action : new String[]{"go_back", "go_home", "go_recent", "go_split", "go_qsettings",
                "go_open_notification", "go_close_notification", "go_back2"}) {
            send(action);
        }
        // Advances the looper 200 ms so work the service posts runs before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Nine entries for eight actions: one action is expected to perform two global actions,
        // and one entry is written as the raw value 15.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
                15, AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_BACK),
                shadow.getGlobalActionsPerformed());
    }

    @Test
    public void screenMoveTapClosesTheOverlayAndTapsTheUnshiftedPoint() {
        enable();
        // Robolectric's screenshot buffer can't be wrapped in a Bitmap, so the shot fails here and
        // the test shifts the overlay as a shown screenshot would be.
        shadow.setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        send("go_screen_move");
        // 150 ms gives the service time to add the overlay after the failed shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        ScreenMoveView overlay = (ScreenMoveView) windows().get(0);
        // The expected point below is computed from the overlay's padding after this offset is
        // set.
        overlay.setOffset(100, 60);
        View image = overlay.findViewById(R.id.ScreenImage);
        tap(image, 300, 400);
        // The overlay is already gone right after the tap, before any gesture is recorded.
        assertTrue(windows().isEmpty());
        // Runs the looper 400 ms so the service's own start with the touch-up action is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        deliverNextServiceStart();
        RectF start = lastGestureStart();
        // The shown screenshot is shifted by the overlay's offset; the tap goes to where it really is.
        assertEquals(300 - overlay.getPaddingLeft(), start.left, 0.5f);
        assertEquals(400 - overlay.getPaddingTop(), start.top, 0.5f);
    }

    @Test
    public void pointerModeTapsAtThePointerAndCloses() {
        enable();
        send(new Intent(app, KeyAccessibilityService.class).setAction("go_pointer_mode").putExtra("hand_type", 0));
        List<View> windows = windows();
        // Pointer mode adds two windows: the pointer at index 0, then the touch pad.
        assertEquals(2, windows.size());
        PointerView pointer = (PointerView) windows.get(0);
        PointerOverlayView pad = (PointerOverlayView) windows.get(1);
        // With hand type 0 the pad sits at a positive x, away from the left edge.
        assertTrue(((WindowManager.LayoutParams) pad.getLayoutParams()).x > 0);

        View touchPad = pad.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A drag from (10, 10) to (50, 30) on the pad moves the pointer; its new position is read
        // before the tap.
        touchPad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touchPad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 30, 0));
        touchPad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 30, 0));
        float px = pointer.getPointerX();
        float py = pointer.getPointerY();
        // The tap lands at (20, 20) on the pad, but the gesture must start at the pointer's
        // position, not there.
        tap(touchPad, 20, 20);
        deliverNextServiceStart();
        RectF start = lastGestureStart();
        assertEquals(px, start.left, 0.5f);
        assertEquals(py, start.top, 0.5f);

        ((ViewGroup) pad).getChildAt(1).performClick();
        assertTrue(windows().isEmpty());

        // The other hand puts the pad on the left.
        send(new Intent(app, KeyAccessibilityService.class).setAction("go_pointer_mode").putExtra("hand_type", 1));
        assertEquals(0, ((WindowManager.LayoutParams) windows().get(1).getLayoutParams()).x);
    }

    @Test
    public void whileDisabledAnActionAsksForTheServiceAndAcceptOpensItsSettings() {
        // No enable() here, so accessibility counts as off for the service.
        send("go_home");
        assertTrue(shadow.getGlobalActionsPerformed().isEmpty());
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(AcceptanceAccessibilityActivity.class.getName(), asked.getComponent().getClassName());

        AcceptanceAccessibilityActivity activity = Robolectric.buildActivity(AcceptanceAccessibilityActivity.class, asked).setup().get();
        // Accepting opens the system accessibility settings and closes the prompt.
        activity.findViewById(R.id.LayoutAccept).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
