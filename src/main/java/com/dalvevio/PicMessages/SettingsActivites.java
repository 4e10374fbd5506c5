/*
 * Preference screen built on the deprecated PreferenceActivity API; it sends a screen-view hit and
 * then loads the same preference_screen XML as NewSetingActivity, which opens this screen when its
 * fragment setup fails.
 */
package com.dalvevio.PicMessages;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

@SuppressWarnings("deprecation")
public class SettingsActivites extends PreferenceActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackSettingsScreen();
		addPreferencesFromResource(R.xml.preference_screen);


	}

	private void trackSettingsScreen() {
		Tracker tracker = AnalyticsSampleApp.getTracker();
		tracker.setScreenName("SettingsActivites");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}


}
