/*
 * Extends LinkMovementMethod to map a touch to a character offset and look up the ClickableSpan
 * there. On touch down it selects that span's text; on touch up a URLSpan goes to the registered
 * listener as a parsed Uri, and any other span, or any span when no listener is set, runs its own
 * onClick. Touches that miss every span clear the selection and fall through to
 * LinkMovementMethod.
 */
package com.lansator.edgelauncher;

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
 * Urlをクリックする `MovementMethod`。オプションで、クリックされたときにコールバックされます。
 */
public class UrlClickMovementMethod extends LinkMovementMethod {

  public interface OnUrlClickListener {
    void onUrlClick(TextView view, Uri uri);
  }
  // 変数

  OnUrlClickListener listener = null;

  // Public メソッド

  @SuppressWarnings("unused")
  public void setOnUrlClickListener(OnUrlClickListener listener) {
    this.listener = listener;
  }

  // LinkMovementMethod のオーバーライド

  @Override
  @SuppressWarnings({"unused", "deprecation"})
  public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    // Only ACTION_DOWN and ACTION_UP are handled here; moves and cancels go straight to the
    // superclass.
    int action = event.getAction();

    if (action == MotionEvent.ACTION_UP ||
      action == MotionEvent.ACTION_DOWN) {
      int x = (int)event.getX();
      int y = (int)event.getY();

      // Turns view coordinates into layout coordinates by subtracting padding and adding scroll;
      // for example, x=50 with left padding 10 and scrollX 0 gives 40.
      x -= widget.getTotalPaddingLeft();
      y -= widget.getTotalPaddingTop();

      x += widget.getScrollX();
      y += widget.getScrollY();

      Layout layout = widget.getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);

      // A zero-length range returns every ClickableSpan covering that offset; when spans overlap,
      // the first one in the array is used.
      ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

      if (link.length != 0) {
        if (action == MotionEvent.ACTION_UP) {
          ClickableSpan cs = link[0];

          if (cs instanceof URLSpan && listener != null) {
            String url = ((URLSpan)cs).getURL();
            Uri uri = Uri.parse(url);
            listener.onUrlClick(widget, uri);
          }
          else {
            cs.onClick(widget);
          }
        }
        else if (action == MotionEvent.ACTION_DOWN) {
          Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
        }
        // Returning true consumes the event, so the superclass does not click the same span a
        // second time.
        return true;
      }
      else {
        Selection.removeSelection(buffer);
      }
    }

    return super.onTouchEvent(widget, buffer, event);
  }
}
