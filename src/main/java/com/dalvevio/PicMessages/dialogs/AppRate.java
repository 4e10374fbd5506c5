package com.dalvevio.PicMessages.dialogs;

import android.app.Activity;
import android.content.Context;

/**
 * Decides when DialogFactory's rate-this-app prompt shows: after 5 launches and 3 days of use, one
 * day after "later", and never again after "rate" or "no".
 */
public final class AppRate {

  private static final int LAUNCH_TIMES = 5;
  private static final long DAY = 24L * 60 * 60 * 1000;
  private static final long INSTALL_DAYS = 3 * DAY;
  private static final long REMIND_DAYS = DAY;

  private AppRate() {
  }

  /**
   * Called once per launch of the main screen.
   */
  public static void monitor(Context context) {
    DialogPreferences.countLaunch(context);
  }

  /**
   * Shows the prompt when it is due; returns whether it did.
   */
  public static boolean showRateDialogIfMeetsConditions(Activity activity) {
    long now = System.currentTimeMillis();
    boolean due = DialogPreferences.getShowDialog(activity)
            && DialogPreferences.getLaunchTimes(activity) >= LAUNCH_TIMES
            && now - DialogPreferences.getInstallDate(activity) >= INSTALL_DAYS
            && now - DialogPreferences.getRemindLater(activity) >= REMIND_DAYS;
    if (due) {
      DialogFactory.createDialog(activity, new DialogConfig()).show();
    }
    return due;
  }
}
