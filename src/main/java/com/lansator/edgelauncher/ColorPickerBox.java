/*
 * Draws a colour-picking square whose horizontal gradient runs from white to a fully saturated hue
 * and whose vertical gradient runs from white to black. The two gradients are multiplied, so the
 * top-right corner is the pure hue and the whole bottom edge is black. setHue changes the hue and
 * triggers a redraw, and a size change forces the cached paint and shader to be rebuilt on the
 * next draw.
 */
package com.lansator.edgelauncher;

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

/**
 * 横方向に白→指定色相、縦方向に→黒のグラデーションを描く色選択ボックス。
 */
public class ColorPickerBox extends View {
    /**
     * Saturation and value stay at 1, so HSVToColor always gives the brightest colour for the
     * current hue; only index 0, the hue in degrees, changes.
     */
    final float[] hsv = {1.0f,1.0f,1.0f};
    public ColorPickerBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    Paint paint;
    Shader shader;

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(paint == null) {
            paint = new Paint();
            // The vertical white-to-black shader is built from the measured height and is
            // rebuilt after the size changes.
            shader = new LinearGradient(0, 0, 0, this.getMeasuredHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        }
        // The horizontal gradient is rebuilt on every draw because the hue may have changed since
        // the last frame.
        int color = Color.HSVToColor(hsv);
        Shader lg = new LinearGradient(0,0,this.getMeasuredWidth(),  0, Color.WHITE, color, Shader.TileMode.CLAMP);
        // With MULTIPLY each channel is the product of the two gradients; for example, the middle
        // of the left edge is white times mid-grey, which gives mid-grey.
        Shader l2 = new ComposeShader(shader,lg, PorterDuff.Mode.MULTIPLY);
        paint.setShader(l2);
        canvas.drawRect(0,0,this.getMeasuredWidth(),  this.getMeasuredHeight(), paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing paint makes onDraw recreate the vertical shader for the new height.
        paint = null;
    }

    /**
     * Invalidating schedules onDraw, which reads hsv again, so the new hue appears on the next
     * frame.
     */
    void setHue(float hue){
        this.hsv[0] = hue;
        this.invalidate();
    }
}
