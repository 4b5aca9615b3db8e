/*
 * A preference that stores one ARGB int, shows it as a coloured swatch in its widget layout, and
 * lets the user change it in a ColorPickerDialog. The value field holds the current colour. It is
 * loaded in onSetInitialValue and drawn in onBindViewHolder. The dialog's onOk or forceSetValue
 * replaces it; both persist the colour and call notifyChanged so the swatch is rebound. When the
 * preference is not persistent, SavedState carries the colour through instance-state saving and
 * restoring.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.ColorPickerDialog;

/**
 * Preference that allows the user to choose a color.
 */
public class ColorPickerPreferenceX extends Preference{
	/**
	 * Current colour; both the swatch and the dialog's starting colour read it.
	 */
	int value;
	/**
	 * Reset colour handed to the dialog, read from the app-namespace defaultValue attribute and
	 * kept apart from the default that onGetDefaultValue passes to onSetInitialValue.
	 */
	int defaultValue;
	
	public ColorPickerPreferenceX(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Widgetレイアウトセット
		setWidgetLayoutResource(R.layout.colorpicker_pref_widgetx);
		
		// デフォルト値取得
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "defaultValue", 0xFFFFFFFF);
	}
	
	// 自分で値を設定する
	public void forceSetValue(int val){
		// Sets the colour without the dialog and without consulting the change listener, unlike
		// onOk.
		value = val;
		persistInt(value);
		notifyChanged();
	}

	// 画面prepareの時
	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		super.onBindViewHolder(view);
		View colorPickerView = view.findViewById(R.id.colorpicker_pref_widget_kotak);
		if(colorPickerView != null) {
			colorPickerView.setBackgroundColor(value);
		}
	}
	
	// クリックした時のダイアログ表示
	@Override
	protected void onClick() {
		// 現在値とデフォルト値で初期化
		ColorPickerDialog d = new ColorPickerDialog(getContext(), value, defaultValue, (String)getTitle(), true,
				new ColorPickerDialog.ColorPickerListener() {
					@Override
					public void onOk(ColorPickerDialog dialog, int color) {
						if(!callChangeListener(color)) {
							return; // no change, ignore and dont save
						}
						// notifyChanged makes the list rebind this preference, so onBindViewHolder
						// repaints the swatch with the new colour.
						value = color;
						persistInt(value);
						notifyChanged();
					}

					@Override
					public void onCancel(ColorPickerDialog dialog) {
					}
				});
		d.show();
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		super.onSetInitialValue(defaultValue);
		if(defaultValue != null) {
			// When a default is supplied, a stored colour still wins and the default is only the
			// fallback; writing the result back stores the default on first run.
			value = getPersistedInt((Integer)defaultValue);
			persistInt(value);
		} else {
			// The framework passes no default once a colour is stored: read the stored one back.
			value = getPersistedInt(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// とりあえずint型はこれで
		return a.getInteger(index, 0);
	}

	// ----------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------
	// Static inner class to handle the saved instance state
	private static class SavedState extends BaseSavedState {
		int value;

	    public SavedState(Parcel source) {
	        super(source);
	        value = source.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeInt(value);
	    }

	    public SavedState(Parcelable superState) {
	        super(superState);
	    }

	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	        @Override
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        @Override
	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}

	@Override
	protected Parcelable onSaveInstanceState() {
	    Parcelable superState = super.onSaveInstanceState();
	    // A persistent preference gets its colour back from storage through onSetInitialValue, so
	    // only a non-persistent one puts it into SavedState.
	    if (isPersistent()) {
	        // No need to save instance state since it's persistent
	        return superState;
	    }

	    final SavedState myState = new SavedState(superState);
	    myState.value = value;
	    return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// An exact class match is required; any other state, including the plain superState
		// returned when persistent, goes to the base class unchanged.
		if (!state.getClass().equals(SavedState.class)) {
	        // Didn't save state for us in onSaveInstanceState
	        super.onRestoreInstanceState(state);
	        return;
	    }

	    SavedState myState = (SavedState) state;
	    super.onRestoreInstanceState(myState.getSuperState());
	    value = myState.value;
	    notifyChanged();
	}
}
