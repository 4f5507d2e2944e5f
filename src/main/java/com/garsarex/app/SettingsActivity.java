/*
 * Builds the screen from the preferences XML; PreferenceActivity saves each edited value itself,
 * so no code here touches the values.
 */
package com.garsarex.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the app's settings in the default SharedPreferences, where MainActivity and Navigation
 * read them.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
