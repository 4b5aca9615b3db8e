package app.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lansator.edgelauncher.AppHost;
import com.lansator.edgelauncher.NotificationService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** The tile launcher as the service shows it, laid out on the screen, and a finger on it. */
public final class Tiles {
    public final TileLauncherView launcher;
    public final TilePager pager;
    private final AppHost host;

    private Tiles(AppHost host, TileLauncherView launcher) throws Exception {
        this.host = host;
        this.launcher = launcher;
        Field f = TileLauncherView.class.getDeclaredField("tileManager");
        f.setAccessible(true);
        pager = (TilePager) f.get(launcher);
        Point size = new Point();
        launcher.getDisplay().getRealSize(size);
        launcher.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.EXACTLY));
        launcher.layout(0, 0, size.x, size.y);
        launcher.draw(new Canvas(Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)));
    }

    /** Opens the tile launcher as a bar gesture does (mode 1 opens its menu) and draws it once. */
    public static Tiles open(AppHost host, int mode) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationService.sendOpenIntent(app, true, mode, -1, -1);
        host.settle();
        return shown(host);
    }

    /** The tile launcher that the service shows now. */
    public static Tiles shown(AppHost host) throws Exception {
        List<TileLauncherView> windows = AppHost.windows(TileLauncherView.class);
        assertEquals(1, windows.size());
        return new Tiles(host, windows.get(0));
    }

    /** A screen point inside the cell of the current page. */
    public Point cell(int cell) {
        for (int y = 0; y < 3000; y += 4) {
            for (int x = 0; x < 2000; x += 4) {
                if (pager.findCellAt(x, y) == cell) {
                    return new Point(x + 4, y + 4);
                }
            }
        }
        throw new AssertionError("no cell " + cell);
    }

    public void touch(int action, Point p) {
        long now = SystemClock.uptimeMillis();
        launcher.handleTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
    }

    public void tap(Point p) {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
        host.settle();
    }

    /** Closes a tile launcher that is shown, as Back does. */
    public static void closeShown(AppHost host) {
        for (TileLauncherView open : AppHost.windows(TileLauncherView.class)) {
            open.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        host.settle();
    }

    /** The tile launcher that the service opens now, after any shown one is closed. */
    public static Tiles reopen(AppHost host) throws Exception {
        closeShown(host);
        return open(host, 0);
    }

    /** Opens the launcher and taps a cell of its first page. */
    public static void run(AppHost host, int cell) throws Exception {
        Tiles tiles = open(host, 0);
        tiles.tap(tiles.cell(cell));
    }
}
