/*
 * Drives the Facebook sign-in and sharing paths through HomeActivity, the full-screen viewer and
 * ParseFacebookHelper under Robolectric. Each path runs until the helper starts the SDK's own
 * screen. The test then feeds back the result that screen would give, cancelled or posted, and
 * checks what follows: the toolbar subtitle, the helper finishing, or a logged share. signUp makes
 * a real Parse user and linkToFacebook adds Facebook auth data to the current user. Both change
 * who is current, so steps within a test depend on their order.
 */
package com.dalvevio.PicMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * Facebook's sign-in service cannot be reached: each path is followed to the Facebook SDK's screen
 * (FacebookActivity), which is then answered as that screen answers.
 */
public class AccountTest extends AppTestBase {

    @Test
    public void signInFromMenuHandsOffToFacebookAndShowsNickname() throws Exception {
        HomeActivity home = startHome().get();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_sign_in).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_nickname).isVisible());
        // With nobody signed in, only sign-in is offered and the subtitle reads Unknown.
        assertEquals("Unknown", toolbar.getSubtitle());

        toolbar.getMenu().performIdentifierAction(R.id.action_sign_in, 0);
        // The dialog is shown through a pending fragment transaction; without executing it,
        // findFragmentByTag would return null.
        home.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("signIn");
        dialog.getDialog().findViewById(R.id.face_login_button).performClick();
        // The home screen does not sign in itself: it starts ParseFacebookHelper for a result, and
        // the helper is built below from that intent.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ParseFacebookHelper.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(55, started.requestCode);

        // Nobody signed in: the Facebook login screen.
        ParseFacebookHelper helper = Robolectric.buildActivity(ParseFacebookHelper.class, started.intent).setup().get();
        // With no user, the helper goes straight to the login screen, started under the SDK's
        // callback request code offset.
        assertEquals(FacebookSdk.getCallbackRequestCodeOffset(), facebookScreen(helper).requestCode);

        // The helper's reply carries the nickname under nikName, and receiving it is enough for
        // home to update its subtitle.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("nikName", "Sam"));
        assertEquals("Sam", toolbar.getSubtitle());
    }

    @Test
    public void facebookHelperPaths() throws Exception {
        // Anonymous: logged out first, then the Facebook login; a cancelled login finishes.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        // Built with no extras, so it does not share.
        ParseFacebookHelper helper = Robolectric.buildActivity(ParseFacebookHelper.class).setup().get();
        Intent login = facebookScreen(helper).intent;
        // The anonymous user is logged out before the login screen starts.
        assertNull(ParseUser.getCurrentUser());
        shadowOf(helper).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Finishing can follow background work, so the check polls with the main looper running
        // instead of checking once.
        assertTrue(waitFor(helper::isFinishing, 10000));

        // Another user: Facebook is linked to the account; then the like dialog, then sharing.
        signUp();
        // share=true with an ObjectId makes the helper share that message after linking.
        helper = Robolectric.buildActivity(ParseFacebookHelper.class, new Intent()
                .putExtra("share", true).putExtra("ObjectId", "abc")).setup().get();
        ShadowActivity.IntentForResult link = facebookScreen(helper);
        // A signed-in user who is not linked gets the linking screen first, under the same request
        // code as login.
        assertEquals(FacebookSdk.getCallbackRequestCodeOffset(), link.requestCode);
        // Even a cancelled link goes on to the like dialog and then to the share dialog.
        shadowOf(helper).receiveResult(link.intent, Activity.RESULT_CANCELED, null);
        answerCancelled(helper, facebookScreen(helper).intent);
        Intent share = facebookScreen(helper).intent;
        // The share dialog is told apart by its protocol action, feed; the like dialog carries
        // none, as checked further down.
        assertEquals("feed", share.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_ACTION));
        answerCancelled(helper, share);
        assertTrue(waitFor(helper::isFinishing, 10000));

        // Linked to Facebook without sharing: the like dialog at once, and done after it.
        linkToFacebook();
        // Already linked and with no share extra, the helper skips linking and opens the like
        // dialog at once. It is finishing as soon as that dialog is answered, with no wait needed.
        helper = Robolectric.buildActivity(ParseFacebookHelper.class).setup().get();
        Intent like = facebookScreen(helper).intent;
        assertNull(like.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_ACTION));
        answerCancelled(helper, like);
        assertTrue(helper.isFinishing());
    }

    @Test
    public void shareToFacebookFromViewer() throws Exception {
        startHome();
        // A news item built from an empty parcel and filled by setListe; its fifth argument,
        // msg42, is the objectId that the share link and picture use below.
        PostListNews news = new PostListNews(Parcel.obtain());
        news.setListe(0, 0, 0, 0, "msg42", "Ann", "Qm4LbX1aLv");
        // The viewer is started with no extras and shows the list held by DatabaseManager, here
        // this one item.
        DatabaseManager.getInstance().setRssNewsLists(new ArrayList<>(Collections.singletonList(news)));
        FullscreeanImage viewer = Robolectric.buildActivity(FullscreeanImage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.my_awesome_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_facebook_share, 0);
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(ParseFacebookHelper.class.getName(), started.intent.getComponent().getClassName());
        // Only the low 16 bits are compared: when a fragment starts an activity, the support
        // library keeps the request code there and puts the fragment's index above it.
        assertEquals(345, started.requestCode & 0xffff);

        signUp();
        // Already linked, so the first SDK screen the helper starts is the share dialog itself.
        linkToFacebook();
        ParseFacebookHelper helper = Robolectric.buildActivity(ParseFacebookHelper.class, started.intent).setup().get();
        Intent share = facebookScreen(helper).intent;
        Bundle params = share.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
        // The link ends in the objectId, and the picture is the url preference with the objectId
        // appended.
        assertEquals("http://www.app.example/posts/msg42", params.getString("link"));
        assertEquals(PreferenceManager.getDefaultSharedPreferences(helper).getString("url", null) + "msg42", params.getString("picture"));

        // Posted: the share is counted and the helper is done.
        Bundle posted = new Bundle();
        posted.putString("postId", "post7");
        // The result the SDK screen gives for a completed post, carrying a postId.
        shadowOf(helper).receiveResult(share, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share, posted, null));
        assertTrue(helper.isFinishing());
        // The share is counted as an analytics hit whose ea parameter is the objectId.
        assertTrue(analyticsLog().contains("&ea=msg42"));
    }

    @Test
    public void changeNickname() throws Exception {
        ParseUser user = signUp();
        user.put("nikName", "Oldname");
        // Saved before HomeActivity starts, so home reads the old nickname from the current user.
        user.save();
        HomeActivity home = startHome().get();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_sign_in).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_nickname, 0);
        home.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("nikName")).getDialog();
        EditText field = (EditText) dialog.findViewById(R.id.changeNikNam);
        assertEquals("Oldname", field.getText().toString());

        // " ab " is refused as too short: the field shows the error and the dialog stays open.
        field.setText(" ab ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.shortTextproblem), field.getError().toString());
        assertTrue(dialog.isShowing());

        field.setText("Newname");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Newname", toolbar.getSubtitle());
        String where = "{\"objectId\":\"" + user.getObjectId() + "\"}";
        // The new name reaches the server in the background, so the user's row is polled through
        // ParseRest for up to 30 seconds.
        assertTrue(waitFor(() -> "Newname".equals(ParseRest.find("_User", where).getJSONObject(0).optString("nikName")), 30000));
    }

    private static ParseUser signUp() throws Exception {
        ParseUser user = new ParseUser();
        // Nano time keeps usernames distinct between runs against the same server.
        user.setUsername("account-" + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        return user;
    }

    /**
     * Facebook's service would confirm the link; here it is only marked on the signed-in user.
     */
    private static void linkToFacebook() throws Exception {
        // putAuthData is not public, so it is called by reflection to give the current user
        // facebook auth data with an id.
        Method put = ParseUser.class.getDeclaredMethod("putAuthData", String.class, java.util.Map.class);
        put.setAccessible(true);
        put.invoke(ParseUser.getCurrentUser(), "facebook", Collections.singletonMap("id", "1"));
    }

    private static ShadowActivity.IntentForResult facebookScreen(Activity helper) throws Exception {
        // The helper may start the SDK screen only after background work, hence the wait. Every
        // screen checked here must be FacebookActivity.
        assertTrue(waitFor(() -> shadowOf(helper).peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult started = shadowOf(helper).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Answers a Facebook dialog as FacebookActivity does when the user cancels it. */
    private static void answerCancelled(Activity helper, Intent request) {
        // Building the result with FacebookOperationCanceledException makes the SDK report a
        // cancel, not an error.
        shadowOf(helper).receiveResult(request, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(request, null, new FacebookOperationCanceledException()));
    }

    static String analyticsLog() {
        // Every message logged under the Analytics tag so far, joined one per line.
        return ShadowLog.getLogsForTag("Analytics").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }
}
