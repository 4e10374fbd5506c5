/*
 * Builds an AlertDialog from a DialogConfig with the themed builder. The positive button starts
 * the activity from IntentHelper.createIntent and turns off the show-dialog preference. The
 * optional neutral button records remind-later, and the negative button turns the preference off.
 * Each button then passes its which value to the config's listener, if one is set.
 */
package com.dalvevio.PicMessages.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

final class DialogFactory {

  /**
   * The message is always set; the title, custom view and neutral button are added only when the
   * config asks for them.
   */
  static Dialog createDialog(final Context context, DialogConfig config) {
    AlertDialog.Builder builder = ThemedDialogBuilder.newBuilder(context);

    builder.setMessage(config.getMessageResId());
    if (config.shouldShowTitle()) {
      builder.setTitle(config.getTitleResId());
    }
    builder.setCancelable(config.getCancelable());

    View view = config.getView();
    if (view != null) {
      builder.setView(view);
    }
    final ButtonClickListener listener = config.getListener();
    builder.setPositiveButton(config.getTextPositiveResId(),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                context.startActivity(IntentHelper.createIntent(context));
                DialogPreferences.setShowDialog(context, false);
                // which is the DialogInterface button constant, so one listener can tell the three
                // buttons apart.
                if (listener != null) {
                  listener.onClickButton(which);
                }
              }
            });
    if (config.shouldShowNeutralButton()) {
      builder.setNeutralButton(config.getTextNeutralResId(),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Unlike the other two buttons, this one leaves the show-dialog preference as it
                  // is.
                  DialogPreferences.setRemindLater(context);
                  if (listener != null) {
                    listener.onClickButton(which);
                  }
                }
              });
    }

    builder.setNegativeButton(config.getTextNegativeResId(),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                DialogPreferences.setShowDialog(context, false);
                if (listener != null) {
                  listener.onClickButton(which);
                }
              }
            });
    // create only builds the dialog; the caller still has to show it.
    return builder.create();
  }
}
