/*
 * Builds the settings screen's "infos" page and handles its entries: tutorial, app information,
 * accessibility, language, terms and conditions, and the store page. Each time the fragment
 * resumes it binds click listeners to the preferences loaded from the XML resource. Most entries
 * open an AlertDialog built by a small static listener class that holds the activity through a
 * weak reference. The app information dialog also watches volume key presses. When they match a
 * stored sequence, it opens a hidden dialog that writes flags into the "pref_file_launcher"
 * preferences file, the same file this fragment listens to while resumed.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lansator.edgelauncher.AcceptanceAccessibilityActivity;
import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.UrlClickMovementMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered as a change listener only between onResume and onPause, so it receives change
 * callbacks only while the page is in the foreground.
 */
public class SettingsInfosFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Seven steps: true means a volume-up press and false a volume-down press. The key listener
     * compares entries from slot 0 upward against this array.
     */
    static final boolean[] secretKeySequence = new boolean[]{true, false, true, true, false, false, true};
    /**
     * Static, so it is shared by every fragment instance and every app information dialog. It is
     * refilled with true each time that dialog is built.
     */
    static boolean[] enteredKeySequence = new boolean[secretKeySequence.length];
    /**
     * Index of the next slot in enteredKeySequence to fill. It is reset to 0 on resume and when
     * the app information dialog opens. It stops advancing once it reaches
     * secretKeySequence.length.
     */
    static int keyStep = 0;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Must be set before setPreferencesFromResource, so the inflated preferences read and
        // write the same file that onResume and the hidden dialog open by name.
        getPreferenceManager().setSharedPreferencesName("pref_file_launcher");
        setPreferencesFromResource(R.xml.settings_infos, s);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Both must use the same file name and the same
        // listener instance, or the unregister has no effect.
        getActivity().getApplicationContext()
                .getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new visit to the page starts the volume-key sequence from its first slot.
        keyStep = 0;

        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        // ActionBarの取得
        final ActionBar actionBar = activity.getSupportActionBar();
        // The host activity may have no support action bar. In that case the title, up arrow and
        // colour are left unchanged.
        if( null != actionBar ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.sl_infos));
            actionBar.setSubtitle(null);

            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light));
            actionBar.setBackgroundDrawable(colorDrawable);
        }

        // Uses the application context and the same file name as onCreatePreferences, matching the
        // unregister call in onPause.
        getActivity().getApplicationContext()
                .getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);

        // アクションの設定
        final Preference preTutorial = findPreference("pref_tutorial");
        // Listeners are rebuilt on every resume. findPreference must find each of these keys in
        // settings_infos, because the results are dereferenced without a check.
        preTutorial.setOnPreferenceClickListener(new TutorialDialogListener(getActivity()));

        final Preference preAppInfo = findPreference("pref_appinfo");
        preAppInfo.setOnPreferenceClickListener(new AppInfoDialogListener(getActivity()));

        final Preference preAccessibility = findPreference("pref_accessibility");
        preAccessibility.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity().getApplicationContext(), AcceptanceAccessibilityActivity.class);
                // The intent is built on the application context. NEW_TASK lets it run outside the
                // current task. CLEAR_TOP reuses an existing instance of the target activity and
                // finishes the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // Returning false reports the click as not handled, so the preference's default
                // click handling still runs after the activity starts.
                return false;
            }
        });

        final Preference preLanguage = findPreference("pref_language");
        preLanguage.setOnPreferenceClickListener(new LanguagePickerListener(getActivity()));

        final Preference preTermsAndConditions = findPreference("pref_termsandconditions");
        preTermsAndConditions.setOnPreferenceClickListener(new TermsDialogListener(getActivity()));

        final Preference preEvaluation = findPreference("pref_evaluation");
        preEvaluation.setOnPreferenceClickListener(new StoreLinkListener(getActivity()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("test")) {

        }
    }

    /**
     * The activity is held through a WeakReference, so a listener left attached to a preference
     * does not keep the activity reachable by itself.
     */
    private static class TutorialDialogListener implements Preference.OnPreferenceClickListener {
        private final WeakReference<Activity> activityRef;

        TutorialDialogListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference marker) {
            // The dialog is centred on screen before it is shown. This is the only layout change
            // made to it here.
            final Dialog dialog = TutorialDialogBuilder.createDialog(activityRef.get(), true);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
            return true;
        }
    }

    /**
     * Opens a dialog showing the version, a privacy-policy text with URL handling, a license title
     * that can reveal the full license text, and a hidden volume-key sequence.
     */
    private static class AppInfoDialogListener implements Preference.OnPreferenceClickListener {
        private final WeakReference<Activity> activityRef;

        AppInfoDialogListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference marker) {

            // The layout is inflated from the application context. Views inside it therefore
            // report that context, which is why the URL handler below adds NEW_TASK when it starts
            // an activity.
            final LayoutInflater infater =
                    LayoutInflater.from(activityRef.get().getApplicationContext());
            final View layout = infater.inflate(R.layout.app_info_layout, null);

            TextView textViewAppVersion = layout.findViewById(R.id.textViewAppVersion);
            PackageInfo packageInfo = null;
            try {
                // If the app's own package cannot be found, the exception is printed and the
                // version text keeps whatever the layout defines.
                packageInfo = activityRef.get().getPackageManager().getPackageInfo(activityRef.get().getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if ( packageInfo!= null) {
                textViewAppVersion.setText("Version: " + packageInfo.versionName);
            }

            TextView textViewPrivacyPolicy = layout.findViewById(R.id.textViewPrivacyPolicy);
            textViewPrivacyPolicy.setLinksClickable(true);
            // One instance is shared by the privacy-policy text and the full license text, so URLs
            // in both open through the same ACTION_VIEW handler.
            UrlClickMovementMethod urlClickMovementMethod = new UrlClickMovementMethod();
            urlClickMovementMethod.setOnUrlClickListener(new UrlClickMovementMethod.OnUrlClickListener() {
                @Override
                public void onUrlClick(TextView textView, Uri uri) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Required because textView.getContext() here is the application context, not
                    // an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    textView.getContext().startActivity(intent);
                }
            });
            textViewPrivacyPolicy.setMovementMethod(urlClickMovementMethod);

            final TextView textViewLicenseTitle = layout.findViewById(R.id.textViewAppInfoLicense);
            final TextView textViewLicense = layout.findViewById(R.id.textViewFullLicense);
            final ScrollView scroll = layout.findViewById(R.id.scrollView2);

            // The text and the pattern both come from the same string resource. Each match becomes
            // a ClickableSpan that shows the license scroll view.
            final String licensePattern = activityRef.get().getString(R.string.license);
            Spannable spanLicense = Spannable.Factory.getInstance().newSpannable(licensePattern);
            final Pattern ptnLicense = Pattern.compile(activityRef.get().getString(R.string.license));
            boolean isFound = false;

            final Matcher mLicense = ptnLicense.matcher(licensePattern);
            while(mLicense.find()) {
                spanLicense.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        layout.findViewById(R.id.scrollView2).setVisibility(View.VISIBLE);
                    }
                }, mLicense.start(), mLicense.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                isFound = true;
            }
            textViewLicenseTitle.setText(spanLicense);
            textViewLicenseTitle.setTextColor(Color.BLACK);
            textViewLicenseTitle.setLinksClickable(true);
            textViewLicenseTitle.setMovementMethod(LinkMovementMethod.getInstance());
            textViewLicenseTitle.setVisibility(View.VISIBLE);

            // If any match produced a clickable span, the full license starts hidden until that
            // span is tapped. With no match, there is nothing to tap, so the text is shown at
            // once.
            if (isFound) {
                scroll.setVisibility(View.GONE);
            } else {
                scroll.setVisibility(View.VISIBLE);
            }
            InputStream in = null;

            Locale locale = Locale.getDefault();
            in = activityRef.get().getResources().openRawResource(R.raw.used_lisence);

            BufferedReader reader = null;
            try {
                // Reads the raw license resource as UTF-8, one line at a time. Each line is
                // followed by "\n", so the result ends with a newline.
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();
            String str = null;
            if (null != reader) {
                try {
                    while ((str = reader.readLine()) != null) {
                        sb.append(str);
                        sb.append("\n");
                    }
                    in.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Linkify adds URL spans for web addresses. They respond to taps through the movement
            // method set below.
            SpannableString linkifiedTermsAndConditions = new SpannableString(sb.toString());
            Linkify.addLinks(linkifiedTermsAndConditions, Linkify.WEB_URLS);

            textViewLicense.setTextColor(Color.GRAY);
            textViewLicense.setText(linkifiedTermsAndConditions);
            textViewLicense.setLinksClickable(true);
            textViewLicense.setMovementMethod(urlClickMovementMethod);

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setCancelable(true);
            builder.setView(layout);
            builder.setPositiveButton(activityRef.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OKボタンが押された時の処理
                    dialog.dismiss();
                }
            });


            // Starts a fresh attempt each time the dialog opens. Slots not yet written hold true,
            // but every slot is overwritten before the comparison at the last step.
            keyStep = 0;
            for (int i = 0; i < enteredKeySequence.length; i++) {
                enteredKeySequence[i] = true;
            }
            // Volume up/down presses are compared with secretKeySequence to open a hidden options dialog
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Raw values for the volume-up and volume-down key codes, compared with
                    // event.getKeyCode().
                    boolean isSpecialModeTrigger = false;
                    final int KEYEVENT_VOLUMEUP = 24;
                    final int KEYEVENT_VOLUMEDOWN = 25;

                    int keyPressed = event.getKeyCode();
                    // Only ACTION_DOWN events for the two volume keys count. A held key that
                    // auto-repeats sends further ACTION_DOWN events, each filling one more slot.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            & !!((keyPressed == KEYEVENT_VOLUMEUP)
                            | (keyPressed == KEYEVENT_VOLUMEDOWN))) {
                        // After the seventh press keyStep reaches 7. Later presses are ignored
                        // until onResume or a new dialog resets it, so a wrong sequence needs one
                        // of those to try again.
                        if (keyStep < secretKeySequence.length) {
                            if (keyPressed == KEYEVENT_VOLUMEUP) enteredKeySequence[keyStep] = true;
                            else if (keyPressed == KEYEVENT_VOLUMEDOWN) enteredKeySequence[keyStep] = false;

                            // The comparison runs only on the press that fills the last slot
                            // (keyStep 6). For example, presses matching slots 0–5 and a wrong
                            // press at slot 6 leave the flag false.
                            if (keyStep == secretKeySequence.length -1) {
                                isSpecialModeTrigger = true;
                                for (int i = 0; i < secretKeySequence.length; i++) {
                                    if (enteredKeySequence[i] != secretKeySequence[i] && isSpecialModeTrigger == true) {
                                        isSpecialModeTrigger = false;
                                    }
                                }
                            }
                            keyStep++;
                        }
                    }

                    // The flag is true only on the event that completed a matching sequence, so
                    // the hidden dialog opens once per successful attempt.
                    if (isSpecialModeTrigger) {
                        SharedPreferences pref = activityRef.get().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                        Logger.logCaller(Log.ERROR, "Spceical MODE!!!!!!!!!!");

                        CharSequence[] items = new CharSequence[1];
                        items[0] = "Analytics";

                        boolean[] checked_categories = new boolean[1];
                        // The checkbox starts from the stored "analytics" value, which defaults to
                        // true when the key is absent.
                        checked_categories[0] = pref.getBoolean("analytics", true);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                        builder.setCancelable(true);
                        builder.setTitle("Hidden opption");
                        // Checkbox taps only change the local array. Nothing is saved until Apply
                        // is pressed.
                        builder.setMultiChoiceItems(items, checked_categories, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked_categories[which] = isChecked;
                            }
                        });
                        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling or dismissing the dialog without Apply leaves the
                                // stored value unchanged.
                                boolean isAnalytics = checked_categories[0];
                                activityRef.get().getSharedPreferences("pref_file_launcher",
                                        Context.MODE_PRIVATE).edit().putBoolean("analytics", isAnalytics).apply();
                                dialog.dismiss();
                            }
                        });
                        builder.setNeutralButton("Exec", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences pref = activityRef.get().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                                // Two separate editor commits. Each apply() writes asynchronously,
                                // and the two writes are not atomic as a pair.
                                pref.edit().putInt("launcher_dairy_adfree_count", 1000).apply();
                                pref.edit().putBoolean("ad_off", true).apply();
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog display = builder.create();
                        display.show();
                    }
                    // Returning false leaves every key event unconsumed, so the dialog's default
                    // key handling still runs, including for the volume keys.
                    return false;
                }
            });

            // The key listener is attached through the builder, so it takes effect only because
            // setOnKeyListener is called before create().
            final AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
    }

    /**
     * Shows the full terms text in a read-only dialog, reusing the terms layout with its agreement
     * controls hidden.
     */
    private static class TermsDialogListener implements Preference.OnPreferenceClickListener {
        private final WeakReference<Activity> activityRef;

        TermsDialogListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            InputStream in = null;

            Locale locale = Locale.getDefault();
            // Chooses the Japanese text only when the default locale's language is Japanese. Every
            // other language gets the English resource.
            if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                in = activityRef.get().getResources().openRawResource(R.raw.terms_and_conditions_jp);
            } else {
                in = activityRef.get().getResources().openRawResource(R.raw.terms_and_conditions_en);
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();
            String str = null;
            // If the reader could not be created, sb stays empty and the dialog shows blank terms
            // text.
            if (null != reader) {
                try {
                    while ((str = reader.readLine()) != null) {
                        sb.append(str);
                        sb.append("\n");
                    }
                    in.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final LayoutInflater infater =
                    LayoutInflater.from(activityRef.get().getApplicationContext());
            final View layout = infater.inflate(R.layout.terms_and_conditions, null);
            final TextView textViewTermsAndConditions =
                    layout.findViewById(R.id.textview_terms_and_conditions);
            final TextView textViewTermsAndConditionsAgree = layout.findViewById(R.id.textViewTandC);
            final ScrollView scroll = layout.findViewById(R.id.scrollView2);

            final String agreeString = activityRef.get().getString(R.string.terms_and_conditions_agree);
            Spannable spanAgree = Spannable.Factory.getInstance().newSpannable(agreeString);
            // Matches of this pattern inside the agreement text become spans that show the scroll
            // view. The agreement row is hidden just below, so those spans are not visible in this
            // dialog.
            final Pattern ptnAgree = Pattern.compile(activityRef.get().getString(R.string.terms_and_conditions_pattern));

            final Matcher mAgree = ptnAgree.matcher(agreeString);
            while(mAgree.find()) {
                spanAgree.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        layout.findViewById(R.id.scrollView2).setVisibility(View.VISIBLE);
                    }
                }, mAgree.start(), mAgree.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textViewTermsAndConditionsAgree.setText(spanAgree);
            textViewTermsAndConditionsAgree.setTextColor(Color.BLACK);
            textViewTermsAndConditionsAgree.setLinksClickable(true);
            textViewTermsAndConditionsAgree.setMovementMethod(LinkMovementMethod.getInstance());
            textViewTermsAndConditionsAgree.setVisibility(View.GONE);

            // Shown from the start, because this dialog only displays the terms and has no
            // agreement step.
            scroll.setVisibility(View.VISIBLE);

            SpannableString linkifiedTermsAndConditions = new SpannableString(sb.toString());
            Linkify.addLinks(linkifiedTermsAndConditions, Linkify.WEB_URLS);

            textViewTermsAndConditions.setTextColor(Color.GRAY);
            textViewTermsAndConditions.setText(linkifiedTermsAndConditions);
            textViewTermsAndConditions.setLinksClickable(true);
            textViewTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setView(layout);
            // These rows belong to the layout's first-run agreement flow. All are hidden here so
            // that only the terms text and the OK button remain.
            final LinearLayout mCompleteLayout = layout.findViewById(R.id.FirstAgree);
            mCompleteLayout.setAlpha(1.0f);
            mCompleteLayout.setVisibility(View.GONE);
            final LinearLayout TermsAndConditionAgree = layout.findViewById(R.id.LinearLayoutTermsAndConditionAgree);
            TermsAndConditionAgree.setVisibility(View.GONE);
            final LinearLayout StartupQuickStart = layout.findViewById(R.id.LinearLayoutStartupQuickStartCheck);
            StartupQuickStart.setVisibility(View.GONE);
            builder.setTitle(activityRef.get().getString(R.string.terms_and_conditions_title));

            builder.setCancelable(true);
            builder.setPositiveButton(activityRef.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OKボタンが押された時の処理
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }
    }

    /**
     * Lets the user pick one of a fixed list of languages and applies it through
     * AppCompatDelegate's per-app locale setting.
     */
    private static class LanguagePickerListener implements Preference.OnPreferenceClickListener {
        private final WeakReference<Activity> activityRef;

        LanguagePickerListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // The order matters. Each dialog row index selects the tag at that index, and the
            // loops below assume exactly 32 entries.
            final String languageTags [] = {
                    "en", "ja",
                    "ar", "az", "bg", "bn", "bs", "cs", "de", "es",
                    "fa", "fi", "fr", "hi", "in", "it", "ko", "ml", "ms",
                    "pl", "pt", "pt-BR", "ro", "ru", "ta", "th",
                    "tl", "tr", "uk", "vi", "zh-CN", "zh-TW"
            };

            // The count 32 is written out in the loops below. Adding or removing a tag needs these
            // sizes and bounds changed to match.
            final Locale[] locales = new Locale[32];
            for(int i = 0; i < 32; i++) {
                locales[i] = Locale.forLanguageTag(languageTags[i]);
            }
            // Names come from getDisplayName(), so they appear in the device's current default
            // locale, not in their own language.
            CharSequence[] displayNames = new CharSequence[32];
            for (int i = 0; i < 32; i++) {
                displayNames[i] = locales[i].getDisplayName();
            }
            // Holds at most one index. Each tap clears it and stores the newly chosen row.
            final List<Integer> selectedItems = new ArrayList<Integer>();

            final AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setCancelable(true);
            builder.setTitle(R.string.change_language);
            // -1 means no row is preselected. Pressing OK before any tap leaves selectedItems
            // empty.
            builder.setSingleChoiceItems(displayNames, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedItems.clear();
                    selectedItems.add(which);
                }
            });
            builder.setNegativeButton(activityRef.get().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // CANCELボタンが押された時の処理
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton(activityRef.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OKボタンが押された時の処理
                    if (!selectedItems.isEmpty()) {
                        // Only the tapped tag is applied. For example, tapping row 1 passes "ja".
                        // The locale list is saved by AppCompat, which can recreate running
                        // activities to apply it.
                        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageTags[selectedItems.get(0)]));
                    }
                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return true;
        }

    }

    /**
     * Opens the app's store page as a plain ACTION_VIEW URL. The system chooses which app handles
     * it.
     */
    private static class StoreLinkListener implements Preference.OnPreferenceClickListener {
        private final WeakReference<Activity> activityRef;

        StoreLinkListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Uri uri =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.lansator.edgelauncher");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Started from the activity itself, so no NEW_TASK flag is needed here.
            activityRef.get().startActivity(intent);
            return true;
        }
    }
}
