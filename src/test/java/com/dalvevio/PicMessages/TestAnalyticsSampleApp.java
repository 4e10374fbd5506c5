package com.dalvevio.PicMessages;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the app with this application: the Facebook SDK asks Google Play services for
 * the advertising id, and this host has none, so the binding is refused as on a phone without them.
 */
public class TestAnalyticsSampleApp extends AnalyticsSampleApp {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
