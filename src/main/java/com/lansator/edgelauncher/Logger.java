/*
 * Writes to android.util.Log only while enabled is true, and always puts a fixed prefix in front
 * of the tag. log and logCaller both go through printLog, which picks the Log method to call from
 * the level. logCaller uses the calling class's simple name as the tag, or as a message prefix
 * when tagPrefix is set.
 */
package com.lansator.edgelauncher;

import android.util.Log;

/**
 * Logクラスの簡単なラッパー。
 */
public final class Logger {
  
  public static boolean enabled;

  public static String tagPrefix;

  public static void log (final int level, final String tag, final String msg) {
    printLog(level, tag, msg, null);
  }

  public static void logCaller (final int level, final String msg) {

    if (!enabled) {
      return;
    }

    StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
    // Index 1 of the stack is the method that called logCaller. The substring after the last dot
    // keeps only the simple class name, so "a.b.Foo" becomes "Foo".
    String caller = stackTrace[1].getClassName();
    caller = caller.substring(caller.lastIndexOf('.') + 1);

    if (null == tagPrefix) {
      printLog (
          level,
          caller,
          msg,
          null);
    } else {
      printLog (
        level,
        tagPrefix,
        caller + " >>> " + msg,
        null);
    }
  }

  public static void printLog (final int level, final String tag, final String msg, final Throwable e) {
    if (!enabled) {
      return;
    }

    String mTag = "k1_" + tag;

    // Any level other than these five, such as Log.ASSERT, matches no case and prints nothing.
    switch (level) {
      case Log.INFO:
        if (e != null) Log.i(mTag, msg, e); else Log.i(mTag, msg);
        break;
      case Log.ERROR:
        if (e != null) Log.e(mTag, msg, e); else Log.e(mTag, msg);
        break;
      case Log.DEBUG:
        if (e != null) Log.d(mTag, msg, e); else Log.d(mTag, msg);
        break;
      case Log.WARN:
        if (e != null) Log.w(mTag, msg, e); else Log.w(mTag, msg);
        break;
      case Log.VERBOSE:
        if (e != null) Log.v(mTag, msg, e); else Log.v(mTag, msg);
        break;
    }
  }
  
}
