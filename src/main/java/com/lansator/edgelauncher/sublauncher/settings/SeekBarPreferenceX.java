/*
 * A preference row that holds an integer in the range 0 to max. The value can be changed by
 * dragging a SeekBar or by pressing down and up buttons. Both paths end in onStopTrackingTouch,
 * which asks the change listener and then persists the result. currentValue is the value shown.
 * persistedValue is the last accepted value, and it is restored when the listener rejects a
 * change.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.lansator.edgelauncher.R;

public class SeekBarPreferenceX extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int maxValue   = 100;
    private SeekBar seekBar = null;
    private int persistedValue;
    private int   currentValue;

    public SeekBarPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.preference_widget_seekbar);

        // Reads "max" from the app's own attribute namespace. The default is 100 when the
        // attribute is absent.
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "max", 100);
    }

    /**
     * Skips callChangeListener, so listeners cannot veto this value. notifyChanged rebinds the
     * row, so the SeekBar shows the new value. persistedValue is not updated here.
     */
    public void forceSetValue(int progress) {
        currentValue = progress;
        persistInt(progress);
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        seekBar = (SeekBar) view.findViewById(R.id.pref_seekbar);
        if (seekBar != null) {
            seekBar.setMax(maxValue);
            // currentValue comes from onSetInitialValue or later changes, so a rebind shows the
            // latest value.
            seekBar.setProgress(currentValue);
            seekBar.setOnSeekBarChangeListener(this);
        }

        ImageButton buttonDown = (ImageButton)view.findViewById(R.id.imageButtonDown);
        buttonDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps by one and clamps to the range 0 to maxValue. At 0, pressing down keeps
                // the value at 0 but still runs the persist path.
                currentValue--;
                if (currentValue < 0) {
                    currentValue = 0;
                }
                seekBar.setProgress(currentValue);
                seekBar.invalidate();
                // Routing button presses through onStopTrackingTouch gives them the same listener
                // check and persistence as a finished drag.
                onStopTrackingTouch(seekBar);
            }
        });
        ImageButton buttonUp = (ImageButton)view.findViewById(R.id.imageButtonUp);
        buttonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentValue++;
                if (currentValue > maxValue) {
                    currentValue = maxValue;
                }
                seekBar.setProgress(currentValue);
                seekBar.invalidate();
                onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // EMPTY
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // EMPTY
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only the final position is handled here. onProgressChanged ignores intermediate drag
        // values.
        int newValue = seekBar.getProgress();
        if (!callChangeListener(newValue)) {
            // A vetoed value falls back to the last accepted value, which is what gets stored.
            newValue = persistedValue;
        }
        currentValue = newValue;
        persistInt(newValue);
        persistedValue = currentValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Used when the XML default attribute has no integer value.
        return a.getInteger(index, 50);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The framework passes no default once a value is stored: the stored one is read back.
        if (defaultValue != null) {
            currentValue = (Integer)defaultValue;
        }
        // A stored value wins over the default. Without one, the default (or 0 if there is none)
        // becomes the value.
        currentValue = getPersistedInt(currentValue);
        persistedValue = currentValue;
        super.onSetInitialValue(defaultValue);
    }
}
