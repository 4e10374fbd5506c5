package com.dalvevio.PicMessages;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the app with this application: the Facebook SDK asks Google Play services for
 * the advertising id, and this host has none, so the binding is refused as on a phone without them.
 * The manifest's network permissions are granted, as a phone does at install (Parse's saveEventually
 * checks ACCESS_NETWORK_STATE).
 */
public class TestAnalyticsSampleApp extends AnalyticsSampleApp {

    @Override
    public void onCreate() {
        // Done before super.onCreate() so the setup it runs already sees the refused binding and
        // the granted permissions.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
