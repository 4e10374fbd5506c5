/*
 * Tests the app's sync receiver end to end against a local Parse server. Each test seeds server
 * data through ParseRest, sets the "time" cursor in default shared preferences, sends or delivers
 * a "Sync" intent, then checks the local SQLite rows, the preference values and the notification
 * that are left. The sync helper first resets "sync_time" to 0, then waits for the receiver to
 * write a later value, so that write is the signal that a run has finished. query reads and writes
 * the app database through DatabaseManager, and message builds accepted MSGES objects tied to a
 * user and a category.
 */
package com.dalvevio.PicMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dalvevio.PicMessages.databasesetup.DatabaseInitializer;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;


public class MyReceiverTest extends AppTestBase {

    /**
     * Category ids given to test messages; the first test expects both to have MSG_CAT rows whose
     * IS_NEW becomes 1 after a sync.
     */
    static final String LOVE = "Qm4LbX1aLv", BIRTHDAY = "Hb7RqJ4dBd";
    /**
     * One hour in milliseconds (3,600,000), used for next-sync windows and for putting sync_time
     * an hour ahead.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The receiver reads its cursor ("time"), its due time ("sync_time") and the notification
        // settings from the default shared preferences, so the tests write them here.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void syncStoresNewMessagesThenUpdatesKnownOnes() throws Exception {
        // The user's ACL gives public read, and the AUTHER column asserted below expects this
        // user's nikName.
        String user = ParseRest.newUser("sync" + System.nanoTime(), "\"nikName\":\"Sami\",\"ACL\":{\"*\":{\"read\":true}}");
        String love = message(LOVE, user, ""), birthday = message(BIRTHDAY, user, "");
        long loveAt = ParseRest.updatedAt("MSGES", love), birthdayAt = ParseRest.updatedAt("MSGES", birthday);
        // The cursor sits 1 ms before the earlier updatedAt, so both messages are newer than it
        // and get fetched; the ringtone URI is what the notification sound must equal.
        prefs.edit().putLong("time", Math.min(loveAt, birthdayAt) - 1).putString("ringtone", "content://media/ring").commit();
        // A user with no nikName; its message is stored with AUTHER "U".
        String noNickname = message(LOVE, ParseRest.newUser("nonick" + System.nanoTime(), "\"ACL\":{\"*\":{\"read\":true}}"), "");

        // Goes through the manifest registration, so the receiver's declaration is exercised as
        // well.
        sync(true);
        // query joins the columns with "|"; a trailing COUNT of 1 shows exactly one row for this
        // objectId.
        assertEquals("Sami|Qm4LbX1aLv|0|1", query("SELECT AUTHER, MSG_CAT, deleted, COUNT(*) FROM MESSAGES WHERE objectId=?", love));
        assertEquals("U|1", query("SELECT AUTHER, COUNT(*) FROM MESSAGES WHERE objectId=?", noNickname));
        assertEquals("Sami|Hb7RqJ4dBd|0|1", query("SELECT AUTHER, MSG_CAT, deleted, COUNT(*) FROM MESSAGES WHERE objectId=?", birthday));
        // Both categories are flagged new because each received a message that was not deleted.
        assertEquals("1|1", query("SELECT (SELECT IS_NEW FROM MSG_CAT WHERE ParseId=?), (SELECT IS_NEW FROM MSG_CAT WHERE ParseId=?)", LOVE, BIRTHDAY));
        // The cursor moves to at least the newest updatedAt seen, so these messages are not
        // fetched again.
        assertTrue(prefs.getLong("time", 0) >= Math.max(loveAt, birthdayAt));
        Notification notification = notification();
        // Only the format "<count> : new pictures" is checked, not a fixed count.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("\\d+ : new pictures"));
        assertEquals(Uri.parse("content://media/ring"), notification.sound);
        // Tapping the notification opens HomeActivity with the action "nofication".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("nofication", tap.getAction());
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());

        // Deleted on the server afterwards: the next sync updates the same row.
        ParseRest.put("classes/MSGES/" + love, "{\"deleted\":true}");
        sync();
        // COUNT stays 1: the deleted flag is written onto the existing row rather than into a
        // second one.
        assertEquals("Sami|Qm4LbX1aLv|1|1", query("SELECT AUTHER, MSG_CAT, deleted, COUNT(*) FROM MESSAGES WHERE objectId=?", love));
    }

    @Test
    public void newMessagesDecideFlagNotificationAndNextSync() throws Exception {
        // Only a category of this test is known locally, so no one else's messages are synced.
        readyDatabase();
        // A fresh CAT on the server takes over local row _id 100 and every other MSG_CAT row is
        // removed, so the subqueries over MSG_CAT below read this single row's IS_NEW.
        String cat = ParseRest.post("classes/CAT", "{\"NAME\":\"Only here\"}").getString("objectId");
        query("UPDATE MSG_CAT SET ParseId=?, IS_NEW=0 WHERE _id=100", cat);
        query("DELETE FROM MSG_CAT WHERE _id<>?", "100");
        String user = ParseRest.newUser("rules" + System.nanoTime(), "\"nikName\":\"Rana\",\"ACL\":{\"*\":{\"read\":true}}");

        // A message already deleted is stored, but is not new: no flag, no notification, next sync in 5 hours.
        String gone = message(cat, user, ",\"deleted\":true");
        long goneAt = ParseRest.updatedAt("MSGES", gone);
        // The cursor is 1 ms before this message, so it is the only one newer than the cursor in
        // this step.
        prefs.edit().putLong("time", goneAt - 1).commit();
        long start = sync();
        assertEquals("1|0", query("SELECT deleted, (SELECT IS_NEW FROM MSG_CAT) FROM MESSAGES WHERE objectId=?", gone));
        // The cursor becomes exactly that message's updatedAt.
        assertEquals(goneAt, prefs.getLong("time", 0));
        assertNull(notification());
        // With nothing new the next sync is 5 hours on, at least start + 18,000,000 ms.
        assertNextSync(start, 5);

        // Notifications off: a new message flags its category and the next sync is 23 hours on.
        String silent = message(cat, user, "");
        // Notifications off still flags the category, but the next sync moves to 23 hours.
        prefs.edit().putBoolean("pref_key_nofication", false).commit();
        start = sync();
        assertEquals("0|1", query("SELECT deleted, (SELECT IS_NEW FROM MSG_CAT) FROM MESSAGES WHERE objectId=?", silent));
        assertNull(notification());
        assertNextSync(start, 23);

        // Notifications on, ring off: one notification counts the new messages, without sound.
        message(cat, user, "");
        // The previous run moved the cursor past the silent message, so only these two count,
        // giving "2 : new pictures".
        message(cat, user, "");
        prefs.edit().putBoolean("pref_key_nofication", true).putBoolean("pref_key_nofication_ring", false).commit();
        sync();
        assertEquals("2 : new pictures", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification().sound);
    }

    @Test
    public void failedQueryLeavesTheCursorAndSignsOut() throws Exception {
        String name = "revoked" + System.nanoTime();
        String user = ParseRest.newUser(name, "\"nikName\":\"Rev\"");
        // Signing in through the SDK, then deleting that session on the server, makes the
        // receiver's query fail.
        ParseUser.logIn(name, "pass");
        String msg = message(LOVE, user, "");
        long cursor = ParseRest.updatedAt("MSGES", msg) - 1;
        prefs.edit().putLong("time", cursor).commit();
        ParseRest.revokeSession(ParseUser.getCurrentUser().getSessionToken());

        long start = sync();
        // A failed query leaves the cursor where it was and stores no row.
        assertEquals(cursor, prefs.getLong("time", 0));
        assertEquals("0", query("SELECT COUNT(*) FROM MESSAGES WHERE objectId=?", msg));
        // The failure path still schedules the next sync 5 hours on.
        assertNextSync(start, 5);
        // Signing out happens in the background, so it is polled for up to 10 s.
        assertTrue(waitFor(() -> ParseUser.getCurrentUser() == null, 10000));
    }

    @Test
    public void pinnedRatingIsUploadedAfterSync() throws Exception {
        // Pinned after the first run's copy of the bundled database.
        readyDatabase();
        String description = "pinned" + System.nanoTime();
        ParseObject rating = new ParseObject("RATEING");
        rating.put("rate", 4);
        rating.put("Description", description);
        // Pinned under the "Rating" label in the local datastore, from which the sync is expected
        // to upload it.
        rating.pin("Rating");
        // A cursor of now leaves no messages to fetch, so the run only has the pinned rating to
        // handle.
        prefs.edit().putLong("time", System.currentTimeMillis()).commit();
        sync();
        // The upload is asynchronous; the unique description lets find be polled until exactly one
        // saved copy exists.
        assertTrue(waitFor(() -> ParseRest.find("RATEING", "{\"Description\":\"" + description + "\"}").length() == 1, 20000));
        JSONArray saved = ParseRest.find("RATEING", "{\"Description\":\"" + description + "\"}");
        assertTrue(saved.getJSONObject(0).has("user"));
    }

    @Test
    public void networkChangeSchedulesSyncAndAppStartAsksForOne() throws Exception {
        // Not due: the app's own sync is asked for, but does not reach the server.
        prefs.edit().putLong("sync_time", System.currentTimeMillis() + HOUR).commit();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the receiver for the connectivity broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The alarm is an elapsed-realtime wakeup 120,000 ms (2 minutes) ahead, checked to within
        // 1 s.
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarm.triggerAtTime, 1000);
        // Its pending intent sends "Sync" explicitly to MyReceiver.
        Intent sync = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Sync", sync.getAction());
        assertEquals(MyReceiver.class.getName(), sync.getComponent().getClassName());

        // Starting HomeActivity sends a "Sync" broadcast of its own, polled for up to 10 s.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "Sync".equals(i.getAction())), 10000));
    }

    private long sync() throws Exception {
        return sync(false);
    }

    /**
     * Delivers "Sync" once it is due, through the manifest's receiver or, as a phone does for each
     * broadcast, to a new receiver; waits until the sync has set its next time.
     */
    private long sync(boolean viaManifest) throws Exception {
        // A sync_time of 0 makes the sync due and gives a baseline: any value above start means
        // the run has finished.
        prefs.edit().putLong("sync_time", 0).commit();
        long start = System.currentTimeMillis();
        Intent intent = new Intent(context, MyReceiver.class).setAction("Sync");
        if (viaManifest) {
            context.sendBroadcast(intent);
        } else {
            new MyReceiver().onReceive(context, intent);
        }
        // Up to 30 s, since the receiver works against the server in the background.
        assertTrue(waitFor(() -> prefs.getLong("sync_time", 0) > start, 30000));
        return start;
    }

