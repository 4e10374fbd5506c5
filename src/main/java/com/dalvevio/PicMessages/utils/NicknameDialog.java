/*
 * Shows a dialog for editing the nickname stored on the current Parse user, filled in from
 * UserAuthHelper. The OK button checks the length and then saves with saveEventually, and the host
 * activity is told of the new name through FacebookShareListener. The host must implement that
 * interface, because onAttach casts to it.
 */
package com.dalvevio.PicMessages.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalvevio.PicMessages.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Dialog that lets the user change the nickname stored on the current Parse user.
 */
public class NicknameDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private FacebookShareListener listener;

    private EditText nicknameField;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.niknamechange,new LinearLayout(getActivity()),false);
        nicknameField = (EditText) view.findViewById(R.id.changeNikNam);
        nicknameField.setText(UserAuthHelper.getNikname());
        builder.setView(view).setNegativeButton(android.R.string.cancel,this)
                .setPositiveButton(android.R.string.ok,null);
        final AlertDialog dialog = builder.create();

           // The dialog is shown before getButton because its buttons exist only once it is shown.
           // Replacing the OK button's click listener keeps the dialog open when the input is too
           // short.
           dialog.show();
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the trimmed length but the untrimmed text is saved: "  ab " has a
                // trimmed length of 2 and is rejected, while " abc " is saved with its spaces.
                if (nicknameField.getText().toString().trim().length()<3) {
                    nicknameField.setError(HtmlText.getSpanned(getString(R.string.shortTextproblem)));
                }else {
                    saveNickname(nicknameField.getText().toString());
                    dialog.dismiss();
                }
            }
        });
        return dialog;

    }

    /**
     * Does nothing; the cancel button closes the dialog through AlertDialog's default dismissal.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    private void saveNickname(String nickname){
        ParseUser user = ParseUser.getCurrentUser();
        user.put("nikName",nickname);
        // saveEventually queues the save even when offline, and the listener is called at once
        // without waiting for it.
        user.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e!=null)
                    ParseErrorHandler.handleParseError(e);
            }
        });
        listener.change(nickname);


    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the soft keyboard hidden when the dialog first appears.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public interface  FacebookShareListener {
        void change(String nikName);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // The cast throws ClassCastException if the activity does not implement
            // FacebookShareListener; a context that is not an Activity leaves listener null.
            this.listener = (FacebookShareListener) context;
        }
    }
}
