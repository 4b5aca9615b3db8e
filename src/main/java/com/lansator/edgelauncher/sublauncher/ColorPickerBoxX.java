/*
 * Draws the saturation-and-value square of an HSV colour picker for the current hue. A horizontal
 * gradient from white to the hue is multiplied by a vertical gradient from white to black. setHue
 * changes only the hue and redraws, and saturation and value stay at 1, so rgb is always the pure
 * hue.
 */
package com.lansator.edgelauncher.sublauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerBoxX extends View {
    Paint paint;
    Shader shader;
    
    final float[] hsv = {1.0f, 1.0f, 1.0f};

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical shader is built only once, from the height measured at the first draw.
        if(paint == null) {
            paint = new Paint();
            shader = new LinearGradient(0, 0, 0, getMeasuredHeight(),
                    0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        }
        int rgb = Color.HSVToColor(hsv);
        Shader s = new LinearGradient(0, 0, getMeasuredWidth(), 0,
                0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);
        // MULTIPLY makes the top-left corner white, the top-right corner the pure hue, and the
        // whole bottom edge black.
        Shader shaders = new ComposeShader(shader, s, PorterDuff.Mode.MULTIPLY);
        paint.setShader(shaders);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }

    public ColorPickerBoxX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
