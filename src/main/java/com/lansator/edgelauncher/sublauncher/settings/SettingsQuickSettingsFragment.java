/*
 * Builds the quick-settings screen for the edge launcher and writes every change straight into the
 * "pref_file_launcher" preferences file instead of using preference XML. bindViews inflates the
 * controls, loads their current values from that file and attaches listeners; each listener stores
 * its new value with apply() as soon as the user changes it. Changes that affect the ignition bar
 * are followed by a "show" intent and a "temp_mark_bar" intent to NotificationService, so the
 * running bar redraws and is highlighted. SeekBar labels are computed in onProgressChanged, and
 * values are saved in onStopTrackingTouch, which the plus/minus buttons also call directly.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.ColorPickerDialog;

// クイック設定のフラグメント
public class SettingsQuickSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, SeekBar.OnSeekBarChangeListener{
    /**
     * Holds this fragment as the SeekBar listener for the ignition-adjust dialog. It is set in
     * onCreatePreferences, which runs before onCreateView, so it is non-null by the time that
     * dialog's button can be pressed.
     */
    SettingsQuickSettingsFragment seekListener;

    // UI部品
    Button tilePositionButton;
    /**
     * Column and row controls store a zero- or minus-one-based offset in preferences and show a
     * shifted count in columnText and rowText.
     */
    private ImageButton addColumnButton;
    private ImageButton removeColumnButton;
    private TextView columnText;
    private ImageButton addRowButton;
    private ImageButton removeRowButton;
    private TextView rowText;
    /**
     * Tile and icon size SeekBars hold the raw stored factor; their labels add a fixed offset (+5
     * and +20) to the progress before showing a percentage.
     */
    private SeekBar tileSizeSeekBar;
    private TextView tileSizeValueText;
    private SeekBar iconSizeSeekBar;
    private TextView iconSizeValueText;
    private ImageButton tileSizeUpButton;
    private ImageButton tileSizeDownButton;
    private ImageButton iconSizeUpButton;
    private ImageButton iconSizeDownButton;
    /**
     * The ignition-adjust widgets below belong to a dialog and are reassigned each time that
     * dialog opens, so they point at the most recent dialog's views and stay null until the first
     * one is shown.
     */
    private SeekBar barLengthSeekBar;
    private TextView barLengthValueText;
    private ImageButton barLengthUpButton;
    private ImageButton barLengthDownButton;
    private SeekBar adjLengthSeekBar;
    private TextView adjLengthValueText;
    private ImageButton adjLengthUpButton;
    private ImageButton adjLengthDownButton;
    private SeekBar thicknessSeekBar;
    private TextView thicknessValueText;
    private ImageButton thicknessUpButton;
    private ImageButton thicknessDownButton;
    private SeekBar thicknessColorSeekBar;
    private TextView thicknessColorValueText;
    private ImageButton thicknessColorUpButton;
    private ImageButton thicknessColorDownButton;

    Button ignitionPosAdjButton;
    Button ignitionColorButton;
    /**
     * Plain View whose background color previews the stored ignition-bar color; it is updated
     * again when the color picker returns OK.
     */
    private View colorSampleView;

    /**
     * Stored column value, displayed as value + 1; the buttons clamp it to 0..maxColumnCount, so
     * the label ranges from 1 to 10.
     */
    private int iconCountPerColumn; // 列数
    /**
     * Stored row value, displayed as value + 2; the buttons clamp it to -1..maxRowCount, so the
     * label also ranges from 1 to 10.
     */
    private int iconCountPerRow;

    // 実行時フラグ
    private final boolean disabled = false;

    private final int initialIndex = 0;
    private final int noSelection = -1;
    /**
     * Upper bound for iconCountPerColumn as stored, not as displayed: 9 shows as 10 columns.
     */
    private final int maxColumnCount = 9;
    /**
     * Upper bound for iconCountPerRow as stored: 8 shows as 10 rows, because the row label adds 2.
     */
    private final int maxRowCount = 8;

    /**
     * Length in milliseconds of the haptic pulse that each column and row button plays before it
     * changes the count.
     */
    private final int vibrationMillis = 50;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Points the preference framework at the same file name that every manual
        // getSharedPreferences call in this class uses, so both paths read and write one store.
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        // リスナー設定
        seekListener = this;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself; the fragment's own layout replaces the default preference list view.
        View rootView = inflater.inflate(R.layout.preference_quick_settings, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Looks up every control, fills it from the preferences file, and wires its listener.
     * Listeners attached before a setChecked or setSelection call can fire during that call and
     * write the just-loaded value back unchanged.
     */
    private void bindViews(View rootView) {
        // Captured by the anonymous listeners below, so spinner, checkbox and dialog handlers
        // write to this editor source instead of re-fetching the file.
        SharedPreferences preferencesFile = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

        LinearLayout lPos = rootView.findViewById(R.id.layoutPosition);
        // The tile-position layout is hidden here, so tilePositionButton is bound but placed
        // inside a gone container.
        lPos.setVisibility(View.GONE);

        ignitionPosAdjButton = rootView.findViewById(R.id.button_ignition_bar_pos_adj);
        ignitionColorButton = rootView.findViewById(R.id.button_ignition_bar_color);

        tilePositionButton = rootView.findViewById(R.id.button_tile_position_change);

        addColumnButton = rootView.findViewById(R.id.imageButton_add_column);
        removeColumnButton = rootView.findViewById(R.id.imageButton_remove_column);
        addRowButton = rootView.findViewById(R.id.imageButton_add_row);
        removeRowButton = rootView.findViewById(R.id.imageButton_remove_row);
        columnText = rootView.findViewById(R.id.textView_column);
        rowText = rootView.findViewById(R.id.textView_row);
        tileSizeSeekBar = rootView.findViewById(R.id.seekBar_tile_size_factor);
        tileSizeValueText = rootView.findViewById(R.id.textView_tile_size_factor_value);
        iconSizeSeekBar = rootView.findViewById(R.id.seekBar_icon_size_factor);
        iconSizeValueText = rootView.findViewById(R.id.textView_icon_size_factor_value);

        // タイルサイズアップ/ダウンボタン
        tileSizeUpButton = rootView.findViewById(R.id.imageButtonTileSizeUp);
        tileSizeDownButton = rootView.findViewById(R.id.imageButtonTileSizeDown);

        //今設定されている列数
        iconCountPerColumn = preferencesFile.getInt("edgelauncher_view_icon_count_per_column", 2);

        // アイコンサイズアップ/ダウンボタン
        iconSizeUpButton = rootView.findViewById(R.id.imageButtonIconSizeUp);
        iconSizeDownButton = rootView.findViewById(R.id.imageButtonIconSizeDown);

        colorSampleView = rootView.findViewById(R.id.button_ignition_bar_color_sample);

        // 着火バー設定
        LinearLayout ludter = rootView.findViewById(R.id.layout_ignition_settings);
        // The ignition-bar settings block is forced visible regardless of its layout default.
        ludter.setVisibility(View.VISIBLE);

        // set current tile settings
        int tileSize;
        // Default factor 70 when nothing is stored; the SeekBar takes the raw value while the
        // label is offset.
        tileSize = preferencesFile.getInt("edgelauncher_view_tile_total_size_factor", 70);
        tileSizeSeekBar.setProgress(tileSize);
        // String concatenation happens left to right after the int addition, so 70 + 5 becomes 75
        // and the label reads "75%".
        tileSizeValueText.setText(tileSize + 5 + "%");
        int iconSize = preferencesFile.getInt("edgelauncher_view_icon_size_factor", 75);
        iconSizeSeekBar.setProgress(iconSize);
        // With the default 75 the label reads 75 + 20 = "95%", matching the +20 used in
        // onProgressChanged and onStopTrackingTouch.
        iconSizeValueText.setText(iconSize + 20 + "%");
        columnText.setText(String.valueOf(iconCountPerColumn + 1));    // 列数は常に（1～10）
        // Default row value 2 shows as 4 after the +2 offset in the next line.
        iconCountPerRow = preferencesFile.getInt("edgelauncher_view_icon_count_per_row", 2);
        rowText.setText(String.valueOf(iconCountPerRow + 2));

        // 着火バー色表示
        int color = preferencesFile.getInt("edgelauncher_view_ignition_bar_color", 0x3FFFFF00);
        // The default color constant here must match the ones used by the color picker handler, so
        // an unset preference previews and edits the same value.
        colorSampleView.setBackgroundColor(color);

        // 列数インクリメントボタン
        addColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks the vibration API by platform level: VibratorManager from API 31,
                // VibrationEffect from API 26, and the deprecated millisecond overload before
                // that; all three play the same 50 ms pulse.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = vibratorManager.getDefaultVibrator();
                    // SDK level 31以降 : バイブレータパターン
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // SDK level 26以降 : バイブレータパターン
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else{
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // SDK level 25以前 ; ミリ秒単位で指定
                    vibrator.vibrate(vibrationMillis);
                }
                // Saturates at the maximum instead of wrapping: at 9 a further press keeps 9 and
                // the label stays at 10.
                if (iconCountPerColumn + 1 > maxColumnCount) {
                    iconCountPerColumn = maxColumnCount;
                } else {
                    iconCountPerColumn += 1;
                }
                columnText.setText(String.valueOf(iconCountPerColumn + 1));
                // The value is saved on every press, even when the clamp left it unchanged.
                SharedPreferences.Editor editor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putInt("edgelauncher_view_icon_count_per_column", iconCountPerColumn);
                editor.apply();
            }
        });

        // 列数デクリメントボタン
        removeColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager)getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = vibratorManager.getDefaultVibrator();
                    // SDK level 31以降 : バイブレータパターン
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // SDK level 26以降 : バイブレータパターン
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else{
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // SDK level 25以前 ; ミリ秒単位で指定
                    vibrator.vibrate(vibrationMillis);
                }
                // Saturates at 0, so the lowest label is 1 column; a press at 0 rewrites 0.
                if (iconCountPerColumn - 1 < 0) {
                    iconCountPerColumn = 0;
                } else {
                    iconCountPerColumn -= 1;
                }
                columnText.setText(String.valueOf(iconCountPerColumn + 1));
                SharedPreferences.Editor editor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putInt("edgelauncher_view_icon_count_per_column", iconCountPerColumn);
                editor.apply();
            }
        });

        // 行数インクリメントボタン
        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = vibratorManager.getDefaultVibrator();
                    // SDK level 31以降 : バイブレータパターン
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // SDK level 26以降 : バイブレータパターン
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else{
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // SDK level 25以前 ; ミリ秒単位で指定
                    vibrator.vibrate(vibrationMillis);
                }
                // Row upper clamp: stored 8 stays 8 and the label stays at 10.
                if (iconCountPerRow + 1 > maxRowCount) {
                    iconCountPerRow = maxRowCount;
                } else {
                    iconCountPerRow += 1;
                }
                rowText.setText(String.valueOf(iconCountPerRow + 2));
                SharedPreferences.Editor editor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putInt("edgelauncher_view_icon_count_per_row", iconCountPerRow);
                editor.apply();
            }
        });

        // 行数デクリメントボタン
        removeRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager)getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = vibratorManager.getDefaultVibrator();
                    // SDK level 31以降 : バイブレータパターン
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // SDK level 26以降 : バイブレータパターン
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else{
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // SDK level 25以前 ; ミリ秒単位で指定
                    vibrator.vibrate(vibrationMillis);
                }
                // Rows may go one step below zero: stored -1 is the floor and shows as 1 row,
                // since the label adds 2.
                if (iconCountPerRow - 1 < -1) {
                    iconCountPerRow = -1;
                } else {
                    iconCountPerRow -= 1;
                }
                rowText.setText(String.valueOf(iconCountPerRow + 2));
                SharedPreferences.Editor editor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putInt("edgelauncher_view_icon_count_per_row", iconCountPerRow);
                editor.apply();
            }
        });

        // Both size bars share this fragment's listener; onProgressChanged and onStopTrackingTouch
        // tell them apart by comparing the SeekBar instance.
        tileSizeSeekBar.setOnSeekBarChangeListener(this);
        iconSizeSeekBar.setOnSeekBarChangeListener(this);

        // setProgress only triggers onProgressChanged, which updates the label but saves nothing,
        // so the button calls onStopTrackingTouch itself to persist the new value.
        tileSizeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int progress = tileSizeSeekBar.getProgress() - 1;
                // Clamps at zero; at progress 0 the press rewrites 0 without change.
                if (progress < 0) {
                    progress = 0;
                }
                tileSizeSeekBar.setProgress(progress);
                tileSizeSeekBar.invalidate();
                onStopTrackingTouch(tileSizeSeekBar);
            }
        });

        // The upper clamp uses getMax() from the layout, so the range is set by the XML rather
        // than by a constant here.
        tileSizeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int progress = tileSizeSeekBar.getProgress() + 1;
                int max = tileSizeSeekBar.getMax();
                if (progress > max) {
                    progress = max;
                }
                tileSizeSeekBar.setProgress(progress);
                tileSizeSeekBar.invalidate();
                onStopTrackingTouch(tileSizeSeekBar);
            }
        });

        // Same step-and-persist pattern as the tile-size buttons, applied to the icon-size bar.
        iconSizeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int progress = iconSizeSeekBar.getProgress() - 1;
                if (progress < 0) {
                    progress = 0;
                }
                iconSizeSeekBar.setProgress(progress);
                iconSizeSeekBar.invalidate();
                onStopTrackingTouch(iconSizeSeekBar);
            }
        });

        // Increments the icon factor by one up to the bar's maximum and saves it via
        // onStopTrackingTouch.
        iconSizeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int progress = iconSizeSeekBar.getProgress() + 1;
                int max = iconSizeSeekBar.getMax();
                if (progress > max) {
                    progress = max;
                }
                iconSizeSeekBar.setProgress(progress);
                iconSizeSeekBar.invalidate();
                onStopTrackingTouch(iconSizeSeekBar);
            }
        });

        // タイル位置変更ボタン
        tilePositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // タイル位置修正をONに
                SharedPreferences.Editor preferencesEditor;
                preferencesEditor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                // Sets the position-fix flag before sending the open intent, so the service sees
                // the flag already stored when it handles the request.
                preferencesEditor.putBoolean("edgelauncher_menu_position_fix", true);
                preferencesEditor.apply();

                // タイル位置修正を即反映
                NotificationService.sendOpenIntent(getContext(), true, 1, -1, -1);
            }
        });

        // Ignition settings for Menu ( Side, Position )
        // Side
        Spinner spinner_side = rootView.findViewById(R.id.spinner_edgelauncher_view_ignition_bar_side);
        // Saving the side selection stores the entry value string, not the list index, then
        // restarts the bar via a "show" intent and highlights bar 0.
        spinner_side.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position argument indexes the values array, so the spinner's entries and
                // this values array must have the same order and length.
                String values[] = getContext().getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_side);
                SharedPreferences.Editor editor = preferencesFile.edit();
                editor.putString("edgelauncher_view_ignition_bar_side", values[position]);
                editor.apply();
                Intent intent = new Intent(getContext(), NotificationService.class);
                intent.setAction("show");
                // 少し待ってから再表示
                try {
                    // Pauses 500 ms before asking the service to redraw the bar; the listener runs
                    // on the calling thread, so this holds that thread for the whole delay.
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                getContext().startService(intent);
                // Highlights bar 0 with the short duration after the redraw request.
                markTempBar(0,false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Default side value is "0" when nothing is stored; the loop below maps the stored value
        // back to a spinner index.
        String vs = preferencesFile.getString("edgelauncher_view_ignition_bar_side", "0");
        String es[] = getContext().getResources().getStringArray(R.array.entries_list_edgelauncher_menu_side);
        String vs2[] = getContext().getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_side);
        int index = 0;
        // Scans with the entries length but compares against the values array; if no value
        // matches, index stays 0, and if several match, the last one wins.
        for (int i=0; i<es.length; i++) {
            if (vs.equals(vs2[i])) {
                index = i;
            }
        }
        // Selecting after the listener is attached can fire onItemSelected, which rewrites the
        // same value and triggers a redraw.
        spinner_side.setSelection(index);

        // Position
        Spinner spinner_position = rootView.findViewById(R.id.spinner_edgelauncher_view_ignition_bar_position);
        // Same save, pause, "show" and mark sequence as the side spinner, for the bar's position
        // value.
        spinner_position.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String values[] = getContext().getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_position);
                SharedPreferences.Editor editor = preferencesFile.edit();
                editor.putString("edgelauncher_view_ignition_bar_position", values[position]);
                editor.apply();
                Intent intent = new Intent(getContext(), NotificationService.class);
                intent.setAction("show");
                // 少し待ってから再表示
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                getContext().startService(intent);
                markTempBar(0,false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Default position value is "1"; an unmatched stored value falls back to index 0.
        String vs_p = preferencesFile.getString("edgelauncher_view_ignition_bar_position", "1");
        String es_p[] = getContext().getResources().getStringArray(R.array.entries_list_edgelauncher_menu_position);
        String vs2_p[] = getContext().getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_position);
        int index_p = 0;
        for (int i=0; i<es_p.length; i++) {
            if (vs_p.equals(vs2_p[i])) {
                index_p = i;
            }
        }
        spinner_position.setSelection(index_p);

        // 最大ページ数
        Spinner spinner_max_page = rootView.findViewById(R.id.spinner_max_page_count);
        // The spinner index is stored as a page count string: position 0 saves "1", position 2
        // saves "3".
        spinner_max_page.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 選択位置+1をページ数として保存
                String saveconfig = String.valueOf(position + 1);
                SharedPreferences.Editor editor = preferencesFile.edit();
                editor.putString("edgelauncher_max_page_count", saveconfig);
                editor.apply();

                // 現在のページが最大ページ数以上の場合はページを強制変更
                int currentPage = preferencesFile.getInt("edgelauncher_current_page", 0);
                // Keeps the current page inside the new range: with current page 2 and a new count
                // of 2, 2 >= 2 so the page becomes 1.
                if (currentPage >= Integer.parseInt(saveconfig)){
                    SharedPreferences.Editor editorpage = preferencesFile.edit();
                    editorpage.putInt("edgelauncher_current_page", Integer.parseInt(saveconfig) - 1);
                    editorpage.apply();
                }
                // ２ページ以上の場合のみ有効化
                View checkBox_start_first_page = rootView.findViewById(R.id.checkBox_start_first_page);
                if (checkBox_start_first_page != null) {
                    // Both page-related checkboxes are enabled only when the new count is more
                    // than 1.
                    checkBox_start_first_page.setEnabled(Integer.parseInt(saveconfig) > 1);
                }
                // 編集モードでのページ固定チェックボックスも同様
                View checkBox_page_fix_on_edit_mode = rootView.findViewById(R.id.checkBox_page_fix_on_edit_mode);
                if (checkBox_page_fix_on_edit_mode != null) {
                    checkBox_page_fix_on_edit_mode.setEnabled(Integer.parseInt(saveconfig) > 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Default page count "2"; the lookup maps it to a spinner index the same way as the
        // ignition spinners.
        String vs_page = preferencesFile.getString("edgelauncher_max_page_count", "2");
        String vs2_page[] = getContext().getResources().getStringArray(R.array.entries_list_edgelauncher_max_page_count);
        String vs3_page[] = getContext().getResources().getStringArray(R.array.entryvalues_list_edgelauncher_max_page_count);
        int index_page = 0;
        for (int i=0; i<vs2_page.length; i++) {
            if (vs_page.equals(vs3_page[i])) {
                index_page = i;
            }
        }
        spinner_max_page.setSelection(index_page);

        // アイコンタイルサイズ 自動調整オフ設定
        CheckBox checkBox_auto_size = (CheckBox) rootView.findViewById(R.id.edgelauncher_launcher_tile_disable_auto_size);
        // Writes the checkbox state directly under its own key each time it toggles.
        checkBox_auto_size.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferencesFile.edit();
                editor.putBoolean("edgelauncher_launcher_tile_disable_auto_size", isChecked);
                editor.apply();
            }
        });
        // Loaded after the listener is set, so restoring a stored true writes true back.
        checkBox_auto_size.setChecked(preferencesFile.getBoolean("edgelauncher_launcher_tile_disable_auto_size", false));

        // １ページ目で開くか選択できるチェックボックス：２ページ以上ある場合のみ有効化
        CheckBox checkBox_first_page = (CheckBox) rootView.findViewById(R.id.checkBox_start_first_page);
        checkBox_first_page.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferencesFile.edit();
                editor.putBoolean("edgelauncher_start_page_first", isChecked);
                editor.apply();
            }
        });
        checkBox_first_page.setChecked(preferencesFile.getBoolean("edgelauncher_start_page_first", false));
        // The stored string is parsed as an integer; it enables the checkbox only for more than
        // one page, matching the spinner handler.
        checkBox_first_page.setEnabled(Integer.parseInt(vs_page) > 1);

        // タイトルを下に表示する
        CheckBox checkBox_lower_title = (CheckBox) rootView.findViewById(R.id.checkBox_edgelauncher_lower_title_title);
        // The listener is attached here, but its stored state is applied later, after the page-fix
        // checkbox is set up.
        checkBox_lower_title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferencesFile.edit();
                editor.putBoolean("edgelauncher_lower_title", isChecked);
                editor.apply();
            }
        });

        // 編集モードでのページ固定チェックボックス：２ページ以上ある場合のみ有効化
        CheckBox checkBox_page_fix = (CheckBox) rootView.findViewById(R.id.checkBox_page_fix_on_edit_mode);
        checkBox_page_fix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferencesFile.edit();
                editor.putBoolean("edgelauncher_page_fix_on_edit_mode", isChecked);
                editor.apply();
            }
        });
        checkBox_page_fix.setChecked(preferencesFile.getBoolean("edgelauncher_page_fix_on_edit_mode", false));
        // Uses the same greater-than-one page rule as the start-first-page checkbox.
        checkBox_page_fix.setEnabled(Integer.parseInt(vs_page) > 1);

        // タイトル下表示の状態を反映
        checkBox_lower_title.setChecked(preferencesFile.getBoolean("edgelauncher_lower_title", false));

        // 1.5秒後に着火バーを一時表示（長め）
        Handler mHandler = new Handler();
        // The Handler is created on the thread running onCreateView, so the Runnable runs there
        // 1.5 s later and marks bar 0 with the long duration; markTempBar checks getActivity()
        // because the fragment may be detached by then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                markTempBar(0, true);
            }
        }, 1500);

        // 着火バーの色設定
        ignitionColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 事前にバーをマーク
                markTempBar(0, false);
                // The stored color (or the constant default) is the picker's starting color; the
                // separate default value is passed so the picker can offer a reset to it.
                int currentColor = preferencesFile.getInt("edgelauncher_view_ignition_bar_color", 0x3FFFFF00);         //初期値の色
                int defaultColor = 0x3FFFFF00;               //デフォルトの色
                String title = getContext().getResources().getString(R.string.edgelauncher_view_ignition_bar_color_title);      //タイトル文字

                //カラーピッカーの各種オプションを指定する
                boolean useAlphaSlider = true;               //Alphaスライダの有無

                //カラーピッカーの生成と表示
                ColorPickerDialog dialog = new ColorPickerDialog(getContext(), currentColor, defaultColor, title, useAlphaSlider, new ColorPickerDialog.ColorPickerListener() {
                    // On OK the preview, the stored color and the running bar are all updated;
                    // cancel leaves everything as it was.
                    @Override
                    public void onOk(ColorPickerDialog dialog, int color){
                        colorSampleView.setBackgroundColor(color);
                        Intent intent;
                        SharedPreferences.Editor editor = preferencesFile.edit();
                        editor.putInt("edgelauncher_view_ignition_bar_color", color);
                        editor.apply();
                        // 変更後は即時反映
                        intent = new Intent(getContext(), NotificationService.class);
                        intent.setAction("show");
                        // 少し待ってから再表示
                        try {
                            // A shorter 100 ms pause than the spinners' 500 ms before the redraw
                            // request.
                            Thread.sleep(100);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        getContext().startService(intent);
                        markTempBar(0, false);
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {
                    }
                });
                dialog.show();
            }
        });

        // 着火バー位置、長さ、太さ調整－－－－－－－－－－－－－－
        ignitionPosAdjButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ダイアログ作成
                View qset = LayoutInflater.from(getContext()).inflate(R.layout.preference_quick_settings_ignition_adj,null);
                // 事前にバーをマーク
                markTempBar(0, false);

                // The dialog's views are written into the fragment's fields so onProgressChanged
                // and onStopTrackingTouch can recognize these SeekBars by identity.
                barLengthSeekBar = qset.findViewById(R.id.seekBar_bar_length_factor);
                barLengthValueText = qset.findViewById(R.id.textView_bar_length_factor_value);
                barLengthUpButton = qset.findViewById(R.id.imageButtonBarLengthUp);
                barLengthDownButton = qset.findViewById(R.id.imageButtonBarLengthDown);
                adjLengthSeekBar = qset.findViewById(R.id.seekBar_adj_length_factor);
                adjLengthValueText = qset.findViewById(R.id.textView_adj_length_factor_value);
                adjLengthUpButton = qset.findViewById(R.id.imageButtonAdjLengthUp);
                adjLengthDownButton = qset.findViewById(R.id.imageButtonAdjLengthDown);
                thicknessSeekBar = qset.findViewById(R.id.seekBar_thickness_factor);
                thicknessValueText = qset.findViewById(R.id.textView_thickness_factor_value);
                thicknessUpButton = qset.findViewById(R.id.imageButtonThicknessUp);
                thicknessDownButton = qset.findViewById(R.id.imageButtonThicknessDown);
                thicknessColorSeekBar = qset.findViewById(R.id.seekBar_thickness_color_factor);
                thicknessColorValueText = qset.findViewById(R.id.textView_thickness_color_factor_value);
                thicknessColorUpButton = qset.findViewById(R.id.imageButtonThicknessColorUp);
                thicknessColorDownButton = qset.findViewById(R.id.imageButtonThicknessColorDown);

                //セットされたデータを取得します
                int length;
                int posadj;
                int thickness;
                int color;
                // Default length factor 26 becomes 5 + 26 * 95 / 100 = 5 + 24 = "29%" with integer
                // division.
                length = preferencesFile.getInt("edgelauncher_view_ignition_bar_length_factor", 26);
                barLengthSeekBar.setProgress(length);
                length = 5 + length * 95 / 100 ;
                barLengthValueText.setText(length + "%");
                // The adjust factor uses 25 as its zero point: 25 shows "0%", 30 shows "+5%", 20
                // shows "-5%"; negatives carry their own minus sign.
                posadj = preferencesFile.getInt("edgelauncher_view_ignition_bar_positon_adjust_factor", 25);
                adjLengthSeekBar.setProgress(posadj);
                posadj = posadj - 25;
                String operand = (posadj > 0)?"+"+ posadj : String.valueOf(posadj);
                adjLengthValueText.setText(operand + "%");
                thickness = preferencesFile.getInt("edgelauncher_view_ignition_bar_thickness_factor", 45);
                thicknessSeekBar.setProgress(thickness);
                // Thickness maps as 2 + progress * 36 / 100: the default 45 gives 2 + 16 = 18,
                // shown without a unit.
                thicknessValueText.setText(String.valueOf(2+(thickness*36/100)));
                color = preferencesFile.getInt("edgelauncher_view_ignition_bar_thickness_color_factor", 25);
                thicknessColorSeekBar.setProgress(color);
                // The color factor is shown unchanged as a percentage; the default is 25.
                thicknessColorValueText.setText(String.valueOf(color)+"%");

                // リスナー設定(OnSeekBarChangeListener)
                barLengthSeekBar.setOnSeekBarChangeListener(seekListener);
                // All four dialog bars route to this fragment, so their labels update live and
                // their values save on release.
                adjLengthSeekBar.setOnSeekBarChangeListener(seekListener);
                thicknessSeekBar.setOnSeekBarChangeListener(seekListener);
                thicknessColorSeekBar.setOnSeekBarChangeListener(seekListener);

                // These buttons step their bar by one, clamp to 0..getMax(), then call
                // onStopTrackingTouch so the value is saved and the bar redrawn just as after a
                // drag.
                barLengthDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int progress = barLengthSeekBar.getProgress() - 1;
                        if (progress < 0) {
                            progress = 0;
                        }
                        barLengthSeekBar.setProgress(progress);
                        barLengthSeekBar.invalidate();
                        onStopTrackingTouch(barLengthSeekBar);
                    }
                });

                barLengthUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int progress = barLengthSeekBar.getProgress() + 1;
                        int max = barLengthSeekBar.getMax();
                        if (progress > max) {
                            progress = max;
                        }
                        barLengthSeekBar.setProgress(progress);
                        barLengthSeekBar.invalidate();
                        onStopTrackingTouch(barLengthSeekBar);
                    }
                });

                adjLengthDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int progress = adjLengthSeekBar.getProgress() - 1;
                        if (progress < 0) {
                            progress = 0;
                        }
                        adjLengthSeekBar.setProgress(progress);
                        adjLengthSeekBar.invalidate();
                        onStopTrackingTouch(adjLengthSeekBar);
                    }
                });

                adjLengthUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int progress = adjLengthSeekBar.getProgress() + 1;
                        int max = adjLengthSeekBar.getMax();
                        if (progress > max) {
                            progress = max;
                        }
                        adjLengthSeekBar.setProgress(progress);
                        adjLengthSeekBar.invalidate();
                        onStopTrackingTouch(adjLengthSeekBar);
                    }
                });

                thicknessDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int progress = thicknessSeekBar.getProgress() - 1;
                        if (progress < 0) {
                            progress = 0;
                        }
                        thicknessSeekBar.setProgress(progress);
                        thicknessSeekBar.invalidate();
                        onStopTrackingTouch(thicknessSeekBar);
                    }
                });

                thicknessUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int progress = thicknessSeekBar.getProgress() + 1;
                        int max = thicknessSeekBar.getMax();
                        if (progress > max) {
                            progress = max;
                        }
                        thicknessSeekBar.setProgress(progress);
                        thicknessSeekBar.invalidate();
                        onStopTrackingTouch(thicknessSeekBar);
                    }
                });

                thicknessColorDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int progress = thicknessColorSeekBar.getProgress() - 1;
                        if (progress < 0) {
                            progress = 0;
                        }
                        thicknessColorSeekBar.setProgress(progress);
                        thicknessColorSeekBar.invalidate();
                        onStopTrackingTouch(thicknessColorSeekBar);
                    }
                });

                thicknessColorUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int progress = thicknessColorSeekBar.getProgress() + 1;
                        int max = thicknessColorSeekBar.getMax();
                        if (progress > max) {
                            progress = max;
                        }
                        thicknessColorSeekBar.setProgress(progress);
                        thicknessColorSeekBar.invalidate();
                        onStopTrackingTouch(thicknessColorSeekBar);
                    }
                });

                // The single button only dismisses; the values were already saved as they changed,
                // so there is nothing to apply on close.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.edgelauncher_app_current_tasks_close, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                dialog.setTitle(R.string.edgelauncher_view_ignition_bar_position_adjust_factor_title);
                // Zero spacing so the inflated layout fills the dialog's content area.
                dialog.setView(qset, 0, 0, 0, 0);
                dialog.show();
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferencesFile, String key) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops receiving preference change callbacks while the fragment is not in the foreground;
        // onResume registers again.
        getActivity().getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Asks NotificationService to highlight the bar at index i temporarily; mark adds "is_long"
     * for a longer highlight. The false argument omits the extra instead of sending false.
     */
    private void markTempBar(int i, boolean mark){
        // Skipped when the fragment is detached, since building the intent needs a context; this
        // matters for the delayed call from bindViews.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), NotificationService.class);
            intent.putExtra("bar_index", i);        //バーID
            if (mark) {
                intent.putExtra("is_long", true);        //テンポラリ有効時間を長く
            }
            intent.setAction("temp_mark_bar");
            getContext().startService(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Action Bar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The cast assumes the host is an AppCompatActivity; the action bar itself may be absent,
        // hence the check.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setTitle(getString(R.string.sl_quick_settings));
          actionBar.setSubtitle(null);
          // Resets the title, clears the subtitle and sets a fixed background each time the
          // fragment resumes, so another settings screen's look does not carry over.
          actionBar.setBackgroundDrawable( new ColorDrawable( ContextCompat.getColor( getContext() , android.R.color.holo_blue_light ) ) );
        }

        // Listner
        getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only refreshes labels, using the same formulas as bindViews and the dialog setup; nothing is
     * saved here, so dragging without releasing stores nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int value;
        String operand;
        // Each branch matches the SeekBar by identity; the dialog fields are null until the dialog
        // opens, and equals(null) is false, so those branches are skipped until then.
        if (seekBar.equals(tileSizeSeekBar)) {
            tileSizeValueText.setText((progress+5) + "%");
        }
        else if (seekBar.equals(iconSizeSeekBar)) {
            iconSizeValueText.setText((progress+20) + "%");
        }
        else if (seekBar.equals(barLengthSeekBar)) {
            // Example: progress 50 gives 5 + 4750 / 100 = 5 + 47 = "52%".
            value = 5+progress*95/100;
            barLengthValueText.setText(value + "%");
        }
        else if (seekBar.equals(adjLengthSeekBar)) {
            // Progress 0 gives "-25%"; only positive values get an explicit "+".
            value = progress - 25;
            operand = (value > 0)?"+"+ (value) : String.valueOf(value);
            adjLengthValueText.setText(operand + "%");
        }
        else if (seekBar.equals(thicknessSeekBar)) {
            // Progress 100 gives 2 + 36 = 38, the top of the thickness scale if the bar's max is
            // 100.
            value = 2+(progress*36/100);
            thicknessValueText.setText(String.valueOf(value));
        }
        else if (seekBar.equals(thicknessColorSeekBar)) {
            operand = String.valueOf(progress);
            thicknessColorValueText.setText(operand + "%");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Persists the released bar's value. Tile and icon sizes are only saved and relabeled; the
     * four ignition-bar settings also pause 100 ms, send "show" to NotificationService, and mark
     * bar 0, so the visible bar reflects the new value.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences.Editor preferencesEditor;
        Intent intent;
        int value;

        // The label is recomputed here too, because the plus/minus buttons reach this method
        // without a user drag.
        if (seekBar.equals(tileSizeSeekBar)) {
            value = seekBar.getProgress();
            preferencesEditor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
            preferencesEditor.putInt("edgelauncher_view_tile_total_size_factor", value);
            preferencesEditor.apply();
            tileSizeValueText.setText((value+5) + "%");
        }
        else if (seekBar.equals(iconSizeSeekBar)) {
            value = seekBar.getProgress();
            preferencesEditor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
            preferencesEditor.putInt("edgelauncher_view_icon_size_factor", value);
            preferencesEditor.apply();
            iconSizeValueText.setText((value+20) + "%");
        }
        else if (seekBar.equals(barLengthSeekBar)) {
            // The stored value is the raw progress; the 5..100 percent mapping is used only for
            // the label.
            value = seekBar.getProgress();
            barLengthValueText.setText((5+(value*95/100)) + "%");
            preferencesEditor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
            preferencesEditor.putInt("edgelauncher_view_ignition_bar_length_factor", value);
            preferencesEditor.apply();
            intent = new Intent(getContext(), NotificationService.class);
            intent.setAction("show");
            // 少し待ってから再表示
            try {
                // Short pause after apply() before the redraw request, the same for all four
                // ignition-bar branches.
                Thread.sleep(100);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            getContext().startService(intent);
            markTempBar(0,false);
        }
        else if (seekBar.equals(adjLengthSeekBar)) {
            // Stores the raw progress, with 25 as the neutral offset, not the signed value shown
            // in the label.
            value = seekBar.getProgress();
            int operand_int = value - 25;
            String operand = (operand_int > 0)?"+"+ (operand_int) : String.valueOf(operand_int);
            adjLengthValueText.setText(operand + "%");
            preferencesEditor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
            preferencesEditor.putInt("edgelauncher_view_ignition_bar_positon_adjust_factor", value);
            preferencesEditor.apply();
            intent = new Intent(getContext(), NotificationService.class);
            intent.setAction("show");
            // 少し待ってから再表示
            try {
                Thread.sleep(100);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            getContext().startService(intent);
            markTempBar(0,false);
        }
        else if (seekBar.equals(thicknessSeekBar)) {
            // Only the raw thickness factor is stored; the 2 + progress * 36 / 100 mapping is
            // display only.
            value = seekBar.getProgress();
            thicknessValueText.setText(String.valueOf(2+(value*36/100)));
            preferencesEditor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
            preferencesEditor.putInt("edgelauncher_view_ignition_bar_thickness_factor", value);
            preferencesEditor.apply();
            intent = new Intent(getContext(), NotificationService.class);
            intent.setAction("show");
            // 少し待ってから再表示
            try {
                Thread.sleep(100);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            getContext().startService(intent);
            markTempBar(0,false);
        }
        else if (seekBar.equals(thicknessColorSeekBar)) {
            // The color factor is saved and shown as the same number, then the bar is redrawn and
            // marked like the other ignition-bar settings.
            value = seekBar.getProgress();
            thicknessColorValueText.setText(String.valueOf(value)+"%");
            preferencesEditor = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
            preferencesEditor.putInt("edgelauncher_view_ignition_bar_thickness_color_factor", value);
            preferencesEditor.apply();
            intent = new Intent(getContext(), NotificationService.class);
            intent.setAction("show");
            // 少し待ってから再表示
            try {
                Thread.sleep(100);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            getContext().startService(intent);
            markTempBar(0,false);
        }
    }
}
