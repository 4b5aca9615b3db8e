/*
 * Restores the grid padding to its defaults on both the owning activity and the GridView: 10 on
 * top, left and right, and 50 at the bottom.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

class PaddingResetRunnable implements Runnable {
    private final GridResizeTouchListener listener;

    PaddingResetRunnable(GridResizeTouchListener listener) {
        this.listener = listener;
    }

    /**
     * Posted by GridResizeTouchListener when a touch lands outside the window.
     */
    @Override
    public void run() {
        this.listener.activity.gridPaddingTop = 10;
        this.listener.activity.gridPaddingBottom = 50;
        this.listener.activity.gridPaddingLeft = 10;
        this.listener.activity.gridPaddingRight = 10;
        this.listener.gridView.setPadding(this.listener.activity.gridPaddingLeft, this.listener.activity.gridPaddingTop, this.listener.activity.gridPaddingRight, this.listener.activity.gridPaddingBottom);
    }
}
