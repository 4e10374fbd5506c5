/*
 * Exercises the browsing screens end to end under Robolectric, against the local database and
 * pictures uploaded to the server. Each test writes its own rows into MESSAGES with insert and
 * prefixes their objectIds with run. It starts HomeActivity with syncing held off, drives the UI,
 * and reads flags back with message and categoryNew. The viewer's lifecycle is stepped by hand,
 * and the steps must run in order. open records the started-for-result intent and stops home.
 * returnResult hands the viewer's result back, and resumeHome brings home forward and destroys the
 * viewer. The fields home, homeController, viewerController and started carry this state between
 * the helpers.
 */
package com.dalvevio.PicMessages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevio.PicMessages.Fragments.AdViewFragment;
import com.dalvevio.PicMessages.Fragments.MainFragment;
import com.dalvevio.PicMessages.Fragments.MessageListFragment;
import com.dalvevio.PicMessages.Fragments.MessageViewFragment;
import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.PagerAdapter.RecycleViewAdapter;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

/**
 * Browsing as a user does: a category's grid, the full-screen viewer and its actions, favourites,
 * the author's list, search, the posts link and mark all read, on rows and server pictures made here.
 */
public class BrowseTest extends AppTestBase {

    /**
     * Category id written to MSG_CAT; rows inserted with it are the ones the Love category opens.
     */
    static final String LOVE = "Qm4LbX1aLv";
    /**
     * A second category id.
     */
    static final String EID = "Ed2SvH5eFe";
    /**
     * Differs for each test instance, so objectIds and author names cannot match rows left in the
     * database by other tests.
     */
    private final String run = "t" + System.nanoTime() + "_";
    /**
     * Bytes of the last picture serverPicture uploaded, compared later with the saved file.
     */
    private byte[] picture;
    private HomeActivity home;
    private ActivityController<HomeActivity> homeController;
    private ActivityController<FullscreeanImage> viewerController;
    private IntentForResult started;

    @Test
    public void categoryGridShowsPicturesNewMarkersAdsAndNextPage() throws Exception {
        startHome(null);
        // Inserted from 69 down to 1 and then the server picture. The grid lists the newest row
        // first, so it reads pic, 1, 2, … 69. Only row 1 is already read.
        for (int i = 69; i >= 1; i--) {
            insert(run + i, LOVE, "Ann", i == 1 ? 0 : 1);
        }
        String pic = serverPicture();
        insert(pic, LOVE, "Ann", 1);
        RecyclerView grid = openCategory("Love");
        List<PostListNews> list = adapter(grid).getList();
        // The first page holds 60 of the 70 messages plus ads at rows 12 and 43, 62 entries in
        // all.
        assertEquals(62, list.size());
        assertEquals(pic, list.get(0).objectId);
        assertEquals(Arrays.asList(12, 43), adRows(list));
        // Polls until the first cell's bitmap has loaded, which shows as its 100-pixel width.
        assertTrue(waitFor(() -> ((BitmapDrawable) holder(grid, 0).loveImage.getDrawable()).getBitmap().getWidth() == 100, 10000));
        assertEquals(View.VISIBLE, holder(grid, 0).newImage.getVisibility());
        assertEquals(View.INVISIBLE, holder(grid, 1).newImage.getVisibility());
        grid.scrollToPosition(12);
        shadowOf(Looper.getMainLooper()).idle();
        // Once bound, the ad row at 12 has filled its container.
        assertTrue(((ViewGroup) grid.findViewHolderForAdapterPosition(12).itemView).getChildCount() > 0);

        grid.scrollToPosition(47);
        // Scrolling near the end loads the next page: the last 10 messages plus one ad after them,
        // giving 62+10+1 = 73.
        assertTrue(waitFor(() -> adapter(grid).getItemCount() == 62 + 10 + 1, 5000));
        assertEquals(run + 69, list.get(71).objectId);
        // A final page ends with an ad, as shortListEndsWithAdEmptyListHasNone also shows for the
        // query itself.
        assertEquals("Adview", list.get(72).type);
    }

