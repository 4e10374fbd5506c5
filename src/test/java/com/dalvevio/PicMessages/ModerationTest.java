/*
 * Robolectric tests for admin moderation of pending messages, backed by a Parse server driven
 * through ParseRest. Each test saves unaccepted messages and then logs in a fresh user whose Admin
 * flag decides whether the pending entry is shown. It starts HomeActivity with sync pushed an hour
 * ahead and opens the pending list from the toolbar. Rows are then accepted, recategorised or
 * deleted, either through the action mode reached by long press or through the rating dialog on
 * the full-screen viewer; each action needs a confirmation. Results are polled from the server
 * with waitFor, because the saves run asynchronously.
 */
package com.dalvevio.PicMessages;

import static com.dalvevio.PicMessages.MyReceiverTest.BIRTHDAY;
import static com.dalvevio.PicMessages.MyReceiverTest.LOVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.PicMessages.Fragments.MainFragment;
import com.dalvevio.PicMessages.Fragments.MessageListFragment;
import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.PagerAdapter.RecycleViewAdapter;
import com.dalvevio.PicMessages.utils.RatingDialogFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ModerationTest extends AppTestBase {

    @Test
    public void adminAcceptsIntoAnotherCategoryAndDeletes() throws Exception {
        // Both messages start unaccepted in the LOVE category, so both appear in the pending list.
        String accept = ParseRest.saveMessage(LOVE, false, picture(4)), delete = ParseRest.saveMessage(LOVE, false, picture(4));
        HomeActivity activity = startAs(true);
        RecyclerView list = openPending(activity, accept, delete);
        RecycleViewAdapter.SpinnerViewHolder row = row(list, accept);
        // Pending rows carry a category spinner so an admin can move a message on acceptance.
        assertEquals(View.VISIBLE, row.spinner.getVisibility());

        // Long press checks the row; a tap checks another, a second tap unchecks it.
        row.itemView.performLongClick();
        row(list, delete).itemView.performClick();
        row(list, delete).itemView.performClick();
        // The spinner holds category names, so Birthday is picked by label rather than by a fixed
        // index.
        for (int i = 0; i < row.spinner.getCount(); i++) {
            if ("Birthday".equals(row.spinner.getItemAtPosition(i))) {
                row.spinner.setSelection(i);
            }
        }
        // Idling lets the selection callback and the action mode's menu settle before clicking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(click(activity.getWindow().getDecorView(), "Accept"));
        // Only the checked row is accepted, and it is saved under the Birthday category picked in
        // its spinner.
        assertTrue(waitFor(() -> server(accept).optBoolean("Accepted")
                && BIRTHDAY.equals(server(accept).getJSONObject("CATOGREY").getString("objectId")), 10000));
        // The row unchecked by the second tap is left pending.
        assertFalse(server(delete).optBoolean("Accepted"));

        row(list, delete).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(click(activity.getWindow().getDecorView(), "Delete"));
        assertTrue(waitFor(() -> server(delete).optBoolean("deleted"), 10000));
        assertFalse(server(delete).optBoolean("Accepted"));
    }

    @Test
    public void nonAdminSeesNoPendingEntry() throws Exception {
        HomeActivity activity = startAs(false);
        // Without the Admin flag the pending menu item stays hidden.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_pending).isVisible());
    }

    @Test
    public void failedPendingQueryShowsToast() throws Exception {
        HomeActivity activity = startAs(true);
        // With the session revoked the pending query fails, which is reported with the
        // no-connection toast.
        ParseRest.revokeSession(ParseUser.getCurrentUser().getSessionToken());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_pending, 0);
        assertTrue(waitFor(() -> "No network connection".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void ratingDialogOffersAcceptAndDeleteToAdmins() throws Exception {
        String accept = ParseRest.saveMessage(LOVE, false, picture(4)), delete = ParseRest.saveMessage(LOVE, false, picture(4));
        HomeActivity home = startAs(true);
        RecyclerView list = openPending(home, accept, delete);

        // Each message opened full screen from the pending list, rated, accepted or deleted after the confirmation.
        rate(home, list, accept, AlertDialog.BUTTON_NEGATIVE, "Accept");
        assertTrue(waitFor(() -> server(accept).optBoolean("Accepted"), 10000));
        rate(home, list, delete, AlertDialog.BUTTON_NEUTRAL, "Delete");
        assertTrue(waitFor(() -> server(delete).optBoolean("deleted"), 10000));
        assertFalse(server(delete).optBoolean("Accepted"));
    }

    /**
     * Opens one pending message full screen, presses the given rating dialog button and confirms
     * the follow-up dialog.
     */
    private void rate(HomeActivity home, RecyclerView list, String objectId, int button, String label) throws Exception {
        row(list, objectId).itemView.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Type 5 is the extra that the pending list passes to the viewer.
        assertEquals(5, intent.getIntExtra("type", 0));
        FullscreeanImage full = Robolectric.buildActivity(FullscreeanImage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = null;
        // Several pages may be alive at once, so the one whose argument holds this objectId and
        // has a view is chosen.
        for (Fragment f : full.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && f.getArguments() != null
                    && objectId.equals(((PostListNews) f.getArguments().getParcelable("postListNews")).objectId)) {
                page = f;
            }
        }
        page.getView().findViewById(R.id.rateinLayou).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rating dialog is found by its "ratingDialog" fragment tag.
        AlertDialog dialog = (AlertDialog) ((RatingDialogFragment) full.getSupportFragmentManager().findFragmentByTag("ratingDialog")).getDialog();
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // MessageActions asks first.
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog must be a new confirmation, not the rating dialog itself.
        assertTrue(confirm != dialog && confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private HomeActivity startAs(boolean admin) throws Exception {
        // nanoTime keeps each test's user name unique on the shared server.
        String name = "mod" + System.nanoTime();
        // The second argument is a JSON field fragment that sets the Admin flag to the given
        // value.
        ParseRest.newUser(name, "\"Admin\":" + admin);
        ParseUser.logIn(name, "pass");
        // No sync of the whole server while the screen starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("sync_time", System.currentTimeMillis() + 3600000).commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment, 20000));
        return activity;
    }

    private RecyclerView openPending(HomeActivity activity, String... objectIds) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_pending).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_pending, 0);
        // Waits until both the first and the last saved ids are listed, so the rows are there
        // before the test uses them.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageListFragment
                && position((RecyclerView) activity.findViewById(R.id.SmsMseges), objectIds[objectIds.length - 1]) >= 0
                && position((RecyclerView) activity.findViewById(R.id.SmsMseges), objectIds[0]) >= 0, 15000));
        return (RecyclerView) activity.findViewById(R.id.SmsMseges);
    }

    private static int position(RecyclerView list, String objectId) {
        List<PostListNews> items = ((RecycleViewAdapter) list.getAdapter()).getList();
        for (int i = 0; i < items.size(); i++) {
            if (objectId.equals(items.get(i).objectId)) {
                return i;
            }
        }
        // -1 means the id is not in the adapter's list.
        return -1;
    }

    private static RecycleViewAdapter.SpinnerViewHolder row(RecyclerView list, String objectId) {
        int position = position(list, objectId);
        // Only bound rows have holders, so the list scrolls to the row and idles before the holder
        // is looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (RecycleViewAdapter.SpinnerViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static JSONObject server(String objectId) throws Exception {
        // Queries MSGES by objectId and takes the first match.
        return ParseRest.find("MSGES", "{\"objectId\":\"" + objectId + "\"}").getJSONObject(0);
    }

    /** Clicks the view showing the text, such as an action mode's menu item. */
    private static boolean click(View view, String text) {
        // isShown skips hidden views with the same text; the search is depth-first and clicks the
        // first match only.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
