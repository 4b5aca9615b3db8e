package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started just before ActionStartConfirmationActivity: translucent, with no view, it finishes at once.
 */
public class ConfirmationDummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
