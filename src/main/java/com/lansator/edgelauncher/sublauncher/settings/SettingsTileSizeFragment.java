/*
 * Provides a hand-built settings screen for tile size, icon size, grid column and row counts, menu
 * position mode, maximum page count and related page options, all stored in "pref_file_launcher".
 * onCreateView inflates a custom layout, and bindViews loads each stored value into its widget,
 * then attaches listeners that write changes back with apply(). The column and row counts are kept
 * in fields that mirror their stored values and are clamped on each button press. The two seek
 * bars save only in onStopTrackingTouch, and their up/down buttons reuse that method. A
 * preference-change listener is registered in onResume and removed in onPause, but its handler
 * does nothing.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

public class SettingsTileSizeFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * The tile-size seek bar's progress is stored as is, and its label shows progress plus 5
     * percent.
     */
    private SeekBar tileSizeSeekBar;
    private TextView tileSizeValueView;
    private ImageButton tileSizeUpButton;
    private ImageButton tileSizeDownButton;
    /**
     * The icon-size seek bar's progress is stored as is, and its label shows progress plus 20
     * percent.
     */
    private SeekBar iconSizeSeekBar;
    private TextView iconSizeValueView;
    private ImageButton iconSizeUpButton;
    private ImageButton iconSizeDownButton;

    /**
     * Stored column value, kept between minColumnCount and maxColumnCount, which is 0..9. It is
     * displayed plus one, so the screen shows 1..10.
     */
    private int columnCount;
    private final int minColumnCount = 0;
    private final int maxColumnCount = 9;
    private TextView columnCountText;
    private ImageButton addColumnButton;
    private ImageButton removeColumnButton;
    /**
     * Stored row value, kept between minRowCount and maxRowCount, which is -1..8. It is displayed
     * plus two, so the screen shows 1..10.
     */
    private int rowCount;
    private final int minRowCount = -1;
    private final int maxRowCount = 8;
    private TextView rowCountText;
    private ImageButton addRowButton;
    private ImageButton removeRowButton;
    /**
     * Length of the haptic tick that each column or row button press gives before it changes the
     * count.
     */
    private final int vibrationMillis = 50;
    private RadioGroup tilePositionGroup;
    private RadioButton absolutePositionButton;
    private RadioButton relativePositionButton;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // No preference XML is loaded here; only the file name is set, because the whole screen
        // comes from the custom layout in onCreateView.
        preferenceManager.setSharedPreferencesName("pref_file_launcher");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView is not called, so this inflated layout is the entire screen and
        // bindViews must wire every control itself.
        View view = inflater.inflate(R.layout.preference_launcher_size, container,false);

        bindViews(view);

        return view;
    }

    private void bindViews(View view) {
        Context targetContext = getContext();
        // This preferences object is captured by the spinner and checkbox listeners below and used
        // for their later writes.
        SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

        addColumnButton = view.findViewById(R.id.imageButton_add_column);
        removeColumnButton = view.findViewById(R.id.imageButton_remove_column);
        addRowButton = view.findViewById(R.id.imageButton_add_row);
        removeRowButton = view.findViewById(R.id.imageButton_remove_row);

        tilePositionGroup = view.findViewById(R.id.radioGroup_tile_position);
        absolutePositionButton = view.findViewById(R.id.radioButton_absolutePosition);
        relativePositionButton = view.findViewById(R.id.radioButton_relativePosition);

        columnCountText = view.findViewById(R.id.textView_column);
        rowCountText = view.findViewById(R.id.textView_row);

        tileSizeSeekBar = view.findViewById(R.id.seekBar_tile_size_factor);
        tileSizeValueView = view.findViewById(R.id.textView_tile_size_factor_value);
        {
            // The default progress of 70 is shown as "75%". The +5 offset also appears in
            // onProgressChanged and onStopTrackingTouch, so all three places must change together.
            int value = sp.getInt("edgelauncher_view_tile_total_size_factor", 70);
            tileSizeSeekBar.setProgress(value);
            tileSizeValueView.setText((value + 5) + "%");
        }

        iconSizeSeekBar = view.findViewById(R.id.seekBar_icon_size_factor);
        iconSizeValueView = view.findViewById(R.id.textView_icon_size_factor_value);
        {
            // The default progress of 75 is shown as "95%", using the +20 offset that the seek bar
            // callbacks also apply.
            int value = sp.getInt("edgelauncher_view_icon_size_factor", 75);
            iconSizeSeekBar.setProgress(value);
            iconSizeValueView.setText((value + 20) + "%");
        }

        tileSizeUpButton = view.findViewById(R.id.imageButtonTileSizeUp);
        tileSizeDownButton = view.findViewById(R.id.imageButtonTileSizeDown);
        {
            // Both counts default to 2, which shows 3 columns and 4 rows. The fields are seeded
            // here because the button listeners step from them and do not reread the file.
            int value = sp.getInt("edgelauncher_view_icon_count_per_column", 2);
            columnCount = value;
            columnCountText.setText(String.valueOf(value + 1));

            value = sp.getInt("edgelauncher_view_icon_count_per_row", 2);
            rowCount = value;
            rowCountText.setText(String.valueOf(value + 2));
        }

        iconSizeUpButton = view.findViewById(R.id.imageButtonIconSizeUp);
        iconSizeDownButton = view.findViewById(R.id.imageButtonIconSizeDown);

        addColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vibration call depends on the API level: API 31 and up use the default
                // vibrator from VibratorManager, API 26 to 30 use VibrationEffect on Vibrator, and
                // older versions use the legacy millisecond overload.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else{
                    final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrationMillis);
                }

                // The count is clamped at maxColumnCount: from 9, a press stays at 9, which is
                // shown as 10. The press still vibrates and rewrites the same value.
                int nextValue = columnCount + 1;
                if (nextValue > maxColumnCount) {
                    nextValue = maxColumnCount;
                }

                columnCount = nextValue;
                columnCountText.setText(String.valueOf(columnCount + 1));

                Context targetContext = getContext();
                SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                // The field and the label are updated before this asynchronous apply(), so the
                // next press steps from the new value even if the write has not reached disk yet.
                editor.putInt("edgelauncher_view_icon_count_per_column", columnCount);
                editor.apply();
            }
        });
        removeColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else{
                    final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrationMillis);
                }

                // The count is clamped at minColumnCount 0, which is displayed as 1 column.
                int nextValue = columnCount - 1;
                if (nextValue < minColumnCount) {
                    nextValue = minColumnCount;
                }

                columnCount = nextValue;
                columnCountText.setText(String.valueOf(columnCount + 1));

                Context targetContext = getContext();
                SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.putInt("edgelauncher_view_icon_count_per_column", columnCount);
                editor.apply();
            }
        });
        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else{
                    final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrationMillis);
                }

                // The count is clamped at maxRowCount 8, which is shown as 10. Rows use a display
                // offset of +2, while columns use +1.
                int nextValue = rowCount + 1;
                if (nextValue > maxRowCount) {
                    nextValue = maxRowCount;
                }

                rowCount = nextValue;
                rowCountText.setText(String.valueOf(rowCount + 2));

                Context targetContext = getContext();
                SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.putInt("edgelauncher_view_icon_count_per_row", rowCount);
                editor.apply();
            }
        });
        removeRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else{
                    final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrationMillis);
                }

                int nextValue = rowCount - 1;
                // The lower bound is -1, so the smallest count shown is -1 + 2 = 1 row.
                if (nextValue < minRowCount) {
                    nextValue = minRowCount;
                }

                rowCount = nextValue;
                rowCountText.setText(String.valueOf(rowCount + 2));

                Context targetContext = getContext();
                SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.putInt("edgelauncher_view_icon_count_per_row", rowCount);
                editor.apply();
            }
        });

        // This fragment listens to both bars; onProgressChanged and onStopTrackingTouch tell them
        // apart by comparing against the fields.
        tileSizeSeekBar.setOnSeekBarChangeListener(this);
        iconSizeSeekBar.setOnSeekBarChangeListener(this);

        tileSizeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button steps down by one and stops at 0. setProgress updates the label
                // through onProgressChanged but does not call onStopTrackingTouch, so that method
                // is called directly to save the value.
                int nextValue = tileSizeSeekBar.getProgress() - 1;
                if (nextValue < 0) {
                    nextValue = 0;
                }
                tileSizeSeekBar.setProgress(nextValue);
                tileSizeSeekBar.invalidate();
                SettingsTileSizeFragment.this.onStopTrackingTouch(tileSizeSeekBar);
            }
        });
        tileSizeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextValue = tileSizeSeekBar.getProgress() + 1;
                // The upper limit comes from the seek bar's own max as set in the layout, not from
                // a constant in this class.
                int max = tileSizeSeekBar.getMax();

                if (nextValue > max) {
                    nextValue = max;
                }
                tileSizeSeekBar.setProgress(nextValue);
                tileSizeSeekBar.invalidate();
                SettingsTileSizeFragment.this.onStopTrackingTouch(tileSizeSeekBar);
            }
        });

        iconSizeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextValue = iconSizeSeekBar.getProgress() - 1;
                if (nextValue < 0) {
                    nextValue = 0;
                }
                iconSizeSeekBar.setProgress(nextValue);
                iconSizeSeekBar.invalidate();
                SettingsTileSizeFragment.this.onStopTrackingTouch(iconSizeSeekBar);
            }
        });
        iconSizeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextValue = iconSizeSeekBar.getProgress() + 1;
                int max = iconSizeSeekBar.getMax();

                if (nextValue > max) {
                    nextValue = max;
                }
                iconSizeSeekBar.setProgress(nextValue);
                iconSizeSeekBar.invalidate();
                SettingsTileSizeFragment.this.onStopTrackingTouch(iconSizeSeekBar);
            }
        });

        // The flag defaults to true, so the absolute-position button is checked unless relative
        // mode has been saved.
        boolean fix = sp.getBoolean("edgelauncher_menu_position_fix", true);

        if (fix)
        {
            absolutePositionButton.setChecked(true);
            relativePositionButton.setChecked(false);
        }
        else{
            absolutePositionButton.setChecked(false);
            relativePositionButton.setChecked(true);
        }

        absolutePositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context targetContext = getContext();
                SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.putBoolean("edgelauncher_menu_position_fix", true);
                editor.apply();

                // After saving, the chosen mode is passed to NotificationService.sendOpenIntent;
                // the relative button below makes the same call with false.
                NotificationService.sendOpenIntent(getContext(), true, 1, -1, -1);
            }
        });
        relativePositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context targetContext = getContext();
                SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.putBoolean("edgelauncher_menu_position_fix", false);
                editor.apply();

                NotificationService.sendOpenIntent(getContext(), false, 1, -1, -1);
            }
        });

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_max_page_count);
        // The page count is stored as a string and defaults to "2". The loop finds the
        // entry-values index that matches it. If none matches, the position stays 0, and if
        // several match, the last one wins. The values array must be at least as long as the
        // entries array.
        String tmp = sp.getString("edgelauncher_max_page_count", "2");
        int position = 0;
        String[] tmpStrings0 = view.getResources().getStringArray(R.array.entries_list_edgelauncher_max_page_count);
        String[] tmpStrings1 = view.getResources().getStringArray(R.array.entryvalues_list_edgelauncher_max_page_count);
        for(int i = 0;i < tmpStrings0.length;i++){
            if(tmp.equals(tmpStrings1[i])){
                position = i;
            }
        }
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // The saved value comes from the position rather than from the entry-values array:
                // position 0 saves "1" and position 2 saves "3". The loop above only round-trips
                // correctly if the values are "1", "2" and so on, in order.
                String newValue = String.valueOf(position + 1);

                SharedPreferences editor = sp;
                SharedPreferences.Editor en = editor.edit();

                en.putString("edgelauncher_max_page_count", newValue);
                en.apply();

                // This reads the in-memory value after apply(). If the current page falls outside
                // the new count, it is moved to the last valid zero-based index: with a max of 2
                // and a current page of 3, it becomes 1.
                int current = editor.getInt("edgelauncher_current_page", 0);
                int max = Integer.parseInt(newValue);

                if(current >= max){
                    en.putInt("edgelauncher_current_page", max - 1);
                    en.apply();
                }

                {
                    // Both page checkboxes are enabled only when more than one page is allowed.
                    // This matches the check made at startup from the stored string.
                    CheckBox box = view.findViewById(R.id.checkBox_start_first_page);
                    if(box != null){
                        box.setEnabled(Integer.parseInt(newValue) > 1);
                    }
                }

                {
                    CheckBox box = view.findViewById(R.id.checkBox_page_fix_on_edit_mode);
                    if(box != null){
                        box.setEnabled(Integer.parseInt(newValue) > 1);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        CheckBox box2 = view.findViewById(R.id.edgelauncher_launcher_tile_disable_auto_size);
        // Defaults to false, and each toggle is written straight back to the same key.
        box2.setChecked(sp.getBoolean("edgelauncher_launcher_tile_disable_auto_size", false));
        box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences editor = sp;
                SharedPreferences.Editor en = editor.edit();

                en.putBoolean("edgelauncher_launcher_tile_disable_auto_size", isChecked);
                en.apply();
            }
        });

        {
            CheckBox box = view.findViewById(R.id.checkBox_start_first_page);
            box.setChecked(sp.getBoolean("edgelauncher_start_page_first", false));
            // Parses the stored page-count string from the spinner setup; a single page leaves
            // this option disabled until the spinner selects a larger count.
            box.setEnabled(Integer.parseInt(tmp) > 1);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences editor = sp;
                    SharedPreferences.Editor en = editor.edit();

                    en.putBoolean("edgelauncher_start_page_first", isChecked);
                    en.apply();
                }
            });
        }

        {
            CheckBox box = view.findViewById(R.id.checkBox_page_fix_on_edit_mode);
            box.setChecked(sp.getBoolean("edgelauncher_page_fix_on_edit_mode", false));
            box.setEnabled(Integer.parseInt(tmp) > 1);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences editor = sp;
                    SharedPreferences.Editor en = editor.edit();

                    en.putBoolean("edgelauncher_page_fix_on_edit_mode", isChecked);
                    en.apply();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Context targetContext = getActivity().getApplicationContext();
        SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        // Removes the listener that onResume registered on the same named file.
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity ac = this.getActivity();
        ActionBar actionBar = ((AppCompatActivity) ac).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edgelauncher_view_size_title));
            actionBar.setSubtitle(null);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),android.R.color.holo_blue_light)));
        }

        Context targetContext = getContext();
        SharedPreferences sp = targetContext.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        // The handler is empty, so registering only matters if onSharedPreferenceChanged later
        // gets a body.
        sp.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the label is updated here. This runs while dragging and on every setProgress from
        // the buttons, while saving waits for onStopTrackingTouch.
        if(seekBar.equals(tileSizeSeekBar)){
            this.tileSizeValueView.setText((progress + 5) + "%");
        } else if(seekBar.equals(iconSizeSeekBar)){
            this.iconSizeValueView.setText((progress + 20) + "%");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The raw progress is saved, not the percentage on the label: a bar at 70 shows "75%" and
        // stores 70. The system calls this when a drag ends, and the up/down buttons call it
        // directly.
        if(seekBar.equals(tileSizeSeekBar)){
            int value = seekBar.getProgress();
            this.tileSizeValueView.setText((value + 5) + "%");

            SharedPreferences sp = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("edgelauncher_view_tile_total_size_factor", value);
            editor.apply();

        } else if(seekBar.equals(iconSizeSeekBar)){
            int value = seekBar.getProgress();
            this.iconSizeValueView.setText((value + 20) + "%");

            SharedPreferences sp = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("edgelauncher_view_icon_size_factor", value);
            editor.apply();

        }

    }
}
