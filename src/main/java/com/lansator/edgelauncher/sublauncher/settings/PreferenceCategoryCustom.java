/*
 * Tints each bound preference category header row with a fixed opaque ARGB colour, reapplied on
 * every bind because rows can be recycled.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class PreferenceCategoryCustom extends PreferenceCategory {
    public PreferenceCategoryCustom(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setBackgroundColor(0xff44ffaa);
    }
}
