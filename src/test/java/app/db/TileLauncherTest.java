/*
 * Robolectric tests of the tile launcher window. Each test opens it through the service with
 * Tiles, drives it with made-up touch and key events, and then checks the pager's page, the
 * activity that started, the registered_app rows, or whether the window is still added. setUp
 * installs a fake Mail app, stores it in slot 0 and turns the service on, so every test starts
 * with Mail in the first cell. Mode 0 opens the plain launcher and mode 1 opens its menu, where a
 * long press starts a drag that is stored when it ends.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.lansator.edgelauncher.AppHost;
import com.lansator.edgelauncher.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TileLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Each open call replaces launcher, pager and tiles, so after a reopen they point to the new
     * window and not to the one that closed.
     */
    private TileLauncherView launcher;
    private TilePager pager;
    private Tiles tiles;

    @Before
    public void setUp() {
        TestUtil.installLauncherApp("com.example.mail", "Mail", Color.RED);
        // needConfirmation is 0 here, so the tap in the first test starts Mail directly.
        AppHost.putSlot(0, "Mail", AppHost.MAIL, 0);
        host.startService();
    }

    /**
     * Tiles.shown asserts that exactly one launcher window exists, so any earlier launcher must
     * already be closed, by Back, a launch or a timeout, before this is called again.
     */
    private void open(int mode) throws Exception {
        Tiles tiles = Tiles.open(host, mode);
        launcher = tiles.launcher;
        pager = tiles.pager;
        this.tiles = tiles;
    }

    /**
     * The lookup is on the current page, so after a page change the same index gives a point on
     * the other page.
     */
    private Point cell(int cell) {
        return tiles.cell(cell);
    }

    private void touch(int action, Point p) {
        tiles.touch(action, p);
    }

    private void tap(Point p) {
        tiles.tap(p);
    }

    @Test
    public void opensPagesLaunchesATileAndClosesOnBack() throws Exception {
        open(0);
        Point middle = cell(0);
        // A drag of 300 px to the left from cell 0 counts as a swipe and moves the pager to page
        // 1. The drag to the right below moves it back to page 0.
        touch(MotionEvent.ACTION_DOWN, middle);
        touch(MotionEvent.ACTION_UP, new Point(middle.x - 300, middle.y));
        assertEquals(1, pager.getCurrentPage());
        touch(MotionEvent.ACTION_DOWN, middle);
        touch(MotionEvent.ACTION_UP, new Point(middle.x + 300, middle.y));
        assertEquals(0, pager.getCurrentPage());

        // Tapping the tile both starts Mail and closes the launcher, so the window list is empty
        // straight after.
        tap(cell(0));
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(AppHost.windows(TileLauncherView.class).isEmpty());

        // The launcher is opened again because the tap closed it. Back alone then removes the
        // window once the host has settled.
        open(0);
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertTrue(AppHost.windows(TileLauncherView.class).isEmpty());
    }

    @Test
    public void inTheMenuADraggedTileKeepsItsNewPlaceAfterReopening() throws Exception {
        open(1);
        Point from = cell(0);
        Point to = cell(1);
        touch(MotionEvent.ACTION_DOWN, from);
        // Holding the finger down past the long-press timeout turns the touch into a tile drag.
        // The extra 50 ms keeps the timeout strictly passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
        // After Back closes the menu, the reopened plain launcher shows that the move was stored:
        // Mail is in cell 1 and cell 0 has no label.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();

        open(0);
        assertEquals("Mail", pager.getItemAt(1).getLabel());
        assertEquals(null, pager.getItemAt(0).getLabel());
    }

    @Test
    public void withEverySlotFilledATileDraggedOntoTheOtherPageTakesTheCell() throws Exception {
        open(1);
        // The cell count is read from a live pager. The window is then closed, so the extra slots
        // are written while no launcher is shown and the next open has every cell filled.
        int total = pager.getTotalCellCount();
        Tiles.closeShown(host);
        // Slot 0 already holds Mail, so filling 1 to total-1 leaves no empty slot. For example,
        // with 12 cells this adds 11 rows.
        for (int i = 1; i < total; i++) {
            AppHost.putSlot(i, "App " + i, AppHost.MAIL, 0);
        }
        open(1);
        Point from = cell(0);
        touch(MotionEvent.ACTION_DOWN, from);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Outside the grid the other page comes.
        touch(MotionEvent.ACTION_MOVE, new Point(0, from.y));
        // Once the other page shows, cell 5 is a cell on that page, so the stored index is the
        // absolute one that toAbsoluteIndex gives for 5 on page 1.
        touch(MotionEvent.ACTION_MOVE, cell(5));
        touch(MotionEvent.ACTION_UP, cell(5));
        assertEquals(1, pager.getCurrentPage());
        assertEquals("Mail", AppHost.slot(pager.toAbsoluteIndex(5)).getAsString("app_name"));
    }

    @Test
    public void aDownFlickRunsSlot2001AndAnIdleLauncherCloses() throws Exception {
        // The assertions below show that slot 2001 is the slot a downward flick runs. The refresh
        // action is sent after the insert and before the launcher opens.
        AppHost.putSlot(2001, "Mail", AppHost.MAIL, 0);
        host.send("refresh_bar_tile_cache");
        open(0);
        Point start = cell(0);
        touch(MotionEvent.ACTION_DOWN, start);
        // A 400 px downward move between down and up is the flick.
        touch(MotionEvent.ACTION_UP, new Point(start.x, start.y + 400));
        host.settle();
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(AppHost.windows(TileLauncherView.class).isEmpty());

        // tile_timeout_duration 0 is one second.
        app.getSharedPreferences("pref_file_launcher", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("tile_timeout", true).putInt("tile_timeout_duration", 0).commit();
        // With the timeout on and no touch, one second of looper time lets the launcher close
        // itself. settle runs that and any service starts before the window list is checked.
        open(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.settle();
        assertTrue(AppHost.windows(TileLauncherView.class).isEmpty());
    }
}
