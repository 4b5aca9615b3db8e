/*
 * Runs at app start and sends the user on to the settings screen. On the first run, onCreate
 * finishes if both INTERNET and ACCESS_NETWORK_STATE are denied, and it posts the terms dialog
 * until the terms are accepted. Accepting writes agreed_terms_and_condition to pref_file_launcher
 * and calls onResume directly. Once the terms are agreed, onResume starts NotificationService if
 * service_launcher_start is set, then asks for overlay permission or opens SettingsActivity.
 * onPause closes the activity only after overlay permission is held.
 */
package com.lansator.edgelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansator.edgelauncher.sublauncher.settings.SettingsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MainActivityは起動時の処理のみを行い、onResumeで設定画面を開きます。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * 設定情報。初回起動のチェック、利用規約の合意状態を保持する。
     */
    private SharedPreferences prefs;
    /**
     * Set to this in onCreate and used by the terms dialog fragment and the onResume dialogs as
     * their activity reference.
     */
    public Activity activity ;
    /**
     * Stays null until initAnalytics runs, and sendAnalytics does nothing while it is null.
     */
    private FirebaseAnalytics analytics = null;
    ////New API をコールバックで処理
    ActivityResultLauncher<String> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean hasPermission) {
                    if (hasPermission){
                    }
                }
            });

    /**
     * Both onPause and onResume read this, so its result decides whether the activity closes or
     * prompts for the permission again.
     */
    private boolean hasOverlayPermission() {
        boolean ret = Settings.canDrawOverlays(this.getApplicationContext());
        return ret;
    }

    public void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);

        if (analytics != null) {
            // A missing "analytics" preference counts as true, so collection is on unless the user
            // stored false.
            if (prefs.getBoolean("analytics", true)) {
                analytics.setAnalyticsCollectionEnabled(true);
            } else {
                analytics.setAnalyticsCollectionEnabled(false);
            }
        }
    }
    /**
     * Only mode 0 builds a dialog in TermsDialogFragment.onCreateDialog; for any other mode it
     * returns null.
     */
    protected void showTermsDialog(int mode){
        FragmentManager fm = getSupportFragmentManager();
        TermsDialogFragment dlg =  new TermsDialogFragment();
        dlg.setActivity((MainActivity)activity);
        dlg.setMode(mode);
        dlg.show(fm, "dialog");
    }
    /**
     *
     * 初期化<br>
     * →INTERNETとACCESS_NETWORK_STATEの権限がどちらもなければ終了<br>
     * →利用規約の合意がなければ、利用規約ダイアログを表示。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the no-title feature is in place before any content
        // is set up.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity = this;
        prefs = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        {
            // The permission check runs until it passes once; after that the stored flag skips it
            // on every later launch.
            if (!prefs.getBoolean("first_check_passed", false)) {
                PackageManager pm;
                pm = getApplicationContext().getPackageManager();
                // Both permissions must be denied for the check to fail; for example, INTERNET
                // granted with ACCESS_NETWORK_STATE denied passes.
                if (pm.checkPermission("android.permission.INTERNET",
                        getPackageName()) != PackageManager.PERMISSION_GRANTED
                        && pm.checkPermission("android.permission.ACCESS_NETWORK_STATE",
                        getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    // The toast is skipped on API level 25, and any throwable from showing it is
                    // ignored so finish still runs.
                    if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.N_MR1) {
                        try {
                            Toast.makeText(getApplicationContext(), "Illegal access!", Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) {
                        }
                    }
                    // Returning without saving first_check_passed means the check runs again on
                    // the next launch.
                    finish();
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("first_check_passed", true);
                editor.apply();
            }
        }
        if (!prefs.getBoolean("agreed_terms_and_condition", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_time_run", true);
            editor.apply();

            // Posting to the main-thread Handler delays the dialog until onCreate has returned and
            // the activity has finished setting up.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showTermsDialog(0);
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 終了処理。<br>
     * → オーバーレイ権限があれば、このActivityを終了する。<br>
     */
    @Override
    protected void onPause() {
        super.onPause();
        // While overlay permission is missing the activity stays alive, so coming back from the
        // permission screen reaches onResume again and checks once more.
        if(!hasOverlayPermission()==true) {
            return;
        }
        this.finish();
        this.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
    }

    /**
     * activity and mode are plain fields set by showTermsDialog, not fragment arguments. A
     * fragment recreated by the system therefore has a null activity and mode 0, and
     * onCreateDialog then returns null.
     */
    public static class TermsDialogFragment extends DialogFragment {

        void setActivity(MainActivity _activity) {
            activity = _activity;
        }
        void setMode(int _mode){mode = _mode;}
        MainActivity activity;
        int mode;
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling the first-run dialog with back or an outside touch closes MainActivity,
            // so the app does not go on without agreement.
            if(mode == 0) {
                activity.finish();
            }
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = null ;
            if(mode == 0) {
                InputStream is = null;
                // Any Japanese locale gets the Japanese text; other languages get English.
                if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                    is =
                            getResources().openRawResource(R.raw.terms_and_conditions_jp);
                } else {
                    is =
                            getResources().openRawResource(R.raw.terms_and_conditions_en);
                }

                // UTF-8 is a charset every Java platform must support, so reader is null only if
                // that exception somehow occurs, and then the terms text stays empty.
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String line;
                StringBuilder text = new StringBuilder();
                if (reader != null) {
                    try {
                        // readLine drops line terminators, so "\n" is added back after each line;
                        // for example, "A\r\nB" becomes "A\nB\n".
                        while ((line = reader.readLine()) != null) {
                            text.append(line);
                            text.append("\n");
                        }
                        is.close();
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The layout is inflated with the activity's application context; with no activity
                // the dialog cannot be built, so it returns null.
                Context context = null;
                MainActivity a = activity;
                if(a != null) {
                    context = a.getApplicationContext();
                }
                if(context == null){
                    if(a != null) {
                        ((Activity) a).finish();
                    }
                    return null;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View viewTermsandConditions = layoutInflater.inflate(R.layout.terms_and_conditions, null);
                // textviewTandC shows the full terms text, while textViewTandC on the next line
                // shows the short agreement sentence with tappable parts.
                TextView textviewTandC = viewTermsandConditions.findViewById(R.id.textview_terms_and_conditions);

                TextView textViewTandC = viewTermsandConditions.findViewById(R.id.textViewTandC);

                final ScrollView scrollView = viewTermsandConditions.findViewById(R.id.scrollView2);
                // Stays true only if the pattern finds no match, which decides below whether the
                // full terms start visible.
                boolean scrollViewgone = true;

                String  string = getString(R.string.terms_and_conditions_agree);
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(string);
                // Each match of the resource pattern in the agreement sentence becomes a
                // ClickableSpan that reveals the full-terms scroll view; for example, a pattern
                // matching "Terms" makes that word tappable.
                Pattern pattern = Pattern.compile((getString(R.string.terms_and_conditions_pattern)));
                Matcher matcher = pattern.matcher(string);

                while (matcher.find()) {
                    scrollViewgone = false;
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    };
                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a match outside
                    // the span.
                    spannable.setSpan(clickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textViewTandC.setText(spannable);
                textViewTandC.setTextColor(Color.BLACK);
                textViewTandC.setLinksClickable(true);
                // A ClickableSpan receives taps only when the TextView uses a LinkMovementMethod.
                textViewTandC.setMovementMethod(LinkMovementMethod.getInstance());

                if(mode == 0) {
                    textViewTandC.setVisibility(View.VISIBLE);
                    // The full terms start hidden only when at least one tappable link exists to
                    // reveal them, so the text can always be reached.
                    scrollView.setVisibility(scrollViewgone ? View.VISIBLE : View.GONE);
                }else{
                    textViewTandC.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
                {
                    SpannableString text2 = new SpannableString(text.toString());
                    // Web addresses in the terms become URLSpans, opened through the
                    // LinkMovementMethod set below.
                    Linkify.addLinks(text2, Linkify.WEB_URLS);

                    textviewTandC.setTextColor(Color.GRAY);
                    textviewTandC.setText(text2);
                    textviewTandC.setLinksClickable(true);
                    textviewTandC.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // The builder takes the activity rather than the application context, because an
                // AlertDialog needs an activity window to show.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setView(viewTermsandConditions);
                LinearLayout firstagree = (LinearLayout) viewTermsandConditions.findViewById(R.id.FirstAgree);
                firstagree.setAlpha(1.0f);
                // The agree button starts hidden and is shown again only in the mode 0 setup
                // below.
                firstagree.setVisibility(View.GONE);
                if(mode == 0) {
                    dialogBuilder.setTitle(getString(R.string.app_name));
                    AlertDialog aldialog = dialogBuilder.create();
                    {
                        dialog = aldialog;
                    }
                    CheckBox box = (CheckBox) viewTermsandConditions.findViewById(R.id.checkBoxTermsAndConditionAgree);
                    box.setTextColor(Color.BLACK);
                    // The box starts checked; unchecking it dims the agree button to 0.4 alpha,
                    // and clicks are then ignored.
                    box.setChecked(true);
                    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            firstagree.setAlpha(b? 1.0f:0.4f);
                        }
                    });
                    firstagree.setVisibility(View.VISIBLE);
                    final CheckBox cfinal = box;
                    final Dialog dialogFinal = dialog;
                    firstagree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (cfinal.isChecked()) {
                                SharedPreferences prefs;
                                // Writes the same file and key that MainActivity checks in
                                // onCreate and onResume.
                                prefs = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putBoolean("agreed_terms_and_condition", true);
                                edit.apply();
                                dialogFinal.dismiss();

                                // The activity's own onResume already returned early because the
                                // terms were not yet agreed, so calling it here runs the service
                                // start, overlay prompt and settings launch right away.
                                activity.onResume();
                                // initAnalytics must come before sendAnalytics, which does nothing
                                // while analytics is still null.
                                activity.initAnalytics();
                                activity.sendAnalytics("Initial_1");
                            }
                        }
                    });
                }
            }
            // Null for any mode other than 0.
            return dialog;
        }

        /**
         * Pausing dismisses the dialog, and in the shown code it is shown again only when
         * MainActivity.onCreate runs again without agreement.
         */
        public void onPause()
        {
            super.onPause();
            this.dismiss();
        }
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                // Sets DialogFragment's private mDismissed and mShownByMe by reflection, matching
                // the state the base show() sets; if the fields are missing, the exceptions are
                // ignored and the fragment is still added.
                Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
                dismissed.setAccessible(true);
                dismissed.set(this, false);
                Field shown = DialogFragment.class.getDeclaredField("mShownByMe");
                shown.setAccessible(true);
                shown.set(this, true);
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ignored) {
            }

            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // commitAllowingStateLoss lets the dialog be added even after the activity saved its
            // state, where commit would throw IllegalStateException.
            ft.commitAllowingStateLoss();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        boolean agreed = prefs.getBoolean("agreed_terms_and_condition", false);

        // Before agreement nothing else happens here; the terms dialog drives the flow and calls
        // onResume again once the user accepts.
        if(!agreed) {
            return ;
        }
        if (agreed) {
            SharedPreferences prefs = getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            Intent serviceIntent = new Intent(activity.getApplicationContext(), NotificationService.class);
            // service_launcher_start is set by MainNotificationEnableActivity and defaults to
            // false, so the service starts only after that screen has run.
            if (prefs.getBoolean("service_launcher_start", false)) {
                activity.startService(serviceIntent);
            }
        }

        {
            // Without overlay permission this explains the need and returns, so SettingsActivity
            // is not opened on this pass.
            if(!hasOverlayPermission()) {
                LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
                View gotosidebar = layoutInflater.inflate(R.layout.go_sidebar_question, null);
                TextView tv = gotosidebar.findViewById(R.id.textViewGoSidebar);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setIcon(R.drawable._lan_ic_menu_info);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setView(gotosidebar);
                dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Checks the permission again at click time: if it was granted meanwhile,
                        // SettingsActivity opens directly; otherwise the system overlay screen for
                        // this package, "package:<name>", opens.
                        if(!hasOverlayPermission())
                        {
                            Uri uri = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }else {
                            Intent intent2 = new Intent(getApplicationContext(), SettingsActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.putExtra("start_type", 0);
                            try {
                                startActivity(intent2);
                            } catch (ActivityNotFoundException e) {
                                //activity not found
                            }
                        }
                    }
                });

                dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() fires the OnCancelListener, so the Cancel button finishes
                        // MainActivity just as back does.
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                // The dialog is cancelable, so back and outside touches also reach this listener
                // and close the activity.
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MainActivity.this.finish();
                    }
                });
                AlertDialog aldialog = dialogBuilder.create();
                aldialog.show();
                return ;
            }
        }
        {
            // The normal path once permission is held; onPause then finishes this activity with
            // the fade animations.
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("start_type", 0);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //activity not found
            }
        }
    }
    /**
     * Turns collection on every time it runs, whatever the "analytics" preference says, then logs
     * an event named item with item also used as its id, name and content type.
     */
    public void sendAnalytics(String item)
    {
        if(analytics != null) {
            analytics.setAnalyticsCollectionEnabled(true);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, item);
            analytics.logEvent(item, params);
        }
    }
}
