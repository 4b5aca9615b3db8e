package com.lansator.edgelauncher.sublauncher;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that LockNowActivity asks for, so that it may lock the screen.
 */
public class MyDeviceReceiver extends DeviceAdminReceiver {
}
