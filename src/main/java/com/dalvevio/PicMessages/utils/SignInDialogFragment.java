/*
 * Shows a non-cancelable sign-in dialog. Its Facebook button tells the host activity, which must
 * implement FacebookLoginListener, then closes the dialog. The button is wired only on API 15 and
 * above; below that, cancel is the only working button.
 */
package com.dalvevio.PicMessages.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalvevio.PicMessages.R;

public class SignInDialogFragment extends DialogFragment implements View.OnClickListener{

    public  interface  FacebookLoginListener{

        void  onFacebookCliked();
    }

    /**
     * Set in onAttach from the host; stays null when the context is not an Activity.
     */
    private FacebookLoginListener listener;


    public static SignInDialogFragment create() {
        SignInDialogFragment fragment = new SignInDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View detailsView= getActivity().getLayoutInflater().inflate(R.layout.sing_in,new LinearLayout(getActivity()),false);
        // On older devices no click listener is set, so the Facebook button does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Button logInbtn=(Button) detailsView.findViewById(R.id.face_login_button);
            logInbtn.setOnClickListener(this);
        }

        builder.setView(detailsView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);
        // Back presses and outside touches no longer close the dialog, leaving cancel or the
        // Facebook button as the only exits.
        setCancelable(false);  // Set Canceable Here

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);



    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.face_login_button:
                onFacebookButtonClicked();
                break;
            default:

        }

    }

    private void onFacebookButtonClicked() {

        // The host is notified first, then the dialog dismisses itself.
        listener.onFacebookCliked();
        dismiss();

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof Activity){
            // The cast throws ClassCastException when the activity does not implement
            // FacebookLoginListener.
            listener =(FacebookLoginListener) context;
        }
    }
}
