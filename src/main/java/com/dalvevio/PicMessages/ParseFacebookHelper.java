/*
 * Makes sure the current Parse user is tied to Facebook, shows a Like dialog for the app's page,
 * and then shares a message link when the activity was started with share=true and an ObjectId. A
 * user already linked to Facebook goes straight to sharing or the Like dialog. An anonymous user
 * is logged out and logged in with Facebook, and any other user gets Facebook linked to the
 * existing account. The login and link paths continue to showLikeDialog, whose callbacks call
 * shareOrFinish, and the share dialog's callbacks finish the activity. On a first Facebook login,
 * the Graph name becomes nikName and is returned to the caller as the activity result.
 */
package com.dalvevio.PicMessages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;
import com.facebook.share.internal.LikeContent;
import com.facebook.share.internal.LikeDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ParseFacebookHelper extends AppCompatActivity {

    /**
     * Shared by the share dialog, the Like dialog and Parse's Facebook login; onActivityResult
     * forwards results to it so their callbacks fire.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Set only when the intent asks for a share, and null otherwise.
     */
    private String objectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.parsefacebookhelper);
        shareDialog = new ShareDialog(this);
        // Every outcome of the share dialog finishes the activity; a success also logs an
        // analytics event with the message id as the action and the Facebook post id as the label.
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        String postId = result.getPostId();
                        trackShareEvent("facebook", "" + objectId, postId);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        finish();
                    }
                }
        );


        // getBooleanExtra defaults to false, so a missing extra means no share.
        final Boolean shareRequested = getIntent().getBooleanExtra("share", false);
        if (shareRequested) {
            objectId = getIntent().getStringExtra("ObjectId");
        }

        final ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            if (ParseFacebookUtils.isLinked(user)) {
                if (shareRequested && objectId != null) {
                    shareDialog.show(buildShareContent(objectId));
                } else {
                    // A linked user without a pending share gets the Like dialog with a null
                    // objectId, so shareOrFinish only finishes.
                    showLikeDialog(shareRequested, null);
                }
            } else if (ParseAnonymousUtils.isLinked(user)) {
                // An anonymous session is logged out first so that the Facebook login switches to
                // a Facebook user; if logout fails, the activity just closes.
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            logInWithFacebook(shareRequested, objectId);
                        } else {
                            finish();
                        }
                    }
                });
            } else {
                // A regular account keeps its identity and gets Facebook linked to it.
                linkFacebook(shareRequested, objectId);
            }
        } else {
            logInWithFacebook(shareRequested, objectId);
        }
    }

    private ShareLinkContent buildShareContent(String objectId) {
        // The image URL is the prefix stored under "url" (with a default) followed by the
        // objectId; the content URL uses the posts path with the same id.
        String imageUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("url", "http://www.app.example/imagefile/");
        imageUrl = imageUrl + objectId;
        return new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://www.app.example/posts/" + objectId))
                .setContentTitle(getString(R.string.app_name))
                .setImageUrl(Uri.parse(imageUrl))
                .build();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Below API 15 no result is forwarded, which matches logInWithFacebook attempting no login
        // on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Only the Facebook login request code goes to ParseFacebookUtils; every result also
            // goes to callbackManager for the share and Like dialogs.
            if (requestCode == FacebookSdk.getCallbackRequestCodeOffset()) {
                ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
            }
            // Facebook Error handling
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void logInWithFacebook(final Boolean shareRequested, final String pendingObjectId) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            // Facebook log in request
            List<String> permissions = new ArrayList<>();
            permissions.add("public_profile");
            permissions.add("email");
            ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
                @Override
                public void done(final ParseUser user, ParseException e) {
                    if (e == null) {
                        if (user != null) {
                            Bundle parameters = new Bundle();
                            // The Graph "me" request asks only for id, name and email.
                            parameters.putString("fields", "id,name,email");
                            GraphRequest request = GraphRequest.newMeRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            // Only a user created by this login gets the Facebook
                                            // name as nikName and the email checks; a returning
                                            // user's stored nikName is returned instead.
                                            if (user.isNew()) {
                                                try {
                                                    user.put("nikName", object.getString("name"));
                                                    user.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            try {
                                                                // After the save, other users with the same email
                                                                // are looked up: none means the Facebook email
                                                                // becomes this user's email and username, while one
                                                                // or more means a userslinked record pairs the first
                                                                // match with this user.
                                                                ParseQuery<ParseUser> query = ParseUser.getQuery();
                                                                query.whereEqualTo("email", object.getString("email"));
                                                                query.findInBackground(new FindCallback<ParseUser>() {
                                                                    @Override
                                                                    public void done(List<ParseUser> objects, ParseException e) {
                                                                        try {
                                                                            if (objects.size() == 0) {
                                                                                user.setEmail(object.getString("email"));
                                                                                user.setUsername(object.getString("email"));
                                                                                user.saveEventually();
                                                                            } else {
                                                                                linkUsers(objects.get(0), user);
                                                                            }
                                                                        } catch (Exception es) {

                                                                        }


                                                                    }
                                                                });
                                                            } catch (Exception exx) {
                                                            }
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                }

                                                // Sets the nickname as RESULT_OK data now; the
                                                // caller receives it when the activity finishes.
                                                try {
                                                    returnNickname(object.getString("name"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }


                                            } else {

                                                returnNickname(user.getString("nikName"));
                                            }
                                            // Runs right after the nested saves are started,
                                            // without waiting for them to complete.
                                            showLikeDialog(shareRequested, pendingObjectId);


                                        }
                                    });
                            request.setParameters(parameters);
                            request.executeAsync();
                        } else {
                            finish();
                        }
                    } else {
                        e.printStackTrace();
                        finish();
                    }
                }
            });
        }
    }


    private void showLikeDialog(final Boolean shareRequested, final String objectId) {
        LikeDialog likeDialog = new LikeDialog(this);
        // Success, cancel and error are handled the same way, so the share step follows whatever
        // the user does in the Like dialog.
        likeDialog.registerCallback(callbackManager, new FacebookCallback<LikeDialog.Result>() {
            @Override
            public void onSuccess(LikeDialog.Result likeDialogResult) {
                shareOrFinish(shareRequested, objectId);
            }

            @Override
            public void onCancel() {
                shareOrFinish(shareRequested, objectId);
            }

            @Override
            public void onError(FacebookException facebookException) {
                shareOrFinish(shareRequested, objectId);
            }
        });

        likeDialog.show(
                new LikeContent.Builder()
                        .setObjectId(getString(R.string.facebook_page_id))
                        .setObjectType("page")
                        .build()
        );
    }

    /**
     * Stores a userslinked row pointing to both users; saveEventually queues it if it cannot be
     * sent now.
     */
    private void linkUsers(ParseObject user1, ParseUser user2) {
        ParseObject linked = new ParseObject("userslinked");
        linked.put("user1", user1);
        linked.put("user2", user2);
        linked.saveEventually();
    }

    /**
     * Only sets the result and does not finish the activity.
     */
    private void returnNickname(String Nickname) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("nikName", Nickname);
        setResult(RESULT_OK, returnIntent);
    }

    private void linkFacebook(final Boolean shareRequested, final String pendingObjectId) {
        List<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        ParseFacebookUtils.linkWithReadPermissionsInBackground(ParseUser.getCurrentUser(), this, permissions, new SaveCallback() {
            @Override
            public void done(final ParseException ex) {
                if (ex != null) {
                    // ACCOUNT_ALREADY_LINKED means this Facebook account already belongs to
                    // another Parse user. The current user is captured before logging in, because
                    // the login replaces the current user, and the two accounts are then recorded
                    // as linked.
                    if (ex.getCode() == ParseException.ACCOUNT_ALREADY_LINKED) {

                        final ParseObject currentUser = ParseUser.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());
                        final List<String> permissions = new ArrayList<>();
                        permissions.add("public_profile");
                        permissions.add("email");
                        ParseFacebookUtils.logInWithReadPermissionsInBackground(ParseFacebookHelper.this, permissions, new LogInCallback() {
                            @Override
                            public void done(final ParseUser user, ParseException e) {
                                // A cancelled or failed login gives no user, so nothing is linked.
                                if (user != null)
                                    linkUsers(currentUser, user);
                                showLikeDialog(shareRequested, pendingObjectId);
                            }
                        });
                    } else {
                        // Any other link error, and a successful link, both continue to the Like
                        // dialog.
                        showLikeDialog(shareRequested, pendingObjectId);
                    }
                } else {
                    showLikeDialog(shareRequested, pendingObjectId);
                }
            }
        });
    }

    private void shareOrFinish(Boolean shareRequested, String objectId) {
        // The share dialog's own callbacks then finish the activity.
        if (shareRequested && objectId != null) {
            shareDialog.show(buildShareContent(objectId));
        } else {
            finish();
        }
    }

    /**
     * Sends an analytics event for a share.
     */
    private void trackShareEvent(String category, String action, String label) {
        Tracker tracker = AnalyticsSampleApp.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
