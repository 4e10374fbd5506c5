/*
 * Drives HomeActivity in Robolectric through picking pictures, choosing a group and sending them,
 * then checks the notifications and reads back the MSGES records and stored image files through
 * ParseRest. The helpers stand in for the gallery: galleryUri serves given bytes under a fresh
 * content URI, and pick answers the picker's chooser with such URIs. chooseGroup selects a spinner
 * entry by its text. awaitNotification polls the notification manager for an exact text, and
 * sentBy lists the messages whose userShare points at a user. The uploader's last notification
 * counts the pictures handled and failed, as in "Finished 3/failed 1", and its content intent
 * carries the pictures to offer again.
 */
package com.dalvevio.PicMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevio.PicMessages.Fragments.ShareFragment;
import com.dalvevio.PicMessages.PagerAdapter.UriGridAdapter;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.dalvevio.PicMessages.utils.ImageUploader;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Native graphics make PNG encoding and bounds decoding real, so byte lengths and decoded sides
 * can be compared.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendPicturesTest extends AppTestBase {

    /**
     * The objectId that each message's CATOGREY pointer must hold once the group named "Eid" is
     * chosen; the second test passes it to ImageUploader directly.
     */
    private static final String EID = "Ed2SvH5eFe";

    @Test
    public void picturesPickedInShareScreenArriveUnderTheChosenGroupAndTooSmallOneIsOfferedAgain() throws Exception {
        HomeActivity activity = startHome().get();
        openShare(activity);
        byte[] first = picture(120), second = picture(100);
        // The third picture, built with picture(8), is the one the send must fail on and offer
        // again.
        Uri big1 = galleryUri(first), big2 = galleryUri(second), small = galleryUri(picture(8));
        pick(activity, big1, big2, small);
        // One list row per picked URI, so all three picks were accepted before sending.
        assertEquals(3, ((ListView) activity.findViewById(R.id.SharelistView)).getAdapter().getCount());
        chooseGroup(activity, "Eid");
        activity.findViewById(R.id.button1).performClick();
        // Sending removes the share fragment, within five seconds.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ShareFragment.class.getName()) == null, 5000));

        // Three pictures handled, one failed; only the two larger ones are expected on the server.
        Notification done = awaitNotification(activity, "Finished 3/failed 1");
        // Progress and result share one notification (a sync may add its own "new pictures" one).
        assertEquals(1, shadowOf(notifications(activity)).getAllNotifications().stream()
                .filter(n -> !String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("new pictures")).count());
        String user = ParseUser.getCurrentUser().getObjectId();
        // No one has logged in, so the upload runs as an anonymous Parse user.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        JSONArray sent = sentBy(user);
        assertEquals(2, sent.length());
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject message = sent.getJSONObject(i);
            assertEquals(EID, message.getJSONObject("CATOGREY").getString("objectId"));
            assertFalse(message.getBoolean("Accepted"));
            assertFalse(message.getBoolean("LARGE"));
            // The stored file must match the message's size field and one of the original lengths
            // (checked after the loop), so these pictures are uploaded unchanged.
            byte[] stored = ParseRest.call("GET", "imagefile/" + message.getString("objectId"), null, null);
            assertEquals(message.getInt("size"), stored.length);
            sizes.add(stored.length);
        }
        assertTrue(sizes.containsAll(Arrays.asList(first.length, second.length)));

        // Tapping the notification offers the picture that failed again.
        Intent offer = shadowOf(done.contentIntent).getSavedIntent();
        // The content intent reopens the app with a GET_CONTENT intent instead of pointing at the
        // uploaded messages.
        assertEquals(Intent.ACTION_GET_CONTENT, offer.getAction());
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, offer).setup().get();
        assertTrue(waitFor(() -> again.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShareFragment, 5000));
        ListView list = (ListView) again.findViewById(R.id.SharelistView);
        // Only the failed URI is back in the share list; the two sent ones are not.
        assertEquals(Arrays.asList(small), ((UriGridAdapter) list.getAdapter()).getList());
    }

    @Test
    public void uploaderSkipsPicturesAlreadySentCountsUnreadableOnesAsFailedAndShrinksLargeOnes() throws Exception {
        HomeActivity activity = startHome().get();
        Uri sentBefore = galleryUri(picture(120));
        // A first upload of this URI makes the second run treat it as already sent.
        new ImageUploader(activity, new ArrayList<>(Arrays.asList(sentBefore)), EID).UploadImage();
        awaitNotification(activity, "Finished 1/failed 0");
        // Cleared so the next wait sees only notifications from the second run.
        notifications(activity).cancelAll();
        // No stream is registered for this URI, so opening it fails; nanoTime keeps it unique.
        Uri unreadable = Uri.parse("content://media/external/images/media/missing" + System.nanoTime());
        // A 4200x3200 PNG of over 200,000 bytes: grey, with a corner of random pixels.
        Random random = new Random();
        // Random opaque pixels do not compress: 300x300 = 90,000 pixels at three colour bytes each
        // keep the PNG well above 200,000 bytes, which plain grey alone would not.
        int[] corner = new int[300 * 300];
        for (int i = 0; i < corner.length; i++) {
            corner[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        Bitmap large = Bitmap.createBitmap(4200, 3200, Bitmap.Config.ARGB_8888);
        large.eraseColor(Color.GRAY);
        large.setPixels(corner, 0, 300, 0, 0, 300, 300);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        large.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Order: already sent, unreadable, large. All three count as handled and only the
        // unreadable one fails.
        new ImageUploader(activity, new ArrayList<>(Arrays.asList(sentBefore, unreadable, galleryUri(png.toByteArray()))), EID).UploadImage();
        Notification done = awaitNotification(activity, "Finished 3/failed 1");
        // The pictures to offer again travel in EXTRA_STREAM, here just the unreadable URI.
        assertEquals(Arrays.asList(unreadable), shadowOf(done.contentIntent).getSavedIntent()
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        String user = ParseUser.getCurrentUser().getObjectId();
        JSONArray sent = sentBy(user);
        // Two messages: the first run's picture and the large one; the skipped picture is not sent
        // again.
        assertEquals(2, sent.length());
        // The 4200x3200 picture is shrunk by 4, as its size asks.
        List<String> sides = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            byte[] stored = ParseRest.call("GET", "imagefile/" + sent.getJSONObject(i).getString("objectId"), null, null);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Bounds-only decoding gives the sides without building the full bitmap.
            BitmapFactory.decodeByteArray(stored, 0, stored.length, bounds);
            sides.add(bounds.outWidth + "x" + bounds.outHeight);
        }
        // 4200/4 = 1050 and 3200/4 = 800; the 120x120 picture keeps its size.
        assertTrue(sides.toString(), sides.containsAll(Arrays.asList("120x120", "1050x800")));
    }

    @Test
    public void sendShowsWhatIsMissing() throws Exception {
        HomeActivity activity = startHome().get();
        openShare(activity);
        // Each send below fixes the previous gap and exposes the next: no picture, then no group,
        // then the first row's change, then no network.
        activity.findViewById(R.id.button1).performClick();
        assertShows(activity, R.string.selec_Image);

        pick(activity, galleryUri(picture(100)));
        activity.findViewById(R.id.button1).performClick();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner2);
        // The missing group is also marked as an error on the spinner's selected text view.
        assertEquals("Select a group", String.valueOf(((TextView) spinner.getSelectedView().findViewById(R.id.text1)).getError()));
        assertShows(activity, R.string.selectGroub);

        chooseGroup(activity, "Love");
        ListView list = (ListView) activity.findViewById(R.id.SharelistView);
        // Builds a fresh view for the first row and clicks its child with id 0; the next send must
        // then show ErrorOcuer.
        list.getAdapter().getView(0, null, list).findViewById(0).performClick();
        activity.findViewById(R.id.button1).performClick();
        assertShows(activity, R.string.ErrorOcuer);

        // With no active network the send stops at the connectivity message.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button1).performClick();
        assertShows(activity, R.string.net_is_not_availble);
    }

    @Test
    public void disabledUserIsAskedToWriteInsteadOfUploading() throws Exception {
        String name = "disabled" + System.nanoTime();
        // The user is made disabled on the server through REST, then becomes the current Parse
        // user by its session token.
        JSONObject user = ParseRest.post("users", "{\"username\":\"" + name + "\",\"password\":\"pw\",\"disabled\":true}");
        ParseUser.become(user.getString("sessionToken"));
        HomeActivity activity = startHome().get();
        openShare(activity);
        pick(activity, galleryUri(picture(100)));
        chooseGroup(activity, "Eid");
        activity.findViewById(R.id.button1).performClick();
        Notification notification = awaitNotification(activity, "Your account is disabled, tap to contact us");
        Intent mail = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        // The mail text ends with this user's objectId, so the support message identifies the
        // account.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + user.getString("objectId")));
        // No message is stored for a disabled user.
        assertEquals(0, sentBy(user.getString("objectId")).length());
    }

    private void openShare(HomeActivity activity) throws Exception {
        // Opens the share screen from the menu; the spinner appearing shows it has loaded.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send));
        assertTrue(waitFor(() -> activity.findViewById(R.id.spinner2) != null, 5000));
    }

    /** A picture in the gallery as the picker returns it. */
    private Uri galleryUri(byte[] bytes) {
        // nanoTime keeps each URI distinct, so tests never read one another's bytes.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Taps the floating button and answers the picker with these pictures. */
    private void pick(HomeActivity activity, Uri... uris) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        // The app starts a chooser that wraps the GET_CONTENT intent in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Needs at least one URI: uris[0] throws on an empty call.
        ClipData clip = new ClipData("pictures", new String[]{"image/*"}, new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        // Like many gallery apps, the picker also gives the first picture as the result's data.
        Intent result = new Intent().setData(uris[0]);
        result.setClipData(clip);
        // Delivered against the chooser intent the activity started, as the system would return
        // it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        // A condition that never holds turns waitFor into a pause of up to 200 ms for the result
        // to be handled.
        waitFor(() -> false, 200);
    }

    private void chooseGroup(HomeActivity activity, String name) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner2);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches by equals on the item, so entries must be the group name strings; with no
            // match the selection stays, and with duplicates the last one wins.
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        waitFor(() -> false, 100);
    }

    private static JSONArray sentBy(String user) throws Exception {
        // Parse query by pointer: the userShare field must point at the _User with this objectId.
        return ParseRest.find("MSGES", "{\"userShare\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user + "\"}}");
    }

    private NotificationManager notifications(Activity activity) {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification awaitNotification(Activity activity, String text) throws Exception {
        // A one-element array lets the lambda hand the match back; if several match, the last one
        // seen is kept.
        final Notification[] found = new Notification[1];
        assertTrue(text, waitFor(() -> {
            for (Notification n : shadowOf(notifications(activity)).getAllNotifications()) {
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        }, 30000));
        return found[0];
    }
}
