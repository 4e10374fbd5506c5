/*
 * Shows the app's preference screen as a framework PreferenceFragment inside an AppCompat
 * activity, after first sending an analytics screen view. If setting up the fragment or the action
 * bar throws, it opens the older SettingsActivites screen instead and closes itself.
 */
package com.dalvevio.PicMessages;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class NewSetingActivity extends AppCompatActivity {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackNewSettingScreen();
        try {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
            // getSupportActionBar returns null when the theme has no action bar; the resulting
            // exception also leads to the fallback screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception ex) {
            startActivity(new Intent(this, SettingsActivites.class));
            finish();
        }
    }

    private void trackNewSettingScreen() {
        Tracker tracker = AnalyticsSampleApp.getTracker();
        tracker.setScreenName("NewSetingActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MyPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_screen);
        }
    }
}
