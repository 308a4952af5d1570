package com.zalratec.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.zalratec.R;

/**
 * Stores the "readitprefs" values (all strings) that the cards, the article screen and the feed
 * list read.
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource so that the preferences bind to
		// "readitprefs".
		getPreferenceManager().setSharedPreferencesName("readitprefs");
		addPreferencesFromResource(R.xml.preferences);
	}
}