    @Test
    public void viewerPagesFromTappedRowTogglesBarsZoomsAndMarksRead() throws Exception {
        startHome(null);
        for (int i = 13; i >= 1; i--) {
            insert(run + i, LOVE, "Ann", 1);
        }
        String pic = serverPicture();
        insert(pic, LOVE, "Ann", 1);
        RecyclerView grid = openCategory("Love");
        FullscreeanImage viewer = open(grid, 0);
        assertEquals(99, started.requestCode);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pagerMsage);
        assertEquals(0, pager.getCurrentItem());
        // Opening marks the tapped message read at once; its neighbour stays new until it is paged
        // to.
        assertEquals(0, message("IS_NEW", pic));
        assertEquals(1, message("IS_NEW", run + 1));
        // The result is already set when the viewer opens, before any paging.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        MessageViewFragment page = waitLoaded(viewer, pic);
        View toolbar = page.getView().findViewById(R.id.my_awesome_toolbar);
        ImageView shown = (ImageView) page.getView().findViewById(R.id.LovePic);
        assertEquals(View.GONE, toolbar.getVisibility());
        shown.performClick();
        // Bars start hidden and a tap on the picture shows them. A second tap hides them once the
        // main looper has run on for 2 seconds.
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        shown.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, toolbar.getVisibility());

        float fitted = scale(shown);
        doubleTap(shown);
        // A double tap doubles the fitted matrix scale, for example from 0.5 to 1.0.
        assertEquals(2 * fitted, scale(shown), 0.01);

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Paging to row 1 marks it read.
        assertEquals(0, message("IS_NEW", run + 1));
        pager.setCurrentItem(12, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 12 is an ad in the viewer as in the grid, and the pager shows it as an
        // AdViewFragment.
        assertTrue(viewer.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AdViewFragment));

        returnResult();
        assertEquals(View.INVISIBLE, holder(grid, 0).newImage.getVisibility());
        assertEquals(View.INVISIBLE, holder(grid, 1).newImage.getVisibility());
        // Back in the grid, the rows paged past (pic and 1) lose their marker, and row 2, never
        // shown, keeps it.
        assertEquals(View.VISIBLE, holder(grid, 2).newImage.getVisibility());
    }

    @Test
    public void starFromViewerListsInFavouritesAndUnstarRemoves() throws Exception {
        startHome(null);
        insert(run + 1, LOVE, "Ann", 0);
        FullscreeanImage viewer = open(openCategory("Love"), 0);
        clickToolbar(page(viewer, run + 1), R.id.action_importnt);
        // The star action sets FAV on the row.
        assertEquals(1, message("FAV", run + 1));
        returnResult();
        resumeHome();

        shadowOf(home).clickMenuItem(R.id.action_favourites);
        // Favourites is list type 2 and holds the starred row.
        RecyclerView favourites = shownList(2);
        assertEquals(Arrays.asList(run + 1), ids(favourites));
        viewer = open(favourites, 0);
        clickToolbar(page(viewer, run + 1), R.id.action_importnt);
        // Starring again from favourites clears FAV.
        assertEquals(0, message("FAV", run + 1));
    }

    @Test
    public void saveCopiesCachedPictureToPicturesFolder() throws Exception {
        // Granted so that saving gets as far as writing the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mountStorage();
        startHome(null);
        String pic = serverPicture();
        insert(pic, LOVE, "Ann", 0);
        FullscreeanImage viewer = open(openCategory("Love"), 0);
        clickToolbar(waitLoaded(viewer, pic), R.id.action_save);
        // The file holds exactly the uploaded bytes, so the cached file is copied rather than
        // encoded again.
        assertArrayEquals(picture, Files.readAllBytes(pictureFile(pic).toPath()));
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
        // Saved again once the cache has dropped the picture: the earlier copy stays.
        ImageLoader.getInstance().clearDiskCache();
        clickToolbar(page(viewer, pic), R.id.action_save);
        // With the cache cleared there is nothing to copy, and the earlier file is not
        // overwritten.
        assertEquals("Could not save the picture", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(picture, Files.readAllBytes(pictureFile(pic).toPath()));
    }

    @Test
    public void shareSendsPictureThroughFileProvider() throws Exception {
        mountStorage();
        startHome(null);
        String pic = serverPicture();
        insert(pic, LOVE, "Ann", 0);
        FullscreeanImage viewer = open(openCategory("Love"), 0);
        clickToolbar(waitLoaded(viewer, pic), R.id.action_share);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI points through the FileProvider at the copy in Pictures/picmessages,
        // named by objectId.
        assertEquals("content://com.example.picmessages.provider/pictures/picmessages/" + pic + ".png", uri.toString());
        // Sharing writes that copy to storage first.
        assertTrue(pictureFile(pic).exists());
    }

    @Test
    public void authorTapListsAuthorsMessagesUnknownUserIsNotClickable() throws Exception {
        startHome(null);
        insert(run + "eid", EID, run + "Ann Lee", 0);
        insert(run + "other", LOVE, "Bob", 0);
        insert(run + "unknown", LOVE, "U", 0);
        insert(run + "love", LOVE, run + "Ann Lee", 0);
        FullscreeanImage viewer = open(openCategory("Love"), 0);
        ((ViewPager) viewer.findViewById(R.id.pagerMsage)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        TextView unknown = (TextView) page(viewer, run + "unknown").getView().findViewById(R.id.authere);
        // An author stored as U is shown as Unknown User and cannot be tapped.
        assertEquals("Unknown User", unknown.getText().toString());
        assertFalse(unknown.hasOnClickListeners());

        page(viewer, run + "love").getView().findViewById(R.id.authere).performClick();
        assertTrue(viewer.isFinishing());
        Intent result = shadowOf(viewer).getResultIntent();
        // Tapping a known author closes the viewer with a result whose action is nikName.
        assertEquals("nikName", result.getAction());
        returnResult();
        resumeHome();
        // Home then shows that author's messages from every category as list type 3; the row by
        // Bob is left out.
        assertEquals(Arrays.asList(run + "eid", run + "love"), ids(shownList(3)));
    }

    @Test
    public void searchByAuthorListsMatchingMessages() throws Exception {
        startHome(null);
        insert(run + "1", LOVE, run + "Ann Lee", 1);
        insert(run + "2", EID, run + "Bob", 0);
        // Matches the query even though the query is not a substring of this name and the case
        // differs.
        insert(run + "3", EID, run + "Ann Marie Lee", 1);
        insert(run + "4", LOVE, run + "Bob", 0);
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(run + "ann lee", true);
        // Search results are list type 4.
        RecyclerView list = shownList(4);
        assertEquals(Arrays.asList(run + "1", run + "3"), ids(list));
        assertEquals(View.VISIBLE, holder(list, 0).newImage.getVisibility());
        // A second search with as many results shows its own rows.
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(run + "bob", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(run + "2", run + "4"), ids(list));
        // Same list and same number of rows, but the rows are rebound: the first row's marker goes
        // from shown to hidden.
        assertEquals(View.INVISIBLE, holder(list, 0).newImage.getVisibility());
    }

    @Test
    public void postsLinkOpensThatMessage() throws Exception {
        startHome(null);
        insert(run + "1", LOVE, "Ann", 0);
        insert(run + "2", LOVE, "Ann", 0);
        // Started again from a posts address ending in run1, home shows only that message, as list
        // type 6.
        startHome(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/posts/" + run + "1")));
        assertEquals(Arrays.asList(run + "1"), ids(shownList(6)));
    }

    @Test
    public void markAllReadClearsMarkersOnMainScreenAndGrid() throws Exception {
        startHome(null);
        insert(run + "1", LOVE, "Ann", 1);
        insert(run + "2", EID, "Ann", 1);
        // Categories carry their own IS_NEW in MSG_CAT; insert touches only MESSAGES, so the flag
        // is set here.
        sql("UPDATE MSG_CAT SET IS_NEW=1 WHERE ParseId IN (?,?)", LOVE, EID);
        // Started again so the main screen reads the flags just set.
        startHome(null);
        // A new category shows a drawable at the end of its label.
        assertNotNull(categoryLabel("Love"));
        shadowOf(home).clickMenuItem(R.id.action_mark_read);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(categoryLabel("Love"));
        assertEquals(0, message("IS_NEW", run + "2"));
        // Mark all read clears both the message rows and the category flags, EID included.
        assertEquals(0, categoryNew(EID));

        insert(run + "3", LOVE, "Ann", 1);
        RecyclerView grid = openCategory("Love");
        assertEquals(View.VISIBLE, holder(grid, 0).newImage.getVisibility());
        shadowOf(home).clickMenuItem(R.id.action_mark_read);
        shadowOf(Looper.getMainLooper()).idle();
        // It also works while a grid is showing, hiding markers that are already bound.
        assertEquals(View.INVISIBLE, holder(grid, 0).newImage.getVisibility());
        assertEquals(0, message("IS_NEW", run + "3"));
    }

    @Test
    public void isNewClearsCategoryOnlyWhenItsLastUnreadIsRead() throws Exception {
        startHome(null);
        insert(run + "a", LOVE, "Ann", 1);
        insert(run + "b", LOVE, "Ann", 1);
        insert(run + "gone", LOVE, "Ann", 1);
        insert(run + "eid", EID, "Ann", 1);
        // A deleted unread row must not keep its category new.
        sql("UPDATE MESSAGES SET deleted=1 WHERE objectId=?", run + "gone");
        sql("UPDATE MSG_CAT SET IS_NEW=1 WHERE ParseId IN (?,?)", LOVE, EID);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        DatabaseUtils.IsNew(db, run + "a");
        // Reading a while b is still unread leaves Love new.
        assertEquals(1, categoryNew(LOVE));
        DatabaseUtils.IsNew(db, run + "b");
        DatabaseManager.getInstance().closeDatabase();
        assertEquals(0, categoryNew(LOVE));
        // Reading Love's last unread row that is not deleted clears Love only; EID keeps its flag.
        assertEquals(1, categoryNew(EID));
    }

    @Test
    public void shortListEndsWithAdEmptyListHasNone() throws Exception {
        startHome(null);
        for (int i = 1; i <= 5; i++) {
            insert(run + i, EID, "Ann", 0);
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Five messages with no ad among them get one ad after them, at row 5. A category with no
        // messages gets no ad at all.
        assertEquals(Arrays.asList(5), adRows(DatabaseUtils.SmsMseges(db, EID, "")));
        assertEquals(0, DatabaseUtils.SmsMseges(db, LOVE, "").size());
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void saveTellsWhyNothingIsWritten() throws Exception {
        mountStorage();
        startHome(null);
        insert(run + "nopicture", LOVE, "Ann", 0);
        FullscreeanImage viewer = open(openCategory("Love"), 0);
        MessageViewFragment page = waitLoaded(viewer, run + "nopicture");
        clickToolbar(page, R.id.action_save);
        // This row has no server picture, so nothing is cached to copy.
        assertEquals("Could not save the picture", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        clickToolbar(page, R.id.action_save);
        // With storage unmounted the save is refused with its own message, and no file appears in
        // either case.
        assertEquals("Storage is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(pictureFile(run + "nopicture").exists());
    }

    /** Starts the main screen (no sync, so only this test's rows are there) and waits for its content. */
    private void startHome(Intent intent) throws Exception {
        // Long.MAX_VALUE in sync_time holds syncing off whatever the clock reads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("sync_time", Long.MAX_VALUE).commit();
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = homeController.get();
        // Waits for any fragment, not only MainFragment, because a posts intent opens a list
        // instead.
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null, 10000));
    }

    /** Mounted storage with Pictures under its root, as on a phone (Robolectric keeps them apart). */
    private static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points the storage root at the parent of the public Pictures folder, so a path the app
        // builds from the root lands where pictureFile looks.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    private static File pictureFile(String objectId) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picmessages/" + objectId + ".png");
    }

    private String serverPicture() throws Exception {
        // A 60x40 PNG with one red pixel. It is uploaded under LOVE, and the new message's
        // objectId is returned.
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        picture = out.toByteArray();
        return ParseRest.saveMessage(LOVE, false, picture);
    }

    private static void insert(String objectId, String category, String author, int isNew) {
        // Sets only the columns these tests use; deleted, FAV, Stares and UsersRate start at 0.
        sql("INSERT INTO MESSAGES (AUTHER, deleted, FAV, IS_NEW, MSG_CAT, objectId, Stares, UsersRate) VALUES (?,0,0,?,?,?,0,0)",
                author, isNew, category, objectId);
    }

    private static void sql(String statement, Object... args) {
        // Each open is paired with a close through DatabaseManager.
        DatabaseManager.getInstance().openDatabase().execSQL(statement, args);
        DatabaseManager.getInstance().closeDatabase();
    }

    private static long message(String column, String objectId) {
        return number("SELECT " + column + " FROM MESSAGES WHERE objectId=?", objectId);
    }

    private static long categoryNew(String parseId) {
        return number("SELECT IS_NEW FROM MSG_CAT WHERE ParseId=?", parseId);
    }

    private static long number(String query, String arg) {
        // longForQuery reads the first column of the first row and throws when no row matches.
        long n = android.database.DatabaseUtils.longForQuery(DatabaseManager.getInstance().openDatabase(), query, new String[]{arg});
        DatabaseManager.getInstance().closeDatabase();
        return n;
    }

    private View categoryRow(String name) {
        // Searches every page of the category pager for the row whose label is the name.
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.pager);
        for (int p = 0; p < pager.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(p).findViewById(R.id.SmsCat);
            for (int i = 0; i < page.getChildCount(); i++) {
                if (name.equals(((TextView) page.getChildAt(i).findViewById(R.id.text1)).getText().toString())) return page.getChildAt(i);
            }
        }
        throw new AssertionError("no category " + name);
    }

    private Object categoryLabel(String name) throws Exception {
        // The wait's outcome is not checked here; categoryRow fails if the name is absent.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment
                && !StartApp.shownCategories(home).isEmpty(), 10000);
        // Index 2 is the end drawable: present for a new category and null once read.
        return ((TextView) categoryRow(name).findViewById(R.id.text1)).getCompoundDrawables()[2];
    }

    private RecyclerView openCategory(String name) throws Exception {
        categoryLabel(name);
        categoryRow(name).performClick();
        // Runs the main looper 300 ms ahead so that delayed work from the click runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shownList(1);
    }

    /** The list shown in the main screen, once it is the given type and has rows. */
    private RecyclerView shownList(final int type) throws Exception {
        assertTrue(waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // type tells which list the fragment shows; in these tests 1 is a category, 2
            // favourites, 3 an author, 4 search and 6 a single linked message.
            return f instanceof MessageListFragment && f.getArguments().getInt("type") == type
                    && ((RecyclerView) f.getView().findViewById(R.id.SmsMseges)).getChildCount() > 0;
        }, 5000));
        return (RecyclerView) home.findViewById(R.id.SmsMseges);
    }

    private static RecycleViewAdapter adapter(RecyclerView list) {
        return (RecycleViewAdapter) list.getAdapter();
    }

    private static RecycleViewAdapter.ImageViewHolder holder(RecyclerView list, int position) {
        return (RecycleViewAdapter.ImageViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static List<Integer> adRows(List<PostListNews> list) {
        // Positions of ad entries, told apart by the type Adview.
        return IntStream.range(0, list.size()).filter(i -> "Adview".equals(list.get(i).type)).boxed().collect(Collectors.toList());
    }

    /** The messages (not ads) of a list, sorted. */
    private static List<String> ids(RecyclerView list) {
        // Sorted, so comparisons do not depend on list order.
        return adapter(list).getList().stream().filter(n -> !"Adview".equals(n.type)).map(n -> n.objectId).sorted()
                .collect(Collectors.toList());
    }

    /** Taps a row: the main screen starts the viewer and goes to the background. */
    private FullscreeanImage open(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric does not launch the started activity, so the viewer is built from the
        // recorded intent after home is paused and stopped, as when it is covered.
        started = shadowOf(home).getNextStartedActivityForResult();
        homeController.pause().stop();
        viewerController = Robolectric.buildActivity(FullscreeanImage.class, started.intent).setup();
        return viewerController.get();
    }

    /** The viewer closes and the main screen gets its result; resumeHome brings it to the front. */
    private void returnResult() {
        FullscreeanImage viewer = viewerController.get();
        // Only paused: the viewer lives on until resumeHome, after home has handled the result.
        viewerController.pause();
        shadowOf(home).receiveResult(started.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
    }

    private void resumeHome() {
        // Home is restarted and resumed before the viewer is stopped and destroyed.
        homeController.restart().resume();
        viewerController.stop().destroy();
    }

    private static MessageViewFragment page(FullscreeanImage viewer, String objectId) {
        // Finds the page by the message in its arguments; get() throws if the pager has not
        // created that page.
        return (MessageViewFragment) viewer.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MessageViewFragment
                && objectId.equals(((PostListNews) f.getArguments().getParcelable("postListNews")).objectId)).findFirst().get();
    }

    /** The page of the message once its picture has loaded or failed. */
    private static MessageViewFragment waitLoaded(FullscreeanImage viewer, String objectId) throws Exception {
        final View progress = page(viewer, objectId).getView().findViewById(R.id.progressBarMsageView);
        // The progress bar hides when the picture loads and also when it fails.
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE, 10000));
        return page(viewer, objectId);
    }

    private static void clickToolbar(MessageViewFragment page, int id) {
        ((Toolbar) page.getView().findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The picture keeps its aspect ratio, so the horizontal scale stands for the zoom.
        return values[Matrix.MSCALE_X];
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // Down at t, up at t+50, down at t+100, up at t+150, all at (50,50): close enough in
            // time and place to count as a double tap.
            long down = t + i / 2 * 100;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i % 2 * 50, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50, 0));
        }
    }
}
