/*
 * Builds the top settings screen over the "pref_file_launcher" store and keeps NotificationService
 * in step with the screen's main switch. onResume styles the action bar, registers this fragment
 * as a change listener, wires the switch's confirmation dialog and enables the sub-screens from
 * the stored switch value. onPause undoes the registration and the action bar changes. Every write
 * of "service_launcher_start" reaches onSharedPreferenceChanged, which toggles the sub-screens and
 * sends start or stop intents through startServiceSafely. A host activity that implements
 * SettingsMainFragmentListener is told when the screen becomes active and inactive.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class SettingsMainFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Copied from the host activity's "start_type" extra in onCreatePreferences; it stays -1 when
     * the extra or the intent is absent.
     */
    private int startType = -1;

    /**
     * Holds the service-start confirmation dialog while it is open, so onPause can cancel it. Its
     * dismiss listener sets it back to null.
     */
    private AlertDialog settingsDialog = null;

    /**
     * Requests POST_NOTIFICATIONS; its result is routed to onPermissionResult.
     */
    ActivityResultLauncher<String> permissionLauncher;

    // 通知許可をまたユーザーに確認しなければいけないか
    boolean awaitingPermission = false;

    private void onPermissionResult(Boolean isGranted) {
        if(awaitingPermission) {
            isGranted.booleanValue();
        }
    }

    /**
     * Sends the "temp_mark_bar" action to NotificationService for bar barPos, adding "is_long"
     * only when lightIgnition is true. It calls startService directly rather than going through
     * startServiceSafely, and it does nothing once the fragment is detached.
     */
    private void startTempMarkBar(int barPos, boolean lightIgnition){
        if (getActivity() != null) {
            Intent serviceIntent = new Intent(getActivity(), NotificationService.class);
            serviceIntent.putExtra("bar_index", barPos);
            if(lightIgnition) serviceIntent.putExtra("is_long", true);
            serviceIntent.setAction("temp_mark_bar");
            this.getContext().startService(serviceIntent);
        }
    }
    /**
     * Set only in onAttach, and only when the host implements the interface; otherwise it stays
     * null and every call through it is skipped.
     */
    private SettingsMainFragmentListener listener;
    public interface SettingsMainFragmentListener {
        void onMainFragmentStart();
        void onMainFragmentEnd();
    }
    /**
     * Registers the permission launcher in the constructor. AndroidX requires
     * registerForActivityResult to run before the fragment is created, so a later call, for
     * example from a click handler, would throw.
     */
    public SettingsMainFragment(){
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> onPermissionResult(isGranted)
        );
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsMainFragmentListener) {
            listener = (SettingsMainFragmentListener) context;
        }
    }


    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // The store name must be set before inflating, so the XML preferences read and persist
        // their values in the same file that the rest of this class reads by name.
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_main, rootKey);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            startType = intent.getIntExtra("start_type", -1);
        }

        // サービスが既に起動しているかの確認
        if (this.getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE)
                .getBoolean("service_launcher_start", false)) {
            // This runs only when the switch is already stored as on and the notification
            // permission is still missing. In that case it asks for the permission each time the
            // preference screen is built.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                awaitingPermission = false;
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

    }

    /**
     * Reverses onResume: it tells the host the screen is inactive, closes the open confirmation
     * dialog and drops the change listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(listener != null) listener.onMainFragmentEnd();
        // cancel() fires that dialog's cancel listener. If the fragment pauses while the dialog is
        // up, the switch is turned off and the stop intents are sent.
        if(settingsDialog != null) settingsDialog.cancel();

        Context context = getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener( this );

        // Hides the custom action bar view that onResume installed, so the next screen shows a
        // plain action bar.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setCustomView(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(listener != null) listener.onMainFragmentStart();
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            // The colour is yellow with alpha 0, i.e. 0x00FFFF00. Masking with 0xFFFFFF keeps the
            // RGB part, so hex becomes "#FFFF00" and the HTML title is shown in yellow.
            int color = Color.argb(0, Color.red(Color.YELLOW), Color.green(Color.YELLOW), Color.blue(Color.YELLOW));
            String hex = String.format(Locale.US,"#%06X", 0xFFFFFF & color);

            actionBar.setTitle(Html.fromHtml("<font color=\""+hex+"\">"+getString(R.string.app_name)+"</font>"));
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light))); // Actionbarの背景色を設定
            actionBar.setDisplayShowCustomEnabled(true); // ActionbarにCustomViewを表示
            actionBar.setCustomView(R.layout.actionbar_top);
        }

        // Registration here is paired with the unregister call in onPause. This store is the same
        // file the preferences persist into.
        SharedPreferences prefs = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener( this );

        try {
            // Every lookup below can return null. A NullPointerException skips the rest of the
            // setup, and the catch at the end swallows it.
            SwitchPreferenceCompat chkboxPref = (SwitchPreferenceCompat) findPreference("service_launcher_start");
            SpannableString spanString = new SpannableString(chkboxPref.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.argb(255,0,0,200)), 0, spanString.length(), 0);
            chkboxPref.setTitle(spanString);
            // The stored switch value drives both the switch's checked state and whether the
            // dependent sub-screens start enabled.
            boolean enable = prefs.getBoolean("service_launcher_start", false);
            chkboxPref.setChecked( enable );

            // リスナーを設定
            chkboxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // When this runs, the switch has already flipped and persisted its new value. A
                // stored true therefore means the user has just turned it on, and that write has
                // already gone to onSharedPreferenceChanged.
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(prefs.getBoolean("service_launcher_start", false)){//これからオンの動作

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(spanString);
                        builder.setCancelable(true);
                        CheckBox notificationCheckbox = new CheckBox(getContext());
                        notificationCheckbox.setChecked(prefs.getBoolean("notification_prioritized", false));
                        notificationCheckbox.setText(R.string.notification_prioritized);

                        builder.setView(notificationCheckbox);
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                dialog.dismiss();

                                // スイッチをオンにする
                                chkboxPref.setChecked(true);

                                // The dialog's checkbox is the only place where
                                // "notification_prioritized" is written. It is stored only on OK,
                                // so cancelling keeps the previous value.
                                prefs.edit().putBoolean("notification_prioritized", notificationCheckbox.isChecked()).apply();

                                Intent serviceIntent = new Intent(getContext(), NotificationService.class);
                                serviceIntent.setAction("start_launcher_service");
                                // This sends "start_launcher_service" as an explicit intent.
                                // onSharedPreferenceChanged has already sent startAction and an
                                // implicit "start_launcher_service" for the same switch write.
                                startServiceSafely(serviceIntent); //サービスに開始を伝える


                                // Same permission request as in onCreatePreferences, repeated here
                                // because the switch has just been turned on.
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                        awaitingPermission = false;
                                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                                // Asks the service to briefly mark bar 0, with the "is_long" extra
                                // set.
                                startTempMarkBar(0, true);
                                // The gesture advice is shown only when
                                // "edgelauncher_default_gesture_navigation_on" is stored as true.
                                // Its OK button opens the system Settings app with a fragment
                                // extra.
                                if(prefs.getBoolean("edgelauncher_default_gesture_navigation_on", false)){
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                                    builder2.setIcon(R.drawable._lan_ic_menu_info);
                                    builder2.setMessage(R.string.recommend_change_gesture);
                                    builder2.setCancelable(true);
                                    builder2.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
                                            intent.putExtra(":android:show_fragment", "com.android.settings.system.SystemDashboardFragment");
                                            startActivity(intent);
                                        }
                                    });
                                    builder2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    // This local variable shadows the field of the same name, so
                                    // onPause does not cancel this dialog.
                                    AlertDialog settingsDialog = builder2.create();
                                    settingsDialog.show();
                                }
                                // Clears the first-open flag once the service has been confirmed.
                                // The default of true means a missing key counts as still needed.
                                if(prefs.getBoolean("need_basic_settings_on_first_open", true)){
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("need_basic_settings_on_first_open", false);
                                    editor.apply();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() runs the cancel listener below, which turns the switch
                                // off and stops the service. dismiss() is then a second close of
                                // the same dialog.
                                settingsDialog.cancel();
                                dialog.dismiss();
                            }
                        });

                        // The field is assigned here so that onPause and the Cancel button can
                        // reach this dialog.
                        settingsDialog = builder.create();
                        settingsDialog.show();
                        // Runs on the Cancel button, on back or outside touch, and on onPause. It
                        // undoes the switch-on that happened before the dialog opened.
                        settingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // キャンセルされたとき
                                chkboxPref.setChecked( false );
                                // Writing false also reaches onSharedPreferenceChanged, which
                                // disables the sub-screens and sends the same two stop actions
                                // that follow here.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("service_launcher_start", false);
                                editor.apply();

                                Intent serviceIntent = new Intent(getContext(), NotificationService.class);
                                serviceIntent.setAction("stop_launcher_service");
                                startServiceSafely(serviceIntent);

                                serviceIntent = new Intent(getContext(), NotificationService.class);
                                serviceIntent.setAction(NotificationService.stopAction);
                                startServiceSafely(serviceIntent);
                            }
                        });
                        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismiss also follows cancel, so the field is cleared however the
                                // dialog closes.
                                settingsDialog = null;
                            }
                        });
                    }
                    // Returning false leaves the click unhandled, so the preference framework
                    // continues its normal click processing.
                    return false;
                }
            });

        // Each sub-screen is opened by fragment class name built from the package name. All except
        // the info screen are enabled only while the switch is stored as on.
        Preference prefSettings = findPreference("pref_quick_settings");
        prefSettings.setFragment(getContext().getPackageName()+".sublauncher.settings.SettingsQuickSettingsFragment");
        prefSettings.setEnabled(enable);

        Preference prefTile = findPreference("pref_tile_settings");
        prefTile.setEnabled(enable);
        prefTile.setFragment(getContext().getPackageName()+".sublauncher.settings.SettingsTileFragment");

        Preference prefBar = findPreference("pref_bar_settings");
        prefBar.setEnabled(enable);
        prefBar.setFragment(getContext().getPackageName()+".sublauncher.settings.SettingsBarFragment");

        Preference prefOpt = findPreference("pref_other_options");
        prefOpt.setEnabled(enable);
        prefOpt.setFragment(getContext().getPackageName()+".sublauncher.settings.SettingsOptionFragment");

        Preference prefInfo= findPreference("pref_infos");
        prefInfo.setFragment(getContext().getPackageName()+".sublauncher.settings.SettingsInfosFragment");

        Preference prefBackup = findPreference("pref_backup");
        prefBackup.setEnabled(enable);

        boolean ad_off = prefs.getBoolean("ad_off", false);

        // Clearing first matters because onResume runs again on each return to this screen.
        // Without it, a popup listener set while "ad_off" was false would stay after it became
        // true.
        prefBackup.setOnPreferenceClickListener(null);

        // プレミアムパックが有効ではない場合、クリックリスナーをセットしてポップアップを表示
        if (!ad_off) {
            prefBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setIcon(R.drawable._lan_ic_menu_info);
                    builder2.setMessage(R.string.premium_pack_purchase);
                    builder2.setCancelable(true);
                    builder2.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog settingsDialog = builder2.create();
                    settingsDialog.show();
                    return false;
                }
            });
        } else {
            // プレミアムパックが有効な場合はSettingsBackupFragmentを開く
            prefBackup.setFragment(getContext().getPackageName() + ".sublauncher.settings.SettingsBackupFragment");
        }

        // The listener is static and holds the activity weakly, so the preference it is attached
        // to does not keep the activity alive.
        Preference prefPremiumpack = findPreference("pref_premiumpack");
        prefPremiumpack.setOnPreferenceClickListener(new PremiumPackClickListener(getActivity()));

        // This registers again on the preference screen's store. After setSharedPreferencesName,
        // that store is the same "pref_file_launcher" file as the one registered above.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        } catch (NullPointerException e) {
            // 設定項目が見つからない場合は無視する
        }

    }

    /**
     * Only "service_launcher_start" is handled. Its new value selects between starting the service
     * and enabling the five gated sub-screens, or disabling them and sending both stop actions.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("service_launcher_start")){
            if(sharedPreferences.getBoolean(key, false)) {
                Intent serviceIntent = new Intent(this.getContext(), NotificationService.class);

                // startAction carries "checked_start" = 1 and "analytics_ok" = true to the
                // service.
                serviceIntent.setAction(NotificationService.startAction);
                serviceIntent.putExtra("checked_start", 1);

                serviceIntent.putExtra("analytics_ok", true);
                startServiceSafely(serviceIntent);

                findPreference("pref_quick_settings").setEnabled(true);
                findPreference("pref_tile_settings").setEnabled(true);
                findPreference("pref_bar_settings").setEnabled(true);
                findPreference("pref_other_options").setEnabled(true);
                findPreference("pref_backup").setEnabled(true);

                // This intent has only an action. startServiceSafely adds this app's package so
                // that it resolves to a service inside the app.
                serviceIntent = new Intent("start_launcher_service");
                startServiceSafely(serviceIntent);
            }else{
                findPreference("pref_quick_settings").setEnabled(false);
                findPreference("pref_tile_settings").setEnabled(false);
                findPreference("pref_bar_settings").setEnabled(false);
                findPreference("pref_other_options").setEnabled(false);
                findPreference("pref_backup").setEnabled(false);

                // "stop_launcher_service" is sent first, then NotificationService.stopAction, each
                // as its own explicit intent.
                Intent serviceIntent = new Intent(this.getContext(), NotificationService.class);
                serviceIntent.setAction("stop_launcher_service");
                startServiceSafely(serviceIntent);

                serviceIntent = new Intent(this.getContext(), NotificationService.class);
                serviceIntent.setAction(NotificationService.stopAction);
                startServiceSafely(serviceIntent);
            }
        }
    }

    /**
     * Limits the intent to this app's package and picks the start call by API level:
     * startForegroundService on 26 and above, startService below that. Any failure is dropped
     * silently, so callers get no signal when the service did not start.
     */
    void startServiceSafely(Intent serviceIntent){
        serviceIntent.setPackage(this.getContext().getPackageName());
        try {
            // On 31 and above, starting a foreground service while the app is in the background
            // throws ForegroundServiceStartNotAllowedException. That exception is caught here; the
            // outer catch also covers it, since it extends IllegalStateException.
            if (Build.VERSION.SDK_INT >= 31) {
                // ForegroundServiceStartNotAllowedException は API 31 で追加された
                try{
                    this.getContext().startForegroundService(serviceIntent);
                }catch(ForegroundServiceStartNotAllowedException se){
                }
            }else if (Build.VERSION.SDK_INT >= 26) {
                this.getContext().startForegroundService(serviceIntent);
            }else {
                this.getContext().startService(serviceIntent);
            }
        }catch(IllegalStateException ex){
            // サービスを起動できない場合は無視する
        }
    }


    /**
     * Opens the premium pack dialog, keeping the builder and its dialog linked while the dialog is
     * shown.
     */
    private static class PremiumPackClickListener implements Preference.OnPreferenceClickListener {
        /**
         * Can read null once the activity has been collected. That null is passed on to the
         * builder as it is.
         */
        private final WeakReference<Activity> activityRef;
        PremiumPackClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The id is read from "premium_idddd", with an empty string as the default when the
            // key is absent.
            String premiumId = preference.getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).getString("premium_idddd", "");
            PremiumPackLauncherDialogBuilder builder = new PremiumPackLauncherDialogBuilder(preference.getContext(), activityRef.get(), premiumId);
            AlertDialog dialog = builder.show();
            // The builder is given the dialog it just showed, and is handed null again on dismiss,
            // so it holds the dialog only while it is open.
            builder.setDialog(dialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    builder.setDialog(null);
                }
            });
            // Returning true marks the click as handled.
            return true;
        }
    }
}
