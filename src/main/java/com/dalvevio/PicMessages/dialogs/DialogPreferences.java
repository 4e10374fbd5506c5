package com.dalvevio.PicMessages.dialogs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the rate-this-app prompt remembers: whether it may still show, the first launch, the number
 * of launches and when "later" was pressed.
 */
final class DialogPreferences {

  private static final String PREF_FILE = "rate_dialog";
  private static final String SHOW_DIALOG = "show_dialog";
  private static final String INSTALL_DATE = "install_date";
  private static final String LAUNCH_TIMES = "launch_times";
  private static final String REMIND_LATER = "remind_later";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
  }

  static void setShowDialog(Context context, boolean show) {
    prefs(context).edit().putBoolean(SHOW_DIALOG, show).apply();
  }

  static boolean getShowDialog(Context context) {
    return prefs(context).getBoolean(SHOW_DIALOG, true);
  }

  static void setRemindLater(Context context) {
    prefs(context).edit().putLong(REMIND_LATER, System.currentTimeMillis()).apply();
  }

  static long getRemindLater(Context context) {
    return prefs(context).getLong(REMIND_LATER, 0);
  }

  /**
   * Counts a launch; the first one also sets the install date.
   */
  static void countLaunch(Context context) {
    SharedPreferences prefs = prefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    if (!prefs.contains(INSTALL_DATE)) {
      editor.putLong(INSTALL_DATE, System.currentTimeMillis());
    }
    editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).apply();
  }

  static long getInstallDate(Context context) {
    return prefs(context).getLong(INSTALL_DATE, System.currentTimeMillis());
  }

  static int getLaunchTimes(Context context) {
    return prefs(context).getInt(LAUNCH_TIMES, 0);
  }
}
