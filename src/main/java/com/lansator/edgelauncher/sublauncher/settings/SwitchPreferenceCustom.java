/*
 * Behaves like SwitchPreferenceCompat but paints each bound row with one fixed background colour.
 * The two-argument constructor is the one used when a preference is inflated from XML.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

public class SwitchPreferenceCustom extends SwitchPreferenceCompat {

    public SwitchPreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        preferenceViewHolder.itemView.setBackgroundColor(0xFF44FFAA);
    }
}
