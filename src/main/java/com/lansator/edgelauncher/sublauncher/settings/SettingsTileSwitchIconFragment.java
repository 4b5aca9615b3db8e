/*
 * Lets the user replace, or restore to the default, nine switch-state icons (ringer, Wi-Fi,
 * Bluetooth and auto-orientation). Each custom icon is stored as a file in app-private storage,
 * next to a boolean flag of the same name in the "pref_file_launcher" preferences. Tapping an icon
 * records its position in selectedIndex and opens the action dialog. Choosing change opens the
 * source dialog, whose entries launch either cropLauncher (pick, then crop) or saveLauncher
 * directly. The saveLauncher callback copies the returned image under the name chosen by
 * selectedIndex, sets the flag and calls onResume, which reloads every view from the flags and
 * files; reset only clears the flag.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.CropImageActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.CropImagePickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Acts as the click listener for all nine icon views, which onClick tells apart by comparing the
 * tapped view against each field.
 */
public class SettingsTileSwitchIconFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * The nine icon views are filled in onCreateView. Their order matches selectedIndex 0 through
     * 8 and the order of the preference keys in both index-to-name switch statements.
     */
    private ImageView soundOnView;
    private ImageView vibrateOnView;
    private ImageView soundOffView;
    private ImageView wifiOnView;
    private ImageView wifiOffView;
    private ImageView bluetoothOnView;
    private ImageView bluetoothOffView;
    private ImageView orientationOnView;
    private ImageView orientationOffView;

    /**
     * Both dialogs are rebuilt on every use. sourceDialog stays open while a picker runs and is
     * dismissed by whichever result callback fires, so it must already be assigned before either
     * launcher returns.
     */
    private Dialog actionDialog = null;
    private Dialog sourceDialog = null;
    /**
     * Position of the tapped icon, from 0 to 8 in the field order above, and -1 until the first
     * tap. The save callback and the reset confirmation both read it to choose the file and flag
     * name, so it must not change between the tap and the result.
     */
    private int selectedIndex = -1;

    //set while an image is being picked
    private boolean awaitingImage = false;

    //set when the image comes from the system photo picker, whose entry belongs to the user
    private boolean fromPhotoPicker = false;

    /**
     * Registered in a field initialiser because androidx requires result launchers to be
     * registered before the fragment is created. This is the first step of the two-step flow: the
     * picked image URI is passed on to CropImageActivity, and the cropper's result is then handled
     * by saveLauncher.
     */
    ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // data is null when the picker returns no Intent; the getData call below then
                    // throws, and the catch shows a toast and ends the flow.
                    Intent data = result.getData();
                    int resultCode = result.getResultCode();

                    // The source dialog stays visible during picking and is closed here whatever
                    // the result code is.
                    sourceDialog.dismiss();

                    if (resultCode == Activity.RESULT_OK) {
                        Uri source;
                        try {
                            source = data.getData();
                        } catch (Exception ex) {
                            try {
                                // The toast has its own try so that a failure to show it is
                                // swallowed and the callback still returns quietly.
                                Toast.makeText(getActivity(), "Failed to get the image", Toast.LENGTH_SHORT).show();
                            } catch (Throwable exx) {
                            }
                            return;
                        }

                        //show Image cropper UI
                        Intent i = new Intent();
                        // The cropper receives the picked URI unchanged; it is not checked for
                        // null here.
                        i.setClass(getContext(), CropImageActivity.class);
                        i.setData(source);
                        // Asks the cropper for a 128 by 128 PNG. aspectX and aspectY are equal, so
                        // the crop box has a 1:1 ratio and the saved icon is square.
                        i.putExtra("outputX", 128);
                        i.putExtra("outputY", 128);
                        i.putExtra("aspectX", 128);
                        i.putExtra("aspectY", 128);
                        i.putExtra("scale", true);
                        i.putExtra("return-data", false);
                        i.putExtra("setWallpaper", false);
                        i.putExtra("noFaceDetection", false);
                        i.putExtra("output", "");
                        i.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
                        // The cropper's result goes to saveLauncher, so the copy-and-flag step is
                        // shared with the sources that skip cropping.
                        saveLauncher.launch(i);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        try {
                            Toast.makeText(getActivity(), getString(R.string.edgelauncher_icon_change_failed), Toast.LENGTH_SHORT).show();
                        } catch (Throwable ex) {
                        }
                    }
                }
            });

    /**
     * Final step for every image source. It receives the cropper's result, or the picker's own
     * result for the app icon picker, the app image extractor and the system photo picker.
     */
    ActivityResultLauncher<Intent> saveLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    int resultCode = result.getResultCode();

                    // Dismissed here as well, because the sources that skip cropping never pass
                    // through cropLauncher.
                    sourceDialog.dismiss();

                    if (resultCode == Activity.RESULT_OK) {
                        //get a cropped image on cache dir and copy into internal storage
                        try {
                            //get image file path
                            Uri newLaunchIconSource = data.getData();
                            if (newLaunchIconSource == null) {
                                //the URI may be carried in the action field instead
                                String path = data.getAction();
                                if (path != null && path.indexOf("content://") > -1) {
                                    newLaunchIconSource = Uri.parse(path);
                                }
                            }
                            String outputPath = "";
                            // Maps selectedIndex to the shared file and preference name. The same
                            // table appears in the reset confirmation and in the keys read by
                            // onResume, so all three must be changed together. An index outside 0
                            // to 8 leaves outputPath empty, and the check below treats that as
                            // nothing to save.
                            switch (selectedIndex) {
                                case 0:
                                    outputPath = "edgelauncher_switch_icon_ringer_sound_on";
                                    break;
                                case 1:
                                    outputPath = "edgelauncher_switch_icon_ringer_sound_vibrate";
                                    break;
                                case 2:
                                    outputPath = "edgelauncher_switch_icon_ringer_sound_off";
                                    break;
                                case 3:
                                    outputPath = "edgelauncher_switch_icon_wifi_on";
                                    break;
                                case 4:
                                    outputPath = "edgelauncher_switch_icon_wifi_off";
                                    break;
                                case 5:
                                    outputPath = "edgelauncher_switch_icon_bluetooth_on";
                                    break;
                                case 6:
                                    outputPath = "edgelauncher_switch_icon_bluetooth_off";
                                    break;
                                case 7:
                                    outputPath = "edgelauncher_switch_icon_auto_orientation_on";
                                    break;
                                case 8:
                                    outputPath = "edgelauncher_switch_icon_auto_orientation_off";
                                    break;
                            }
                            if (newLaunchIconSource != null && !outputPath.isEmpty()) {
                                // Asks the content provider for the DATA column, the file-system
                                // path behind the URI, and copies that file directly instead of
                                // reading it through the resolver. A null or empty cursor skips
                                // the copy.
                                Cursor c = getContext().getContentResolver().query(newLaunchIconSource, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                                try {
                                if (c != null && c.moveToFirst()) {
                                    File src = new File(c.getString(0));
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, the same place onResume reads from. Opening
                                    // a FileOutputStream truncates any earlier icon stored under
                                    // that name.
                                    File dst = new File(getContext().getFileStreamPath(outputPath).getPath());
                                    FileChannel inChannel;
                                    FileChannel outChannel;
                                    inChannel = new FileInputStream(src).getChannel();
                                    outChannel = new FileOutputStream(dst).getChannel();
                                    // A single transferTo call from position 0 up to the source's
                                    // size as measured at the time of the call.
                                    inChannel.transferTo(0, inChannel.size(), outChannel);
                                    inChannel.close();
                                    outChannel.close();
                                    // The source entry is deleted only after both channels are
                                    // closed. If opening or copying throws, control jumps to the
                                    // catch, so the delete, the flag update and the refresh are
                                    // all skipped. A photo from the system photo picker is the
                                    // user's own and is kept.
                                    if (!fromPhotoPicker) {
                                        getContext().getContentResolver().delete(newLaunchIconSource, null, null);
                                    }

                                    //update flag
                                    SharedPreferences prefs = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(outputPath, true);
                                    //change db updated flag
                                    editor.putBoolean("edgelauncher_db_updated_flag", true);
                                    editor.apply();

                                    try {
                                        // Shown only when the copy succeeded; the other paths
                                        // through this block refresh the views without a message.
                                        Toast.makeText(getActivity(), getString(R.string.edgelauncher_icon_change_done), Toast.LENGTH_LONG).show();
                                    } catch (Throwable ex) {
                                    }
                                }
                                } finally {
                                    // The finally closes the cursor whether the copy succeeds or
                                    // throws. A thrown exception still reaches the outer catch
                                    // afterwards.
                                    if (c != null) {
                                        c.close();
                                    }
                                }
                            }
                            // Reached whenever no exception occurred, even if nothing was copied.
                            // Calling onResume directly reruns the action bar setup and reloads
                            // the icon views, so the new image appears at once.
                            awaitingImage = false;
                            onResume();
                        } catch (Exception ex) {
                            try {
                                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                            } catch (Throwable exx) {
                            }
                            ex.printStackTrace();
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        try {
                            Toast.makeText(getActivity(), getString(R.string.edgelauncher_icon_change_failed), Toast.LENGTH_SHORT).show();
                        } catch (Throwable ex) {
                        }
                    }
                }
            });

    /**
     * Builds the two-entry menu shown after an icon tap. Position 0 opens the source dialog;
     * position 1 asks for confirmation and then resets the icon. The list view is attached after
     * create, and the dialog's only button simply dismisses it.
     */
    private Dialog createActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1);
        adapter.add(getString(R.string.change));
        adapter.add(getString(R.string.color_picker_set_defalut));
        ListView lv = new ListView(this.getContext());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // The source dialog is shown before the action dialog is closed.
                        // awaitingImage is raised only on this path and cleared only by a save
                        // that completes without an exception.
                        SettingsTileSwitchIconFragment.this.sourceDialog = SettingsTileSwitchIconFragment.this.createSourceDialog(0);
                        SettingsTileSwitchIconFragment.this.sourceDialog.show();
                        SettingsTileSwitchIconFragment.this.actionDialog.dismiss();
                        SettingsTileSwitchIconFragment.this.awaitingImage = true;
                        break;
                    // Reset first closes the menu and then asks for confirmation; only the yes
                    // button changes anything.
                    case 1:
                        //reset  >> restore original
                        SettingsTileSwitchIconFragment.this.actionDialog.dismiss();

                        //ask again
                        AlertDialog d = new AlertDialog.Builder(SettingsTileSwitchIconFragment.this.getContext())
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Uses the same index-to-name table as the save callback.
                                        // Reset writes only the flag as false: the icon file stays
                                        // in private storage, onResume ignores it and shows the
                                        // drawable, and a later change overwrites it.
                                        String outputPath = "";
                                        switch (selectedIndex) {
                                            case 0:
                                                outputPath = "edgelauncher_switch_icon_ringer_sound_on";
                                                break;
                                            case 1:
                                                outputPath = "edgelauncher_switch_icon_ringer_sound_vibrate";
                                                break;
                                            case 2:
                                                outputPath = "edgelauncher_switch_icon_ringer_sound_off";
                                                break;
                                            case 3:
                                                outputPath = "edgelauncher_switch_icon_wifi_on";
                                                break;
                                            case 4:
                                                outputPath = "edgelauncher_switch_icon_wifi_off";
                                                break;
                                            case 5:
                                                outputPath = "edgelauncher_switch_icon_bluetooth_on";
                                                break;
                                            case 6:
                                                outputPath = "edgelauncher_switch_icon_bluetooth_off";
                                                break;
                                            case 7:
                                                outputPath = "edgelauncher_switch_icon_auto_orientation_on";
                                                break;
                                            case 8:
                                                outputPath = "edgelauncher_switch_icon_auto_orientation_off";
                                                break;
                                        }
                                        //update flag
                                        SharedPreferences prefs = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean(outputPath, false);
                                        editor.putBoolean("edgelauncher_db_updated_flag", true);
                                        editor.apply();

                                        try {
                                            Toast.makeText(getActivity(), getString(R.string.image_reset_done), Toast.LENGTH_LONG).show();
                                        } catch (Throwable exx) {
                                        }

                                        dialog.dismiss();
                                        // Refreshes the views the same way the save path does, so
                                        // the default drawable appears immediately.
                                        SettingsTileSwitchIconFragment.this.onResume();
                                    }
                                })
                                .create();
                        // The message is set after create and reuses the reset label followed by a
                        // question mark.
                        d.setMessage(getString(R.string.color_picker_set_defalut) + "?");
                        d.show();
                        break;
                }
            }
        });
        // The single button is labelled cancel and only dismisses the dialog. Tapping outside has
        // the same effect through setCancelable and the cancel listener.
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //cancel >> nop
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setView(lv);

        return dialog;
    }

    /**
     * Builds the four-entry image-source menu. The first two entries go through cropLauncher, so
     * the image is cropped before saving. The last two go straight to saveLauncher, so their
     * pickers must already return an image that is ready to copy.
     */
    private Dialog createSourceDialog(int imageType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(getString(R.string.edgelauncher_image_cropping_select_image_message));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1);
        adapter.add(getString(R.string.edgelauncher_image_cropping_external_picker));
        adapter.add(getString(R.string.edgelauncher_image_cropping_internal_picker));
        adapter.add(getString(R.string.edgelauncher_image_cropping_appicon_picker));
        // On API 33 and above the fourth entry reuses the external-picker label and opens the
        // system photo picker. Below that it opens the app image extractor, matching the branch in
        // the click handler.
        adapter.add(Build.VERSION.SDK_INT >= 33 ? getString(R.string.edgelauncher_image_cropping_external_picker) : getString(R.string.edgelauncher_image_cropping_extract_appimage_picker));
        ListView lv = new ListView(this.getContext());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i;
                // Reset on every choice so that only the photo-picker branch marks the result as
                // belonging to the user and keeps it from being deleted after the copy.
                fromPhotoPicker = false;
                switch (position) {
                    case 0:
                        //external image picker, image cropper
                        i = new Intent();
                        i.setType("image/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        cropLauncher.launch(i);
                        break;
                    case 1:
                        //internal image picker, image cropper
                        i = new Intent();
                        // The app's own picker also feeds the cropper, just like the external
                        // picker.
                        i.setClass(getContext(), CropImagePickerActivity.class);
                        cropLauncher.launch(i);
                        break;
                    case 2:
                        //apps icon picker
                        i = new Intent();
                        // The app icon picker returns straight to saveLauncher, without cropping.
                        i.setClass(getContext(), ApplicationIconPickerActivity.class);
                        saveLauncher.launch(i);
                        break;
                    case 3:
                        //system photo picker on API 33+, apps icon extractor below
                        if (Build.VERSION.SDK_INT >= 33) {
                            // Set before the launch because saveLauncher reads it when the result
                            // arrives.
                            fromPhotoPicker = true;
                            i = new Intent(MediaStore.ACTION_PICK_IMAGES);
                            i.setType("image/*");
                            saveLauncher.launch(i);
                        } else {
                            i = new Intent();
                            i.setClass(getContext(), ApplicationExtractImagePickerActivity.class);
                            saveLauncher.launch(i);
                        }
                        break;
                }
            }
        });
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //cancel >> nop
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setView(lv);
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager manager = getPreferenceManager();
        // Points the preference manager at the same pref_file_launcher file that the callbacks
        // write. No preference XML is loaded, because the screen comes from the custom layout in
        // onCreateView.
        manager.setSharedPreferencesName("pref_file_launcher");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the preference list with a fixed layout of nine image views. Each view is wired
        // to this fragment's onClick.
        View v = inflater.inflate(R.layout.edgelauncher_switch_icon_settings, container, false);
        this.soundOnView = (ImageView) v.findViewById(R.id.imageView_sound_on);
        this.vibrateOnView = (ImageView) v.findViewById(R.id.imageView_vibrate_on);
        this.soundOffView = (ImageView) v.findViewById(R.id.imageView_sound_off);
        this.wifiOnView = (ImageView) v.findViewById(R.id.imageView_wifi_on);
        this.wifiOffView = (ImageView) v.findViewById(R.id.imageView_wifi_off);
        this.bluetoothOnView = (ImageView) v.findViewById(R.id.imageView_bluetooth_on);
        this.bluetoothOffView = (ImageView) v.findViewById(R.id.imageView_bluetooth_off);
        this.orientationOnView = (ImageView) v.findViewById(R.id.imageView_orientation_on);
        this.orientationOffView = (ImageView) v.findViewById(R.id.imageView_orientation_off);
        this.soundOnView.setOnClickListener(this);
        this.vibrateOnView.setOnClickListener(this);
        this.soundOffView.setOnClickListener(this);
        this.wifiOnView.setOnClickListener(this);
        this.wifiOffView.setOnClickListener(this);
        this.bluetoothOnView.setOnClickListener(this);
        this.bluetoothOffView.setOnClickListener(this);
        this.orientationOnView.setOnClickListener(this);
        this.orientationOffView.setOnClickListener(this);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the listener added in onResume. The application context opens the same named
        // preferences file.
        Context context = this.getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called by the framework and also directly by the save and reset paths. Each call
        // reapplies the action bar and reloads the icon images.
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        ActionBar abar = activity.getSupportActionBar();
        if (abar != null) {
            abar.setDisplayHomeAsUpEnabled(true);
            abar.setTitle(getString(R.string.edgelauncher_switch_icon_settings_title));
            abar.setSubtitle(getString(R.string.edgelauncher_switch_icon_settings_explanation));
            abar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.getContext(), android.R.color.holo_blue_light)));
        }

        SharedPreferences prefs = this.getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        // Registration happens on every call, including the direct calls, and is undone in
        // onPause.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Each of the nine blocks below follows one pattern: a true flag loads the same-named file
        // from private storage, and a false flag shows the built-in drawable. The whole run sits
        // inside one try, so a missing file or a read error stops it there. For example, if
        // wifi_on is flagged but its file is gone, wifi_off through orientation_off are not
        // updated.
        try {
            // check privately saved icon
            boolean soundOn = prefs.getBoolean("edgelauncher_switch_icon_ringer_sound_on", false);
            boolean vibrateOn = prefs.getBoolean("edgelauncher_switch_icon_ringer_sound_vibrate", false);
            boolean soundOff = prefs.getBoolean("edgelauncher_switch_icon_ringer_sound_off", false);
            boolean wifiOn = prefs.getBoolean("edgelauncher_switch_icon_wifi_on", false);
            boolean wifiOff = prefs.getBoolean("edgelauncher_switch_icon_wifi_off", false);
            boolean bluetoothOn = prefs.getBoolean("edgelauncher_switch_icon_bluetooth_on", false);
            boolean bluetoothOff = prefs.getBoolean("edgelauncher_switch_icon_bluetooth_off", false);
            boolean orientationOn = prefs.getBoolean("edgelauncher_switch_icon_auto_orientation_on", false);
            boolean orientationOff = prefs.getBoolean("edgelauncher_switch_icon_auto_orientation_off", false);

            if (soundOn == true) {
                // Cleared first so that if decoding fails or runs out of memory, the view is left
                // blank instead of showing the previous picture.
                this.soundOnView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_ringer_sound_on").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    // OutOfMemoryError is caught, so an oversized file leaves bitmap null instead
                    // of crashing, and the stream is still closed below.
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.soundOnView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                // Clearing the bitmap before setImageResource mirrors the custom branch; after a
                // reset, this is what brings back the default icon.
                this.soundOnView.setImageBitmap(null);
                this.soundOnView.setImageResource(R.drawable._lan_ic_jog_dial_sound_on);
            }

            // Vibrate and sound-off follow the same pattern, with keys matching cases 1 and 2 of
            // the mapping tables.
            if (vibrateOn == true) {
                this.vibrateOnView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_ringer_sound_vibrate").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.vibrateOnView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                this.vibrateOnView.setImageBitmap(null);
                this.vibrateOnView.setImageResource(R.drawable._lan_ic_jog_dial_vibrate_on);
            }

            if (soundOff == true) {
                this.soundOffView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_ringer_sound_off").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.soundOffView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                this.soundOffView.setImageBitmap(null);
                this.soundOffView.setImageResource(R.drawable._lan_ic_jog_dial_sound_off);
            }

            // The Wi-Fi pair uses the wifi drawables; its file and key names match cases 3 and 4
            // of the mapping tables.
            if (wifiOn == true) {
                this.wifiOnView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_wifi_on").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.wifiOnView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                this.wifiOnView.setImageBitmap(null);
                this.wifiOnView.setImageResource(R.drawable._lan_ic_wifi_on);
            }

            if (wifiOff == true) {
                this.wifiOffView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_wifi_off").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.wifiOffView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                this.wifiOffView.setImageBitmap(null);
                this.wifiOffView.setImageResource(R.drawable._lan_ic_wifi_off);
            }

            // The Bluetooth pair, matching cases 5 and 6.
            if (bluetoothOn == true) {
                this.bluetoothOnView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_bluetooth_on").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.bluetoothOnView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                this.bluetoothOnView.setImageBitmap(null);
                this.bluetoothOnView.setImageResource(R.drawable._lan_ic_bluetooth_on);
            }

            if (bluetoothOff == true) {
                this.bluetoothOffView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_bluetooth_off").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.bluetoothOffView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                this.bluetoothOffView.setImageBitmap(null);
                this.bluetoothOffView.setImageResource(R.drawable._lan_ic_bluetooth_off);
            }

            // The auto-orientation pair, matching cases 7 and 8. Its key contains
            // auto_orientation, while the view fields say only orientation.
            if (orientationOn == true) {
                this.orientationOnView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_auto_orientation_on").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.orientationOnView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                this.orientationOnView.setImageBitmap(null);
                this.orientationOnView.setImageResource(R.drawable._lan_ic_menu_auto_orientation_on);
            }

            if (orientationOff == true) {
                this.orientationOffView.setImageBitmap(null);
                FileInputStream fis = new FileInputStream(this.getContext().getFileStreamPath("edgelauncher_switch_icon_auto_orientation_off").getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                } catch (OutOfMemoryError er) {
                }
                if (bitmap != null) {
                    this.orientationOffView.setImageBitmap(bitmap);
                }
                fis.close();
            } else {
                this.orientationOffView.setImageBitmap(null);
                this.orientationOffView.setImageResource(R.drawable._lan_ic_menu_auto_orientation_off);
            }
        } catch (Exception ex) {
        }

    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Identifies the tapped view by comparing it with each of the nine fields. It stores the
     * view's position before building the action dialog, because the dialog's callbacks read
     * selectedIndex later.
     */
    public void onClick(View view) {
        if (view.equals(this.soundOnView)) {
            this.selectedIndex = 0;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else if (view.equals(this.vibrateOnView)) {
            this.selectedIndex = 1;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else if (view.equals(this.soundOffView)) {
            this.selectedIndex = 2;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else if (view.equals(this.wifiOnView)) {
            this.selectedIndex = 3;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else if (view.equals(this.wifiOffView)) {
            this.selectedIndex = 4;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else if (view.equals(this.bluetoothOnView)) {
            this.selectedIndex = 5;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else if (view.equals(this.bluetoothOffView)) {
            this.selectedIndex = 6;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else if (view.equals(this.orientationOnView)) {
            this.selectedIndex = 7;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else if (view.equals(this.orientationOffView)) {
            this.selectedIndex = 8;
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        } else {
            // A view that matches none of the nine keeps the previous selectedIndex, or -1 if no
            // icon has been tapped yet.
            this.actionDialog = this.createActionDialog();
            this.actionDialog.show();
        }
    }
}
