package app.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

/**
 * The touch pad of pointer mode, a small window at the bottom corner of the hand that holds the
 * phone (hand type 0 right, 1 left). Dragging on the pad moves the pointer of a PointerView, and a
 * tap taps the screen at the pointer through KeyAccessibilityService, as ScreenMoveView does.
 * Its close button asks to close through the listener.
 */
public class PointerOverlayView extends LinearLayout {
    /** How far the pointer moves for each pixel that the finger moves on the pad. */
    static final float SPEED = 2.5f;

    public interface CloseRequestListener {
        void onCloseRequest();
    }

    private final WindowManager windowManager;
    private final int handType;
    private final Point screen = new Point();
    private final int touchSlop;
    private PointerView pointerView;
    private CloseRequestListener closeListener;
    private float lastX;
    private float lastY;
    private boolean dragged;

    public PointerOverlayView(Context context, WindowManager windowManager, int handType) {
        super(context);
        this.windowManager = windowManager;
        this.handType = handType;
        windowManager.getDefaultDisplay().getRealSize(screen);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        int side = (int) (160 * context.getResources().getDisplayMetrics().density);

        View pad = new View(context);
        pad.setBackgroundColor(0x99263238);
        pad.setOnTouchListener((v, event) -> onPadTouch(event));
        addView(pad, new LayoutParams(side, side));

        Button close = new Button(context);
        close.setText(R.string.pointer_mode_close);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0xCC37474F);
        close.setOnClickListener(v -> {
            if (closeListener != null) {
                closeListener.onCloseRequest();
            }
        });
        addView(close, new LayoutParams(side, LayoutParams.WRAP_CONTENT));
    }

    /** The pointer starts in the middle of the screen. */
    public void setPointerDrawView(PointerView view) {
        pointerView = view;
        pointerView.setPointer(screen.x / 2f, screen.y / 2f);
    }

    /** Moves this window to the bottom corner on the side of the hand. */
    public void setLayoutParamValue(WindowManager.LayoutParams params) {
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = handType == 1 ? 0 : Math.max(0, screen.x - getMeasuredWidth());
        params.y = Math.max(0, screen.y - getMeasuredHeight());
        windowManager.updateViewLayout(this, params);
    }

    public void setOnViewCloseRequest(CloseRequestListener listener) {
        closeListener = listener;
    }

    private boolean onPadTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                if (!dragged && Math.hypot(dx, dy) < touchSlop) {
                    break;
                }
                dragged = true;
                lastX = event.getRawX();
                lastY = event.getRawY();
                if (pointerView != null) {
                    pointerView.setPointer(
                            Math.max(0, Math.min(screen.x - 1, pointerView.getPointerX() + dx * SPEED)),
                            Math.max(0, Math.min(screen.y - 1, pointerView.getPointerY() + dy * SPEED)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged && pointerView != null) {
                    tapAtPointer();
                }
                break;
        }
        return true;
    }

    private void tapAtPointer() {
        Intent i = new Intent(getContext(), KeyAccessibilityService.class);
        i.setAction("send_touch_up_event");
        i.putExtra("gesture_type", KeyAccessibilityService.GestureType.TOUCH_UP.ordinal());
        i.putExtra("mod_x", pointerView.getPointerX());
        i.putExtra("mod_y", pointerView.getPointerY());
        getContext().startService(i);
    }
}
