/*
 * Holds the colour as HSV floats plus a separate alpha, which the controls edit in place: the
 * square sets saturation and value, the hue bar sets hue and recolours the square, and the
 * optional alpha bar sets alpha. After each touch update() repaints the swatch from getColor(),
 * and the buttons of the dialog built in show() report that colour or the default.
 */
package com.lansator.edgelauncher.sublauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lansator.edgelauncher.R;

/**
 * Colour picker: ColorPickerBoxX as the saturation/value square, a hue bar, an alpha bar when
 * asked for, and a swatch of the colour. OK hands the colour to the listener, Default hands it the
 * default colour, Cancel and Back end without one.
 */
public class ColorPickerDialog {

    public interface ColorPickerListener {
        void onOk(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    private final Context context;
    private final int defaultColor;
    private final String title;
    private final boolean alphaEnabled;
    private final ColorPickerListener listener;
    private final float[] hsv = new float[3];
    /**
     * 0 to 255; only the alpha bar changes it after construction, so without that bar it keeps the
     * constructor's value.
     */
    private int alpha;
    private ColorPickerBoxX box;
    private View swatch;
    private Dialog dialog;

    public ColorPickerDialog(Context context, int color, int defaultColor, String title, boolean alpha,
                             ColorPickerListener listener) {
        this.context = context;
        this.defaultColor = defaultColor;
        this.title = title;
        this.alphaEnabled = alpha;
        this.listener = listener;
        // No colour yet (0) starts opaque, so that a picked hue shows.
        this.alpha = alpha && color != 0 ? Color.alpha(color) : 0xFF;
        // Fills hue (0 to 360) and saturation and value (0 to 1); the alpha of color is dropped
        // here and kept only in the alpha field.
        Color.colorToHSV(color, hsv);
    }

    /** The colour now chosen, as ARGB. */
    int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        int unit = (int) (context.getResources().getDisplayMetrics().density * 24);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(unit / 2, unit / 2, unit / 2, unit / 2);

        box = new ColorPickerBoxX(context, null);
        box.setHue(hsv[0]);
        box.setOnTouchListener((v, e) -> {
            // A touch at x = 150 on a 300-pixel-wide square gives saturation 0.5; y is inverted so
            // the top edge is full value and the bottom black.
            hsv[1] = fraction(e.getX(), v.getWidth());
            hsv[2] = 1f - fraction(e.getY(), v.getHeight());
            update();
            return true;
        });
        layout.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 8));

        // Seven stops at 0, 60, up to 360 degrees, the last equal to the first, so the gradient
        // runs once round the hue circle.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        layout.addView(new GradientBar(context, hues, f -> {
            // The fraction maps straight to degrees: a touch a quarter along the bar gives 90.
            hsv[0] = f * 360f;
            box.setHue(hsv[0]);
        }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));

        if (alphaEnabled) {
            layout.addView(new GradientBar(context, new int[]{Color.TRANSPARENT, Color.BLACK},
                    f -> alpha = Math.round(f * 255)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));
        }

        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));
        update();

        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onOk(this, getColor()))
                .setNeutralButton(R.string.default_color, (d, which) -> listener.onOk(this, defaultColor))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this))
                .show();
    }

    private void update() {
        swatch.setBackgroundColor(getColor());
    }

    private static float fraction(float position, int length) {
        // Clamping keeps a finger dragged past the view on its edge, and a view not yet measured
        // gives 0 instead of dividing by zero.
        return length <= 0 ? 0f : Math.max(0f, Math.min(1f, position / length));
    }

    private interface OnFractionListener {
        void onFraction(float fraction);
    }

    /** A horizontal gradient that reports where along it the user touches, 0 to 1. */
    private class GradientBar extends View {
        private final int[] colors;
        private final OnFractionListener onFraction;
        private final Paint paint = new Paint();

        GradientBar(Context context, int[] colors, OnFractionListener onFraction) {
            super(context);
            this.colors = colors;
            this.onFraction = onFraction;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The shader is rebuilt on each draw so it follows the current width; null positions
            // spread the colours evenly.
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every touch action reports a fraction, down and up included, so a tap picks a value
            // as well as a drag.
            onFraction.onFraction(fraction(event.getX(), getWidth()));
            update();
            return true;
        }
    }
}
