/*
 * Turns the screen off through DevicePolicyManager.lockNow when MyDeviceReceiver is an active
 * device admin, then finishes. If it is not active, onResume shows dialog 0. Its OK button opens
 * the system add-device-admin screen under request code 1, and onActivityResult locks on success
 * and finishes either way.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.sublauncher.MyDeviceReceiver;

public class LockNowActivity extends Activity{

	DevicePolicyManager policyManager;
	ComponentName adminComponent;
	Context context;
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent i) {
		// Request 1 is handled entirely here and returns early; other codes go to super.
		switch(reqCode){
		case 1:
			if(resCode == Activity.RESULT_OK){
				Logger.logCaller(Log.ERROR, "LockNowActivity Administration enabled!");
				if(policyManager!=null) {
					policyManager.lockNow();
				}
				try {
					// Waits 500 ms on the main thread after lockNow and before finishing.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				Logger.logCaller(Log.ERROR, "LockNowActivity Administration enable FAILED!");
			}
			this.finish();
			return;
		}
		super.onActivityResult(reqCode, resCode, i);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		policyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, MyDeviceReceiver.class);
		context = this;
	}




	@Override
	protected Dialog onCreateDialog(int mode) {

		Dialog returnDialog = null;
		// Only id 0 builds a dialog; any other id returns null.
		switch (mode) {
		case 0: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.device_admin_notice_title));
			builder.setMessage(getString(R.string.device_admin_notice_message));

			AlertDialog alert = builder.create();
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the notice finishes without asking for admin rights.
					dialog.dismiss();
					finish();
				}
			});

			alert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "This administrator permission is needed for screen off button.");
		            // The result arrives in onActivityResult as request 1.
		            startActivityForResult(intent, 1);

				}
			});

			returnDialog = alert;
		}
		}

		return returnDialog;
	}



	@Override
	protected void onResume() {
		super.onResume();
		// A null policyManager also takes this branch: lockNow is skipped, but the activity still
		// waits and finishes.
		if(policyManager == null || policyManager.isAdminActive(adminComponent) == true) {
			if(policyManager!=null) {
				policyManager.lockNow();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		}else{
			// showDialog builds dialog 0 through onCreateDialog the first time and reuses it
			// afterwards.
			showDialog(0);	// Dialogの実行
		}
	}
}
