package com.dalvevio.PicMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.dalvevio.PicMessages.Fragments.MainFragment;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;

import org.junit.Test;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void freshInstallShowsBundledCategories() throws Exception {
        // Before the first run's copy there is nothing to open; closing after it is harmless, and
        // a holder that never closes does not keep the copy from being opened later.
        assertNull(DatabaseManager.getInstance().openDatabase());
        DatabaseManager.getInstance().closeDatabase();
        DatabaseManager.getInstance().openDatabase();
        // The copy leaves the app's other databases alone.
        File other = RuntimeEnvironment.getApplication().getDatabasePath("other.db");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[]{1});

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity activity = controller.get();
        // The first run's copy and list loading finish later, so this polls for up to ten seconds.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment
                && activity.findViewById(R.id.SmsCat) != null
                && ((RecyclerView) activity.findViewById(R.id.SmsCat)).getChildCount() > 0, 10000));
        // One page per group, each listing its bundled categories, under the group's tab.
        assertEquals(Arrays.asList("Love", "Friendship", "Good morning", "Birthday", "Eid", "Wedding"),
                StartApp.shownCategories(activity));
        assertEquals(Arrays.asList("Feelings", "Occasions"), StartApp.tabTitles(activity));
        assertTrue(other.exists());

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The copied database is at version 2, and MESSAGES keeps its UNIQUE objectId. That is why
        // addFavourite needs a fresh id.
        assertEquals(2, db.getVersion());
        Cursor cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE name='MESSAGES'", null);
        cursor.moveToFirst();
        assertTrue(cursor.getString(0).contains("UNIQUE ( objectId )"));
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
