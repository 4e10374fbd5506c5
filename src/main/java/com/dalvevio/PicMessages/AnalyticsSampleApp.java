package com.dalvevio.PicMessages;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.utils.DetailedExceptionParser;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

/**
 * Sets up what the app's classes use before any screen starts: Parse with its local datastore,
 * Facebook, the database manager, the image loader with its memory and disk caches, analytics and
 * the crash handler.
 */
public class AnalyticsSampleApp extends Application {

    private static Tracker tracker;

    public static Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        // Uncaught exceptions are reported in detail, then passed on to the default handler.
        ExceptionReporter reporter = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), this);
        reporter.setExceptionParser(new DetailedExceptionParser(this, null));
        Thread.setDefaultUncaughtExceptionHandler(reporter);

        // Ratings that could not be sent are pinned, so the local datastore is on (initialize with a
        // Configuration takes the setting from the builder, not from enableLocalDatastore).
        Parse.initialize(new Parse.Configuration.Builder(this)
                .enableLocalDataStore()
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        FacebookSdk.sdkInitialize(this);
        ParseFacebookUtils.initialize(this);

        DatabaseManager.initializeInstance(this);

        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).build())
                .build());

        // Pictures are fetched from "url" + objectId.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains("url")) {
            prefs.edit().putString("url", getString(R.string.image_url)).apply();
        }
    }
}
