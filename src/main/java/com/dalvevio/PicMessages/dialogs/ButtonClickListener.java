/*
 * Receives the which value of the dialog button that was clicked.
 */
package com.dalvevio.PicMessages.dialogs;

public interface ButtonClickListener {
  void onClickButton(int which);
}
