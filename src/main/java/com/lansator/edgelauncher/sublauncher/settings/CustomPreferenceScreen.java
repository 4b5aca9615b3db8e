/*
 * Paints the row of a plain androidx Preference solid red each time it is bound. Rows can be
 * recycled and bound again, so the colour is reapplied on every bind.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class CustomPreferenceScreen extends Preference {
    public CustomPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setBackgroundColor(Color.RED);
    }
}
