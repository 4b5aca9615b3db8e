/*
 * An AlertDialog that shows a ProgressBar in either spinner or horizontal style. Until onCreate
 * inflates the layout, every setter only records its value in a field. onCreate then replays those
 * values onto the bar, and later setter calls go straight to the bar. In horizontal style, each
 * change posts one message to a main-looper Handler, which redraws the "n/max" and percent text.
 * setProgressStyle has to be called before the dialog is shown, because onCreate reads the style
 * only once.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lansator.edgelauncher.AttributeIds;
import com.lansator.edgelauncher.R;

import java.text.NumberFormat;

public class ProgressDialog extends AlertDialog {
    public static final int STYLE_HORIZONTAL = 1;
    public static final int STYLE_SPINNER = 0;
    /**
     * Nothing in this class assigns messageView, so setMessage only writes to it if a value is set
     * some other way.
     */
    private TextView messageView = null;
    /**
     * A String.format pattern that receives progress and then max. A null value clears the number
     * text.
     */
    private String progressNumberFormat;
    /**
     * Formats the ratio progress/max. A null value clears the percent text.
     */
    private NumberFormat progressPercentFormat;
    /**
     * Decides the layout wiring and whether progress text is refreshed. onCreate reads it once.
     */
    private int progressStyle = STYLE_SPINNER;
    private TextView progressNumberView;
    private TextView progressPercentView;
    private ProgressBar progressBar;
    private Handler updateHandler;
    /**
     * Fields from max through indeterminate hold values set before the ProgressBar exists.
     * onCreate replays them onto the bar.
     */
    private int max;
    private int progress;
    private int secondaryProgress;
    /**
     * Increments requested before onCreate add up here. For example, calls with 5 and then 3 leave
     * 8.
     */
    private int pendingIncrement;
    private int pendingSecondaryIncrement;
    private Drawable progressDrawable;
    private Drawable indeterminateDrawable;
    private CharSequence pendingMessage;
    private boolean indeterminate;

    public ProgressDialog(Context context) {
        super(context);
        this.initFormats();
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        this.initFormats();
    }

    private void initFormats() {
        // %1d and %2d are minimum field widths, not argument positions, so the arguments are used
        // in order: 30 of 100 prints "30/100".
        this.progressNumberFormat = "%1d/%2d";
        this.progressPercentFormat = NumberFormat.getPercentInstance();
        // With no fraction digits, 0.456 rounds to a whole percent, for example "46%" in an
        // English locale.
        this.progressPercentFormat.setMaximumFractionDigits(0);
    }

    private void postProgressUpdate() {
        // The handler exists only after onCreate in horizontal style. The hasMessages check merges
        // a burst of changes into one pending redraw.
        if (this.progressStyle == STYLE_HORIZONTAL && this.updateHandler != null && !this.updateHandler.hasMessages(0)) {
            this.updateHandler.sendEmptyMessage(0);
        }

    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, (DialogInterface.OnCancelListener)null);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, (DialogInterface.OnCancelListener)null);
    }

    /**
     * All the show overloads lead here. Because the setters run before show(), they land in the
     * pending fields and onCreate applies them.
     */
    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    public int getMax() {
        // Before onCreate, these getters return the stored fields. getProgress does not yet
        // include pendingIncrement.
        return this.progressBar != null ? this.progressBar.getMax() : this.max;
    }

    public int getProgress() {
        return this.progressBar != null ? this.progressBar.getProgress() : this.progress;
    }

    public int getSecondaryProgress() {
        return this.progressBar != null ? this.progressBar.getSecondaryProgress() : this.secondaryProgress;
    }

    public void incrementProgressBy(int diff) {
        if (this.progressBar != null) {
            this.progressBar.incrementProgressBy(diff);
            this.postProgressUpdate();
        } else {
            // Only a positive total is replayed in onCreate, so a net zero or negative sum is
            // dropped.
            this.pendingIncrement += diff;
        }

    }

    public void incrementSecondaryProgressBy(int diff) {
        if (this.progressBar != null) {
            this.progressBar.incrementSecondaryProgressBy(diff);
            this.postProgressUpdate();
        } else {
            this.pendingSecondaryIncrement += diff;
        }

    }

    public boolean isIndeterminate() {
        return this.progressBar != null ? this.progressBar.isIndeterminate() : this.indeterminate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        TypedArray a = this.getContext().obtainStyledAttributes(null, AttributeIds.alertDialogAttrs, R.attr.alertDialogStyle, 0);
        View view;
        if (this.progressStyle == STYLE_HORIZONTAL) {
            this.updateHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Runs on the main thread, so it can touch the views directly. It reads live
                    // values from the bar rather than the stored fields.
                    int progress = ProgressDialog.this.progressBar.getProgress();
                    int max = ProgressDialog.this.progressBar.getMax();
                    String format;
                    if (ProgressDialog.this.progressNumberFormat != null) {
                        format = ProgressDialog.this.progressNumberFormat;
                        ProgressDialog.this.progressNumberView.setText(String.format(format, progress, max));
                    } else {
                        ProgressDialog.this.progressNumberView.setText("");
                    }

                    if (ProgressDialog.this.progressPercentFormat != null) {
                        // The ratio is a fraction, and the percent formatter scales it. For
                        // example, 25 of 200 gives 0.125, shown as "13%" with no fraction digits.
                        double percent = (double)progress / (double)max;
                        SpannableString tmp = new SpannableString(ProgressDialog.this.progressPercentFormat.format(percent));
                        // Bold, covering the whole string.
                        tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        ProgressDialog.this.progressPercentView.setText(tmp);
                    } else {
                        ProgressDialog.this.progressPercentView.setText("");
                    }

                }
            };
            // Both styles use the same layout. Only horizontal style looks up the number and
            // percent views that the handler writes to.
            view = inflater.inflate(R.layout.alert_dialog_progress, null);
            this.progressBar = (ProgressBar)view.findViewById(R.id.progress);
            this.progressNumberView = (TextView)view.findViewById(R.id.progress_number);
            this.progressPercentView = (TextView)view.findViewById(R.id.progress_percent);
        } else {
            view = inflater.inflate(R.layout.alert_dialog_progress, null);
            this.progressBar = (ProgressBar)view.findViewById(R.id.progress);
        }

        // setView has to come before super.onCreate, which builds the dialog content from it.
        this.setView(view);
        a.recycle();
        // Max is applied before progress because ProgressBar clamps progress to its current max.
        // With max 200 and progress 150, the reverse order would cut progress to the default max
        // of 100.
        if (this.max > 0) {
            this.setMax(this.max);
        }

        if (this.progress > 0) {
            this.setProgress(this.progress);
        }

        if (this.secondaryProgress > 0) {
            this.setSecondaryProgress(this.secondaryProgress);
        }

        // Pending increments are applied after the absolute values, so they add on top of them.
        if (this.pendingIncrement > 0) {
            this.incrementProgressBy(this.pendingIncrement);
        }

        if (this.pendingSecondaryIncrement > 0) {
            this.incrementSecondaryProgressBy(this.pendingSecondaryIncrement);
        }

        if (this.progressDrawable != null) {
            this.setProgressDrawable(this.progressDrawable);
        }

        if (this.indeterminateDrawable != null) {
            this.setIndeterminateDrawable(this.indeterminateDrawable);
        }

        if (this.pendingMessage != null) {
            this.setMessage(this.pendingMessage);
        }

        // The indeterminate flag is always replayed, including false. The final postProgressUpdate
        // fills in the text once at startup.
        this.setIndeterminate(this.indeterminate);
        this.postProgressUpdate();

        super.onCreate(savedInstanceState);
    }

    public void setIndeterminate(boolean indeterminate) {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }

    }

    public void setIndeterminateDrawable(Drawable d) {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminateDrawable(d);
        } else {
            this.indeterminateDrawable = d;
        }

    }

    public void setMax(int max) {
        if (this.progressBar != null) {
            this.progressBar.setMax(max);
            this.postProgressUpdate();
        } else {
            this.max = max;
        }

    }

    /**
     * Horizontal style shows the text as the AlertDialog message. Spinner style writes to
     * messageView when it is set, and otherwise to the AlertDialog message.
     */
    @Override
    public void setMessage(CharSequence message) {
        if (this.progressBar != null) {
            if (this.progressStyle == STYLE_HORIZONTAL) {
                super.setMessage(message);
            } else {
                if (this.messageView != null) {
                    this.messageView.setText(message);
                } else {
                    super.setMessage(message);
                }

            }
        } else {
            this.pendingMessage = message;
        }

    }

    public void setProgress(int value) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(value);
            this.postProgressUpdate();
        } else {
            this.progress = value;
        }

    }

    public void setProgressDrawable(Drawable d) {
        if (this.progressBar != null) {
            this.progressBar.setProgressDrawable(d);
        } else {
            this.progressDrawable = d;
        }

    }

    public void setProgressNumberFormat(String format) {
        // Takes effect at the next redraw. postProgressUpdate queues one right away in horizontal
        // style.
        this.progressNumberFormat = format;
        this.postProgressUpdate();
    }

    public void setProgressPercentFormat(NumberFormat format) {
        this.progressPercentFormat = format;
        this.postProgressUpdate();
    }

    public void setProgressStyle(int style) {
        // Only stored. A change after onCreate does not rebuild the views or the handler.
        this.progressStyle = style;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (this.progressBar != null) {
            this.progressBar.setSecondaryProgress(secondaryProgress);
            this.postProgressUpdate();
        } else {
            this.secondaryProgress = secondaryProgress;
        }

    }
}
