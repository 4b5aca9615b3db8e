/*
 * Shows a screen asking the user to turn on KeyAccessibilityService, with accept and "not now"
 * areas. Accept tries a vendor-specific installed-services screen first, falls back to the
 * standard accessibility settings, and then finishes. The activity also finishes on any pause, so
 * it never stays behind another screen.
 */
package com.lansator.edgelauncher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

/**
 * アクセシビリティサービスの許可依頼アクティビティ
 */
public class AcceptanceAccessibilityActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessibility_acceptance_request);

        LinearLayout layoutAccept = findViewById(R.id.LayoutAccept);
        layoutAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This vendor action exists only on some devices, so resolveActivity below checks
                // whether anything can handle it before the standard settings action is chosen.
                Intent accessibilityIntent = new Intent("com.samsung.accessibility.installed_service");

                if(accessibilityIntent.resolveActivity(getPackageManager()) == null) {
                    accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                }
                accessibilityIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);


                // The service's component name, "package/fully.qualified.ClassName", is passed
                // under the settings fragment-argument key both directly and inside a Bundle, so a
                // settings screen reading either form receives it.
                Bundle bundle = new Bundle();
                String key = getPackageName() + "/" + KeyAccessibilityService.class.getName();
                bundle.putString(":settings:fragment_args_key", key);
                accessibilityIntent.putExtra(":settings:fragment_args_key", key);
                accessibilityIntent.putExtra(":settings:show_fragment_args", bundle);

                // resolveActivity can succeed and startActivity can still throw, so a second
                // attempt with the plain accessibility settings intent, without the extras, is
                // made inside the catch.
                try{
                    startActivity(accessibilityIntent);
                }catch (ActivityNotFoundException e){
                    try {
                        //com.samsung.accessibility.installed_serviceが起動できなかった場合、アクセシビリティビリティサービス画面を開く
                        Intent accessibilityIntent2 = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        accessibilityIntent2.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(accessibilityIntent2);
                    }catch (ActivityNotFoundException e2){
                        // アクセシビリティビリティサービスが起動できなかった場合、対応手段なし
                    }
                }
                // Finishes whether or not a settings screen opened, so the request screen is not
                // shown again when the user comes back.
                finish();
            }
        });
        LinearLayout layoutNotnow= findViewById(R.id.LayoutNotnow);
        layoutNotnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Finishing on pause means leaving for the settings screen or home also closes this request.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
    }
}
