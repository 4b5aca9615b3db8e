/*
 * One Robolectric test that follows the app's start chain. It resolves the launcher activity and
 * builds it, then keeps building each activity of this package that the last one started until
 * none is left, and finally lets AppHost deliver the queued service starts. The view it reports is
 * the latest dialog if that is showing, otherwise the last activity's decor view. That same view
 * is both walked for texts and drawn to the PNG.
 */
package com.lansator.edgelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import standin.media.MediaStoreProvider;

/**
 * The app's start under Robolectric: it opens the manifest's MAIN/LAUNCHER activity as Android
 * does from the launcher icon, hands on the activity and service starts that the app makes, then
 * prints the screen's visible texts and saves a PNG of it to target/start.png. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The media provider is registered under the "media" authority before any activity starts,
        // so queries to that authority reach it during the start chain.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The host is created before the first activity so its constructor has already cleared
        // NotificationService's static launcher and cache.
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo main = app.getPackageManager().resolveActivity(launch, 0);
        // The resolved activity's name is set on the intent because the launch intent names only
        // the package.
        Activity screen = open(launch.setClassName(app, main.activityInfo.name));
        // Each started activity of this app replaces screen, so screen ends as the last one in the
        // chain.
        for (Intent next; (next = startedActivityOfThisApp(app)) != null; ) {
            screen = open(next);
        }
        host.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (root == screen.getWindow().getDecorView() ? "" : " with a dialog"));
        printTexts(root);
        // Width and height are clamped to at least 1 because createBitmap rejects a zero size,
        // which a root that was never laid out would report.
        Bitmap png = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the component name. The cast to Activity holds because both
        // callers pass activity intents.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent startedActivityOfThisApp(Application app) {
        // Drains Robolectric's started-activity queue until it finds one in this package. Starts
        // aimed elsewhere are printed and consumed, so the next call does not see them.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                return next;
            }
            System.out.println("Outside the app: " + next);
        }
        return null;
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree. An empty TextView
        // prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
