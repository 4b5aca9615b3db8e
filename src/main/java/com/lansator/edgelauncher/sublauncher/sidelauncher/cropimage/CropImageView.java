/*
 * Draws CropBox overlays on top of a zoomable image and lets the user drag or resize them by
 * touch. Each box keeps its own matrix. That matrix is reset to the image matrix on layout and
 * zoom, and shifted by the same delta on pan, so the boxes stay attached to the image. Touch
 * handling keeps activeBox, handleIndex and the last touch point across events from down to up.
 * setCropImageActivity must be called before touches arrive, because onTouchEvent reads the
 * activity's locked flag.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class CropImageView extends ZoomImageView {
    ArrayList<CropBox> cropBoxes = new ArrayList<CropBox>();

    CropBox activeBox = null;
    float lastTouchX;
    float lastTouchY;
    int handleIndex;

    CropImageActivity cropActivity;	

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropImageActivity(CropImageActivity cropActivity) {
    	this.cropActivity = cropActivity;
    }
    
 
    private void zoomToBox(CropBox box) {
        Rect r = box.rect;
        float targetWidth = r.width();
        float targetHeight = r.height();
        
        float zoomMax = .6f;  // ボックスがビューに占める割合
        // The target scale makes the box fill 60% of the view along its tighter axis and is never
        // below 1; a 1000x800 view, a 250x400 box and scale 1 give min(2.4, 1.2) = 1.2.
        float zoomAmount = Math.max(1,
                Math.min(getWidth()/targetWidth * zoomMax,
                        getHeight()/targetHeight * zoomMax) * getScale() );
        
        // Animates only when the change exceeds 10% of the target: for 1.2 against 1, 0.2/1.2 ≈
        // 0.17, so a 300 ms zoom runs.
        if ( Math.abs(zoomAmount - getScale())/zoomAmount > .1) {
            float[] center = {
                    box.bounds.centerX(),
                    box.bounds.centerY(),
            };
            // The box center is mapped through the image matrix to get the zoom focus point.
            getImageMatrix().mapPoints(center);
            animateZoom(zoomAmount, center[0], center[1], 300);
        }

        clampToView(box);
    }
    
    private void clampToView(CropBox box) {
        Rect r = box.rect;
        // dx is positive when the box's left edge lies left of the view's left edge, and only when
        // that is zero is a negative shift for an overflowing right edge used; r.left = -30 with
        // getLeft() 0 pans by 30. dy follows the same rule for top and bottom.
        int dx = Math.max(0, getLeft() - r.left);
        dx = dx == 0 ? Math.min(0, getRight() - r.right) : dx;
        
        int dy = Math.max(0, getTop() - r.top);
        dy = dy == 0 ? Math.min(0, getBottom() - r.bottom) : dy;

        if ( dx != 0 || dy != 0 ) {
            panBy(dx,  dy);
        }
    }
    
    

    
    @Override
    protected void onPan(float dx, float dy) {
        super.onPan(dx, dy);

        for (int i = 0; i < cropBoxes.size(); i++) {
            CropBox box = cropBoxes.get(i);
            // Boxes get the same translation as the image so they keep their place on it.
            box.matrix.postTranslate(dx, dy);
            box.updateBounds();
        }
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < cropBoxes.size(); i++) {
            CropBox box = cropBoxes.get(i);
            box.draw(canvas);
        }
    }
    
    
    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed,  left, top,  right,  bottom);
        // Box matrices are synced only once a bitmap is present.
        if ( ImageHolder.getBitmap() != null) {
            for (CropBox box: cropBoxes) {
                box.matrix.set(getImageMatrix());
                box.updateBounds();
                if ( box.zoomOnLayout) {
                    zoomToBox(box);
                }
            }
        }
    }
    
    
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ( cropActivity.locked) {     // クロップ処理中はイベントをすべてスキップさせる。
            return false;
        }


        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            for (int i = 0; i < cropBoxes.size(); i++ ) {
                CropBox box = cropBoxes.get(i);
                // 1: ボックスの外, 32: ボックスの内側(移動)
                int hitTestResult = box.hitTest(event.getX(), event.getY());
                // Boxes are tested in list order and the first hit wins; any result other than 1
                // or 32 is treated as a resize handle and kept in handleIndex for ACTION_MOVE.
                if ( hitTestResult == 1 ) {
                    continue;
                }
                handleIndex = hitTestResult;
                activeBox = box;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                activeBox.setDragMode(hitTestResult == 32 ? CropBox.DragMode.Move : CropBox.DragMode.Grow);
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
        	
            if ( activeBox != null ) {
                zoomToBox(activeBox);
                activeBox.setDragMode(CropBox.DragMode.None);
            }
            activeBox = null;
            break;
        case MotionEvent.ACTION_MOVE:
            if ( activeBox != null ) {
                // Moves by the delta since the previous event, then stores the new point so deltas
                // do not accumulate.
                activeBox.moveHandle(
                        handleIndex,
                        event.getX()-lastTouchX,
                        event.getY()-lastTouchY);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                clampToView(activeBox);
            }
            break;
        }

        
        // && binds tighter than ||, so settle runs on every ACTION_UP but on ACTION_MOVE only
        // while the scale is exactly 1.
        if ( event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_MOVE && getScale() == 1) {
            settle(true, true);
        }

        // Returns true so the following MOVE and UP events of the gesture come to this view.
        return true;
    }
    
    

  
    @Override
    protected void onZoom(float amount, float focusX, float focusY) {
        super.onZoom(amount, focusX, focusY);
        for (CropBox b: cropBoxes) {
            b.matrix.set(getImageMatrix());
            b.updateBounds();
        }
    }
    
    
  
    public void addCropBox(CropBox box) {
        cropBoxes.add(box);
        // Invalidates so the new box is drawn in the next onDraw.
        invalidate();
    }
	
}
