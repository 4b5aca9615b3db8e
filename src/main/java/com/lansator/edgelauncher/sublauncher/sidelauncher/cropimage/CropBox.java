package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle over the image. bounds is the crop in bitmap pixels, rect the same on screen
 * through matrix (the image's). A touch on an edge grows the box from it, inside moves it; the box
 * keeps the aspect ratio asked for and stays inside the image.
 */
public class CropBox {
    public enum DragMode { None, Move, Grow }

    static final int OUTSIDE = 1;
    static final int LEFT = 2;
    static final int RIGHT = 4;
    static final int TOP = 8;
    static final int BOTTOM = 16;
    static final int MOVE = 32;

    private static final float MIN_SIZE = 16;

    final View view;
    final RectF imageBounds;
    /** Width over height, or 0 for any shape. */
    final float aspect;
    final RectF bounds;
    final Rect rect = new Rect();
    final Matrix matrix = new Matrix();
    boolean zoomOnLayout;

    private DragMode dragMode = DragMode.None;
    private final float touchSlop;
    private final Paint shade = new Paint();
    private final Paint frame = new Paint();

    public CropBox(View view, RectF imageBounds, RectF bounds, float aspect) {
        this.view = view;
        this.imageBounds = imageBounds;
        this.bounds = new RectF(bounds);
        this.aspect = aspect;
        touchSlop = 20 * view.getResources().getDisplayMetrics().density;
        shade.setColor(0x88000000);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(3 * view.getResources().getDisplayMetrics().density);
    }

    /** Recomputes rect from bounds through the current matrix. */
    public void updateBounds() {
        RectF r = new RectF(bounds);
        matrix.mapRect(r);
        r.round(rect);
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(0, 0, view.getWidth(), rect.top, shade);
        canvas.drawRect(0, rect.bottom, view.getWidth(), view.getHeight(), shade);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, shade);
        canvas.drawRect(rect.right, rect.top, view.getWidth(), rect.bottom, shade);
        frame.setColor(dragMode == DragMode.None ? Color.WHITE : 0xFFFFC107);
        canvas.drawRect(rect, frame);
    }

    /** OUTSIDE, MOVE, or the edges (LEFT, RIGHT, TOP, BOTTOM) near the point. */
    public int hitTest(float x, float y) {
        boolean alongY = y >= rect.top - touchSlop && y < rect.bottom + touchSlop;
        boolean alongX = x >= rect.left - touchSlop && x < rect.right + touchSlop;
        int edges = 0;
        if (alongY && Math.abs(x - rect.left) < touchSlop) {
            edges |= LEFT;
        }
        if (alongY && Math.abs(x - rect.right) < touchSlop) {
            edges |= RIGHT;
        }
        if (alongX && Math.abs(y - rect.top) < touchSlop) {
            edges |= TOP;
        }
        if (alongX && Math.abs(y - rect.bottom) < touchSlop) {
            edges |= BOTTOM;
        }
        if (edges == 0 && rect.contains((int) x, (int) y)) {
            edges = MOVE;
        }
        return edges == 0 ? OUTSIDE : edges;
    }

    public void setDragMode(DragMode mode) {
        dragMode = mode;
        view.invalidate();
    }

    /** Moves (MOVE) or grows (edges) the box by a drag of (dx, dy) screen pixels. */
    public void moveHandle(int handle, float dx, float dy) {
        float[] v = new float[9];
        matrix.getValues(v);
        dx /= v[Matrix.MSCALE_X];
        dy /= v[Matrix.MSCALE_Y];
        if (handle == MOVE) {
            bounds.offset(dx, dy);
        } else {
            grow(handle, dx, dy);
        }
        keepInside();
        updateBounds();
        view.invalidate();
    }

    private void grow(int edges, float dx, float dy) {
        boolean horizontal = (edges & (LEFT | RIGHT)) != 0;
        boolean vertical = (edges & (TOP | BOTTOM)) != 0;
        float w = bounds.width() + ((edges & LEFT) != 0 ? -dx : (edges & RIGHT) != 0 ? dx : 0);
        float h = bounds.height() + ((edges & TOP) != 0 ? -dy : (edges & BOTTOM) != 0 ? dy : 0);
        w = Math.max(MIN_SIZE, w);
        h = Math.max(MIN_SIZE, h);
        if (aspect > 0) {
            if (horizontal && (!vertical || w / aspect >= h)) {
                h = w / aspect;
            } else {
                w = h * aspect;
            }
        }
        float fit = Math.min(1f, Math.min(imageBounds.width() / w, imageBounds.height() / h));
        w *= fit;
        h *= fit;
        // The edges opposite the dragged ones stay; an axis with no dragged edge grows about its centre.
        float left = (edges & LEFT) != 0 ? bounds.right - w : (edges & RIGHT) != 0 ? bounds.left : bounds.centerX() - w / 2;
        float top = (edges & TOP) != 0 ? bounds.bottom - h : (edges & BOTTOM) != 0 ? bounds.top : bounds.centerY() - h / 2;
        bounds.set(left, top, left + w, top + h);
    }

    private void keepInside() {
        bounds.offset(Math.max(0, imageBounds.left - bounds.left), Math.max(0, imageBounds.top - bounds.top));
        bounds.offset(Math.min(0, imageBounds.right - bounds.right), Math.min(0, imageBounds.bottom - bounds.bottom));
    }
}
