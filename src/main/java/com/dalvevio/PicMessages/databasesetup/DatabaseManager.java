package com.dalvevio.PicMessages.databasesetup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.databasesetup.Ads.AdmobViews;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static Context appContext;
    private static ErrorReporter errorReporter;
    private static AdmobViews admobViews = null;
    private final AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;
    private ArrayList<PostListNews> rssNewsLists;

    /**
     * Only the first call has any effect. Later calls keep the first context, even if a different
     * one is passed.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            admobViews = new AdmobViews(context);
            errorReporter = new ErrorReporter(context);
            appContext = context;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    DatabaseManager.class.getSimpleName()
                            + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public AdmobViews getAdmobesviews() {
        return admobViews;
    }

    /**
     * Reference-counted: the file is opened on the first caller, or on a later one while nothing
     * is open yet, and each call must be paired with closeDatabase.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1 || database == null) {
            File file = getDatabaseFile();
            // If the file is missing, the error is reported and the method returns whatever
            // database field already holds, which may be null; the next call tries again.
            if (file.exists()) {
                database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                // A version 1 database is upgraded in place the first time it is opened.
                if (database.getVersion() == 1) {
                    DatabaseUtils.UpdateDataBase(database);
                }
            } else {
                // Calls getInstance, which requires initializeInstance to have run already. That
                // is true here, since this is an instance method.
                DatabaseManager.getInstance().sendErorrtoParse(new Exception(), "DataBaseNotFound/");
            }
        }

        return database;
    }

    private File getDatabaseFile() {
        return appContext.getDatabasePath("Messag.db");
    }

    public synchronized void closeDatabase() {
        // The database is closed only when the last holder releases it, and only if one was
        // opened. Extra calls push the counter below zero.
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }

    public void sendErorrtoParse(Exception ex, String place) {
        errorReporter.sedErorrtoParse(ex, place);
    }

    public void sendErorr(ArrayList<ParseObject> ArrayErorrObject, ArrayList<String> ArrayErorrMseges) {
        errorReporter.sendErorr(ArrayErorrObject, ArrayErorrMseges);
    }

    public ParseObject getdata(ParseObject parseObject) {
        return errorReporter.getdata(parseObject);
    }

    /**
     * Synchronized so that readers see the latest list that was set from any thread.
     */
    public synchronized ArrayList<PostListNews> getRssNewsLists() {
        return rssNewsLists;
    }

    public synchronized void setRssNewsLists(ArrayList<PostListNews> rssNewsLists) {
        this.rssNewsLists = rssNewsLists;
    }
}
