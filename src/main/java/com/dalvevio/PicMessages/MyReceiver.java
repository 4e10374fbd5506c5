/*
 * Reacts to two broadcasts: a connectivity change reschedules the sync alarm, and a "Sync" action
 * copies accepted messages from the Parse class MSGES into the local SQLite MESSAGES table.
 * Messages are fetched in pages of up to 100, ordered by updatedAt and starting after the
 * timestamp saved under "time". Each page is upserted on a worker thread and the cursor is
 * advanced, and another page is requested while pages stay nearly full. When paging ends, a
 * notification reports newly inserted messages, the next allowed sync time is stored in
 * "sync_time", and app version settings and pinned ratings are refreshed. The static syncing flag
 * keeps one fetch chain running at a time across receiver instances, while newCount adds up over
 * the pages of one chain within the same receiver instance.
 */
package com.dalvevio.PicMessages;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalvevio.PicMessages.databasesetup.CopyDatabaseTask;
import com.dalvevio.PicMessages.databasesetup.DatabaseInitializer;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.dalvevio.PicMessages.utils.HtmlText;
import com.dalvevio.PicMessages.utils.ParseErrorHandler;
import com.dalvevio.PicMessages.utils.SyncAlarmScheduler;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive and used later by asynchronous callbacks for preferences, strings and
     * the notification service.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * Rows newly inserted and not marked deleted, summed over every page of a fetch chain and
     * handed to notifyNewMessages when the chain ends.
     */
    private int newCount = 0;
    /**
     * Static, so it is shared by every receiver instance; true while a fetch chain is in flight,
     * and cleared before the next page is requested or after a query error.
     */
    private static boolean syncing = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Context and preferences are kept in fields because the sync continues in callbacks after
        // onReceive has returned.
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A connectivity change does not sync here; it only passes 120000 ms (two minutes) to
            // the scheduler's networkChange.
            new SyncAlarmScheduler(context).networkChange(120000L);
        } else if ("Sync".equals(intent.getAction())) {

            // The "Sync" action runs the database readiness check and, if a sync is due, the
            // fetch.
            startSync();
        }

    }

    private synchronized void startSync() {
        // Does nothing at all while CopyDatabaseTask.copying is set.
        if (!CopyDatabaseTask.copying) {
            // Last stored updatedAt in epoch milliseconds; the fixed default applies only until
            // the first page has been saved.
            final long time = prefs.getLong("time", 1489938801930L);
            DatabaseInitializer init = new DatabaseInitializer(context);
            // When the database is already READY the due check runs at once; the listener below
            // covers initialization that completes later, and reports a failed initialization to
            // Parse instead of syncing.
            if (init.getState() == DatabaseInitializer.State.READY) {
                syncIfDue(time);
            }
            init.setListener(new DatabaseInitializer.CompletionListener() {
                @Override
                public void complete(boolean success, Exception error) {
                    if (success) {
                        syncIfDue(time);
                    } else {
                        DatabaseManager.getInstance().sendErorrtoParse(error, "MyReceiver.oncompleate");
                    }
                }
            });
        }
    }

    private void syncIfDue(Long time) {
        // sync_time is the earliest time for the next sync and is written by notifyNewMessages;
        // the default 0 makes the first check always due.
        long nextSyncTime = prefs.getLong("sync_time", 0);
        if (nextSyncTime < System.currentTimeMillis()) {
            fetchMessages(time);
        }
    }

    private void fetchMessages(final Long since) {
        // A second call while a chain is running returns without querying.
        if (syncing) return;
        else syncing = true;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("MSGES");
        query.whereEqualTo("Accepted", true);
        final Date time = new Date();
        time.setTime(since);
        // Only the fields named in HtmlText.hiddenFieldNames are downloaded.
        query.selectKeys(HtmlText.hiddenFieldNames);
        // Strictly greater than the cursor, so the row whose updatedAt became the cursor is not
        // fetched again; for example, a page ending at 5000 leads to a query for updatedAt > 5000.
        // Ascending order with a limit of 100 is what lets the last row serve as the next cursor.
        query.whereGreaterThan("updatedAt", time);
        query.setLimit(100);
        query.orderByAscending("updatedAt");
        // The userShare pointer is fetched in full so bindMessage can read its nikName.
        query.include("userShare");
        query.include("CATOGREY");

        // Restricts the query to the categories read from the local database; the database is
        // opened and closed just around this read, and a null result means no category filter.
        ArrayList<ParseObject> categories = DatabaseUtils.SmsCatParseObjectArray(DatabaseManager.getInstance().openDatabase());
        DatabaseManager.getInstance().closeDatabase();

        if (null != categories) {
            query.whereContainedIn("CATOGREY", categories);
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    // The database writes run on a new thread rather than inside the Parse
                    // callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // lastIndex is the index of the last result, or -1 for an empty page.
                            // For an empty page the database is not touched and the cursor stays
                            // at since.
                            int lastIndex = objects.size() - 1;
                            // last starts at since, so a page where every row fails saves the
                            // cursor unchanged.
                            long last = since;
                            ArrayList<ParseObject> failedMessages = new ArrayList<>();
                            if (lastIndex >= 0) {

                                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                                SQLiteStatement statement;
                                SQLiteStatement update;
                                // From HONEYCOMB on, the non-exclusive (immediate) transaction
                                // mode is used; older versions only offer the exclusive one.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    db.beginTransactionNonExclusive();
                                } else {
                                    db.beginTransaction();
                                }
                                HashSet<String> newMessageCategories = new HashSet<>();
                                ArrayList<String> stackTraces = new ArrayList<>();
                                try {
                                    // INSERT OR IGNORE returns rowId -1 when the insert is skipped
                                    // because of a conflicting row; such rows are then rewritten
                                    // by the UPDATE, whose parameters follow the same order so
                                    // bindMessage can fill both.
                                    statement = db.compileStatement("INSERT OR IGNORE INTO MESSAGES ( AUTHER,Stares,UsersRate,MSG_CAT,deleted,objectId ) values (?,?,?,?,?,?);");
                                    update = db.compileStatement(" UPDATE MESSAGES SET AUTHER=? , Stares=?,UsersRate=?,MSG_CAT=? , deleted=? WHERE objectId=?;");
                                    for (ParseObject o : objects) {
                                        // A failure on one message is caught per row, so the rest
                                        // of the page is still written; the failed message is
                                        // collected as a pointer with its stack trace, for one
                                        // report after the loop.
                                        try {
                                            bindMessage(o, statement);
                                            long rowId = statement.executeInsert();

                                            // An existing message is overwritten but not counted
                                            // as new.
                                            if (rowId == -1) {
                                                bindMessage(o, update);
                                                update.executeInsert();
                                                update.clearBindings();
                                            } else {
                                                // A new row counts only when deleted is absent or
                                                // false; its category id goes into a set, so each
                                                // category is flagged once however many messages it
                                                // got.
                                                if (!o.has("deleted")) {
                                                    newMessageCategories.add(o.getParseObject("CATOGREY").getObjectId());
                                                    newCount++;
                                                } else if (!o.getBoolean("deleted")) {
                                                    newMessageCategories.add(o.getParseObject("CATOGREY").getObjectId());
                                                    newCount++;
                                                }
                                            }

                                            // The insert statement is reused for every row, so its
                                            // bindings are cleared here; if a row throws, this
                                            // line is skipped, but the next bindMessage rebinds
                                            // all six parameters.
                                            statement.clearBindings();
                                            // The cursor advances only past rows that were written
                                            // without an exception.
                                            last = o.getUpdatedAt().getTime();
                                        } catch (Exception er) {
                                            er.printStackTrace();
                                            failedMessages.add(ParseObject.createWithoutData("MSGES", o.getObjectId()));
                                            String stackTrace = Log.getStackTraceString(er);
                                            stackTraces.add(stackTrace);

                                        }
                                    }
                                    statement.close();

                                    update.close();
                                    if (failedMessages.size() > 0) {
                                        DatabaseManager.getInstance().sendErorr(failedMessages, stackTraces);
                                    }
                                    // Flags each category that received new messages with
                                    // IS_NEW=1; an error here is reported but does not roll back
                                    // the messages.
                                    SQLiteStatement updatecat = db.compileStatement("UPDATE MSG_CAT SET IS_NEW=1 WHERE ParseId=? ;");
                                    try {
                                        for (String catId : newMessageCategories) {
                                            updatecat.bindString(1, catId);
                                            updatecat.executeInsert();
                                            updatecat.clearBindings();
                                        }
                                        updatecat.close();
                                    } catch (Exception ec) {
                                        ec.printStackTrace();
                                        DatabaseManager.getInstance().sendErorrtoParse(ec, "Myresicer.setCatogrey");
                                    }
                                    // Success is marked inside the try, so any uncaught exception
                                    // before this point makes endTransaction roll back the whole
                                    // page.
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                                DatabaseManager.getInstance().closeDatabase();
                                // The cursor is saved after the transaction ends, so the next sync
                                // resumes after the last successfully stored updatedAt.
                                prefs.edit().putLong("time", last).apply();
                            }
                            // Cleared before the follow-up call, because fetchMessages would
                            // otherwise stop at its guard.
                            syncing = false;
                            // A page of 90 or more rows is treated as possibly incomplete, and the
                            // next page starts from the last returned row's updatedAt, unless 10
                            // or more rows failed. For example, 100 rows with 2 failures continues
                            // the chain, while 40 rows ends it.
                            if (objects.size() >= 90 && failedMessages.size() < 10) {
                                fetchMessages(objects.get(lastIndex).getUpdatedAt().getTime());
                            } else {
                                notifyNewMessages(newCount);
                            }
                        }
                    }).start();

                } else {
                    // On a query error the chain ends, and the count gathered so far is still
                    // reported.
                    ParseErrorHandler.handleParseError(e);
                    syncing = false;
                    e.printStackTrace();
                    notifyNewMessages(newCount);
                }
            }
        });
    }

    /**
     * Binds a message to either the insert or the update statement in the same column order. The
     * last parameter is always objectId. A message with no userShare, or one without a nickname,
     * gets author "U", and a missing CATOGREY throws, which the caller catches for that row.
     */
    private void bindMessage(ParseObject message, SQLiteStatement statement) {
        String auther = "U";
        if (message.has("userShare")) {
            ParseObject userShare = message.getParseObject("userShare");
            if (userShare.getString("nikName") != null)
                auther = userShare.getString("nikName");
        }
        statement.bindString(1, auther);
        long stares = 0;
        if (message.has("stares"))
            stares = message.getInt("stares");
        statement.bindLong(2, stares);
        long users = 0;
        if (message.has("users"))
            users = message.getInt("users");
        statement.bindLong(3, users);

        // The category objectId is bound from the CATOGREY pointer.
        statement.bindString(4, message.getParseObject("CATOGREY").getObjectId());

        long deleted = 0;
        if (message.has("deleted"))
            deleted = message.getBoolean("deleted") ? 1 : 0;
        statement.bindLong(5, deleted);
        statement.bindString(6, message.getObjectId());
    }

    public MyReceiver() {
    }


    private void notifyNewMessages(int newMessages) {

        // With new messages the next sync is pushed 23 hours ahead, otherwise 5 hours; for
        // example, a run at noon with 3 new messages sets sync_time to 11:00 the next day.
        if (newMessages > 0) {

            // Notifications default to on; turning pref_key_nofication off skips only the
            // notification, not the sync_time update.
            if ((prefs.getBoolean("pref_key_nofication", true))) {

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_stat_ic_launcher);


                mBuilder.setContentTitle(context.getString(R.string.app_name))
                        .setContentText(newMessages + " : " + context.getString(R.string.newSMS));
                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(context, HomeActivity.class);
                resultIntent.setAction("nofication");


                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // replaces its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (prefs.getBoolean("pref_key_nofication_ring", true)) {
                    // Plays the sound from the ringtone preference, falling back to the system
                    // notification sound URI.
                    Uri ringUri = Uri.parse(prefs.getString("ringtone", "content://settings/system/notification_sound"));
                    mBuilder.setSound(ringUri);
                }


                mBuilder.setContentIntent(pendingIntent);

                mBuilder.setAutoCancel(true);

                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it under a fixed ID, so it can be updated
                mNotifyMgr.notify(67654568, mBuilder.build());
            }
            prefs.edit().putLong("sync_time", System.currentTimeMillis() + (1000 * 60 * 60 * 23)).apply();
        } else {
            prefs.edit().putLong("sync_time", System.currentTimeMillis() + (1000 * 60 * 60 * 5)).apply();
        }
        // Reached at the end of every fetch chain, whether or not there were new messages or the
        // query failed.
        fetchAppVersion();

    }

    //check last version
    private void fetchAppVersion() {
        // The rating upload is started first and runs independently of the version query.
        fetchRatings();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("APP_vertion");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> versions, ParseException e) {
                if (e == null) {

                    // Only the first APP_vertion row is read, and each of its fields is copied
                    // into preferences with a separate edit.
                    prefs.edit().putInt("newVerstion", versions.get(0).getInt("versionCode")).apply();
                    prefs.edit().putString("play_store", versions.get(0).getString("play_store")).apply();
                    prefs.edit().putBoolean("updateAppDailogCancelable", versions.get(0).getBoolean("updateAppDailogCancelable")).apply();
                    prefs.edit().putBoolean("NativeAdd", versions.get(0).getBoolean("NativeAdd")).apply();
                    prefs.edit().putBoolean("isRondomeAdd", versions.get(0).getBoolean("isRondomeAdd")).apply();
                    prefs.edit().putBoolean("LoadInterstitialsAdd", versions.get(0).getBoolean("LoadInterstitialsAdd")).apply();
                }
            }
        });


    }

    // uploads locally pinned ratings for the current (or a new anonymous) user
    private void fetchRatings() {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("RATEING");
        // Reads ratings pinned under "Rating" in the local datastore, not on the server.
        query.fromLocalDatastore();
        query.fromPin("Rating");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> ratings, ParseException e) {

                if (e == null && ratings.size() > 0) {
                    final ParseUser user = ParseUser.getCurrentUser();
                    // Without a current user, an anonymous login is made first so the ratings can
                    // be attached to a user; if that login yields no user, nothing is uploaded.
                    if (user == null) {
                        ParseAnonymousUtils.logIn(new LogInCallback() {
                            @Override
                            public void done(final ParseUser user, ParseException e) {
                                if (user != null)
                                    saveRatings(user, ratings);
                            }
                        });
                    } else saveRatings(user, ratings);
                }
            }
        });
    }

    private void saveRatings(ParseUser user, final List<ParseObject> ratings) {
        for (final ParseObject rating : ratings) {
            rating.put("user", user);
            // saveEventually queues the save until it can be sent; the local pin is removed only
            // after a successful save, so an unsent rating is found again on a later run.
            rating.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        rating.unpinInBackground("Rating");
                    }
                }
            });
        }
    }


}
