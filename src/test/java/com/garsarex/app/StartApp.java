/*
 * Prints what the app shows, under Robolectric. It starts MainActivity through AppHost against the
 * stubs server and prints each list row with its track id. If the track system property matches an
 * id, it taps that row, then prints the visible texts of the details tab and the map's line and
 * marker counts.
 */
package com.garsarex.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: runs the trail server of stubs/ and MainActivity under Robolectric, prints
 * the List tab row by row and, given -Dtrack=ID, taps that track and prints its Details tab and
 * what the map holds. Run: mvn -q test -Dtest=StartApp -Dtrack=2 (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		MainActivity app = AppHost.startApp(AppHost.server()).get();
		ListView list = app.findViewById(R.id.listView);
		System.out.println("List:");
		// -1 means no row matched the track property.
		int tapped = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + app.TrackList.get(i).getId() + ". " + MainActivityTest.text(row, R.id.TrackName) + " | " + MainActivityTest.text(row, R.id.TrackDetails) + " | " + MainActivityTest.text(row, R.id.TrackJudet));
			// With no track property, getProperty gives null and equals is always false.
			if (String.valueOf(app.TrackList.get(i).getId()).equals(System.getProperty("track")))
				tapped = i;
		}
		if (tapped != -1)
		{
			MainActivityTest.tapRow(app, tapped);
			System.out.println("Details:");
			print(app.findViewById(R.id.tab3));
			System.out.println("Map: " + app.map.polylines.size() + " lines, " + app.map.markers.size() + " markers");
		}
	}

	// Prints the text of every view under v that is not hidden, one line each
	static void print(View v)
	{
		// A hidden view is skipped together with everything under it.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// TextView is checked first, so a Button prints its own label.
		if (v instanceof TextView)
			System.out.println("  " + ((TextView) v).getText());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
