/*
 * Shows the preference screen built from the preferences XML resource, and the values the user
 * edits land in the app's default shared preferences.
 */
package jp.tordenor.thebustime;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings that SearchByMapActivity reads from the default preferences: prefUpdateInterval,
 * prefMapZoomLevel and prefMapTilt.
 */
public class Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
