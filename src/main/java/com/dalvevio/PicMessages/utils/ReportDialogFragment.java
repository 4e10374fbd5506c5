/*
 * Shows a dialog for reporting a message, or the app itself when the id is the sentinel
 * APPREPORTE. The send button requires a network connection and a trimmed text of at least five
 * characters; otherwise the dialog stays open. Sending uses the current Parse user, or first logs
 * in anonymously. It then stores an app report, or a message report plus an increment of that
 * message's report counter, unless this user already reported it.
 */
package com.dalvevio.PicMessages.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ReportDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Read from the arguments in onCreate or restored in onActivityCreated; compared against the
     * APPREPORTE sentinel.
     */
    private String objectId;
    private EditText reportInput;

    public static ReportDialogFragment create(String objectID) {
        ReportDialogFragment fragment = new ReportDialogFragment();
        Bundle args = new Bundle();
        args.putString("object", objectID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("object", objectId);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState!=null){
            objectId=savedInstanceState.getString("object");


        }
        // reportInput is assigned in onCreateDialog, which runs before this callback, so its hint
        // can be changed here.
        if("APPREPORTE".equals(objectId))
            reportInput.setHint(R.string.AppReporte);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState==null) {
            objectId=getArguments().getString("object");


        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View detailsView= getActivity().getLayoutInflater().inflate(R.layout.reporte,new LinearLayout(getActivity()),false);
        reportInput=(EditText)detailsView.findViewById(R.id.reporte);
        // Cancel has no listener, so it only dismisses.
        builder.setView(detailsView)
                .setNegativeButton(android.R.string.cancel,null)
                .setPositiveButton(R.string.reporte,this);


        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replaces the positive listener after show(), so a failed check keeps the dialog open and
        // this class's onClick receives no positive clicks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isNetAvailable(getActivity())) {

                    String reporteText=reportInput.getText().toString().trim();

                    // For example, bad fails with an error shown on the field, while spam! with
                    // five characters is sent.
                    if (reporteText.length() < 5)
                        reportInput.setError(HtmlText.getSpanned(ReportDialogFragment.this.getString(R.string.misReporteDis)));
                    else {

                        // The trimmed text is sent; saveReport adds the closing period.
                        ReportDialogFragment.this.sendReport(reporteText);
                        dialog.dismiss();
                    }
                }else
                {
                    // Offline, the dialog stays open and a snackbar is shown on the host
                    // activity's content view (the viewer, or the main screen for an app report).
                    SnackbarHelper.showSnackbar(
                            R.string.net_is_not_availble,
                            getActivity(),
                            Snackbar.LENGTH_LONG,
                            getActivity().findViewById(android.R.id.content));

                }
            }
        });

        return dialog;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    private void sendReport(final String report) {

        ParseUser user=ParseUser.getCurrentUser();
        // If the anonymous login fails, nothing is saved and no error is shown.
        if(user==null){
            ParseAnonymousUtils.logIn(new LogInCallback() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {

                    if(e==null){

                        saveReport(report, parseUser, objectId);
                    }
                }
            });
        }else{

            saveReport(report, user,objectId);
        }


    }

    /**
     * messageId is either a message id or the sentinel "APPREPORTE".
     */
    private void saveReport(final String report, final ParseUser user, final String messageId) {

        if("APPREPORTE".equals(messageId)){
            ParseObject appReport=new ParseObject("APPReporte");
            appReport.put("user", user);
            appReport.put("UserMsege", report + ".");
            // saveEventually runs on the object getdata returns, not on appReport itself.
            DatabaseManager.getInstance().getdata(appReport).saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    if (e != null)
                        ParseErrorHandler.handleParseError(e);

                }
            });

        }else {

            final ParseObject message = ParseObject.createWithoutData("MSGES", messageId);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Reporte");
            // Looks for an earlier report by this user on this message, so a user is counted at
            // most once per message.
            query.whereEqualTo("SMS", message);
            query.whereEqualTo("user",user);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {

                    if (e== null) {
                        int size = list.size();
                        // Something is saved only when no earlier report exists; if one or more
                        // are found, the request is ignored.
                        if (size == 0) {
                            List<ParseObject> objectsToSave = new ArrayList<ParseObject>();
                            // The user has not reported this message yet
                            ParseObject messageReport = new ParseObject("Reporte");
                            messageReport.put("user", user);
                            messageReport.put("SMS", message);
                            messageReport.put("Description", report + ".");
                            objectsToSave.add(messageReport);

                            // Increment the report counter of the message.
                            message.increment("Reporte");
                            objectsToSave.add(message);

                            // Both objects go in one batch save without a callback, so a failure
                            // here never reaches ParseErrorHandler.
                            ParseObject.saveAllInBackground(objectsToSave);
                        }
                    } else
                        ParseErrorHandler.handleParseError(e);
                }
            });

        }
    }

}
