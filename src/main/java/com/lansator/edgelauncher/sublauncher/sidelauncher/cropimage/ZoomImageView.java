package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted to the view, then zoomed (1 to MAX_SCALE times) and panned
 * through its matrix by animateZoom, panBy and settle. Subclasses follow
 * each change through the onPan and onZoom hooks.
 */
public class ZoomImageView extends ImageView {
    static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /** The zoom on top of the fitted image: 1 shows the whole image. */
    public float getScale() {
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void apply() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(userMatrix);
        setImageMatrix(displayMatrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable d = getDrawable();
        int width = right - left;
        int height = bottom - top;
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && width > 0 && height > 0) {
            float scale = Math.min((float) width / d.getIntrinsicWidth(), (float) height / d.getIntrinsicHeight());
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((width - d.getIntrinsicWidth() * scale) / 2, (height - d.getIntrinsicHeight() * scale) / 2);
            apply();
        }
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        onZoom(Math.max(1f, Math.min(MAX_SCALE, scale)), focusX, focusY);
    }

    /** Zooms to the scale about the focus, in view coordinates, over ms milliseconds. */
    public void animateZoom(float scale, final float centerX, final float centerY, int ms) {
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale);
        animator.setDuration(ms);
        animator.addUpdateListener(a -> zoomTo((Float) a.getAnimatedValue(), centerX, centerY));
        animator.start();
    }

    public void panBy(int dx, int dy) {
        onPan(dx, dy);
    }

    /**
     * Pans so that the image leaves no gap on the given axes: an image smaller than the view is
     * centred, a larger one keeps its edges outside the view.
     */
    public void settle(boolean horizontal, boolean vertical) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        displayMatrix.mapRect(r);
        float dx = horizontal ? gap(r.left, r.right, getWidth()) : 0;
        float dy = vertical ? gap(r.top, r.bottom, getHeight()) : 0;
        if (dx != 0 || dy != 0) {
            onPan(dx, dy);
        }
    }

    private static float gap(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    protected void onPan(float dx, float dy) {
        userMatrix.postTranslate(dx, dy);
        apply();
    }

    /** Sets the zoom to scale, keeping the focus point where it is. */
    protected void onZoom(float scale, float focusX, float focusY) {
        float factor = scale / getScale();
        userMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }
}
