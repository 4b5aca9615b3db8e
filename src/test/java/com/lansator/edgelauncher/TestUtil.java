/*
 * Shared Robolectric helpers: a bounded wait that keeps running the main looper, a tap routed
 * through a view's window root, a depth-first view search, and a fake install of a launchable app
 * with a solid-colour icon. The helpers report trouble by failing the calling test through JUnit
 * rather than by returning errors.
 */
package com.lansator.edgelauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Helpers for the Robolectric tests. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper until the condition holds, as BackgroundTask finishes on a thread. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle then a 10 ms sleep, about five seconds of sleeping in all,
        // before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idles before the first check, so results posted by a finished thread are delivered
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    /** A finger tap in the middle of the view, dispatched through its window's root view. */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // A view with zero width has not been laid out, so it has no centre to tap; the test fails
        // here instead.
        if (view.getWidth() == 0) {
            fail("not laid out");
        }
        int[] at = new int[2];
        // Window coordinates plus half the size give the centre; e.g. a 100 by 40 view at (20,
        // 300) is tapped at (70, 320).
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching at the root lets the window's own touch routing find the target, as a real
        // finger would, instead of calling the view directly.
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point: a short press with no movement.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type in the tree under the view, itself included; null if none. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search: the view itself is tested before its children, and children in index
        // order, so the first match in that order is returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Installs an app with one launcher activity and an icon of one colour. */
    public static void installLauncherApp(String packageName, String label, int iconColor) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = appInfo;
        info.activities = new ActivityInfo[]{activity};
        // The ShadowPackageManager of the application, used for every registration below.
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = activity;
        resolve.nonLocalizedLabel = label;
        // Registers the activity for the general launcher query that lists launchable apps.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
        // As getLaunchIntentForPackage asks.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolve);
        // A 48 by 48 bitmap filled with the one colour, so a test can recognise the icon by any
        // single pixel.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(iconColor);
        pm.setApplicationIcon(packageName, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
        // Also registers the component itself so it resolves by name.
        pm.addActivityIfNotPresent(new ComponentName(packageName, activity.name));
    }
}
