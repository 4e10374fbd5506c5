package com.dalvevio.PicMessages.dialogs;

import android.view.View;

import com.dalvevio.PicMessages.R;

/**
 * What the rate-this-app dialog shows: its texts, its three buttons, and that it is not cancelable.
 */
final class DialogConfig {

  int getTitleResId() {
    return R.string.rate_title;
  }

  int getMessageResId() {
    return R.string.rate_message;
  }

  int getTextPositiveResId() {
    return R.string.rate_now;
  }

  int getTextNeutralResId() {
    return R.string.rate_later;
  }

  int getTextNegativeResId() {
    return R.string.rate_never;
  }

  boolean shouldShowTitle() {
    return true;
  }

  boolean shouldShowNeutralButton() {
    return true;
  }

  boolean getCancelable() {
    return false;
  }

  View getView() {
    return null;
  }

  ButtonClickListener getListener() {
    return null;
  }
}
