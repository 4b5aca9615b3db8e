/*
 * Quick settings screen for the edge launcher: it reads values from the "pref_file_launcher"
 * preferences into seek bars, spinners, checkboxes and counters, and writes each change back to
 * that same file. onCreate wires the controls of the main layout and starts NotificationService.
 * onResume fills those controls from preferences and attaches the color and position-adjust
 * handlers. The position-adjust dialog points four more seek bar fields at its own controls, and
 * the shared seek bar callbacks tell bars apart by comparing against those fields. Labels refresh
 * in onProgressChanged, values are saved in onStopTrackingTouch, and changes to the ignition bar
 * are followed by a "show" and a "temp_mark_bar" action to the service so the bar redraws and is
 * highlighted.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.MainNotificationEnableActivity;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.ColorPickerDialog;

/**
 * The activity is the listener for all six seek bars; each callback finds out which bar fired by
 * comparing the SeekBar argument with the fields below.
 */
public class QuickSettingsActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * The bar length, position adjust, thickness and thickness-color fields stay null until the
     * position-adjust dialog is opened, so until then the equals checks in the seek bar callbacks
     * cannot match them.
     */
    private SeekBar barLengthSeekBar;
    private TextView barLengthValueText;
    private ImageButton barLengthUpButton;
    private ImageButton barLengthDownButton;
    private SeekBar adjLengthSeekBar;
    private TextView adjLengthValueText;
    private ImageButton adjLengthUpButton;
    private ImageButton adjLengthDownButton;
    /**
     * Set to this activity in onCreate; used as the context for both dialogs and cast to the seek
     * bar listener when the dialog bars are wired.
     */
    Context context;
    private final boolean enabledFlag = false;
    Button posAdjButton;
    Button colorButton;
    Button tilePositionButton;
    private View colorSampleView;
    private SeekBar thicknessSeekBar;
    private TextView thicknessValueText;
    private ImageButton thicknessUpButton;
    private ImageButton thicknessDownButton;
    private SeekBar thicknessColorSeekBar;
    private TextView thicknessColorValueText;
    private ImageButton thicknessColorUpButton;
    private ImageButton thicknessColorDownButton;

    private ImageButton addColumnButton;
    private ImageButton removeColumnButton;
    private ImageButton addRowButton;
    private ImageButton removeRowButton;
    private TextView columnCountText;
    private TextView rowCountText;
    private final int defaultIndex = 0;
    private final int unsetIndex = -1;
    private final int maxColumns = 9; // 9+1=10
    private final int maxRows = 8;    // 8 + 2 = 10
    private SeekBar tileSizeSeekBar;
    private TextView tileSizeValueText;
    private ImageButton tileSizeUpButton;
    private ImageButton tileSizeDownButton;
    private SeekBar iconSizeSeekBar;
    private TextView iconSizeValueText;
    private ImageButton iconSizeUpButton;
    private ImageButton iconSizeDownButton;
    /**
     * Stored column value; the label shows it plus one and the add/remove buttons keep it within
     * 0..maxColumns, so a stored 2 is shown as 3.
     */
    private int iconsPerColumn;
    /**
     * Stored row value; the label shows it plus two and the buttons keep it within -1..maxRows, so
     * a stored -1 is shown as 1 and a stored 8 as 10.
     */
    private int iconsPerRow;
    private ImageView closeImageView;
    /**
     * Length in milliseconds of the haptic pulse given by the column and row buttons.
     */
    private final int vibrateMillis = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        // The no-title feature has to be requested before setContentView; the platform rejects a
        // feature request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preference_quick_settings);
        closeImageView = findViewById(R.id.imageViewClose);

        // The close image just finishes the activity; every setting is already saved as it
        // changes, so nothing is left to write here.
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();

        // A launch carrying the is_shortcut extra also opens MainNotificationEnableActivity in a
        // new task on top of this screen.
        if (intent.getBooleanExtra("is_shortcut", false)) {
            Intent ignitionIntent = new Intent(getApplicationContext(), MainNotificationEnableActivity.class);
            ignitionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(ignitionIntent);
        }

        posAdjButton = findViewById(R.id.button_ignition_bar_pos_adj);
        colorButton = findViewById(R.id.button_ignition_bar_color);
        tilePositionButton = findViewById(R.id.button_tile_position_change);

        // prefs is final so the anonymous listeners created in onCreate can capture it; every key
        // used on this screen lives in this one preference file.
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);


        addColumnButton = findViewById(R.id.imageButton_add_column);
        removeColumnButton = findViewById(R.id.imageButton_remove_column);
        addRowButton = findViewById(R.id.imageButton_add_row);
        removeRowButton = findViewById(R.id.imageButton_remove_row);
        columnCountText = findViewById(R.id.textView_column);
        rowCountText = findViewById(R.id.textView_row);

        tileSizeSeekBar =  findViewById(R.id.seekBar_tile_size_factor);
        tileSizeValueText = findViewById(R.id.textView_tile_size_factor_value);

        iconSizeSeekBar =  findViewById(R.id.seekBar_icon_size_factor);
        iconSizeValueText =  findViewById(R.id.textView_icon_size_factor_value);

        tileSizeUpButton =  findViewById(R.id.imageButtonTileSizeUp);
        tileSizeDownButton =  findViewById(R.id.imageButtonTileSizeDown);
        // The column value is read once here, while the row value is read again on every onResume.
        this.iconsPerColumn = prefs.getInt("edgelauncher_view_icon_count_per_column", 2);

        iconSizeUpButton =  findViewById(R.id.imageButtonIconSizeUp);
        iconSizeDownButton =  findViewById(R.id.imageButtonIconSizeDown);


        // Marks the launcher service as started in preferences before the start request is sent;
        // it opens the same file as prefs above.
        SharedPreferences pref = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        pref.edit().putBoolean("service_launcher_start",true).apply();

        // The start request carries the service's start action plus the checked_start and
        // analytics_ok extras.
        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        serviceIntent.setAction(NotificationService.startAction);
        serviceIntent.putExtra("checked_start", 1);
        serviceIntent.putExtra("analytics_ok",true);
        Logger.logCaller(Log.ERROR, "QuickSettingsActivity onCreate()");
        // From Android O the foreground variant is used, which obliges the started service to call
        // startForeground soon after it starts; older releases use plain startService.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(serviceIntent);
        } else {
            startForegroundService(serviceIntent);
        }

        colorSampleView = findViewById(R.id.button_ignition_bar_color_sample);


        // Each of the four count buttons gives a short vibration, steps its value with a clamp,
        // updates the label and saves the stored value; the vibration branch uses VibratorManager
        // from S, VibrationEffect from O, and the millisecond overload before O.
        addColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = manager.getDefaultVibrator();
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrateMillis);
                }

                // Clamp at maxColumns: from a stored 9 (shown 10) another press keeps 9 and saves
                // it again.
                if(iconsPerColumn + 1 > maxColumns){
                    iconsPerColumn = maxColumns;
                } else {
                    iconsPerColumn++;
                }
                // The label is the stored value plus one, so the saved number is one less than
                // what the user sees.
                columnCountText.setText(String.valueOf(iconsPerColumn + 1));
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putInt("edgelauncher_view_icon_count_per_column", iconsPerColumn);
                editor.apply();
            }
        });
        removeColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = manager.getDefaultVibrator();
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrateMillis);
                }
                // The value never goes below 0, so the label never shows fewer than 1 column.
                if(iconsPerColumn - 1 < 0){
                    iconsPerColumn = 0;
                } else {
                    iconsPerColumn--;
                }
                columnCountText.setText(String.valueOf(iconsPerColumn + 1));
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putInt("edgelauncher_view_icon_count_per_column", iconsPerColumn);
                editor.apply();
            }
        });
        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = manager.getDefaultVibrator();
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrateMillis);
                }
                // Clamp at maxRows: a stored 8, shown as 10, stays 8 on a further press.
                if(iconsPerRow + 1 > maxRows){
                    iconsPerRow = maxRows;
                } else {
                    iconsPerRow++;
                }
                // The row label adds two to the stored value, unlike the column label which adds
                // one.
                rowCountText.setText(String.valueOf(iconsPerRow + 2));
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putInt("edgelauncher_view_icon_count_per_row", iconsPerRow);
                editor.apply();
            }
        });
        removeRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = manager.getDefaultVibrator();
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(vibrateMillis);
                }
                // The row value may go down to -1, shown as 1 row; from -1 another press keeps -1.
                if(iconsPerRow - 1 < -1){
                    iconsPerRow = -1;
                } else {
                    iconsPerRow--;
                }
                rowCountText.setText(String.valueOf(iconsPerRow + 2));
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putInt("edgelauncher_view_icon_count_per_row", iconsPerRow);
                editor.apply();
            }
        });

        // Both size bars share this activity's callbacks: dragging updates the label through
        // onProgressChanged and saves through onStopTrackingTouch.
        tileSizeSeekBar.setOnSeekBarChangeListener(this);
        iconSizeSeekBar.setOnSeekBarChangeListener(this);
        // The step buttons move a bar by one within 0..getMax(). setProgress refreshes the label
        // through onProgressChanged, and onStopTrackingTouch is called by hand because no touch
        // ends here, so the value is saved exactly as after a drag.
        tileSizeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = (tileSizeSeekBar.getProgress());

                progress = progress - 1;
                if (progress < 0) {
                    progress = 0;
                }

                tileSizeSeekBar.setProgress(progress);
                tileSizeSeekBar.invalidate();
                onStopTrackingTouch(tileSizeSeekBar);
            }

        });
        tileSizeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper clamp reads the bar's own maximum, so a maximum set in the layout needs no
                // change here.
                int progress = (tileSizeSeekBar.getProgress());
                int max = (tileSizeSeekBar.getMax());
                progress = progress + 1;
                if (progress > max) {
                    progress = max;
                }
                tileSizeSeekBar.setProgress(progress);
                tileSizeSeekBar.invalidate();
                onStopTrackingTouch(tileSizeSeekBar);
            }
        });

        // Same step pattern as the tile buttons, applied to the icon size bar.
        iconSizeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = (iconSizeSeekBar.getProgress());

                progress = progress - 1;
                if (progress < 0) {
                    progress = 0;
                }

                iconSizeSeekBar.setProgress(progress);
                iconSizeSeekBar.invalidate();
                onStopTrackingTouch(iconSizeSeekBar);
            }

        });
        iconSizeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = (iconSizeSeekBar.getProgress());
                int max = (iconSizeSeekBar.getMax());
                progress = progress + 1;
                if (progress > max) {
                    progress = max;
                }
                iconSizeSeekBar.setProgress(progress);
                iconSizeSeekBar.invalidate();
                onStopTrackingTouch(iconSizeSeekBar);
            }
        });

        tilePositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the menu position fix flag, then asks NotificationService to open through
                // sendOpenIntent.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
                editor.putBoolean("edgelauncher_menu_position_fix", true);
                editor.apply();

                NotificationService.sendOpenIntent(getApplicationContext(), true, 1, -1, -1);
            }
        });
        // Choosing a side saves its entry value, waits 500 ms on the calling thread, sends "show"
        // to NotificationService and then gives bar 0 a short mark.
        final Spinner edgeMenuIgnitionSideSpinner = findViewById(R.id.spinner_edgelauncher_view_ignition_bar_side);
        edgeMenuIgnitionSideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes the entry values array, so that array must follow
                // the same order as the entries the spinner shows.
                String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_side);

                String value = entryvalues[position];

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("edgelauncher_view_ignition_bar_side",value);
                editor.apply();

                Context context = getApplicationContext();
                Intent intent = new Intent(context, NotificationService.class);
                intent.setAction("show");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startService(intent);
                sendTempMarkBar(0, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same flow as the side spinner, saving under the bar position key and reading the
        // position entry values.
        final Spinner edgeMenuPositionSpinner = findViewById(R.id.spinner_edgelauncher_view_ignition_bar_position);
        edgeMenuPositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_position);

                String value = entryvalues[position];

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("edgelauncher_view_ignition_bar_position",value);
                editor.apply();

                Context context = getApplicationContext();
                Intent intent = new Intent(context, NotificationService.class);
                intent.setAction("show");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startService(intent);
                sendTempMarkBar(0, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final Spinner pageCountSpinner = findViewById(R.id.spinner_max_page_count);
        pageCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stands for one page, so the stored string is position + 1; it is kept
                // as a string, not an int.
                String value = String.valueOf(position + 1);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("edgelauncher_max_page_count", value);
                editor.apply();

                // If the saved current page index is past the new last page, it is pulled back to
                // the last page: with a count of 2 and current page 3, it becomes 1.
                int currentPage = prefs.getInt("edgelauncher_current_page", 0);
                if(currentPage >= Integer.parseInt(value)){
                    editor = prefs.edit();
                    editor.putInt("edgelauncher_current_page", (Integer.parseInt(value) - 1));
                    editor.apply();
                }

                // The first-page and edit-mode page checkboxes are enabled only when the count is
                // above 1; a null check guards each lookup.
                CheckBox cb2 = findViewById(R.id.checkBox_start_first_page);
                if(cb2 != null) {
                    if (Integer.parseInt(value) > 1) {
                        cb2.setEnabled(true);
                    } else {
                        cb2.setEnabled(false);
                    }
                }
                CheckBox cb3 = findViewById(R.id.checkBox_page_fix_on_edit_mode);
                if(cb3 != null) {
                    if (Integer.parseInt(value) > 1) {
                        cb3.setEnabled(true);
                    } else {
                        cb3.setEnabled(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each checkbox listener saves its checked state under its key straight away; when
        // setChecked in onResume changes a box, its listener runs and writes back the value just
        // read.
        CheckBox cb = findViewById(R.id.edgelauncher_launcher_tile_disable_auto_size);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked)
            {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("edgelauncher_launcher_tile_disable_auto_size", isChecked);
                editor.apply();
            }
        });
        // Saves whether the launcher starts on the first page.
        CheckBox cb2 = findViewById(R.id.checkBox_start_first_page);
        cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked)
            {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("edgelauncher_start_page_first", isChecked);
                editor.apply();
            }
        });
        // Saves the lower title option.
        CheckBox cb4 = findViewById(R.id.checkBox_edgelauncher_lower_title_title);
        cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked)
            {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("edgelauncher_lower_title", isChecked);
                editor.apply();
            }
        });
        // Saves the page fix in edit mode option.
        CheckBox cb3 = findViewById(R.id.checkBox_page_fix_on_edit_mode);
        cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked)
            {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("edgelauncher_page_fix_on_edit_mode", isChecked);
                editor.apply();
            }
        });

        // About 1.5 seconds after creation, bar 0 is marked with the long variant through a
        // handler on the main looper.
        final Handler MHandler = new Handler(Looper.getMainLooper());
        MHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendTempMarkBar(0, true);
            }
        }, 1500);
    }
    /**
     * Sends a temp_mark_bar action for barIndex to NotificationService; is_long is added only when
     * isLong is true, so a short mark carries no such extra.
     */
    private void sendTempMarkBar(int barIndex, boolean isLong) {
        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        serviceIntent.putExtra("bar_index", barIndex);
        if (isLong) serviceIntent.putExtra("is_long", true);
        serviceIntent.setAction("temp_mark_bar");
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Updates labels only; nothing is saved here, and a bar whose field is still null never
     * matches.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int text = 0;
        String unit = "";

        // The tile label adds 5 to the progress, so the default 70 is shown as 75%.
        if(seekBar.equals(tileSizeSeekBar)){
            text = progress + 5;
            unit = "%";
            tileSizeValueText.setText(text + unit);
        } else if(seekBar.equals(iconSizeSeekBar)){
            // The icon label adds 20, so the default 75 is shown as 95%.
            text = progress + 20;
            unit = "%";
            iconSizeValueText.setText(text + unit);
        } else if(seekBar.equals(barLengthSeekBar)){
            // Integer math: progress 26 gives 26*95 = 2470, /100 = 24, plus 5 = 29%.
            text = (progress * 95 / 100) + 5;
            unit = "%";
            barLengthValueText.setText(text + unit);
        } else if(seekBar.equals(adjLengthSeekBar)) {
            // Progress 25 is the zero point: 30 shows +5%, 20 shows -5% from the minus sign of the
            // number, and 25 shows 0%.
            text = progress  - 25;
            unit = "%";

            String valueStr;
            valueStr = String.valueOf(text);
            if (text > 0) {
                valueStr = "+" + valueStr;
            }
            adjLengthValueText.setText(valueStr + unit);
        } else if(seekBar.equals(thicknessSeekBar)) {
            // Thickness has no unit and uses integer math: progress 0 gives 2 and progress 50
            // gives 50*36/100 + 2 = 20.
            text = (progress * (50 - 14) / 100 + 2);
            unit = "";
            thicknessValueText.setText(String.valueOf(text));
        } else if(seekBar.equals(thicknessColorSeekBar)) {
            // Thickness color is shown as the raw progress with a percent sign.
            text = (progress);
            unit = "%";
            thicknessColorValueText.setText(String.valueOf(text) + unit);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

        // Makes the ignition settings section visible on every resume.
        LinearLayout layout = findViewById(R.id.layout_ignition_settings);
        layout.setVisibility(View.VISIBLE);

        // The progress is set first and the label is written by hand with the same +5 offset that
        // onProgressChanged uses.
        int tileSizeFactor = prefs.getInt("edgelauncher_view_tile_total_size_factor", 70);
        tileSizeSeekBar.setProgress(tileSizeFactor);
        tileSizeValueText.setText((tileSizeFactor + 5) + "%");

        int iconSizeFactor = prefs.getInt("edgelauncher_view_icon_size_factor", 75);
        iconSizeSeekBar.setProgress(iconSizeFactor);
        iconSizeValueText.setText((iconSizeFactor + 20) + "%");

        // The column label uses the value held in memory from onCreate or the buttons, while the
        // row value is reloaded from preferences here.
        columnCountText.setText(String.valueOf(this.iconsPerColumn + 1));
        this.iconsPerRow = prefs.getInt("edgelauncher_view_icon_count_per_row", 2);
        rowCountText.setText(String.valueOf(this.iconsPerRow + 2));

        // 色の反映
        int color = prefs.getInt("edgelauncher_view_ignition_bar_color", 0x3FFFFF00);
        // The sample view shows the saved bar color, falling back to 0x3FFFFF00 when none is
        // stored.
        colorSampleView.setBackgroundColor(color);

        Spinner edgeMenuIgnitionSideSpinner = findViewById(R.id.spinner_edgelauncher_view_ignition_bar_side);
        String edgeMenuSide = prefs.getString("edgelauncher_view_ignition_bar_side", "0");
        String[] entries = getResources().getStringArray(R.array.entries_list_edgelauncher_menu_side);
        String[] entryvalues = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_side);
        int selectedIndexSide = 0;
        // Picks the index whose entry value equals the saved string; with no match index 0 is
        // used, and with several matches the last one wins. The loop runs over entries but reads
        // entryvalues, so entryvalues must be at least as long as entries.
        for (int i = 0; i < entries.length; i++) {
            if (edgeMenuSide.equals(entryvalues[i])) {
                selectedIndexSide = i;
            }
        }
        // If this changes the selection, the listener from onCreate can run and save the value,
        // pause and redraw the bar.
        edgeMenuIgnitionSideSpinner.setSelection(selectedIndexSide);


        Spinner edgeMenuPositionSpinner = findViewById(R.id.spinner_edgelauncher_view_ignition_bar_position);
        String edgeMenuPosition = prefs.getString("edgelauncher_view_ignition_bar_position", "1");
        String[] entriPos = getResources().getStringArray(R.array.entries_list_edgelauncher_menu_position);
        String[] entryvaluesPos = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_menu_position);
        int selectedIndex = 0;
        for (int i = 0; i < entriPos.length; i++) {
            if (edgeMenuPosition.equals(entryvaluesPos[i])) {
                selectedIndex = i;
            }
        }
        edgeMenuPositionSpinner.setSelection(selectedIndex);

        // Same lookup for the page count, comparing the saved string with the page count entry
        // values.
        Spinner maxPageCountSpinner = findViewById(R.id.spinner_max_page_count);
        // The default page count is "2"; the same string is parsed below to enable or disable the
        // page checkboxes.
        String pageCount = prefs.getString("edgelauncher_max_page_count", "2");
        String[] entriPagePos = getResources().getStringArray(R.array.entries_list_edgelauncher_max_page_count);
        String[] entryvaluesPagePos = getResources().getStringArray(R.array.entryvalues_list_edgelauncher_max_page_count);
        int selectedIndexPagePos = 0;
        for (int i = 0; i < entriPagePos.length; i++) {
            if (pageCount.equals(entryvaluesPagePos[i])) {
                selectedIndexPagePos = i;
            }
        }
        maxPageCountSpinner.setSelection(selectedIndexPagePos);

        // Each checkbox is set from its saved flag, and every flag defaults to false.
        boolean checkFlag = prefs.getBoolean("edgelauncher_launcher_tile_disable_auto_size", false);
        CheckBox cb = findViewById(R.id.edgelauncher_launcher_tile_disable_auto_size);
        cb.setChecked(checkFlag);

        checkFlag = prefs.getBoolean("edgelauncher_start_page_first", false);
        CheckBox cb2 = findViewById(R.id.checkBox_start_first_page);
        cb2.setChecked(checkFlag);
        // Same rule as in the page count listener: the box is enabled only above one page, so a
        // count of "1" disables it.
        if(Integer.parseInt(pageCount) > 1) {
            cb2.setEnabled(true);
        } else {
            cb2.setEnabled(false);
        }
        checkFlag = prefs.getBoolean("edgelauncher_page_fix_on_edit_mode", false);
        CheckBox cb3 = findViewById(R.id.checkBox_page_fix_on_edit_mode);
        cb3.setChecked(checkFlag);
        if(Integer.parseInt(pageCount) > 1) {
            cb3.setEnabled(true);
        } else {
            cb3.setEnabled(false);
        }

        checkFlag = prefs.getBoolean("edgelauncher_lower_title", false);
        CheckBox cb4 = findViewById(R.id.checkBox_edgelauncher_lower_title_title);
        cb4.setChecked(checkFlag);

        // The color and position-adjust handlers are set again on every resume, each replacing the
        // previous listener on its button.
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks bar 0 when the picker opens, before the dialog is built.
                sendTempMarkBar(0, false);
                int color = prefs.getInt("edgelauncher_view_ignition_bar_color", 0x3FFFFF00);

                // The starting color is the saved one, falling back to 0x3FFFFF00; the same
                // constant is also passed as the second color argument.
                ColorPickerDialog cpd = new ColorPickerDialog(context, color, 0x3FFFFF00,
                    getResources().getString(R.string.edgelauncher_view_ignition_bar_color_title), true, new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onOk(ColorPickerDialog dialog, int color) {
                        colorSampleView.setBackgroundColor(color);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("edgelauncher_view_ignition_bar_color", color);
                        editor.apply();

                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, NotificationService.class);
                        intent.setAction("show");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        startService(intent);
                        sendTempMarkBar(0, false);
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {
                    }
                });
                cpd.show();
            }
        });
        // Opens a dialog for bar length, position adjust, thickness and thickness color, each with
        // a seek bar, a label and step buttons.
        posAdjButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog view is inflated on each click and the fields below are pointed at
                // its controls, so the shared seek bar callbacks act on the bars of the latest
                // dialog.
                View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.preference_quick_settings_ignition_adj, null);
                sendTempMarkBar(0, false);

                barLengthSeekBar = dialogView.findViewById(R.id.seekBar_bar_length_factor);
                barLengthValueText = dialogView.findViewById(R.id.textView_bar_length_factor_value);
                barLengthUpButton = dialogView.findViewById(R.id.imageButtonBarLengthUp);
                barLengthDownButton = dialogView.findViewById(R.id.imageButtonBarLengthDown);

                adjLengthSeekBar = dialogView.findViewById(R.id.seekBar_adj_length_factor);
                adjLengthValueText = dialogView.findViewById(R.id.textView_adj_length_factor_value);
                adjLengthUpButton = dialogView.findViewById(R.id.imageButtonAdjLengthUp);
                adjLengthDownButton = dialogView.findViewById(R.id.imageButtonAdjLengthDown);

                thicknessSeekBar = dialogView.findViewById(R.id.seekBar_thickness_factor);
                thicknessValueText = dialogView.findViewById(R.id.textView_thickness_factor_value);
                thicknessUpButton = dialogView.findViewById(R.id.imageButtonThicknessUp);
                thicknessDownButton = dialogView.findViewById(R.id.imageButtonThicknessDown);

                thicknessColorSeekBar = dialogView.findViewById(R.id.seekBar_thickness_color_factor);
                thicknessColorValueText = dialogView.findViewById(R.id.textView_thickness_color_factor_value);
                thicknessColorUpButton = dialogView.findViewById(R.id.imageButtonThicknessColorUp);
                thicknessColorDownButton = dialogView.findViewById(R.id.imageButtonThicknessColorDown);

                // Each bar gets its saved progress before its listener is attached, so this
                // setProgress does not reach onProgressChanged and the label is written by hand
                // with the same formula; the default 26 shows 29%.
                int barLength = prefs.getInt("edgelauncher_view_ignition_bar_length_factor", 26);
                barLengthSeekBar.setProgress(barLength);
                barLength = (barLength * 95 / 100 + 5);
                String barLengthStr = String.valueOf(barLength);
                barLengthValueText.setText(barLengthStr + "%");

                // The default 25 is the zero point and shows 0%; values above it get a plus sign.
                int adjLength = prefs.getInt("edgelauncher_view_ignition_bar_positon_adjust_factor", 25);
                adjLengthSeekBar.setProgress(adjLength);
                adjLength = adjLength  - 25;
                String adjLengthStr = String.valueOf(adjLength);
                if (adjLength > 0) {
                    adjLengthStr = "+" + adjLengthStr;
                }
                adjLengthValueText.setText(adjLengthStr + "%");


                int thicknessFactor = prefs.getInt("edgelauncher_view_ignition_bar_thickness_factor", 45);
                thicknessSeekBar.setProgress(thicknessFactor);
                // The default 45 gives 45*36 = 1620, /100 = 16, plus 2 = 18, shown without a unit.
                thicknessFactor = (thicknessFactor * (50 - 14) / 100 + 2);

                String thicknessStr = String.valueOf(thicknessFactor);
                thicknessValueText.setText(thicknessStr);

                // Thickness color shows its progress unchanged; the default is 25%.
                int thicknessColorFactor = prefs.getInt("edgelauncher_view_ignition_bar_thickness_color_factor", 25);
                thicknessColorSeekBar.setProgress(thicknessColorFactor);
                thicknessColorValueText.setText(String.valueOf(thicknessColorFactor) + "%");

                // context is this activity, so the cast gives these bars the same callbacks as the
                // size bars on the main screen.
                barLengthSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) context);
                adjLengthSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) context);
                thicknessSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) context);
                thicknessColorSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) context);

                // Each step button clamps to 0..getMax() and then calls onStopTrackingTouch
                // directly, which saves the value and refreshes the bar through the service.
                barLengthDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = (barLengthSeekBar.getProgress());

                        progress = progress - 1;
                        if (progress < 0) {
                            progress = 0;
                        }

                        barLengthSeekBar.setProgress(progress);
                        barLengthSeekBar.invalidate();
                        onStopTrackingTouch(barLengthSeekBar);
                    }

                });
                // Upper step for bar length, clamped to the bar's own maximum.
                barLengthUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = (barLengthSeekBar.getProgress());
                        int max = (barLengthSeekBar.getMax());
                        progress = progress + 1;
                        if (progress > max) {
                            progress = max;
                        }
                        barLengthSeekBar.setProgress(progress);
                        barLengthSeekBar.invalidate();
                        onStopTrackingTouch(barLengthSeekBar);
                    }
                });
                // Lower step for position adjust; progress 0 is shown as -25%.
                adjLengthDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = (adjLengthSeekBar.getProgress());

                        progress = progress - 1;
                        if (progress < 0) {
                            progress = 0;
                        }

                        adjLengthSeekBar.setProgress(progress);
                        adjLengthSeekBar.invalidate();
                        onStopTrackingTouch(adjLengthSeekBar);
                    }

                });
                // Upper step for position adjust, clamped to the bar's own maximum.
                adjLengthUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = (adjLengthSeekBar.getProgress());
                        int max = (adjLengthSeekBar.getMax());
                        progress = progress + 1;
                        if (progress > max) {
                            progress = max;
                        }
                        adjLengthSeekBar.setProgress(progress);
                        adjLengthSeekBar.invalidate();
                        onStopTrackingTouch(adjLengthSeekBar);
                    }
                });
                // Lower step for thickness; progress 0 is shown as 2.
                thicknessDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = (thicknessSeekBar.getProgress());

                        progress = progress - 1;
                        if (progress < 0) {
                            progress = 0;
                        }

                        thicknessSeekBar.setProgress(progress);
                        thicknessSeekBar.invalidate();
                        onStopTrackingTouch(thicknessSeekBar);
                    }

                });
                // Upper step for thickness, clamped to the bar's own maximum.
                thicknessUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = (thicknessSeekBar.getProgress());
                        int max = (thicknessSeekBar.getMax());
                        progress = progress + 1;
                        if (progress > max) {
                            progress = max;
                        }
                        thicknessSeekBar.setProgress(progress);
                        thicknessSeekBar.invalidate();
                        onStopTrackingTouch(thicknessSeekBar);
                    }
                });

                // Lower step for thickness color, stopping at 0%.
                thicknessColorDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = (thicknessColorSeekBar.getProgress());

                        progress = progress - 1;
                        if (progress < 0) {
                            progress = 0;
                        }

                        thicknessColorSeekBar.setProgress(progress);
                        thicknessColorSeekBar.invalidate();
                        onStopTrackingTouch(thicknessColorSeekBar);
                    }

                });
                // Upper step for thickness color, clamped to the bar's own maximum.
                thicknessColorUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = (thicknessColorSeekBar.getProgress());
                        int max = (thicknessColorSeekBar.getMax());
                        progress = progress + 1;
                        if (progress > max) {
                            progress = max;
                        }
                        thicknessColorSeekBar.setProgress(progress);
                        thicknessColorSeekBar.invalidate();
                        onStopTrackingTouch(thicknessColorSeekBar);
                    }
                });
                // The dialog has one close button; each change is already saved as it happens, so
                // closing only dismisses it.
                AlertDialog dialog = new AlertDialog.Builder(context)
                    .setPositiveButton(R.string.edgelauncher_app_current_tasks_close, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                dialog.setTitle(R.string.edgelauncher_view_ignition_bar_position_adjust_factor_title);
                // The dialog view is added with zero spacing on all four sides.
                dialog.setView(dialogView, 0,0,0,0);
                dialog.show();
            }
        });

    }

    /**
     * Nothing happens when a drag starts; all work is done on progress change and on stop.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Saves the raw progress, not the shown value, under each bar's key. The four ignition bar
     * branches then wait 100 ms, send "show" to NotificationService and mark bar 0, while the tile
     * and icon branches only save. Runs at the end of a drag and from every step button.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if(seekBar.equals(tileSizeSeekBar)){
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
            int progress = seekBar.getProgress();
            tileSizeValueText.setText((progress + 5) + "%");
            editor.putInt("edgelauncher_view_tile_total_size_factor", progress);
            editor.apply();

        } else if(seekBar.equals(iconSizeSeekBar)){
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit();
            int progress = seekBar.getProgress();
            iconSizeValueText.setText((progress + 20) + "%");
            editor.putInt("edgelauncher_view_icon_size_factor", progress);
            editor.apply();
        } else if(seekBar.equals(barLengthSeekBar)){
            int progress = seekBar.getProgress();
            // Same mapping as the label in onProgressChanged; progress 26 is saved as 26 and shown
            // as 29%.
            int value = (progress * 95 / 100) + 5;
            barLengthValueText.setText(value + "%");

            SharedPreferences prefs_i = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_i = prefs_i.edit();
            editor_i.putInt("edgelauncher_view_ignition_bar_length_factor", progress);
            editor_i.apply();

            // After saving, the service is told to show the bar again and bar 0 gets a short mark,
            // so the new length is visible.
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("show");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);
            sendTempMarkBar(0, false);
        } else if(seekBar.equals(adjLengthSeekBar)){
            int progress = seekBar.getProgress();
            // Stored progress 25 means no adjustment; the saved key keeps the progress, not the
            // signed value.
            int value = (progress - 25);
            String valueStr = String.valueOf(value);
            if(value > 0){
                valueStr = "+" + valueStr;
            }
            adjLengthValueText.setText(valueStr + "%");

            SharedPreferences prefs_i = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_i = prefs_i.edit();
            editor_i.putInt("edgelauncher_view_ignition_bar_positon_adjust_factor", progress);
            editor_i.apply();


            // Same redraw sequence as the bar length branch: 100 ms pause, "show", then a short
            // mark.
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("show");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);
            sendTempMarkBar(0, false);
        } else if(seekBar.equals(thicknessSeekBar)){
            int progress = seekBar.getProgress();
            // Integer math as in onProgressChanged: progress 45 is saved as 45 and shown as 18.
            int value = (progress * (50 - 14) / 100 + 2);
            thicknessValueText.setText(String.valueOf(value));

            SharedPreferences prefs_i = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_i = prefs_i.edit();
            editor_i.putInt("edgelauncher_view_ignition_bar_thickness_factor", progress);
            editor_i.apply();


            // Same redraw sequence, so the new thickness shows on the bar.
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("show");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);
            sendTempMarkBar(0, false);
        } else if(seekBar.equals(thicknessColorSeekBar)){
            // The label and the saved value are both the raw progress.
            int progress = seekBar.getProgress();
            int value = (progress);
            thicknessColorValueText.setText(String.valueOf(value) + "%");

            SharedPreferences prefs_i = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_i = prefs_i.edit();
            editor_i.putInt("edgelauncher_view_ignition_bar_thickness_color_factor", progress);
            editor_i.apply();


            // Same redraw sequence, so the new thickness color setting shows on the bar.
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("show");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);
            sendTempMarkBar(0, false);
        }

    }
}
