package app.db;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.sublauncher.sidelauncher.MenuDialogActivity;

/**
 * The view of the tile launcher that shows and works the tile grid of a TilePager, which lays
 * out, draws and moves the tiles. Touches come in screen coordinates, from this window or handed
 * on from the edge bar while the swipe that opened the launcher goes on.
 * <ul>
 * <li>Normal: releasing on a tile launches it, releasing outside the grid closes; a gesture begun
 * here flicks sideways to page and down or up to run the tile gestures (slots 2001 and 2002);
 * a long press opens the menu.</li>
 * <li>Menu (openMenu): tapping a slot opens its menu, MenuDialogActivity; a long press picks a
 * tile up to drag it to another cell, and the order is saved.</li>
 * <li>Edit (setTileEditMode): dragging moves the panel; a tap ends the mode.</li>
 * </ul>
 * Settings read here: tile_timeout and tile_timeout_duration close an idle launcher,
 * edgelauncher_tile_vertical_flick_sensitivity is the flick distance, and
 * edgelauncher_page_fix_on_edit_mode keeps a dragged tile from turning the page.
 */
public class ItemLauncherView extends View {

    public interface OnFinishListener {
        void onLaunch(Intent intent, boolean timedOut, int kind, int position, int needConfirmation, int needRelaunchTile);

        void onRefreshRequested();
    }

    public interface OnPositionChangeListener {
        void onPositionChanged(int x, int y);
    }


    private final TilePager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private final int flickDistance;
    private final boolean pageFixOnEditMode;
    private final long timeoutMs;
    private OnFinishListener finishListener;
    private OnPositionChangeListener positionListener;
    private Display display;
    private boolean redraw = true;
    private boolean menuMode;
    private boolean editMode;
    private boolean closed;

    private boolean gestureStartedHere;
    private boolean moved;
    private boolean longPressed;
    private float downX = Float.NaN;
    private float downY, lastX, lastY;
    private int dragSource = -1;

    private final Runnable longPress = this::onLongPress;

    private final Runnable timeout = () -> launchAndClose(null, true, 0, true, -1, -1, 0, 0);

    public ItemLauncherView(Context context, TilePager pager) {
        super(context);
        this.pager = pager;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        flickDistance = pref.getInt("edgelauncher_tile_vertical_flick_sensitivity", 150);
        pageFixOnEditMode = pref.getBoolean("edgelauncher_page_fix_on_edit_mode", false);
        // As the tile settings show it: (100 + 4 * value) / 100 seconds.
        timeoutMs = pref.getBoolean("tile_timeout", false)
                ? (100 + 4L * pref.getInt("tile_timeout_duration", 120)) * 10 : -1;
        restartTimeout();
    }

    /** Opens the menu, or in the menu picks the touched tile up to drag it. */
    private void onLongPress() {
        longPressed = true;
        if (!menuMode) {
            openMenu();
        } else if (pager.getSelectedCell() >= 0) {
            dragSource = pager.toAbsoluteIndex(pager.getSelectedCell());
            pager.setDragMode(true);
        }
        setRedrawFlag(true);
    }

    public void setOnFinishListenter(OnFinishListener listener) {
        finishListener = listener;
    }

    public void setOnPositionChangeListenter(OnPositionChangeListener listener) {
        positionListener = listener;
    }

    public void setDisplayInfo(Display display) {
        this.display = display;
    }

    public void setRedrawFlag(boolean redraw) {
        this.redraw = redraw;
        if (redraw) {
            invalidate();
        }
    }

    public ItemLauncherView getItemView() {
        return this;
    }

    /** Slides the grid in, forward (from the left) or back. */
    public void startOpenAnimation(boolean slideForward) {
        pager.setSlideForward(slideForward);
        setRedrawFlag(true);
    }

    public void openMenu() {
        menuMode = true;
        pager.setMenuVisible(true);
        setRedrawFlag(true);
    }

    public void setTileEditMode(boolean editMode) {
        this.editMode = editMode;
        pager.setEditMode(editMode);
        setRedrawFlag(true);
    }

    public void detachItemView() {
        handler.removeCallbacks(longPress);
        handler.removeCallbacks(timeout);
        finishListener = null;
        positionListener = null;
    }

