/*
 * Hosts the launcher's preference screens and runs first-launch setup. onCreate puts
 * SettingsMainFragment in the settings container, reads the start_type extra, applies the
 * analytics setting, and shows the tutorial dialog while the tutorial flag is set. Dismissing that
 * dialog clears the flag and may open the accessibility acceptance screen. onResume starts
 * NotificationService at most once per activity instance and, on the first run, writes install
 * data and default edge view settings to "pref_file_launcher". The main fragment reports its
 * visibility through listener callbacks, and with start type 0 this decides whether Back and Up
 * close the activity directly.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansator.edgelauncher.AcceptanceAccessibilityActivity;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

import java.time.LocalDate;
import java.time.temporal.JulianFields;
import java.util.Date;

/**
 * Receives nested preference screen requests from preference fragments and visibility reports from
 * the main settings fragment.
 */
public class SettingsActivity extends AppCompatActivity
      implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,SettingsMainFragment.SettingsMainFragmentListener {
   // 最初の呼び出し時だけ、サービスの起動を行う
   private boolean serviceStartPending = true;
   // 呼び出し種類
   private int startType = -1;
   // MainFragmentを表示中か？
   private boolean mainFragmentVisible = false;

   // 解析ツール
   private FirebaseAnalytics firebaseAnalytics=null;

   /**
    * Builds the dialog with this activity as context; the activity parameter is not read.
    * Everything that happens after the dialog closes runs in the dismiss listener.
    */
   void showTutorialDialog(Activity activity){
        Dialog dialog= TutorialDialogBuilder.createDialog(this,false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    // 無条件にチュートリアルOFF
                    SharedPreferences prefs = getBaseContext().getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
                    // The flag is read before the editor writes false, and that write only takes
                    // effect at apply, so needTutorial still holds the value from before this
                    // dismissal. A later dismissal finds false and skips the branch.
                    boolean needTutorial=prefs.getBoolean("need_tutrial",true);
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("need_tutrial", false);
                    if(needTutorial){
                        boolean avoid_accessibility_check=prefs.getBoolean("avoid_accessibility_check",false);
                        if(!avoid_accessibility_check){
                            // 強制表示
                            Intent intent2 = new Intent(getApplicationContext(), AcceptanceAccessibilityActivity.class);
                            // Skipped when avoid_accessibility_check is true; otherwise opens the
                            // accessibility acceptance screen in a new task, with CLEAR_TOP
                            // removing activities above an existing instance.
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent2);
                        }
                        // チュートリアル完了を通知
                        sendAnalytics("Initial_3");
                    }
                    // Commits the cleared tutorial flag on every dismissal, so onCreate does not
                    // show the dialog again.
                    editor.apply();
                }
            });
        dialog.show();
    }

   @Override
   public void onAttachFragment(Fragment fragment) {
      super.onAttachFragment(fragment);
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      int ver;
      // Records whether the device uses gesture navigation, judged by the right system gesture
      // inset: nonzero means gesture navigation, zero means navigation buttons.
      try {
         ver = android.os.Build.VERSION.SDK_INT;
         SharedPreferences prefs = getBaseContext().getSharedPreferences("pref_file_launcher",  MODE_PRIVATE);
         SharedPreferences.Editor editor=prefs.edit();
         // Stores false first, so the key holds false even when a later step throws.
         editor.putBoolean("edgelauncher_default_gesture_navigation_on", false).apply();
         View decorView = this.getWindow().getDecorView();
         int rightInset = 0;
         // Below API 29 rightInset stays 0, so the stored result is always false there.
         if (ver >= Build.VERSION_CODES.Q) { // 10 Q API29
            // A null insets object here ends in the catch below, which leaves the false written
            // earlier in place.
            WindowInsets insets = decorView.getRootWindowInsets();
            Insets mandatoryGestures = insets.getSystemGestureInsets();
            rightInset = mandatoryGestures.right;
         }
         if (rightInset == 0) {
            //ナビゲーションボタンの場合
            editor.putBoolean("edgelauncher_default_gesture_navigation_on", false);
         } else {
            //ジェスチャーナビゲーションになる場合
            editor.putBoolean("edgelauncher_default_gesture_navigation_on", true);
         }
         editor.apply();
      } catch (NullPointerException e) {
      }
   }

   @Override
   public void onBackPressed() {
      // Top levelで戻るはfinish()
      if(startType==0) {
         if(mainFragmentVisible==true) {
            finish();
            return;
         }
      }
      super.onBackPressed();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.settings_activity);
      // On recreation the fragment manager restores the existing fragment, so adding one only when
      // there is no saved state avoids stacking two main fragments.
      if (savedInstanceState == null) {
         getSupportFragmentManager()
               .beginTransaction()
               .replace(R.id.settings, new SettingsMainFragment())
               .commit();
      }
      // 呼び出し種類を取得
      Intent intent = getIntent();
      if(intent!=null) {
         // Stays -1 when the extra is absent, which turns off the finish-on-main-screen shortcut.
         startType = intent.getIntExtra("start_type",-1);
      }
      // 解析ツールを取得
      this.firebaseAnalytics= FirebaseAnalytics.getInstance(this);
      if(this.firebaseAnalytics!=null) {
         // 解析を利用する設定になっているかチェックする。
         SharedPreferences prefs = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
         // Collection defaults to enabled when the analytics key has never been written.
         boolean analytics_root_set = prefs.getBoolean("analytics", true);
         if (analytics_root_set) {
            // 解析機能許可
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);
         } else {
            // 解析機能禁止
            firebaseAnalytics.setAnalyticsCollectionEnabled(false);
         }
      }
      SharedPreferences prefs = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
      boolean need_tutorial = prefs.getBoolean("need_tutrial",true);
      // Runs on every creation until the dismiss listener clears need_tutrial, so the dialog
      // reappears each time the activity is created until it has been dismissed once.
      if(need_tutorial){
         // ダイアログを表示　チュートリアル
         showTutorialDialog(this);
         sendAnalytics("Initial_2");
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   /**
    * Listener callback; with the flag false, Back and Up fall through to normal back handling.
    */
   @Override
   public void onMainFragmentEnd() {
      // MainFragment非表示中
      mainFragmentVisible=false;
   }

   @Override
   public void onMainFragmentStart(){
      // MainFragment表示中
      mainFragmentVisible=true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The Up arrow uses the same finish shortcut as onBackPressed. Otherwise it delegates to
      // onBackPressed, which pops the fragment back stack or finishes.
      if (item.getItemId() == android.R.id.home) {
         if(startType==0) {
            // startType==0の時、Mainを表示中なら終了する
            if(mainFragmentVisible==true) {
               finish();
               return true;
            }
         }
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   public boolean onPreferenceStartFragment(
         PreferenceFragmentCompat caller, Preference pref) {
      // Instantiate the new Fragment
      final Bundle args = pref.getExtras();
      // Creates the fragment class named by the preference through the FragmentFactory, and the
      // preference extras become its arguments.
      androidx.fragment.app.Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
            getClassLoader(),
            pref.getFragment());
      fragment.setArguments(args);
      // Replace the existing Fragment with the new Fragment
      getSupportFragmentManager().beginTransaction()
            .replace(R.id.settings, fragment)
            .addToBackStack(null)
            .commit();
      return true;
   }

   @Override
   protected void onResume() {
      super.onResume();
      SharedPreferences prefs = getSharedPreferences("pref_file_launcher", MODE_PRIVATE);
      boolean service_launcher_start = prefs.getBoolean("service_launcher_start",false);
      // serviceStartPending belongs to this instance, so the "show" request is sent on the first
      // resume with service_launcher_start enabled, not on every resume.
      if(service_launcher_start==true && serviceStartPending==true) {
         Intent intent2 = new Intent(this.getApplicationContext(), NotificationService.class);
         intent2.setAction("show");
         this.startService(intent2);
         serviceStartPending=false;
      }
      // 初回起動かどうか
      boolean firstTimeRun = prefs.getBoolean("first_time_run",true);
      // Runs once, because first_time_run is set to false in the same edit that writes all
      // first-run values.
      if (firstTimeRun) {
         int endTermDay;
         long todayTime;
         // 初回起動
         android.content.SharedPreferences.Editor edit = prefs.edit();
         edit.putBoolean("first_time_run", false);
         edit.putBoolean("the_first_tracking", true);
         edit.putBoolean("notification_prioritized", true);
         // 初回起動時の日付を保存
         if (android.os.Build.VERSION.SDK_INT >= 26) {
            LocalDate today = LocalDate.now();
            endTermDay = (int) today.getLong(JulianFields.JULIAN_DAY);
         } else {
            // noinspection deprecation
            endTermDay = Time.getJulianDay(new Date().getTime(), 0L);
         }
         edit.putInt("the_first_installation_day", endTermDay);
         // 利用ログ広告表示の残回数をセット
         int defaultNumber = 30;
         // Starts the remaining count for the usage-log ad display at 30.
         edit.putInt("launcher_dairy_adfree_count", defaultNumber);

         // Install time in epoch milliseconds, stored next to the day number.
         todayTime = (new java.util.Date()).getTime();
         // Update the shared preferences with the current time
         edit.putLong("the_first_installation_time", todayTime);

         // 初期値を設定
         int edgelauncher_view_ignition_bar_color = 0xaf0000ff;      // 背景色
         // Default edge view settings are written only in this first-run edit, so values changed
         // later are not overwritten on later resumes.
         edit.putInt("edgelauncher_view_ignition_bar_color", edgelauncher_view_ignition_bar_color);
         int edgelauncher_view_icon_count_per_row = 2;
         edit.putInt("edgelauncher_view_icon_count_per_row", edgelauncher_view_icon_count_per_row);
         int edgelauncher_view_icon_count_per_column = 3;
         edit.putInt("edgelauncher_view_icon_count_per_column", edgelauncher_view_icon_count_per_column);
         float edgelauncher_view_y_position_ratio_portrait = 0.6f;
         edit.putFloat("edgelauncher_view_y_position_ratio_portrait", edgelauncher_view_y_position_ratio_portrait);
         boolean edgelauncher_view_ignition_bar_haptics_feedback = true;
         edit.putBoolean("edgelauncher_view_ignition_bar_haptics_feedback", edgelauncher_view_ignition_bar_haptics_feedback);
         boolean tile_haptics_feedback = false;
         edit.putBoolean("tile_haptics_feedback", tile_haptics_feedback);
         int edgelauncher_view_ignition_bar_thickness_factor = 45;
         edit.putInt("edgelauncher_view_ignition_bar_thickness_factor", edgelauncher_view_ignition_bar_thickness_factor);
         int edgelauncher_view_ignition_bar_thickness_color_factor = 25;
         edit.putInt("edgelauncher_view_ignition_bar_thickness_color_factor", edgelauncher_view_ignition_bar_thickness_color_factor);

         // apply writes to disk in the background; other reads of this preference file see the new
         // values at once.
         edit.apply();
      }
   }

   public void sendAnalytics(String msg){
      // Skipped while firebaseAnalytics is null, which holds before onCreate assigns it.
      if(this.firebaseAnalytics!=null) {
         this.firebaseAnalytics.setAnalyticsCollectionEnabled(true);
         Bundle bundle = new Bundle();
         bundle.putString(FirebaseAnalytics.Param.ITEM_ID, msg);
         bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, msg);
         bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, msg);
         // The event name and its item id, item name and content type all carry msg. For example,
         // "Initial_2" is sent after the tutorial is shown and "Initial_3" after its first
         // dismissal.
         this.firebaseAnalytics.logEvent(msg, bundle);
      }
   }

}
