/*
 * Handles taps on links in a TextView by mapping the touch point to a character offset. A DOWN on
 * a link highlights it by selecting the span's range, and an UP on a link activates it. A URL span
 * goes to the registered OnUrlClickListener as a parsed Uri when one is set. Other clickable
 * spans, and URL spans when no listener is set, run their own onClick.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクがタップされたら onUrlClick() を呼び出す MovementMethod
 * TextView に setMovementMethod する。
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {
    public interface OnUrlClickListener {
        void onUrlClick(TextView textView, Uri uri);
    }

    /**
     * This stays null until setOnUrlClickListener is called; while it is null, URL spans fall back
     * to span.onClick.
     */
    OnUrlClickListener urlClickListener = null;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: padding is removed, then scroll is
            // added, so text scrolled out of view still maps to the right line.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range at off returns the clickable spans covering that character; only
            // the first one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    ClickableSpan span = link[0];
                    if (span instanceof URLSpan && urlClickListener != null) {
                        Uri uri = Uri.parse(((URLSpan) span).getURL());
                        urlClickListener.onUrlClick(widget, uri);
                    } else {
                        span.onClick(widget);
                    }

                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                // Returning true consumes the event, so the superclass does not handle the same
                // link tap again.
                return true;

            } else {
                // A tap outside any link clears an earlier highlight before the default handling
                // runs.
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public void setOnUrlClickListener(final OnUrlClickListener urlClickListener) {
        this.urlClickListener = urlClickListener;
    }
}
