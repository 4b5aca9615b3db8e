/*
 * Shows a movable, resizable confirmation panel in front of a stored intent, and runs that intent
 * only when the user presses start. onCreate inflates the layout, registers a receiver that
 * finishes the activity, sets Remote Config defaults and decides whether the ad area is used.
 * onResume reads the wrapped intent, item type and flags from the extras, restores per-orientation
 * size ratios from preferences, and wires the layout's close, resize and start callbacks back to
 * this activity. The eight ratio fields are shared state: the orientation on screen is read live
 * from the layout, the other orientation comes from the fields, and savePosition writes both sets
 * as one intent URI string. Any pause finishes the activity unless the premium dialog is open.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.ActionStartConfirmationViewLayout;
import com.lansator.edgelauncher.sublauncher.IntentFactory;
import com.lansator.edgelauncher.sublauncher.settings.PremiumPackLauncherDialogBuilder;

import app.db.AppDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ActionStartConfirmationActivity
        extends Activity
        implements
        ActionStartConfirmationViewLayout.OnCloseButtonPressedListener,
        ActionStartConfirmationViewLayout.OnSizePositionChangedListener,
        ActionStartConfirmationViewLayout.OnStartButtonPressedListener {
    /**
     * The activity is held through a WeakReference, so the receiver alone does not keep it from
     * being garbage collected; once the reference is cleared, onReceive does nothing.
     */
    private static class StopActivityReceiver extends BroadcastReceiver {

        private final WeakReference<Activity> activityRef;

        public StopActivityReceiver(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Only the stop action finishes the activity; the filter registered in onCreate
            // carries just this one action.
            if (intent.getAction().equals("ActionStartConfirmationActivity.STOP_ACTIVITY")) {
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().finish();
                }
            }
        }

    }

    Button startButton = null;
    Button premiumButton = null;
    /**
     * Non-null only while the premium dialog is showing; onPause checks it so that opening the
     * dialog does not close this activity.
     */
    AlertDialog premiumDialog = null;
    Animation slideAnimation = null;

    private BroadcastReceiver stopReceiver;
    ActionStartConfirmationViewLayout dialogLayout;

    /**
     * Set in onResume by parsing the URI string from the extras; if it stays null, pressing start
     * launches nothing and only finishes.
     */
    private Intent originalIntent = null;
    /**
     * Read from the wrapped intent's "db_register_index" extra. The value -1 means there is no
     * database row, so the app name is taken from the package label instead.
     */
    private int registerIndex = -1;
    private boolean useVibration = false;
    private Activity activity;

    /**
     * Per-orientation size and margin ratios handed to the layout's setup. These defaults are
     * replaced in onResume by stored values and, on rotation, by what the layout currently
     * reports.
     */
    int portraitWidthRatio = 50;
    int portraitHeightRatio = 0;
    int portraitLeftRatio = 30;
    int portraitTopRatio = 50;
    int landscapeWidthRatio = 40;
    int landscapeHeightRatio = 0;
    int landscapeLeftRatio = 30;
    int landscapeTopRatio = 50;

    /**
     * When this is 1, a start_tile service intent is posted 50 ms after the start button runs the
     * wrapped intent.
     */
    int needRelaunchTile = 0;
    /**
     * Chooses how the wrapped intent runs: 0 or 1 start an activity, -1 starts a service, and any
     * other value, including this default of -2, runs nothing.
     */
    int itemType = -2;

    FirebaseRemoteConfig remoteConfig = null;
    /**
     * Cleared in onCreate by the "ad_off" preference or a recent stored time. delayedStart is only
     * ever set to true, so once the random draw in onResume succeeds it stays true for this
     * instance.
     */
    boolean adEnabled = true;
    boolean delayedStart = false;
    boolean adRecentlyShown = false;
    LinearLayout adContainer = null;

    /**
     * Hides the layout before finishing, then passes 0, 0 as the transition so that closing shows
     * no animation.
     */
    @Override
    public void finish(){
        dialogLayout.setVisibility(View.GONE);
        super.finish();
        overridePendingTransition(0, 0);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(dialogLayout != null){
            int orientation = newConfig.orientation;
            if(orientation == Configuration.ORIENTATION_PORTRAIT){
                // 横向きの寸法を取得
                landscapeWidthRatio = dialogLayout.getWidthRatio();
                landscapeHeightRatio = dialogLayout.getHeightRatio();
                landscapeLeftRatio = dialogLayout.getMerginLeftRatio();
                landscapeTopRatio = dialogLayout.getMerginTopRatio();
                // 横向きの寸法を保存
                savePosition(false);

                // 縦向きの寸法を設定
                dialogLayout.setup(
                        activity,
                        getWindow(),
                        portraitWidthRatio,
                        portraitHeightRatio,
                        portraitLeftRatio,
                        portraitTopRatio
                );
            }
            else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                // 縦向きの寸法を取得
                portraitWidthRatio = dialogLayout.getWidthRatio();
                portraitHeightRatio = dialogLayout.getHeightRatio();
                portraitLeftRatio = dialogLayout.getMerginLeftRatio();
                portraitTopRatio = dialogLayout.getMerginTopRatio();
                // 縦向きの寸法を保存
                savePosition(true);

                // 横向きの寸法を設定
                dialogLayout.setup(
                        activity,
                        getWindow(),
                        landscapeWidthRatio,
                        landscapeHeightRatio,
                        landscapeLeftRatio,
                        landscapeTopRatio
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logCaller(Log.ERROR, "ActionStartConfirmationActivity!");

        // The window feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.action_start_confirmation_dlg);

        dialogLayout  = findViewById(R.id.actionStartConfirmationLayout);

        activity = this;
        // ActionStartConfirmationActivityを停止するレシーバーの登録
        if (stopReceiver == null) {
            stopReceiver = new StopActivityReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ActionStartConfirmationActivity.STOP_ACTIVITY");
            // The registerReceiver overload that takes flags exists from API 26. Passing
            // RECEIVER_EXPORTED lets broadcasts from outside this app reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(stopReceiver, intentFilter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(stopReceiver, intentFilter);
            }
        }

        FirebaseApp.initializeApp(this);
        // Firebase RemoteConfig取得
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (RuntimeException e){
            Logger.log(Log.ERROR, "KosaAdType", "mFirebaseRemoteConfig Error:" + e.toString());
        }
        if(remoteConfig != null) {
            // 各種データ初期値設定
            Map<String, Object> defaultConfigMap = new HashMap<>();
            // With a default of 100, the random draw in onResume (0 to 99) always passes, so
            // delayedStart is true until a fetched value lowers the ratio.
            defaultConfigMap.put("_ad_delay_ratio", 100L);
            remoteConfig.setDefaultsAsync(defaultConfigMap);
        }

        // 広告なし
        SharedPreferences prefs = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
        if(prefs.getBoolean("ad_off", false)) {
            adEnabled = false;
        }
        // The elapsed time since the stored "lancher_saigono_koukoku" time. When that key is
        // missing, the -1 default makes this currentTimeMillis() + 1, which is far above the
        // default threshold of 21600000 ms.
        long savedTime = System.currentTimeMillis() - prefs.getLong("lancher_saigono_koukoku", -1L);
        // The lower bound excludes a stored time later than now. Inside the window, ads are turned
        // off and adRecentlyShown records why.
        if(savedTime > 0 && savedTime < prefs.getLong("lancher_omake_jikan", 21600000L)){
            adRecentlyShown = true;
            adEnabled = false;
        }
        // Android 9以降 広告表示時はWebViewのデータディレクトリにプロセス名を付加する
        if (adEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            try {
                WebView.setDataDirectorySuffix(processName); //WebView設定
            } catch (Throwable t) {
            }
        }
        // The button is built here but is only added to the ad container in onResume, and only
        // while ads are enabled.
        premiumButton = new Button(getApplicationContext());
        premiumButton.setText(getString(R.string.adremove_activation) + " (" + getString(R.string.premium_pack_title) + ")");
        // Opens the premium dialog with the stored "premium_idddd" value, which defaults to an
        // empty string. The dialog is kept in premiumDialog so onPause knows not to finish.
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
                String premiumId = sharedPreferences.getString("premium_idddd", "");
                PremiumPackLauncherDialogBuilder dialogBuilder = new PremiumPackLauncherDialogBuilder(activity, activity, premiumId);
                premiumDialog = dialogBuilder.show();
                dialogBuilder.setDialog(premiumDialog);
                // On dismiss, the field and the builder's dialog reference are both cleared, so
                // the next pause closes the activity again.
                premiumDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        premiumDialog = null;
                        dialogBuilder.setDialog(null);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(stopReceiver != null){
            try {
                unregisterReceiver(stopReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            stopReceiver = null;
        }

        // 位置情報保存
        if(dialogLayout != null){
            int orientation = getResources().getConfiguration().orientation;
            savePosition(orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 位置情報保存
        if(dialogLayout != null){
            int orientation = getResources().getConfiguration().orientation;
            savePosition(orientation == Configuration.ORIENTATION_PORTRAIT);
        }

        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // ダイアログ表示中は閉じない
        if(premiumDialog != null){
            return;
        }

        if(adEnabled){
            ImageView imageView = dialogLayout.findViewById(R.id.imageViewIcon);
            imageView.clearAnimation();
        }

        NotificationService.tileOpen = false;

        // 強制クローズ
        finish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if(remoteConfig != null) {
            remoteConfig.fetch(60 * 60)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                remoteConfig.fetchAndActivate();
                            }
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            remoteConfig.fetchAndActivate();
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without Remote Config the ratio is 50. A draw of 0 to 50 then passes, which is 51 of the
        // 100 possible values.
        int delayRatio = 50;
        if(remoteConfig != null) {
            delayRatio = (int)remoteConfig.getLong("_ad_delay_ratio");
        }
        // Math.random()*100 truncated gives 0 to 99. A ratio of 100 or more always passes, and a
        // negative ratio never does.
        if(((int)(Math.random()*100)) <= delayRatio){
            delayedStart = true;
        }

        // 表示処理
        startButton = dialogLayout.findViewById(R.id.buttonStartConfirmationStart);
        // The size image is hidden only in ad mode. When the draw passed, the start button shows
        // the preparation text and stays disabled for 5000 ms.
        if(adEnabled) {
            adContainer = dialogLayout.findViewById(R.id.LayoutAdView);
            ImageView imgSize = dialogLayout.findViewById(R.id.imageViewDlgSize);
            imgSize.setVisibility(View.GONE);
            // 開始ボタンを一定時間無効化
            if (delayedStart) {
                startButton.setText(R.string.preparation);
                startButton.setEnabled(false);
                // The Handler is bound to the looper of the calling thread, the main thread here,
                // so the runnable can safely touch the button and the icon view.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startButton.setText(R.string.startup_confirmation_start);
                        startButton.setEnabled(true);

                        ImageView imageView = dialogLayout.findViewById(R.id.imageViewIcon);
                        imageView.clearAnimation();
                    }
                }, 5000);
            }
        }

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("pref_file_launcher", MODE_PRIVATE);

        // Intentから値読み出し
        String intentString = null;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Missing extras leave itemType at -2, vibration off and relaunch at 0.
        if (bundle != null) {
            intentString = bundle.getString("action_start_confirmation_original_intent");
            itemType = bundle.getInt("action_start_confirmation_item_type", -2);
            useVibration = bundle.getBoolean("use_vibration", false);
            needRelaunchTile = bundle.getInt("needRelaunchTile", 0);
        }
        // Without a wrapped intent string there is nothing to confirm, so a toast is shown and the
        // activity finishes. The return skips all setup below.
        if (intentString == null) {
            try {
                Toast.makeText(getApplicationContext(), "ActivityNotFound.", Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
            }
            finish();
            return;
        }

        // 元Intent生成
        originalIntent = IntentFactory.parseUri(intentString, 0);
        if (originalIntent != null) {
            Bundle bundle2 = originalIntent.getExtras();
            // Any index stored in the wrapped intent's own extras selects the database lookup for
            // the app name.
            if (bundle2 != null) registerIndex = bundle2.getInt("db_register_index", -1);
        }

        //寸法読み出し
        intentString = sharedPreferences.getString("edgelauncher_action_start_confirmation_position", null);
        if (intentString != null) {
            Intent dimensionIntent = IntentFactory.parseUri(intentString, 0);
            if (dimensionIntent != null) {
                Bundle dimensionBundle = dimensionIntent.getExtras();
                if (dimensionBundle != null) {
                    portraitWidthRatio = dimensionBundle.getInt("portrait_width_ratio", 50);
                    portraitHeightRatio = dimensionBundle.getInt("portrait_height_ratio", 0);
                    portraitLeftRatio = dimensionBundle.getInt("portrait_left_ratio", 30);
                    portraitTopRatio = dimensionBundle.getInt("portrait_top_ratio", 50);
                    landscapeWidthRatio = dimensionBundle.getInt("landscape_width_ratio", 40);
                    landscapeHeightRatio = dimensionBundle.getInt("landscape_height_ratio", 0);
                    landscapeLeftRatio = dimensionBundle.getInt("landscape_left_ratio", 30);
                    landscapeTopRatio = dimensionBundle.getInt("landscape_top_ratio", 50);
                }
            }
        }

        if(dialogLayout != null) {
            // 画面の向きに応じた寸法をセットする
            int orientation = getResources().getConfiguration().orientation;
            // Orientations other than portrait and landscape skip setup, so the layout keeps
            // whatever sizes it already has.
            if(orientation == Configuration.ORIENTATION_PORTRAIT){
                dialogLayout.setup(
                        activity,
                        getWindow(),
                        portraitWidthRatio,
                        portraitHeightRatio,
                        portraitLeftRatio,
                        portraitTopRatio
                );
            }
            else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                dialogLayout.setup(
                        activity,
                        getWindow(),
                        landscapeWidthRatio,
                        landscapeHeightRatio,
                        landscapeLeftRatio,
                        landscapeTopRatio
                );
            }

            // The listeners are attached after setup, so the callbacks only begin once sizes are
            // applied.
            dialogLayout.setOnCloseButtonPressedListener(this);
            dialogLayout.setOnSizePositionChangedListener(this);
            dialogLayout.setOnStartButtonPressedListener(this);
        }

        NotificationService.tileOpen = false;

        // アプリ名
        String appName = "";
        // With a registered index the name comes from the app database; otherwise it is the label
        // of the package named by the wrapped intent's component.
        if(registerIndex != -1){
            appName = loadAppName(registerIndex);
            dialogLayout.setAppName(appName);
        } else {
            // アプリ名
            PackageManager packageManager = getPackageManager();
            ComponentName componentName = originalIntent.getComponent();
            if (componentName != null) {
                String packageName = componentName.getPackageName();
                if (packageName != null) {
                    try {
                        // An unknown package only prints the stack trace and leaves the name as an
                        // empty string.
                        appName = (String) packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            dialogLayout.setAppName(appName);
        }

        // Ad mode starts the icon slide animation, shows the ad container with the premium button,
        // and switches the layout to its ad arrangement.
        if(adEnabled) {
            slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.cleaning_slide_hard);
            ImageView imageView = dialogLayout.findViewById(R.id.imageViewIcon);
            imageView.startAnimation(slideAnimation);
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(premiumButton);
            dialogLayout.setLayoutViewWithAd(getApplicationContext());

            // 設置したLayoutでClickを受け止める
            adContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

    }

    @Override
    public void onCloseButtonPressed(boolean vibrationFlag) {
        if(vibrationFlag && useVibration) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                Vibrator vibrator = manager.getDefaultVibrator();
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }
        }
        finish();
    }

    @Override
    public void onSizePositionChanged() {
        if(dialogLayout != null) {
            int orientation = getResources().getConfiguration().orientation;
            savePosition(orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStartButtonClicked() {
        dialogLayout.setVisibility(View.GONE);
        // 振動
        if(useVibration) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                Vibrator vibrator = manager.getDefaultVibrator();
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }
        }
        boolean expandTileList = false;
        if (originalIntent != null) {
            // 元Intent開始
            switch (itemType) {
                case 0:
                case 1:
                    // The intent is started from the application context rather than an activity,
                    // which requires FLAG_ACTIVITY_NEW_TASK.
                    originalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getApplicationContext().startActivity(originalIntent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            Toast.makeText(getApplicationContext(), "ActivityNotFound.", Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                        }
                    } catch (SecurityException e) {
                        try {
                            Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                        }
                    }
                    break;

                case -1:
                    try {
                        // For -1 the intent goes to a service. Actions start_tile and jump_tile
                        // set expandTileList so that the tile flag is left as it is.
                        getApplicationContext().startService(originalIntent);
                    } catch (SecurityException e) {
                        try {
                            Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                        }
                    }
                    String action = originalIntent.getAction();
                    if(action != null && (action.equals("start_tile") || action.equals("jump_tile"))){
                        expandTileList = true;
                    }
                    break;

                default:
                    break;
            }

            // 必要な場合は少し遅れてTileの再表示を通知する
            if(needRelaunchTile == 1){
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
                        serviceIntent.setAction("start_tile");
                        serviceIntent.putExtra("mode", 0);
                        serviceIntent.putExtra("launcher_page", -2);
                        serviceIntent.putExtra("touch_index", -2);
                        // サービスの開始
                        try {
                            getApplicationContext().startService(serviceIntent);
                        } catch (SecurityException e) {
                            try {
                                Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_SHORT).show();
                            } catch (Throwable t) {
                            }
                        }

                    }
                }, 50);
            }

        }

        // Other actions mark the tile closed; the tile-list actions leave the flag for the service
        // to manage.
        if(!expandTileList) {
            NotificationService.tileOpen = false;
        }

        finish();
    }

    /**
     * 登録インデックスからアプリ名を取得
     *
     * @param idx 登録インデックス
     * @return アプリ名（見つからない場合は空文字）
     */
    private String loadAppName(int idx) {
        String name = "";
        if (idx == -1) return name;
        AppDatabaseHelper helper = new AppDatabaseHelper(getApplicationContext());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return name;
        }
        db.beginTransaction();
        Cursor c = null;
        try {
            c = db.query("registered_app", // テーブル名
                    null, // 全カラム
                    "local_index = ?", // VALUESを表すWHERE条件
                    new String[]{String.valueOf(idx)}, // valuesの値
                    null, // group by句
                    null, // having句
                    null // order by句
            );
            // 該当データが見つからない場合は変更なし
            if (c != null && c.moveToFirst()) {
                name = c.getString(c.getColumnIndexOrThrow("app_name"));
            }
        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
        helper.close();
        return name;
    }

    /**
     * 位置情報保存
     *
     * @param isPortrait true:タテ寸法保存 false:ヨコ寸法保存
     */
    private void savePosition(boolean isPortrait) {
        // Nothing is written unless the layout reports that its size or position changed since
        // setup.
        if(dialogLayout == null || !dialogLayout.isPositionChanged()) return;
        // Extras
        int width = dialogLayout.getWidthRatio();
        int height = dialogLayout.getHeightRatio();
        int left = dialogLayout.getMerginLeftRatio();
        int top = dialogLayout.getMerginTopRatio();

        // The intent only carries extras; it is turned into a URI string and never started here.
        // onResume parses the same string back through IntentFactory.
        Intent intent = new Intent(activity, ActionStartConfirmationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The layout's live values go to the keys of the given orientation, and the other
        // orientation comes from the fields. For example, saving in portrait with a layout width
        // of 60 stores portrait_width_ratio 60 and landscape_width_ratio from landscapeWidthRatio,
        // such as 40.
        if(isPortrait) {
            intent.putExtra("portrait_width_ratio", width);
            intent.putExtra("portrait_height_ratio", height);
            intent.putExtra("portrait_left_ratio", left);
            intent.putExtra("portrait_top_ratio", top);

            intent.putExtra("landscape_width_ratio", landscapeWidthRatio);
            intent.putExtra("landscape_height_ratio", landscapeHeightRatio);
            intent.putExtra("landscape_left_ratio", landscapeLeftRatio);
            intent.putExtra("landscape_top_ratio", landscapeTopRatio);
        }
        else {
            intent.putExtra("landscape_width_ratio", width);
            intent.putExtra("landscape_height_ratio", height);
            intent.putExtra("landscape_left_ratio", left);
            intent.putExtra("landscape_top_ratio", top);

            intent.putExtra("portrait_width_ratio", portraitWidthRatio);
            intent.putExtra("portrait_height_ratio", portraitHeightRatio);
            intent.putExtra("portrait_left_ratio", portraitLeftRatio);
            intent.putExtra("portrait_top_ratio", portraitTopRatio);
        }

        // 寸法保存
        String intentString = intent.toUri(0);
        SharedPreferences prefs = activity.getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("edgelauncher_action_start_confirmation_position", intentString);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following onResume reads the new string.
        editor.apply();
    }
}
