package com.dalvevio.PicMessages.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.dalvevio.PicMessages.R;

final class ThemedDialogBuilder {
  private static boolean isPreHoneycomb() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
  }

  private static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * A value of 0 makes the themed Builder constructor fall back to the context's default dialog
   * theme.
   */
  private static int getDialogThemeRes() {
    if (isLollipopOrLater()) {
      return R.style.CustomLollipopDialogStyle;
    } else {
      return 0;  // use default theming.
    }
  }

  /**
   * Create a theme-aware AlertDialog.
   */
  @SuppressLint("NewApi")  // The constructor that takes a theme resource ID
                           // is only used from Honeycomb on.
  static AlertDialog.Builder newBuilder(Context context) {
    // Before Honeycomb only the one-argument constructor exists, so the theme is applied from
    // Honeycomb on.
    if (isPreHoneycomb()) {
      return new AlertDialog.Builder(context);
    } else {
      return new AlertDialog.Builder(context, getDialogThemeRes());
    }
  }
}
