package com.dalvevio.PicMessages.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;


import com.dalvevio.PicMessages.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * The admin's moderation of a pending message: accept it into a category, or mark it deleted.
 * With an activity the admin confirms first and is told the result on the view viewId.
 */
public class MessageActions {

    /**
     * catId replaces the message's category when given; otherwise the CATOGREY already put on msg
     * is kept.
     */
    public static void Accept(ParseObject msg, String catId, Activity activity, int viewId) {
        // Only a pointer to the CAT row with that id is stored; the category itself is not
        // fetched.
        if (catId != null) {
            msg.put("CATOGREY", ParseObject.createWithoutData("CAT", catId));
        }
        // The flag is put on msg before the admin answers; only the save waits for the
        // confirmation.
        msg.put("Accepted", true);
        confirmAndSave(msg, activity, viewId, R.string.confirm_accept,
                R.string.accepted);
    }

    public static void delete(ParseObject msg, Activity activity, int viewId) {
        msg.put("deleted", true);
        confirmAndSave(msg, activity, viewId, R.string.confirm_delete,
                R.string.deleted);
    }

    private static void confirmAndSave(final ParseObject msg, final Activity activity, final int viewId,
                                       int question, final int done) {
        // Without an activity no dialog can be shown, so the save runs at once and no snackbar
        // follows.
        if (activity == null) {
            save(msg, null, viewId, done);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(question)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(msg, activity, viewId, done);
                    }
                })
                .show();
    }

    private static void save(ParseObject msg, final Activity activity, final int viewId, final int done) {
        // The callback runs after the save, so the view is looked up again then, since the
        // activity may no longer hold it.
        msg.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // A failed save shows no done message.
                    ParseErrorHandler.handleParseError(e);
                } else if (activity != null && activity.findViewById(viewId) != null) {
                    SnackbarHelper.showSnackbar(done, activity, Toast.LENGTH_SHORT, activity.findViewById(viewId));
                }
            }
        });
    }
}