    private void restartTimeout() {
        handler.removeCallbacks(timeout);
        if (timeoutMs > 0 && !closed) {
            handler.postDelayed(timeout, timeoutMs);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (display == null) {
            return;
        }
        pager.draw(canvas, dragSource >= 0);
        if (pager.hasMoreFrames() || redraw) {
            redraw = false;
            postInvalidateOnAnimation();
        }
    }

    /**
     * Launches the intent (none just closes) through the finish listener, once. kind is the
     * slot's index, position the item type (-999 a plain close), then its confirmation and
     * relaunch flags; cell is the tile shown selected meanwhile. A page jump keeps the launcher
     * open on its new page.
     */
    public void launchAndClose(Intent intent, boolean timedOut, int kind, boolean close, int cell,
                               int position, int needConfirmation, int needRelaunchTile) {
        if (closed) {
            return;
        }
        closed = close && (intent == null || !"jump_tile".equals(intent.getAction()));
        handler.removeCallbacks(longPress);
        handler.removeCallbacks(timeout);
        pager.setSelectedCell(closed ? cell : -1);
        if (finishListener != null) {
            finishListener.onLaunch(intent, timedOut, kind, position, needConfirmation, needRelaunchTile);
        }
        restartTimeout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closed || display == null) {
            return false;
        }
        float x = event.getRawX();
        float y = event.getRawY();
        restartTimeout();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureStartedHere = true;
                begin(x, y);
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(downX)) {
                    begin(x, y);
                }
                onMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (Float.isNaN(downX)) {
                    begin(x, y);
                }
                onUp(x, y);
                downX = Float.NaN;
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                downX = Float.NaN;
                break;
        }
        setRedrawFlag(true);
        return true;
    }

    private void begin(float x, float y) {
        downX = lastX = x;
        downY = lastY = y;
        moved = false;
        longPressed = false;
        if (!editMode) {
            pager.setSelectedCell(pager.findCellAt(x, y));
        }
    }

    private void onMove(float x, float y) {
        if (Math.hypot(x - downX, y - downY) > touchSlop) {
            if (!moved && dragSource < 0) {
                handler.removeCallbacks(longPress);
            }
            moved = true;
        }
        if (editMode) {
            if (positionListener != null) {
                // The margin is kept from the right edge, so moving right makes it smaller.
                positionListener.onPositionChanged((int) (lastX - x), pager.getCenterY() + (int) (y - lastY));
            }
        } else if (dragSource >= 0) {
            int cell = pager.findCellAt(x, y);
            if (cell < 0 && !pageFixOnEditMode && !pager.isTouchInsideGrid() && !pager.isPageAnimating()) {
                if (pager.isTouchRightOfCenter()) {
                    pager.nextPage();
                } else {
                    pager.previousPage();
                }
            }
        } else if (!gestureStartedHere || menuMode) {
            pager.setSelectedCell(pager.findCellAt(x, y));
        }
        lastX = x;
        lastY = y;
    }

    private void onUp(float x, float y) {
        float dx = x - downX;
        float dy = y - downY;
        boolean ownGesture = gestureStartedHere;
        gestureStartedHere = false;
        if (editMode) {
            if (!moved) {
                setTileEditMode(false);
            } else if (finishListener != null) {
                finishListener.onRefreshRequested();
            }
            return;
        }
        int cell = pager.findCellAt(x, y);
        if (dragSource >= 0) {
            if (cell >= 0) {
                pager.moveItem(dragSource, cell);
                pager.saveItemsToDatabase();
            }
            dragSource = -1;
            pager.setDragMode(false);
            pager.setSelectedCell(cell);
            return;
        }
        if (longPressed) {
            return;
        }
        if (ownGesture && !menuMode && Math.abs(dy) >= flickDistance && Math.abs(dy) > Math.abs(dx)) {
            runTileGesture(dy > 0 ? 0 : 1);
            return;
        }
        if (ownGesture && !menuMode && Math.abs(dx) >= flickDistance) {
            if (dx < 0) {
                pager.nextPage();
            } else {
                pager.previousPage();
            }
            pager.setSelectedCell(-1);
            return;
        }
        if (cell < 0) {
            if (!pager.isTouchInsideGrid()) {
                launchAndClose(null, false, 0, true, -1, -999, 0, 0);
            }
            return;
        }
        int index = pager.toAbsoluteIndex(cell);
        LauncherShortcut item = pager.getItemAt(cell);
        if (menuMode) {
            openSlotMenu(index, item);
        } else if (item != null && !item.isFixed() && item.getIntent() != null) {
            launchAndClose(item.getIntent(), false, index, true, cell, item.getType(), item.getUsage(), item.getIndex());
        }
    }

    /** Runs the tile flick stored in slot 2001 (down) or 2002 (up), as the bar runs its own. */
    private void runTileGesture(int which) {
        NotificationService.TileItem[] items = NotificationService.tileItems;
        NotificationService.TileItem item = items == null ? null : items[which];
        if (item != null && item.intent != null) {
            launchAndClose(item.intent, false, 2001 + which, true, -1, item.itemType, item.needConfirmation, 0);
        }
    }

    private void openSlotMenu(int index, LauncherShortcut item) {
        Intent intent = item == null ? null : item.getIntent();
        ComponentName component = intent == null ? null : intent.getComponent();
        String action = intent == null ? null : intent.getAction();
        Intent menu = new Intent(getContext(), MenuDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("index", index)
                .putExtra("packageName", component == null ? null : component.getPackageName())
                .putExtra("hasIntent", intent != null)
                .putExtra("bg_color", item == null ? 0 : item.getCount())
                .putExtra("item_type", item == null ? 0 : item.getType())
                .putExtra("needRelaunchTile", item == null ? 0 : item.getIndex())
                .putExtra("needConfirmation", item == null ? 0 : item.getUsage())
                .putExtra("cannot_confirm", "start_tile".equals(action) || "jump_tile".equals(action))
                .putExtra("current_page", pager.getCurrentPage())
                .putExtra("tile_count_size", pager.getTotalCellCount())
                .putExtra("is_registered", item != null && item.isLoaded() ? 1 : 0);
        getContext().startActivity(menu);
        launchAndClose(null, false, index, true, -1, -999, 0, 0);
    }
}
