/*
 * Shows an integer setting as a row with four buttons that step a stored value down or up by a
 * small or a large step, clamped to a range. The constructor reads the range and the steps from
 * styled XML attributes. The framework then calls onSetInitialValue, which loads the stored value
 * into currentValue. Each button click changes that field and writes it back with persistInt. The
 * setters change the value or the bounds after inflation, and later clicks use the new values.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.lansator.edgelauncher.AttributeIds;
import com.lansator.edgelauncher.R;

public class IntValueChangePreference extends Preference {
    /**
     * All four click listeners share this field, and it is the only copy of the value they change;
     * onSetInitialValue fills it from storage.
     */
    private int currentValue;
    /**
     * The constructor overwrites these initialisers with the attribute reads, whose fallbacks
     * differ; for example, min becomes -1000000 when its attribute is absent.
     */
    private int minValue = 0;
    private int maxValue = 1000;
    private int smallStep = 1;
    private int largeStep = 10;

    public IntValueChangePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The layout must contain buttonMinus1, buttonMinus2, buttonPlus1 and buttonPlus2, because
        // onBindViewHolder looks them up by id.
        setWidgetLayoutResource(R.layout.preference_widget_int_value_change);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, AttributeIds.intValueChangePreference);
        // The indices are positions in the AttributeIds.intValueChangePreference array, not in
        // field order: 0 is the large step, 1 the max, 2 the min and 3 the small step.
        minValue = attributes.getInt(2, -1000000);
        maxValue = attributes.getInt(1, 1000000);
        largeStep = attributes.getInt(0, 5);
        smallStep = attributes.getInt(3, 1);
        attributes.recycle();
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final View view = holder.itemView;
        final Button buttonMinus1 = view.findViewById(R.id.buttonMinus1);
        // Labels are built from the steps, so a small step of 1 reads "-1" and a large step of 5
        // reads "-5".
        buttonMinus1.setText("-" + smallStep);
        buttonMinus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only the lower bound is checked here: with value 3, min 0 and step 5, the result
                // -2 is clamped to 0.
                currentValue = currentValue - smallStep;
                if (currentValue < minValue) {
                    currentValue = minValue;
                }

                // Each click writes to storage at once; nothing here refreshes the row's displayed
                // text.
                persistInt(currentValue);
            }
        });

        final Button buttonMinus2 = view.findViewById(R.id.buttonMinus2);
        buttonMinus2.setText("-" + largeStep);
        buttonMinus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                currentValue = currentValue - largeStep;
                if (currentValue < minValue) {
                    currentValue = minValue;
                }

                persistInt(currentValue);
            }
        });

        final Button buttonPlus1 = view.findViewById(R.id.buttonPlus1);
        buttonPlus1.setText("+" + smallStep);
        buttonPlus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                currentValue = currentValue + smallStep;
                if (currentValue > maxValue) {
                    currentValue = maxValue;
                }

                persistInt(currentValue);
            }
        });

        final Button buttonPlus2 = view.findViewById(R.id.buttonPlus2);
        buttonPlus2.setText("+" + largeStep);
        buttonPlus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                currentValue = currentValue + largeStep;
                if (currentValue > maxValue) {
                    currentValue = maxValue;
                }

                persistInt(currentValue);
            }
        });

    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public void setmMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setmMinValue(int minValue) {
        this.minValue = minValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the defaultValue attribute is missing, the default falls back to 130.
        return a.getInteger(index, 130);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
        // The framework passes no default once a value is stored: the stored one is read back.
        currentValue = getPersistedInt(defaultValue != null ? (Integer) defaultValue : currentValue);
        // Writing the value straight back stores the default on first load, so later loads find a
        // stored value.
        persistInt(currentValue);
    }
}
