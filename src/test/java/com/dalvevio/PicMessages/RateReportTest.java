/*
 * Drives the picture viewer's rate, report and share actions, the app report menu and error
 * reporting through Robolectric activities, against a local Parse server, then checks what each
 * action saved there or pinned locally. Most tests start HomeActivity, put a favourite message in
 * category MORNING both on the server and in the local MESSAGES table, and open FullscreeanImage
 * on a list from DatabaseUtils that is handed over through DatabaseManager. Helpers then find the
 * message's page fragment, the shown dialog by its tag and, by polling ParseRest, the single
 * server object that a save produced.
 */
package com.dalvevio.PicMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevio.PicMessages.Fragments.MessageViewFragment;
import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateReportTest extends AppTestBase {

    /**
     * Category of every test message; the rating dialog is expected to preselect its name, "Good
     * morning".
     */
    private static final String MORNING = "Wd5PzK3cMo";

    @Test
    public void ratingFromFavouritesIsSavedOnServerAndShownInViewer() throws Exception {
        startHome();
        String id = message("rater");
        // Faverate lists favourites, and the test message has FAV 1, so it is included.
        FullscreeanImage viewer = view(DatabaseUtils.Faverate(DatabaseManager.getInstance().openDatabase()), id);
        View page = page(viewer, id);
        // This button opens the rating dialog, tagged "ratingDialog".
        page.findViewById(R.id.rateinLayou).performClick();
        AlertDialog dialog = dialog(viewer, "ratingDialog");
        Spinner categories = (Spinner) dialog.findViewById(R.id.spinnerrate);
        // The spinner preselects the message's own category, read from column 0 of its cursor row.
        assertEquals("Good morning", ((Cursor) categories.getSelectedItem()).getString(0));
        RatingBar stars = (RatingBar) dialog.findViewById(R.id.ratingBar);
        // Submitting with zero stars keeps the dialog open and animates the rating bar instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(stars.getAnimation() != null);

        stars.setRating(4);
        ((EditText) dialog.findViewById(R.id.details)).setText("nice");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The shown average is (7 + 4) / (2 + 1) = 11 / 3, about 3.7, to one decimal.
        assertEquals("3.7", ((TextView) page.findViewById(R.id.rates)).getText().toString());
        // The rater count goes from 2 to 3.
        assertEquals("3", ((TextView) page.findViewById(R.id.ratedusers)).getText().toString());
        assertTrue(DatabaseUtils.IsobjectExist(DatabaseManager.getInstance().openDatabase(), id));
        PostListNews stored = DatabaseUtils.getMessageById(DatabaseManager.getInstance().openDatabase(), id).get(0);
        // The local row also takes the new totals: 7 + 4 = 11 stars from 2 + 1 = 3 users.
        assertEquals(11, stored.stars);
        assertEquals(3, stored.usersRate);

        // The server rating points at the message through SMS.
        JSONObject rating = awaitOne("RATEING", "{\"SMS\":" + pointer("MSGES", id) + "}");
        assertEquals(4, rating.getInt("rate"));
        assertEquals(MORNING, rating.getJSONObject("MSG_CAT").getString("objectId"));
        // The description is saved with a period added: "nice" becomes "nice.".
        assertEquals("nice.", rating.getString("Description"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), rating.getJSONObject("user").getString("objectId"));
    }

    @Test
    public void ratingFromAuthorSearchIsPinnedWhenLoginFails() throws Exception {
        startHome();
        String author = "author" + System.nanoTime();
        String id = message(author);
        // The server refuses this app id, so the anonymous login fails.
        destroyParse();
        // The local datastore stays enabled under the new configuration, so a pin can still be
        // made while server calls fail.
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication()).applicationId("not-this-app")
                .server("http://127.0.0.1:1337/parse/").enableLocalDataStore().build());

        // NikName lists the author's messages, as the author search does.
        FullscreeanImage viewer = view(DatabaseUtils.NikName(DatabaseManager.getInstance().openDatabase(), author), id);
        page(viewer, id).findViewById(R.id.rateinLayou).performClick();
        AlertDialog dialog = dialog(viewer, "ratingDialog");
        assertEquals("Good morning", ((Cursor) ((Spinner) dialog.findViewById(R.id.spinnerrate)).getSelectedItem()).getString(0));
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final List<ParseObject> pinned = new ArrayList<>();
        // The pin is made in the background, so the "Rating" pin is queried until it holds an
        // object, for up to 20 s.
        assertTrue(waitFor(() -> {
            pinned.addAll(ParseQuery.getQuery("RATEING").fromPin("Rating").find());
            return !pinned.isEmpty();
        }, 20000));
        // The pinned rating keeps the message, the star count and the category.
        assertEquals(id, pinned.get(0).getParseObject("SMS").getObjectId());
        assertEquals(2, pinned.get(0).getInt("rate"));
        assertEquals(MORNING, pinned.get(0).getParseObject("MSG_CAT").getObjectId());
    }

    @Test
    public void reportOfMessageIsSavedAndCountedOncePerUser() throws Exception {
        startHome();
        String id = message("reported");
        FullscreeanImage viewer = view(DatabaseUtils.Faverate(DatabaseManager.getInstance().openDatabase()), id);
        // Surrounding spaces are trimmed and a period added, as the Description check shows.
        report(viewer, id, " ugly picture ");
        JSONObject report = awaitOne("Reporte", "{\"SMS\":" + pointer("MSGES", id) + "}");
        assertEquals("ugly picture.", report.getString("Description"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), report.getJSONObject("user").getString("objectId"));
        // Saving a report also raises the message's Reporte counter on the server to 1.
        assertTrue(waitFor(() -> ParseRest.find("MSGES", "{\"objectId\":\"" + id + "\"}").getJSONObject(0).optInt("Reporte") == 1, 20000));
        report(viewer, id, "second report");
        // Gives a second report by the same user 3 s; afterwards awaitOne still finds one Reporte
        // object and the counter stays at 1.
        waitFor(() -> false, 3000);
        awaitOne("Reporte", "{\"SMS\":" + pointer("MSGES", id) + "}");
        assertEquals(1, ParseRest.find("MSGES", "{\"objectId\":\"" + id + "\"}").getJSONObject(0).getInt("Reporte"));
    }

    @Test
    public void reportNeedsFiveCharactersAndANetwork() throws Exception {
        startHome();
        String id = message("reported");
        FullscreeanImage viewer = view(DatabaseUtils.Faverate(DatabaseManager.getInstance().openDatabase()), id);
        // "  bad " trims to 3 characters, under the 5 needed, so the dialog stays open with an
        // error on the field.
        AlertDialog dialog = report(viewer, id, "  bad ");
        assertTrue(dialog.isShowing());
        assertEquals(viewer.getString(R.string.misReporteDis),
                String.valueOf(((EditText) dialog.findViewById(R.id.reporte)).getError()));
        // With no active network, a long enough text is refused with the no-network message and
        // the dialog stays.
        shadowOf((ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) dialog.findViewById(R.id.reporte)).setText("a long enough report");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertShows(viewer, R.string.net_is_not_availble);
    }

    @Test
    public void reportOfAppCarriesDeviceData() throws Exception {
        HomeActivity home = startHome().get();
        // The app report comes from the Home menu item, in a dialog tagged "report".
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_report_app));
        AlertDialog dialog = dialog(home, "report");
        EditText text = (EditText) dialog.findViewById(R.id.reporte);
        assertEquals(home.getString(R.string.AppReporte), String.valueOf(text.getHint()));
        String problem = "app problem " + System.nanoTime();
        text.setText(problem);
        // Offline, the main screen shows the snackbar and the dialog stays.
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that connectivity can be restored after the offline attempt.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertShows(home, R.string.net_is_not_availble);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The text is stored with a period added, so the query matches on problem + ".".
        JSONObject report = awaitOne("APPReporte", "{\"UserMsege\":\"" + problem + ".\"}");
        assertEquals(ParseUser.getCurrentUser().getObjectId(), report.getJSONObject("user").getString("objectId"));
        // The report carries the app version name, the device model and the Android release.
        assertEquals("1.0", report.getString("App_verstion"));
        assertEquals(Build.MODEL, report.getString("MODEL"));
        assertEquals(Build.VERSION.RELEASE, report.getString("android_verstion"));
    }

    @Test
    public void sharedPictureIsRecordedWithInstallationId() throws Exception {
        startHome();
        // Mounted external storage is needed for the picture file the share refers to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String id = message("shared");
        FullscreeanImage viewer = view(DatabaseUtils.Faverate(DatabaseManager.getInstance().openDatabase()), id);
        View page = page(viewer, id);
        // Waits until the picture has loaded, shown by the progress bar being gone.
        assertTrue(waitFor(() -> page.findViewById(R.id.progressBarMsageView).getVisibility() == View.GONE, 10000));
        // Robolectric keeps the external storage root and its public Pictures folder in two places
        // (one place on a phone); a link joins them for the FileProvider's "Pictures/" root.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), "Pictures").toPath(), pictures.toPath());
        ((Toolbar) page.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a content URI under the app's FileProvider authority.
        assertEquals("com.example.picmessages.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        JSONObject shared = awaitOne("ShardMessages", "{\"Message\":" + pointer("MSGES", id) + "}");
        // The ShardMessages record carries this device's installation id.
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), shared.getString("InstallationId"));
    }

    @Test
    public void caughtErrorReachesServer() throws Exception {
        startHome();
        String place = "RateReportTest" + System.nanoTime();
        // Called directly with a unique place, so the stored error can be found by it.
        DatabaseManager.getInstance().sendErorrtoParse(new IllegalStateException("broken " + place), place);
        JSONObject error = awaitOne("Erorr", "{\"Erorr_place\":\"" + place + "\"}");
        // The stored text contains the exception class and message, and BRAND holds the device
        // brand.
        assertTrue(error.getString("erorr_megess").contains("IllegalStateException: broken " + place));
        assertEquals(Build.BRAND, error.getString("BRAND"));
    }

    /** A message on the server and in the local database: a favourite, 7 stars from 2 users. */
    private String message(String author) throws Exception {
        String id = ParseRest.saveMessage(MORNING, true, picture(60));
        // The local row uses the same objectId as the server object, so the viewer's rating and
        // report calls reach it; IS_NEW is 0 and deleted "0".
        DatabaseManager.getInstance().openDatabase().execSQL("INSERT INTO MESSAGES (AUTHER,deleted,FAV,IS_NEW,MSG_CAT,objectId,Stares,UsersRate)"
                + " VALUES (?,'0',1,0,?,?,7,2)", new Object[]{author, MORNING, id});
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /** Opens the viewer on the message as the lists do. */
    private FullscreeanImage view(ArrayList<PostListNews> list, String id) {
        // Closes the database that the caller's argument expression opened to build the list.
        DatabaseManager.getInstance().closeDatabase();
        // The viewer reads its list from DatabaseManager rather than from the intent, so it is set
        // before launch.
        DatabaseManager.getInstance().setRssNewsLists(list);
        int location = 0;
        // Finds the message among entries whose type is null, skipping entries with a type; the
        // last match wins, and 0 is used if none matches.
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.get(i).objectId) && list.get(i).type == null) {
                location = i;
            }
        }
        // The "location" extra selects the page the viewer shows first.
        return Robolectric.buildActivity(FullscreeanImage.class, new Intent(RuntimeEnvironment.getApplication(),
                FullscreeanImage.class).putExtra("location", location)).setup().get();
    }

    private View page(FullscreeanImage viewer, String id) throws Exception {
        final View[] found = new View[1];
        // Pages are fragments made as the pager lays out, so the fragments are polled for up to 5
        // s until one whose postListNews argument has this objectId has a view.
        assertTrue(waitFor(() -> {
            for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessageViewFragment && f.getView() != null
                        && id.equals(((PostListNews) f.getArguments().getParcelable("postListNews")).objectId)) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        }, 5000));
        return found[0];
    }

    private AlertDialog dialog(FragmentActivity activity, String tag) {
        // Dialog fragments arrive through pending transactions; running them lets
        // findFragmentByTag see the dialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps the viewer's report button, types the text and taps Report. */
    private AlertDialog report(FullscreeanImage viewer, String id, String text) throws Exception {
        page(viewer, id).findViewById(R.id.reporting).performClick();
        // The report dialog also uses the tag "ratingDialog".
        AlertDialog dialog = dialog(viewer, "ratingDialog");
        ((EditText) dialog.findViewById(R.id.reporte)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String pointer(String className, String id) {
        // Parse pointer JSON, used inside where clauses to match objects by what they reference.
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    private static JSONObject awaitOne(String className, String where) throws Exception {
        final JSONArray[] found = new JSONArray[1];
        // A class the save is still creating answers with an error rather than results.
        assertTrue(className + " " + where, waitFor(() -> {
            try {
                // Keeps the latest results for the checks that follow.
                return (found[0] = ParseRest.find(className, where)).length() > 0;
            } catch (org.json.JSONException e) {
                return false;
            }
        }, 20000));
        // Exactly one object must match, so a duplicate save fails here.
        assertEquals(1, found[0].length());
        return found[0].getJSONObject(0);
    }
}
