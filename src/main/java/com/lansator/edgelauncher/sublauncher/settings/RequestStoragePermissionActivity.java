/*
 * A windowless activity that asks for the storage permission that fits the device. Below API 33 it
 * asks for WRITE_EXTERNAL_STORAGE; from API 33 it asks for READ_MEDIA_IMAGES. If the permission is
 * already granted, it does nothing. Either way it finishes in onCreate and gets no result
 * callback.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RequestStoragePermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String permission = (Build.VERSION.SDK_INT < 33)?
                Manifest.permission.WRITE_EXTERNAL_STORAGE :
                Manifest.permission.READ_MEDIA_IMAGES;

        // requestPermissions shows the system dialog. The request code 1 is not read anywhere in
        // this activity.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED){
            //  権限が付与されていない
            shouldShowRequestPermissionRationale(permission);
            //指定権限を求める システムダイアログを出してくれる
            ActivityCompat.requestPermissions(this, new String[]{permission},1);
        }
        finish();
    }
}
