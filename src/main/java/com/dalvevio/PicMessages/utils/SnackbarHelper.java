/*
 * Shows a snackbar with a string resource as its text and a CLOSE action colored with the app's
 * dark pink accent.
 */
package com.dalvevio.PicMessages.utils;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dalvevio.PicMessages.R;

public class SnackbarHelper {

    /**
     * Shows a Snackbar on layout; the CLOSE action only dismisses it.
     */
    public static void showSnackbar(int title, final Activity activity, int length, View layout) {

        // The action button appears only with a listener; with this empty one, tapping it just
        // dismisses the snackbar.
        Snackbar snackbar = Snackbar
                .make(layout, title, length)
                .setAction("CLOSE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                })
                .setActionTextColor(ContextCompat.getColor(activity, R.color.accent_pink_dark));
        snackbar.show();


    }

}
