/*
 * Tests MainActivity's navigation mode. Each test loads a track with MainActivityTest's helpers
 * and turns navigation on from the menu. It then feeds GPS fixes through Robolectric's shadow
 * LocationManager on an advanced clock. It checks the navigation bar texts, the camera, the ridden
 * path on the map and graph, the off-track sound and the dialogs. Shared rider positions are
 * checked against the trail server's add_user_pos answers.
 */
package com.garsarex.app;

import static android.os.Looper.getMainLooper;
import static com.garsarex.app.MainActivityTest.shown;
import static com.garsarex.app.MainActivityTest.tapRow;
import static com.garsarex.app.MainActivityTest.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jjoe64.graphview.GraphViewSeries;

import java.net.URL;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	// A GPS fix 10 s after the previous one: the app asks for one every 5 s at most
	static void fix(MainActivity app, double latitude, double longitude, float bearing)
	{
		// Advances the clock first, so each fix is past that 5 s limit.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setBearing(bearing);
		// Stamps the fix with the advanced clock time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to the listeners the app registered with the shadow LocationManager.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(getMainLooper()).idle();
	}

	static String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static int navigationIcon(MainActivity app)
	{
		// Identifies the icon by the drawable resource it was made from.
		return shadowOf(shadowOf(app).getOptionsMenu().findItem(R.id.navigation).getIcon()).getCreatedFromResId();
	}

	@Test
	public void navigationFollowsTheRideAndWarnsOnceOffTrack() throws Exception
	{
		List<ShadowMediaPlayer> warnings = new ArrayList<ShadowMediaPlayer>();
		// Registers the warning sound with a 1000 ms duration, so ShadowMediaPlayer can prepare
		// and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.garsarex.app/" + R.raw.windows_notify), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Collects every player the app creates, to count how many it makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> warnings.add(shadow));
		MainActivity app = AppHost.startApp(AppHost.server()).get();
		tapRow(app, 0);
		GPSPoint[] points = app.CurrentTrack.GPSPoints;
		// Distances are in metres; the texts show them divided by 1000 as Km.
		double length = points[points.length - 1].Distance;

		shadowOf(app).clickMenuItem(R.id.navigation);
		assertTrue(app.navigation.IsNavigationStarted());
		assertTrue(shown(app, R.id.navBar));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		// The icon changes on a timer until a fix comes: found after 1 ms, searching a second
		// later.
		assertEquals(R.drawable.ic_action_location_found, navigationIcon(app));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.ic_action_location_searching, navigationIcon(app));

		DecimalFormat km = new DecimalFormat("#.##");
		fix(app, points[2].Latitude, points[2].Longitude, 90);
		assertEquals("On Track", text(app, R.id.onTrack));
		// Nothing has been ridden yet at the first fix.
		assertEquals("Dist. parcursă: -", text(app, R.id.DistStart));
		// Shows up to two decimals: for example, 4123 m left gives 4.12 Km.
		assertEquals("Dist. finiș: " + km.format((length - points[2].Distance) / 1000) + " Km", text(app, R.id.DistFinish));
		// The camera turns to the fix's bearing and centres on it.
		assertEquals(90, app.map.getCameraPosition().bearing, 0);
		assertEquals(points[2].Latitude, app.map.getCameraPosition().target.latitude, 0);

		// Beside the middle of points 6 and 7, 100 m and more from both: matched to the segment between them
		double latitude = (points[6].Latitude + points[7].Latitude) / 2 + 0.00015;
		// The 0.00015° added to latitude above is about 17 m north of the segment's middle.
		double longitude = (points[6].Longitude + points[7].Longitude) / 2;
		fix(app, latitude, longitude, 0);
		float[] ridden = new float[1];
		// The expected ridden distance is the straight line from the first fix to this one.
		Location.distanceBetween(points[2].Latitude, points[2].Longitude, latitude, longitude, ridden);
		assertEquals("On Track", text(app, R.id.onTrack));
		assertEquals("Dist. parcursă: " + km.format(ridden[0] / 1000.0) + " Km", text(app, R.id.DistStart));
		// Measured from point 7, the far end of the matched segment.
		assertEquals("Dist. finiș: " + km.format((length - points[7].Distance) / 1000) + " Km", text(app, R.id.trackDistRamasa));
		// The ridden path is the second-to-last line: one straight piece from fix to fix.
		Polyline path = app.map.polylines.get(app.map.polylines.size() - 2);
		assertEquals(Color.GREEN, path.getColor());
		assertEquals(2, path.getPoints().size());
		// The last graph series marks where the rider is, at point 7's Distance.
		GraphViewSeries position = app.graphView.series.get(app.graphView.series.size() - 1);
		assertEquals(Color.GREEN, position.style.color);
		assertEquals(points[7].Distance, position.values[0].valueX, 0);

		// Off the track: the warning plays once, not again while still off
		fix(app, latitude + 0.01, longitude, 0);
		// 0.01° north, about 1.1 km, is well off the track.
		assertEquals("Off Track", text(app, R.id.onTrack));
		assertEquals(1, warnings.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, warnings.get(0).getState());
		// Still off the track, so no new player is made.
		fix(app, latitude + 0.011, longitude, 0);
		assertEquals(1, warnings.size());
		// Lost again after coming back: the same player plays it again
		fix(app, points[10].Latitude, points[10].Longitude, 0);
		fix(app, latitude + 0.01, longitude, 0);
		// Still one player, and it was started again.
		assertEquals(1, warnings.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, warnings.get(0).getState());

		shadowOf(app).clickMenuItem(R.id.navigation);
		assertEquals("Sunteți sigur că doriți să opriți navigația?\nToate datele statistice se vor reseta.", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(app.navigation.IsNavigationStarted());
		assertFalse(shown(app, R.id.navBar));
		// Only the track's three segment lines remain once the navigation lines are removed.
		assertEquals(3, app.map.polylines.size());
	}

	@Test
	public void navigationNeedsATrackAndKeepsIt() throws Exception
	{
		MainActivity app = AppHost.startApp(AppHost.server()).get();
		shadowOf(app).clickMenuItem(R.id.navigation);
		// Without a loaded track, navigation is refused with a dialog.
		assertEquals("Vă rugăm să încărcați un traseu!", dialogMessage());
		assertFalse(app.navigation.IsNavigationStarted());

		tapRow(app, 0);
		shadowOf(app).clickMenuItem(R.id.navigation);
		// Tapping another row while navigating is refused with a dialog.
		tapRow(app, 1);
		assertEquals("Nu puteți încărca un alt traseu cu navigația pornită! Vă rugăm să opriți navigația.", dialogMessage());
		// The track from row 0, id 1, stays loaded.
		assertEquals(1, app.LatestTrackID);
	}

	@Test
	public void sharesPositionAndShowsOtherRidersOnTheTrack() throws Exception
	{
		// Set before start, so view_others is enabled and the rider has a name.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefShowMe", true).putString("prefUserName", "Radu").commit();
		MainActivity app = AppHost.startApp(AppHost.server()).get();
		tapRow(app, 1);
		shadowOf(app).clickMenuItem(R.id.navigation);
		GPSPoint point = app.CurrentTrack.GPSPoints[3];
		fix(app, point.Latitude, point.Longitude, 0);
		// Runs any request the fix started.
		AppHost.runTasks();
		String ana = AppHost.server() + "add_user_pos.php?id_device=99&lat=45.36&lon=25.52&user_name=Ana&id_traseu=2";
		// This first request only registers Ana on track 2.
		new URL(ana).openStream().close();

		// Checking view_others sends this rider's position at once and shows the others on track 2
		shadowOf(app).clickMenuItem(R.id.view_others);
		AppHost.runTasks();
		// Asking again returns the other riders on track 2, which must now include Radu.
		String answer = new String(new URL(ana).openStream().readAllBytes(), UTF_8);
		// %% in the pattern gives one %, and Locale.ENGLISH writes the nine decimals with a dot.
		assertEquals(String.format(Locale.ENGLISH, "Radu#$%%%.9f#$%%%.9f##$$%%%%", point.Latitude, point.Longitude), answer);
		// Ana's marker is the first one on the map.
		Marker marker = app.map.markers.get(0);
		assertEquals("Ana", marker.getTitle());
		assertEquals(45.36, marker.getPosition().latitude, 0);
		assertTrue(marker.isVisible());

		// Switching the track view redraws the map: the other riders are put back on it
		shadowOf(app).clickMenuItem(R.id.view_dificultati);
		AppHost.runTasks();
		// The redraw adds the markers again, so Ana's is now the last.
		marker = app.map.markers.get(app.map.markers.size() - 1);
		assertEquals("Ana", marker.getTitle());
		assertTrue(marker.isVisible());

		// The menu's own item, checked now: tapping it again unchecks it
		shadowOf(app).getOptionsMenu().performIdentifierAction(R.id.view_others, 0);
		// performIdentifierAction above runs the item's handler as a tap would; the item was
		// checked, so this unchecks it.
		AppHost.runTasks();
		// Unchecking hides the other riders.
		assertFalse(marker.isVisible());
	}
}
