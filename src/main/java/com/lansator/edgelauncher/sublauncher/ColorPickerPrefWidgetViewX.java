/*
 * Draws a black square outline 24 dp wide as the colour preference's widget. The constructor turns
 * the size and the 1 dp stroke into whole pixels using the display density.
 */
package com.lansator.edgelauncher.sublauncher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * ColorPickerPreferenceのウィジェットに表示するビューを実装するクラス。
 */
public class ColorPickerPrefWidgetViewX extends View {

    /** 描画に使うPaint */
    Paint paint;
    /** ウィジェットのサイズ */
    float size;
    /** 枠線の太さ */
    float strokeWidth;

    /**
     * コンストラクタ。PaintやらFloatやらを設定する。
     */
    public ColorPickerPrefWidgetViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources r = context.getResources();
        final float density = r.getDisplayMetrics().density;
        //24dp + 0.5 の少数点以下を切り捨てた値にする。
        size = (float)Math.floor(24 * density + 0.5f);
        // At density 2.75, size is floor(66.5) = 66 px and the stroke is floor(3.25) = 3 px.
        strokeWidth = (float) Math.floor(1 * density + 0.5f);
        //PaintをSTROKEに設定、カラーをブラックに。
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle is inset by the stroke width on every side, so the outline stays within
        // 0..size.
        canvas.drawRect(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth, paint);
    }
}
