/*
 * Declares native entry points whose bodies come from a native library, so that library must be
 * loaded before any call or the JVM throws UnsatisfiedLinkError. The methods take a
 * NotificationService, a PremiumPackLauncherDialogBuilder or a string, and four of them return int
 * codes.
 */
package com.lansator.edgelauncher;

import com.lansator.edgelauncher.sublauncher.settings.PremiumPackLauncherDialogBuilder;

public class LauncherJNI {
    public native void launcherInit(NotificationService ns);
    public native void kakinSetKey(PremiumPackLauncherDialogBuilder ptlddb);
    public native void kakinCheckDlg(PremiumPackLauncherDialogBuilder ptlddb);
    public native void kakinCheckService(NotificationService ns);
    public native void kakinSetKey(NotificationService ns);
    public native int kakinKakuninService(NotificationService ns);
    public native int kakin_aidi_kakunin(String aidi);
    public native int kaizanFlag(NotificationService ns);
}
