/*
 * Tests MainActivity end to end. Each test starts the app through AppHost against the stubs trail
 * server and acts through list taps, labelled clicks, menu items or touch events. AppHost.runTasks
 * then finishes the server requests those actions start. The test checks texts, visibility, the
 * current tab, and the lines, markers and series held by the stub GoogleMap and the graph. A base
 * on loopback port 1 makes requests fail. The static helpers are also used by NavigationTest and
 * StartApp.
 */
package com.garsarex.app;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.jjoe64.graphview.GraphViewSeries;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static String base;

	@Before
	public void startServer() throws Exception
	{
		// AppHost starts the server on the first test only, so every test gets the same base.
		base = AppHost.server();
	}

	static String text(View parent, int id)
	{
		// Throws if the id is not found or the view is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(MainActivity app, int id)
	{
		// Searches the whole window, so views in any tab are found.
		return text(app.getWindow().getDecorView(), id);
	}

	static String row(MainActivity app, int position, int id)
	{
		ListView list = app.findViewById(R.id.listView);
		// Builds the row fresh from the adapter, with no recycled view, so it works whether or not
		// the ListView has laid out that row.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	static void click(View parent, String label)
	{
		ArrayList<View> found = new ArrayList<View>();
		// Matches views whose text contains the label, ignoring case; the label must be specific
		// enough that the first match is the wanted view.
		parent.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Runs whatever server requests the click started, so callers can assert on the outcome at
		// once.
		AppHost.runTasks();
	}

	static void tapRow(MainActivity app, int position)
	{
		ListView list = app.findViewById(R.id.listView);
		list.performItemClick(null, position, position);
		AppHost.runTasks();
	}

	static boolean shown(MainActivity app, int id)
	{
		return app.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static int currentTab(MainActivity app)
	{
		return app.<android.widget.TabHost>findViewById(R.id.tabHost).getCurrentTab();
	}

	@Test
	public void listShowsOneRowATrack()
	{
		ActivityController<MainActivity> controller = AppHost.startApp(base);
		MainActivity app = controller.get();
		// Three tracks come from the stubs data; row 1 is the second.
		assertEquals(3, app.<ListView>findViewById(R.id.listView).getAdapter().getCount());
		assertEquals("Sinaia - Cota 1400", row(app, 1, R.id.TrackName));
		// The details read as distance, time and difficulty, joined by dashes.
		assertEquals("4.9 Km - 1.5 ore - Dificil", row(app, 1, R.id.TrackDetails));
		assertEquals("Prahova", row(app, 1, R.id.TrackJudet));
		assertFalse(shown(app, R.id.error_list));

		// Recreated with a saved state, as after a rotation: the screen is built and the list loads again
		app = controller.recreate().get();
		// The new activity queues the list request again, so the tasks must run before counting.
		AppHost.runTasks();
		assertEquals(3, app.<ListView>findViewById(R.id.listView).getAdapter().getCount());
	}

	@Test
	public void failedListShowsErrorAndRetryLoadsIt()
	{
		// Nothing is expected to listen on port 1, so the list request fails.
		MainActivity app = AppHost.startApp("http://127.0.0.1:1/Android/").get();
		assertTrue(shown(app, R.id.error_list));
		assertEquals(0, app.TrackList.size());

		// Changed before the retry, which is expected to read prefServer again.
		AppHost.setServer(base);
		// Reîncercați is the label of the retry button inside the error view.
		click(app.findViewById(R.id.error_list), "Reîncercați");
		assertFalse(shown(app, R.id.error_list));
		assertEquals(3, app.<ListView>findViewById(R.id.listView).getAdapter().getCount());
	}

	@Test
	public void tappedTrackShowsOnMapGraphAndDetails()
	{
		MainActivity app = AppHost.startApp(base).get();
		tapRow(app, 0);

		// Tapping a row moves to tab 1 and hides the no-track notice.
		assertEquals(1, currentTab(app));
		assertFalse(shown(app, R.id.noTrack1));
		// One line and one graph series a road type segment: [0,8] [8,18] [18,25]
		assertEquals(3, app.map.polylines.size());
		assertEquals(Color.parseColor("#8D6E63"), app.map.polylines.get(1).getColor());
		// Segments share their end points: [8,18] holds points 8 to 18, which is 11 points.
		assertEquals(11, app.map.polylines.get(1).getPoints().size());
		assertEquals(3, app.graphView.series.size());
		assertEquals(11, app.graphView.series.get(1).values.length);
		double latitude = app.map.getCameraPosition().target.latitude;
		// The camera is centred on the track's bounds, which the stub's moveCamera works out.
		assertTrue(latitude > 45.59 && latitude < 45.64);

		View details = app.findViewById(R.id.tab3);
		assertEquals("Denumire: Brașov - Poiana Brașov pe Drumul Sf. Ioan", text(details, R.id.Denumire));
		assertEquals("Distanța: 5.5 Km", text(details, R.id.Lungime));
		assertEquals("Alt. maximă: 1025 m", text(details, R.id.AltMax));
		assertEquals("Descriere: Urcare constantă din Schei pe drumul forestier, apoi potecă prin pădure până în Poiana Brașov.", text(details, R.id.Descriere));
		assertTrue(shown(app, R.id.Informatii));

		// Track 2 has no information: its row is hidden
		tapRow(app, 1);
		assertEquals("Denumire: Sinaia - Cota 1400", text(details, R.id.Denumire));
		assertFalse(shown(app, R.id.Informatii));
		// The map is cleared before track 2 is drawn, so its two segments replace the three of
		// track 1.
		assertEquals(2, app.map.polylines.size());
	}

	@Test
	public void failedTrackGoesBackToListAndRetryLoadsThatTrack() throws Exception
	{
		MainActivity app = AppHost.startApp(base).get();
		// Changed after the list has loaded, so only the track request fails.
		AppHost.setServer("http://127.0.0.1:1/Android/");
		tapRow(app, 2);
		// A failed track sends the app back to the list tab with the error shown.
		assertEquals(0, currentTab(app));
		assertTrue(shown(app, R.id.error_list));
		assertFalse(shown(app, R.id.mapHolder));

		// An answer cut short after the track's name fails the same way
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		cut.createContext("/", exchange -> {
			// The points, then the name, and the answer ends there.
			byte[] body = "[45.6,25.6,600][45.61,25.6,620]##$$%%Traseu scurt".getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// Closing ends the exchange, so the client receives the short body as the whole
			// answer.
			exchange.close();
		});
		cut.start();
		AppHost.setServer("http://127.0.0.1:" + cut.getAddress().getPort() + "/Android/");
		click(app.findViewById(R.id.error_list), "Reîncercați");
		// The click already ran the tasks, so the server can stop now.
		cut.stop(0);
		assertEquals(0, currentTab(app));
		assertTrue(shown(app, R.id.error_list));

		AppHost.setServer(base);
		click(app.findViewById(R.id.error_list), "Reîncercați");
		// The retry reloads the tapped track, row 2, not just the list.
		assertEquals(1, currentTab(app));
		assertEquals("Denumire: Pădurea Făget - tura mare", text(app.findViewById(R.id.tab3), R.id.Denumire));
	}

	@Test
	public void touchingGraphFocusesThatPoint()
	{
		MainActivity app = AppHost.startApp(base).get();
		tapRow(app, 0);
		int[] at = new int[2];
		app.graphView.getLocationOnScreen(at);
		// The plot starts after the vertical labels, so only this part maps to distance.
		int width = app.graphView.getWidth() - app.VerticalLabelWidth;
		assertTrue(width > 0);
		// Halfway along the graph's plot: the first point at or past half the track's length
		GPSPoint[] points = app.CurrentTrack.GPSPoints;
		int index = 0;
		// Finds the first point whose Distance is at least half of the last one: with a last
		// Distance of 2500, this is the first point at 1250 or more.
		while (points[index].Distance < points[points.length - 1].Distance / 2)
			index++;
		// x adds no at[0], so it relies on the graph starting at screen x 0; y is the graph's
		// vertical middle on screen.
		float x = app.VerticalLabelWidth + width / 2f;
		float y = at[1] + app.graphView.getHeight() / 2f;

		long now = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The touch adds a series last, which is the focus marker on the graph.
		GraphViewSeries line = app.graphView.series.get(app.graphView.series.size() - 1);
		assertEquals(Color.RED, line.style.color);
		assertEquals(points[index].Distance, line.values[0].valueX, 0.001);
		Marker marker = app.map.markers.get(0);
		assertTrue(marker.isVisible());
		assertEquals(points[index].Latitude, marker.getPosition().latitude, 0);
		assertTrue(shown(app, R.id.infoHolder));
		// These labels describe the segment that the touched point lies in.
		assertEquals("Carosabil zonă: Drum forestier", text(app.findViewById(R.id.infoHolder), R.id.carosabilLabel));
		assertEquals("Dificultate zonă: Mediu", text(app.findViewById(R.id.infoHolder), R.id.dificultateLabel));

		app.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
		// Lifting the finger removes the graph marker, hides the map marker and hides the info
		// box.
		assertFalse(marker.isVisible());
		assertFalse(app.graphView.series.contains(line));
		assertFalse(shown(app, R.id.infoHolder));
	}

	@Test
	public void menuChangesMapTypeAndTrackViewAndRemembersThem()
	{
		ActivityController<MainActivity> controller = AppHost.startApp(base);
		MainActivity app = controller.get();
		tapRow(app, 0);
		shadowOf(app).clickMenuItem(R.id.satellite_map);
		shadowOf(app).clickMenuItem(R.id.view_dificultati);
		shadowOf(getMainLooper()).idle();

		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, app.map.getMapType());
		// Difficulty segments: [0,10] Ușor, [10,20] Mediu, [20,25] Dificil
		assertEquals(3, app.map.polylines.size());
		assertEquals(Color.parseColor("#4CAF50"), app.map.polylines.get(0).getColor());
		assertEquals(Color.parseColor("#F44336"), app.graphView.series.get(2).style.color);
		Menu menu = shadowOf(app).getOptionsMenu();
		assertTrue(menu.findItem(R.id.satellite_map).isChecked());
		assertFalse(menu.findItem(R.id.hybrid_map).isChecked());
		assertTrue(menu.findItem(R.id.view_dificultati).isChecked());

		// The map type and track view must survive in SharedPreferences into a new activity that
		// has no track loaded yet.
		controller.pause().stop().destroy();
		MainActivity again = AppHost.startApp(base).get();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, again.map.getMapType());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.view_dificultati).isChecked());
	}

	@Test
	public void settingsEditWhatTheAppReads()
	{
		MainActivity app = AppHost.startApp(base).get();
		// view_others is off while prefShowMe is unset.
		assertFalse(shadowOf(app).getOptionsMenu().findItem(R.id.view_others).isEnabled());
		shadowOf(app).clickMenuItem(R.id.menu_settings);
		// The app opens the settings for a result, so it can reread them when they close.
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;

		// The settings are changed through their own preferences, so the text 80 goes through
		// IntEditTextPreference.persistString and is stored as an int.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((CheckBoxPreference) settings.findPreference("prefShowMe")).setChecked(true);
		((IntEditTextPreference) settings.findPreference("prefWarningDistance")).setText("80");
		settings.finish();

		// A RESULT_OK answer makes the app reread its settings, which enables view_others.
		shadowOf(app).receiveResult(intent, android.app.Activity.RESULT_OK, null);
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(app).getOptionsMenu().findItem(R.id.view_others).isEnabled());
		// getInt works only because the value was stored as an int; 50 would come back only if
		// nothing were stored.
		assertEquals(80, PreferenceManager.getDefaultSharedPreferences(app).getInt("prefWarningDistance", 50));
	}

	@Test
	public void imaginiShowsTheTrackPictures()
	{
		MainActivity app = AppHost.startApp(base).get();
		tapRow(app, 2);
		// Imagini is the pictures button in the details tab, and the click starts
		// ViewPicturesActivity.
		click(app.findViewById(R.id.tab3), "Imagini");
		Intent intent = shadowOf(app).getNextStartedActivity();

		ViewPicturesActivity pictures = Robolectric.buildActivity(ViewPicturesActivity.class, intent).setup().get();
		// Its RetrievePicture tasks also queue on AppHost's executor, so they run here.
		AppHost.runTasks();
		assertEquals("Pădurea Făget - tura mare", pictures.getTitle().toString());
		LinearLayout holder = pictures.PicturesHolder;
		// Two images, one for each id the app passed.
		assertEquals(2, holder.getChildCount());
		assertTrue(((android.widget.ImageView) holder.getChildAt(1)).getDrawable() != null);
	}

	@Test
	public void backGoesDetailsMapListThenHome()
	{
		MainActivity app = AppHost.startApp(base).get();
		tapRow(app, 0);
		app.<android.widget.TabHost>findViewById(R.id.tabHost).setCurrentTab(2);
		app.onBackPressed();
		assertEquals(1, currentTab(app));
		app.onBackPressed();
		assertEquals(0, currentTab(app));
		app.onBackPressed();
		// Back from the list opens the home screen instead of finishing the activity.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