    private void assertNextSync(long start, int hours) {
        long next = prefs.getLong("sync_time", 0);
        // The next time must lie between start + hours and now + hours, bracketing when the
        // receiver computed it; for 5 hours, start + 18,000,000 to now + 18,000,000 ms.
        assertTrue(next >= start + hours * HOUR && next <= System.currentTimeMillis() + hours * HOUR);
    }

    private Notification notification() {
        // Looks up the notification posted under id 67654568; null when none was posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(67654568);
    }

    private void readyDatabase() throws Exception {
        final boolean[] ready = {false};
        DatabaseInitializer initializer = new DatabaseInitializer(context);
        // The callback may come before or after the state check, so ready is set from either path;
        // the one-element array lets the lambda write it.
        initializer.setListener((success, error) -> ready[0] = success);
        ready[0] = initializer.getState() == DatabaseInitializer.State.READY;
        assertTrue(waitFor(() -> ready[0], 10000));
    }

    /** An accepted message shared by the user in the category, with more fields (",\"k\":v"). */
    static String message(String category, String user, String fields) throws Exception {
        // Saved as accepted in the given category, with a picture from the base-class helper.
        String id = ParseRest.saveMessage(category, true, picture(4));
        // A single PUT adds the userShare pointer together with the extra fields, which must
        // therefore start with a comma.
        ParseRest.put("classes/MSGES/" + id, "{\"userShare\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + user + "\"}" + fields + "}");
        return id;
    }

    /** Runs SQL on the app's database; returns the first row's columns joined with "|". */
    static String query(String sql, String... args) {
        // Each call opens through DatabaseManager and closes below, so opens and closes stay
        // paired.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sql, args);
        StringBuilder row = new StringBuilder();
        // No row gives an empty string; an aggregate such as COUNT(*) always yields a row, e.g.
        // "0".
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // getString returns integers as text, so flags compare as "0" and "1".
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return row.toString();
    }
}
