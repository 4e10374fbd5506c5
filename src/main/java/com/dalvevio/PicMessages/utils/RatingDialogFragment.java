/*
 * Shows a dialog for rating a message: a rating bar, a details field and a category spinner filled
 * from the local SQLite categories, with the message's current category preselected. Message id,
 * category id and author come from the factory arguments in onCreate, or from saved state in
 * onActivityCreated. Views are inflated in onCreateDialog before onActivityCreated binds the
 * spinner, and the cursor and database opened there are released in onDismiss. Sending checks the
 * rating, saves a rating object to Parse, updates the local count and notifies the listener;
 * admins also get accept and delete buttons.
 */
package com.dalvevio.PicMessages.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

//Handles Popped Up Dialog to Rate Message
public class RatingDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Callback for the host. saveRating passes its int rating, so the float received is always a
     * whole number.
     */
    public  interface OnRateListener{

        void userRated(float rate);
    }

    private String messageId,categoryId,author;
    private RatingBar ratingBar;
    private EditText detailsInput;
    private Spinner categorySpinner;
    /**
     * Opened in onActivityCreated and read again by performAction, so it must stay open while the
     * dialog is shown; onDismiss closes it.
     */
    private Cursor categoryCursor;
    private OnRateListener rateListener;

    //Dialog Factory Method
    public static RatingDialogFragment create(String objectID, String catId, String auther) {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle args = new Bundle();
        args.putString("object", objectID);
        args.putString("catID", catId);
        args.putString("Auther", auther);
        fragment.setArguments(args);
        return fragment;
    }

    //Listener notified after the user rated the message
    public void setOnRateListener(OnRateListener listener){
        this.rateListener = listener;
    }

    /**
     * Saves the fields under the same keys as the arguments, so a recreated fragment restores them
     * in onActivityCreated instead of onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("object", messageId);
        outState.putString("catID", categoryId);
        outState.putString("Auther", author);
    }

    //Restores State And Fills The Category Spinner
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // On recreation onCreate skipped the arguments, so the fields are filled here from saved
        // state.
        if(savedInstanceState!=null){
            messageId=savedInstanceState.getString("object");
            categoryId=savedInstanceState.getString("catID");
            author=savedInstanceState.getString("Auther");

        }


        //Creating Cursor To Read The Stored Categories From Sqlite
        categoryCursor= DatabaseUtils.SmsCat(DatabaseManager.getInstance().openDatabase());
        // Each dropdown row shows the NAME column; the flag makes the adapter observe content
        // changes on the cursor.
        SimpleCursorAdapter cursorAdapter=new SimpleCursorAdapter(
                getActivity(),
                R.layout.simple_spinner_dropdown_item,
                categoryCursor,
                new String[]{"NAME"},
                new int[]{R.id.text1},
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        categorySpinner.setAdapter(cursorAdapter);
        // Searches column 1 of the cursor for the message's category id. For example, a match in
        // the third row selects position 2; with no match the first row stays selected.
        int i=0;
        categoryCursor.moveToFirst();
        while(!categoryCursor.isAfterLast()){

            if(categoryId.equals(categoryCursor.getString(1))){
                i=categoryCursor.getPosition();
                break;
            }
            categoryCursor.moveToNext();
        }
        categorySpinner.setSelection(i);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only on first creation; after recreation onActivityCreated restores
        // the fields from saved state.
        if(savedInstanceState==null) {
            messageId=getArguments().getString("object");
            categoryId=getArguments().getString("catID");
            author=getArguments().getString("Auther");

        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        // Inflating against a throwaway LinearLayout without attaching gives the layout parameters
        // a parent, while the builder still owns the view.
        @SuppressLint("InflateParams") View detailsView= getActivity().getLayoutInflater().inflate(R.layout.rating_dialog,new LinearLayout(getActivity()),false);
        ratingBar=(RatingBar)detailsView.findViewById(R.id.ratingBar);


        detailsInput=(EditText)detailsView.findViewById(R.id.details);
        categorySpinner=(Spinner) detailsView.findViewById(R.id.spinnerrate);


         builder.setView(detailsView);


                // This listener is replaced after show() below, so a positive click goes through
                // the checking handler instead.
                builder.setPositiveButton(R.string.send,this);
                ParseUser parseUser=ParseUser.getCurrentUser();
                // Admins get accept and delete instead of cancel; users without a session or
                // without the Admin flag get cancel only.
                if(parseUser!=null) {
                    boolean isAdmin = parseUser.getBoolean("Admin");
                    if (isAdmin) {
                        builder.setNegativeButton(R.string.acceptSMS, this)
                                .setNeutralButton(R.string.delete, this);
                    } else {
                        builder.setNegativeButton(android.R.string.cancel, this);

                    }
                }
                else {
                    builder.setNegativeButton(android.R.string.cancel, this);

                }



        final AlertDialog dialog = builder.create();
        // The dialog must be shown before getButton returns the button. Its own click listener
        // keeps the dialog open when the check fails, where the default handler would dismiss it.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero rating shakes the bar instead of sending; any rating above zero is sent
                // and the dialog closed.
                if(ratingBar.getRating()>0) {
                    RatingDialogFragment.this.performAction(RatingAction.rate, getActivity());
                    dialog.dismiss();
                }else{
                    ratingBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.shake));
                }
            }
        });

        return dialog;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel also arrives as BUTTON_NEGATIVE, but only an admin's negative button, labeled
        // accept, acts.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE :
                performAction(RatingAction.rate, getActivity());
                             break;
            case DialogInterface.BUTTON_NEGATIVE:
                ParseUser parseUser=ParseUser.getCurrentUser();
                if(parseUser!=null) {
                    boolean isAdmin = parseUser.getBoolean("Admin");
                    if (isAdmin) {
                        performAction(RatingAction.accept, getActivity());
                    }
                }
                                break;
            case DialogInterface.BUTTON_NEUTRAL:
                performAction(RatingAction.delete, getActivity());

                            break;
        }
    }

    private void performAction(RatingAction action, Activity fragmentContext) {

        //Retrieving Selected Item From Spinner
        int pos=    categorySpinner.getSelectedItemPosition();
        categoryCursor.moveToPosition(pos);
        String selectedCategoryId = categoryCursor.getString(1);
        //Gererat Parse Object From Stored Id Can Performe Accept or Delete Action From Object Without Download It
        ParseObject message=ParseObject.createWithoutData("MSGES", messageId);
        // The rating bar's float is truncated toward zero, so 3.5 becomes 3.
        int rate=(int)ratingBar.getRating();

        switch (action){
            case rate: saveRating(rate, message, detailsInput.getText().toString(), selectedCategoryId);
                break;
            case accept: MessageActions.Accept(message,selectedCategoryId, fragmentContext,R.id.pagerMsage);
                break;
            case delete: MessageActions.delete(message, fragmentContext,R.id.pagerMsage);
                break;
        }

    }

    /**
     * The Parse save and the local pin run asynchronously. The local database update and listener
     * call below run at once, before the login or save completes.
     */
    private void saveRating(final int rate, final ParseObject message, final String details, final String category) {

        ParseUser user=ParseUser.getCurrentUser();
        if(user==null){
            // Without a session, an anonymous login is tried first so the rating can carry a user.
            ParseAnonymousUtils.logIn(new LogInCallback() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {

                    if(e==null){
                        //Logged In Anonymously, Save With The New User

                        saveRatingForUser(parseUser, rate, message, details, category);
                    }else{
                        //Login Failed, Pin The Rating Locally

                        saveRatingLocally(rate, message, details, category);
                    }
                }
            });
        }else{

            saveRatingForUser(user, rate, message, details, category);
        }
        //Update The Rating In The Local Database
        updateLocalRate(rate, message.getObjectId());

        //Notify Observer That Rating Did Finish
        rateListener.userRated(rate);

    }

    private void saveRatingForUser(ParseUser user, int rate, ParseObject message, String details, final String category) {

      ParseObject rating=  buildRatingObject(rate, message, details, category);
        rating.put("user", user);
        // saveEventually queues the save until the network allows. Any error goes to
        // ParseErrorHandler, which acts only on an invalid session.
        rating.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e!=null)
                    ParseErrorHandler.handleParseError(e);
            }
        });
    }

    private void saveRatingLocally(int rate, ParseObject message, String details, String categoryId) {
       ParseObject rating=buildRatingObject(rate, message, details, categoryId);
        // Pinned under the label Rating with no user attached, since the login failed.
        rating.pinInBackground("Rating");
    }

    private ParseObject buildRatingObject(int rate, ParseObject message, String details, String categoryId) {
        ParseObject rating=new ParseObject("RATEING");
        rating.put("SMS", message);
        rating.put("rate", rate);
        rating.put("MSG_CAT", ParseObject.createWithoutData("CAT", categoryId));
        // A period is appended, so an empty details field is stored as a single period.
        rating.put("Description", details+".");

        return rating;
    }

    private void updateLocalRate(int rate, String objectId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The local rate is incremented only when UserRating returns something other than -1 for
        // this message.
        long userRatingId=DatabaseUtils.UserRating(db, objectId);
        if (userRatingId !=-1)
            DatabaseUtils.incrementRate(db, objectId,rate);

        // Matches the openDatabase call above, so this method leaves the manager's open count
        // unchanged.
        DatabaseManager.getInstance().closeDatabase();
    }


    //Release Cursor On Exit
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closes the cursor from onActivityCreated and balances that method's openDatabase call.
        categoryCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private enum RatingAction {
        accept, delete, rate
    }

}
