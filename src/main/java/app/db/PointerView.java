/*
 * Keeps one pointer position and draws it as a filled disc with a white outline; setPointer stores
 * the coordinates and invalidates, so the next onDraw paints the pointer at its new spot.
 */
package app.db;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The full-screen, untouchable layer of pointer mode: it draws the pointer where the touch pad
 * (PointerOverlayView) puts it, in screen pixels.
 */
public class PointerView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    /**
     * -1 means no position yet, and onDraw draws nothing while either coordinate is negative, so
     * the pointer stays hidden until the first setPointer.
     */
    private float pointerX = -1;
    private float pointerY = -1;

    public PointerView(Context context) {
        super(context);
        radius = 12 * context.getResources().getDisplayMetrics().density;
        fill.setColor(0xCCFF5722);
        ring.setColor(Color.WHITE);
        ring.setStyle(Paint.Style.STROKE);
        // The outline is a quarter of the radius wide and, as a stroke, straddles the disc's edge.
        ring.setStrokeWidth(radius / 4);
    }

    public float getPointerX() {
        return pointerX;
    }

    public float getPointerY() {
        return pointerY;
    }

    public void setPointer(float x, float y) {
        pointerX = x;
        pointerY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointerX >= 0 && pointerY >= 0) {
            canvas.drawCircle(pointerX, pointerY, radius, fill);
            canvas.drawCircle(pointerX, pointerY, radius, ring);
        }
    }
}
