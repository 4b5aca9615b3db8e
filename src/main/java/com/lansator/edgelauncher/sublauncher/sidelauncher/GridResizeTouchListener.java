/*
 * Handles touches on a launcher grid so that a long vertical drag switches it into a resize mode,
 * in which further movement shifts the GridView's padding. It reads and writes the padding fields
 * and the resizing flag on the owning AppLauncherDialogHorizontalActivity, so that state is shared
 * between the activity and this listener. A touch-down outside the padded area resets the padding
 * to 10 on top, left and right and 50 at the bottom. A touch outside the window posts the same
 * reset.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

class GridResizeTouchListener implements View.OnTouchListener {
    /**
     * Position of the touch that began the gesture; it moves to the drag point once resizing
     * starts.
     */
    float downX;
    float downY;
    /**
     * Previous move position during resizing, used to work out the change for each event.
     */
    float lastX;
    float lastY;
    final GridView gridView;

    final AppLauncherDialogHorizontalActivity activity;

    GridResizeTouchListener(AppLauncherDialogHorizontalActivity activity, GridView gridView) {
        this.activity = activity;
        this.gridView = gridView;
        this.downX = 0.0f;
        this.downY = 0.0f;
        this.lastX = 0.0f;
        this.lastY = 0.0f;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN; 1, 2 and 4 below are ACTION_UP, ACTION_MOVE and ACTION_OUTSIDE.
        if (motionEvent.getAction() == 0) {
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            this.activity.resizing = false;
            // A touch outside the padded area resets the grid padding
            if (this.downX < activity.gridPaddingLeft || this.downY < activity.gridPaddingTop || this.downX > gridView.getWidth() - activity.gridPaddingRight || this.downY > gridView.getHeight() - activity.gridPaddingBottom) {
                // A short vibration signals that the padding was restored to its defaults.
                activity.gridPaddingTop = 10;
                activity.gridPaddingBottom = 50;
                activity.gridPaddingLeft = 10;
                activity.gridPaddingRight = 10;
                gridView.setPadding(activity.gridPaddingLeft, activity.gridPaddingTop, activity.gridPaddingRight, activity.gridPaddingBottom);
                // VibratorManager is used from API 31, VibrationEffect from API 26, and the plain
                // duration call before that; -1 means the default amplitude.
                if (Build.VERSION.SDK_INT >= 31) {
                    ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator().vibrate(VibrationEffect.createOneShot(50L, -1));
                } else if (Build.VERSION.SDK_INT >= 26) {
                    ((Vibrator) activity.getSystemService("vibrator")).vibrate(VibrationEffect.createOneShot(50L, -1));
                } else {
                    ((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
                }
            }
        } else if (motionEvent.getAction() == 1) {
            this.activity.resizing = false;
        } else if (motionEvent.getAction() == 2) {
            if (!this.activity.resizing) {
                // A long vertical drag starts resizing mode
                if (Math.abs(motionEvent.getY() - this.downY) > gridView.getHeight() / 3) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator().vibrate(VibrationEffect.createOneShot(50L, -1));
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        ((Vibrator) activity.getSystemService("vibrator")).vibrate(VibrationEffect.createOneShot(50L, -1));
                    } else {
                        ((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
                    }
                    // The reference points move to the current position, so resizing starts from
                    // zero change and does not jump by the threshold distance.
                    this.downX = motionEvent.getX();
                    this.downY = motionEvent.getY();
                    this.lastX = motionEvent.getX();
                    this.lastY = motionEvent.getY();
                    this.activity.resizing = true;
                    // Returning true consumes this move, so it is not passed on to the GridView's
                    // own touch handling.
                    return true;
                }
            } else {
                int x = (int) (motionEvent.getX() - this.lastX);
                int y = (int) (motionEvent.getY() - this.lastY);
                // Opposite sides move by twice the finger's change in opposite directions, so the
                // content area keeps its size and only shifts. Example: a 15-pixel move to the
                // right adds 30 to the left padding and takes 30 from the right.
                activity.gridPaddingLeft += x * 2;
                activity.gridPaddingRight -= x * 2;
                activity.gridPaddingTop += y * 2;
                activity.gridPaddingBottom -= y * 2;
                gridView.setPadding(activity.gridPaddingLeft, activity.gridPaddingTop, activity.gridPaddingRight, activity.gridPaddingBottom);
                this.lastX = motionEvent.getX();
                this.lastY = motionEvent.getY();
            }
        } else if (motionEvent.getAction() == 4) {
            // The reset is posted rather than run inline, so it happens after the current event
            // has been handled.
            new Handler().post(new PaddingResetRunnable(this));
            return false;
        }

        return false;
    }
}
