/*
 * Shows a list of trails fetched from a server, draws one chosen trail on a map and an elevation
 * graph, and runs a navigation session along it. loadTrackList starts RetrieveTrackListData, whose
 * result arrives in onTrackListLoaded. Tapping a row calls loadTrack, whose RetreiveTrackData
 * result arrives in onTrackLoaded. That stores CurrentTrack and rebuilds the map, graph and detail
 * labels through SetCurrentTrackView. While navigation runs, a one-second tick uploads the user's
 * position, and the public callbacks onLocationChanged, SetNavigationTrackIndex and
 * onOtherPositionsChanged redraw the travelled path, the graph cursor and other riders' markers.
 * Map type, track view and the show-others choice are kept in the default shared preferences.
 */
package com.garsarex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.LineGraphView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity holding all screen state; most fields below are shared between the loading callbacks,
 * the touch handler and the navigation callbacks.
 */
public class MainActivity extends Activity
{

	/**
	 * Request code for the settings screen; onActivityResult matches on it to refresh the menu.
	 */
	private static final int RESULT_SETTINGS 		= 1;
	
	/**
	 * Values of LastError, telling onClickNetworkError whether the retry reloads the list or the
	 * last requested track.
	 */
	public static final int ERROR_LIST = 0;
	public static final int ERROR_TRACK = 1;
	/**
	 * Values of CurrentTrackView, choosing whether map and graph are coloured from the Carosabil
	 * or the Dificultati segments; persisted under the "CurrenTrackView" key.
	 */
	public static final int VIEW_CAROSABIL = 0;
	public static final int VIEW_DIFICULTATI = 1;
	// The trail server's base URL when the prefServer setting is not set
	public static final String DEFAULT_SERVER = "https://trails.example/Android/";
	
	
	/**
	 * Backing list of TrackListAdapter; onTrackListLoaded clears and refills it, and the adapter
	 * reads rows from it by position.
	 */
	List<TrackInfo> TrackList = new ArrayList<TrackInfo>();
	ListView TrackListView = null;
	private int LastError = ERROR_LIST;
	/**
	 * Id of the last track requested; reused by the retry button and sent with each position
	 * upload.
	 */
	public int LatestTrackID = 0;
	int mapType = GoogleMap.MAP_TYPE_NORMAL;
	GoogleMap map = null;
	GraphView graphView = null;
	/**
	 * Pixel width of the graph's vertical label column, measured in onCreate; subtracted from
	 * touch X when mapping a touch to a distance.
	 */
	int VerticalLabelWidth = 100;
	TrackData CurrentTrack = null;
	/**
	 * Elevation range of the drawn track, used as bottom and top of the vertical cursor lines; the
	 * start values are beaten by the first real point.
	 */
	double CurrentMinElevation = 100000;
	double CurrentMaxElevation = 0;
	/**
	 * Red cursor under the finger and green cursor at the navigated point; each is removed before
	 * its replacement is added, so at most one of each is on the graph.
	 */
	GraphViewSeries FocusedElevationSeries = null;
	GraphViewSeries NavigatedSeries = null;
	/**
	 * Travelled path drawn twice, a wide green line under a thin yellow one.
	 */
	Polyline NavigatedLine1 = null;
	Polyline NavigatedLine2 = null;
	Marker CurrentElevationMarker = null;
	/**
	 * Marker slots for other riders, indexed by each rider's position in the last received array.
	 */
	Marker[] OtherUsersMarker = new Marker[100];
	public Navigation navigation = null;
	int CurrentTrackView = VIEW_CAROSABIL;
	/**
	 * Index into CurrentTrack.GPSPoints matched to the current position, or -1 when off track.
	 */
	int CurrentTrackIndex = -1;
	private Handler handler = null;
	/**
	 * Flipped on each tick so the navigation icon alternates between two images.
	 */
	private boolean FirstIcon = true;
	private SharedPreferences sharedPrefs = null;
	boolean ShowOthers = false;
	
	/**
	 * Last fix received; replayed by onResume and SetCurrentTrackView to redraw the path after the
	 * map is cleared or the activity returns to the foreground.
	 */
	double LastLatitude;
	double LastLongitude;
	float LastBearing;
	/**
	 * Seconds of the last position upload; setting it to 0 makes the next tick upload at once.
	 */
	long LastTimeMyPosition;
	
	public boolean mIsInForegroundMode = true;
	private TabHost tabHost;
	private Menu menu;
	
	// Blinks the navigation icon and reports our position while navigating
	private Runnable runnable = new Runnable()
	{
	    // Runs on the main thread through handler. While navigation is started it swaps the icon,
	    // uploads the position and reposts itself after 1000 ms. Once navigation stops it does not
	    // repost, which ends the loop, and it leaves the found icon in place. Needs menu, set in
	    // onCreateOptionsMenu.
	    public void run() 
	    {
	    	MenuItem navigationMenuItem = menu.findItem(R.id.navigation);
	    	if (navigation.IsNavigationStarted())
	    	{
	    		if (FirstIcon)
	    			navigationMenuItem.setIcon(R.drawable.ic_action_location_found);
	    		else
	    			navigationMenuItem.setIcon(R.drawable.ic_action_location_searching);
	    		FirstIcon = !FirstIcon;
	    		UpdateMyLocation();
		        handler.postDelayed(this, 1000);
	    	}
	    	else
	    	{
	    		navigationMenuItem.setIcon(R.drawable.ic_action_location_found);
	    	}

        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The screen is built on every create, also when the activity is recreated with a saved state.
		{
			
			
			setContentView(R.layout.activity_main);

			// Takes the map from the fragment declared in the layout, with compass, my-location
			// button and rotation enabled.
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			map.getUiSettings().setCompassEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.getUiSettings().setRotateGesturesEnabled(true);
	
			TrackListView = findViewById(R.id.listView);
			
			graphView = new LineGraphView(this, "Elevație");
			
		    // 10 dp converted to pixels for the graph text; at a density of 2.0 this gives 20 px.
		    float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		    Paint p = new Paint();
		    p.setTextSize(pixels);
		    // Width of a label as wide as "2500 m" at that size, used as the label column width.
		    VerticalLabelWidth = (int) p.measureText("2500 m");
			
			graphView.getGraphViewStyle().setTextSize(pixels);
			graphView.getGraphViewStyle().setVerticalLabelsWidth(VerticalLabelWidth);
			// X values are distances in metres shown as km with one decimal, e.g. 12345 gives
			// "12.3 Km"; Y values are elevations in whole metres, e.g. 845.6 gives "846m".
			graphView.setCustomLabelFormatter(new CustomLabelFormatter()
		    {
		        @Override
		        public String formatLabel(double value, boolean isValueX)
		        {
		            String s;
		            
		            if (isValueX)
		            {
		            	DecimalFormat df = new DecimalFormat("#.#");
		            	s = df.format(value / 1000) + " Km";
		            }
		            else
		            {
		            	DecimalFormat df = new DecimalFormat("#");
		            	s = df.format(value) + "m";
		            }

		            return s;
		        }
		    });
			
			
			// Tabs are added in the order list 0, map 1, details 2; setCurrentTab calls and
			// onBackPressed rely on these indexes.
			tabHost = findViewById(R.id.tabHost);
			
			tabHost.setup();
			
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("First");
			tabSpec.setContent(R.id.tab1);
			tabSpec.setIndicator("Listă");
			tabHost.addTab(tabSpec);
			tabSpec = tabHost.newTabSpec("Second");
			tabSpec.setContent(R.id.tab2);
			tabSpec.setIndicator("Hartă");
			tabHost.addTab(tabSpec);
			tabSpec = tabHost.newTabSpec("Third");
			tabSpec.setContent(R.id.tab3);
			tabSpec.setIndicator("Detalii");
			tabHost.addTab(tabSpec);
			
			navigation = new Navigation(this);
			
			
		    DisplayMetrics displaymetrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    int screenWidth = displaymetrics.widthPixels;
			
			TextView t = this.findViewById(R.id.Lungime);
			// Each of the two labels takes at least half the screen width so they sit side by side
			// as two columns.
			t.setMinWidth(screenWidth / 2);
			TextView t1 = this.findViewById(R.id.DistStart);
			t1.setMinWidth(screenWidth / 2);
	
			FrameLayout f = this.findViewById(R.id.mapHolder);
			// The map holder stays hidden until a track is requested.
			f.setVisibility(View.GONE);
			
			handler = new Handler();
			sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			
			// Restores persisted settings; the map type falls back to hybrid when nothing is
			// saved, although the field starts as normal.
			mapType = sharedPrefs.getInt("mapType", GoogleMap.MAP_TYPE_HYBRID);
			CurrentTrackView = sharedPrefs.getInt("CurrenTrackView", VIEW_CAROSABIL);
			ShowOthers = sharedPrefs.getBoolean("prefShowOthers", false);
			map.setMapType(mapType);
			

			try
			{
				loadTrackList();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	private void loadTrackList() throws Exception
	{
		// Server base comes from the prefServer preference, else DEFAULT_SERVER; the fetch runs
		// asynchronously and reports to onTrackListLoaded.
		new RetrieveTrackListData(this).execute(sharedPrefs.getString("prefServer", DEFAULT_SERVER) + "traseu_list.php");
	}
	
	/**
	 * Receives the fetched array. Null means the fetch failed, so the error panel is shown with
	 * LastError set for a list retry. Otherwise each entry is copied into a new TrackInfo.
	 */
	public void onTrackListLoaded(TrackInfo[] Tracks)
	{
		if (Tracks != null)
		{	
			TrackList.clear();
			for (TrackInfo Track: Tracks)
			{
				TrackList.add(new TrackInfo(Track.getId(), Track.getName(), Track.getJudet(), Track.getLength(), Track.getTime(), Track.getDifficulty()));
			}
			
			// A new adapter is bound on each successful load, reading from the refilled TrackList.
			ArrayAdapter<TrackInfo> adapter = new TrackListAdapter();
			TrackListView.setAdapter(adapter);
			TrackListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					TrackInfo itemValue = (TrackInfo) TrackListView.getItemAtPosition(position);
					try
					{
						loadTrack(itemValue.getId());
					}
					catch (Exception ex)
					{
	
					}
				}
	
			});
		}
		else
		{
			LastError = ERROR_LIST;
			RelativeLayout layout = findViewById(R.id.error_list);
			layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Click handler of the error panel: hides it and repeats whichever load failed last.
	 */
	public void onClickNetworkError(View v) throws Exception
	{
		RelativeLayout layout = findViewById(R.id.error_list);
		layout.setVisibility(View.GONE);
		if (LastError == ERROR_LIST)
			loadTrackList();
		else
			loadTrack(LatestTrackID);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Runs for every touch before the views see it, so a finger on the graph moves the cursor;
		// the call to super at the end keeps normal dispatch.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (CurrentTrack != null)
				{
					float x = event.getX(event.getActionIndex());
					float y = event.getY(event.getActionIndex());
				    DisplayMetrics displaymetrics = new DisplayMetrics();
				    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				    int heightPixels = displaymetrics.heightPixels;
				    
					// Only touches inside the graph whose X is at least the label width are mapped
					// to a point.
					if (ViewContains(graphView, (int)x, (int)y) && !(x < VerticalLabelWidth))
					{
						x -= VerticalLabelWidth;
						int width = graphView.getWidth() - VerticalLabelWidth;
						double MaxDistance = CurrentTrack.GPSPoints[CurrentTrack.GPSPoints.length - 1].Distance;

						// Linear map from pixels to distance: with 600 px left after the labels, a
						// touch 300 px in and a 20000 m track, DistanceVal is 10000 m.
						double DistanceVal =  x / width * MaxDistance;
						
						int xVal = 0;
						
						// Picks the first point whose cumulative distance reaches that value; if
						// none does, xVal stays 0.
						for (int i = 0; i < CurrentTrack.GPSPoints.length; i++)
						{
							if (CurrentTrack.GPSPoints[i].Distance >= DistanceVal)
							{
								xVal = i;
								break;
							}
						}

						FocusElevationPoint(xVal);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger hides the marker, the red cursor and the info panel.
				if (CurrentElevationMarker != null)
					CurrentElevationMarker.setVisible(false);
				if (FocusedElevationSeries != null)
					graphView.removeSeries(FocusedElevationSeries);
				LinearLayout l = findViewById(R.id.infoHolder);
				l.setVisibility(View.GONE);
				break;
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Bounds test against the view's on-screen position, edges included.
	 */
	private boolean ViewContains(View view, int rx, int ry)
	{
	    int[] l = new int[2];
	    view.getLocationOnScreen(l);
	    int x = l[0];
	    int y = l[1];
	    int w = view.getWidth();
	    int h = view.getHeight();
	    
	    return (rx >= x && rx <= x + w && ry >= y && ry <= y + h);
	}
	
	/**
	 * Draws a red vertical line at the point's distance. The three points go min, max, min, so the
	 * line runs up and back down. It then moves the map marker, created on first use, and lists
	 * the segments that contain the point.
	 */
	private void FocusElevationPoint(int index)
	{
		if (FocusedElevationSeries != null)
			graphView.removeSeries(FocusedElevationSeries);
		
		GraphViewData[] Elevations = {new GraphViewData(CurrentTrack.GPSPoints[index].Distance, CurrentMinElevation), new GraphViewData(CurrentTrack.GPSPoints[index].Distance, CurrentMaxElevation), new GraphViewData(CurrentTrack.GPSPoints[index].Distance, CurrentMinElevation)};

		FocusedElevationSeries = new GraphViewSeries("", new GraphViewSeriesStyle(Color.RED, 3), Elevations);
		graphView.addSeries(FocusedElevationSeries);

		if (CurrentElevationMarker == null)
		{
			CurrentElevationMarker = map.addMarker(new MarkerOptions().position(new LatLng(CurrentTrack.GPSPoints[index].Latitude, CurrentTrack.GPSPoints[index].Longitude)));
		}
		
		CurrentElevationMarker.setVisible(true);
		CurrentElevationMarker.setPosition(new LatLng(CurrentTrack.GPSPoints[index].Latitude, CurrentTrack.GPSPoints[index].Longitude));

		String s1 = "Carosabil zonă: ";
		// A segment matches when index1 < index <= index2, so a shared boundary point belongs to
		// the earlier segment: with segments 0–10 and 10–25, index 10 matches only the first.
		// Several matches are joined without a separator.
		for (int i = 0; i < CurrentTrack.Carosabil.length; i++)
		{
			if (CurrentTrack.Carosabil[i].index1 < index && CurrentTrack.Carosabil[i].index2 >= index)
			{
				s1 += CurrentTrack.Carosabil[i].descriere;
			}
		}
		
		String s2 = "Dificultate zonă: ";
		for (int i = 0; i < CurrentTrack.Dificultati.length; i++)
		{
			if (CurrentTrack.Dificultati[i].index1 < index && CurrentTrack.Dificultati[i].index2 >= index)
			{
				s2 += CurrentTrack.Dificultati[i].descriere;
			}
		}
		
		LinearLayout l=findViewById(R.id.infoHolder);
		l.setVisibility(View.VISIBLE);
		l.bringToFront();
		
		TextView t = findViewById(R.id.carosabilLabel);
		t.setText(s1);
		TextView t1 = findViewById(R.id.dificultateLabel);
		t1.setText(s2);
	}
	
	/**
	 * Menu toggle: with no track it shows an alert, with navigation running it asks to stop,
	 * otherwise it starts.
	 */
	private void StartNavigation()
	{
		if (CurrentTrack == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Vă rugăm să încărcați un traseu!");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else if (navigation.IsNavigationStarted())
		{
			StopNavigation();
		}
		else
		{
			LastTimeMyPosition = 0;
			LinearLayout l=findViewById(R.id.navBar);
			l.setVisibility(View.VISIBLE);
			// Switches to the map tab so the navigation bar and path are visible.
			tabHost.setCurrentTab(1);
			
			map.setMyLocationEnabled(true);
			
			navigation.StartNavigation(CurrentTrack);
			invalidateOptionsMenu();
			// Starts the tick loop after 1 ms.
			handler.postDelayed(runnable, 1); 
		}
	}
	
	/**
	 * Asks for confirmation; only the positive button goes on to StopNavigationConfirmed.
	 */
	private void StopNavigation()
	{
		if (navigation.IsNavigationStarted())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Sunteți sigur că doriți să opriți navigația?\nToate datele statistice se vor reseta.");
			builder.setCancelable(true);
			builder.setNegativeButton("Nu", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			
			builder.setPositiveButton("Da", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					StopNavigationConfirmed();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}		
	}
	
	/**
	 * Hides the bar, turns off the location layer, stops Navigation, removes the navigated cursor
	 * and lines, and hides others' markers by passing null.
	 */
	private void StopNavigationConfirmed()
	{
		LinearLayout l = findViewById(R.id.navBar);
		l.setVisibility(View.GONE);
		tabHost.setCurrentTab(1);
		
		map.setMyLocationEnabled(false);
		
		navigation.StopNavigation();
		invalidateOptionsMenu();
		if (NavigatedSeries != null)
			graphView.removeSeries(NavigatedSeries);
		if (NavigatedLine1 != null)
			NavigatedLine1.remove();
		if (NavigatedLine2 != null)
			NavigatedLine2.remove();
		
		onOtherPositionsChanged(null);
	}
	
	/**
	 * Refused while navigation runs. Otherwise it remembers the id, shows the map tab and fetches
	 * the track with the id in the query; the result arrives in onTrackLoaded.
	 */
	public void loadTrack(int id) throws Exception
	{
		if (navigation.IsNavigationStarted())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Nu puteți încărca un alt traseu cu navigația pornită! Vă rugăm să opriți navigația.");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			LatestTrackID = id;
			
			tabHost.setCurrentTab(1);
			FrameLayout f = findViewById(R.id.mapHolder);
			f.setVisibility(View.VISIBLE);
	
			new RetreiveTrackData(this).execute(sharedPrefs.getString("prefServer", DEFAULT_SERVER) + "traseu_data.php?id=" + Integer.toString(id));
		}
	}
	
	/**
	 * A null track means failure: back to the list tab, with the error panel shown and LastError
	 * set so a retry reloads LatestTrackID.
	 */
	public void onTrackLoaded(TrackData Track)
	{
		if (Track != null)
		{	
			RelativeLayout layout = findViewById(R.id.noTrack1);
			layout.setVisibility(View.GONE);
			RelativeLayout layout1 = findViewById(R.id.noTrack2);
			layout1.setVisibility(View.GONE);
			FrameLayout f = this.findViewById(R.id.mapHolder);
			f.setVisibility(View.VISIBLE);
			CurrentTrack = Track;
			// The range is reset before SetCurrentTrackView recomputes it from the points.
			CurrentMinElevation = 1000000;
			CurrentMaxElevation = 0;
			// The old marker belongs to a map that is about to be cleared, so FocusElevationPoint
			// makes a new one.
			CurrentElevationMarker = null;

			SetCurrentTrackView();
			
			if (navigation.IsNavigationStarted())
				navigation.RestartNavigation(CurrentTrack);
		}
		else
		{
			tabHost.setCurrentTab(0);
			LastError = ERROR_TRACK;
			RelativeLayout layout = findViewById(R.id.error_list);
			layout.setVisibility(View.VISIBLE);
			FrameLayout f = this.findViewById(R.id.mapHolder);
			f.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds map and graph from CurrentTrack for the chosen view; does nothing when no track is
	 * loaded.
	 */
	public void SetCurrentTrackView()
	{

		
		if (CurrentTrack != null)
		{
			CurrentElevationMarker = null;
			// Clearing removes every polyline and marker, including the navigated path; it is
			// redrawn below by replaying the last fix. The other riders' markers go too, so their
			// references are dropped and onOtherPositionsChanged adds fresh ones.
			map.clear();
			for (int i = 0; i < OtherUsersMarker.length; i++)
				OtherUsersMarker[i] = null;
			graphView.removeAllSeries();
			
			// Any view value other than VIEW_CAROSABIL uses the Dificultati segments.
			TrackSegment[] TrackView = CurrentTrack.Dificultati;
			
			if (CurrentTrackView == VIEW_CAROSABIL)
				TrackView = CurrentTrack.Carosabil;
	
			for (int i = 0; i < TrackView.length; i++)
			{
				// Adding Polyline
				PolylineOptions line = new PolylineOptions();
				line.width(convertDpToPixel(2));
				line.zIndex(1);
				// The segment colour must be a string Color.parseColor accepts, such as "#RRGGBB";
				// anything else throws IllegalArgumentException.
				line.color(Color.parseColor(TrackView[i].color));

				List<GraphViewData> Elevations = new ArrayList<GraphViewData>();

				// Each segment becomes one polyline and one graph series. Its end index is clamped
				// to the last point: with index1 3, index2 50 and 40 points, points 3 to 39 are
				// used.
				int maxLimit = Math.min(TrackView[i].index2, CurrentTrack.GPSPoints.length - 1);
				for (int j = TrackView[i].index1; j <= maxLimit; j++)
				{
					line.add(new LatLng(CurrentTrack.GPSPoints[j].Latitude, CurrentTrack.GPSPoints[j].Longitude));
					Elevations.add(new GraphViewData(CurrentTrack.GPSPoints[j].Distance, CurrentTrack.GPSPoints[j].Elevation));

					if (CurrentMaxElevation < CurrentTrack.GPSPoints[j].Elevation)
						CurrentMaxElevation = CurrentTrack.GPSPoints[j].Elevation;
					if (CurrentMinElevation > CurrentTrack.GPSPoints[j].Elevation)
						CurrentMinElevation = CurrentTrack.GPSPoints[j].Elevation;
				}
				
				map.addPolyline(line);

				
					GraphViewSeriesStyle Style = new GraphViewSeriesStyle(Color.parseColor(TrackView[i].color), (int) convertDpToPixel(2));
				GraphViewSeries ElevationSeries = new GraphViewSeries("", Style, Elevations.toArray(new GraphViewData[Elevations.size()]));

				graphView.addSeries(ElevationSeries);

			}

			// Fits the camera to the track bounds with 50 px padding.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(CurrentTrack.TrackBounds.build(), 50));

			FrameLayout l=findViewById(R.id.elevationgraph);
			// Emptying the holder first keeps graphView from being added while it still has a
			// parent, which addView rejects.
			l.removeAllViews();
			l.addView(graphView);

			invalidateOptionsMenu();
			
			UpdateTrackInfoDetails();
			UpdateNavigationInfoDetails();
			
			// Replays the last fix to redraw the travelled path and green cursor cleared above.
			if (navigation.IsNavigationStarted())
				onLocationChanged(LastLatitude, LastLongitude, LastBearing);
		}
	}

    @Override
    protected void onPause() 
    {
        super.onPause();
        mIsInForegroundMode = false;
    }
 

    @Override
    protected void onResume() 
    {
        super.onResume();
        mIsInForegroundMode = true;
        // Redraws from the last fix after returning to the foreground.
        if (navigation.IsNavigationStarted())
			onLocationChanged(LastLatitude, LastLongitude, LastBearing);
    }
    
 
    @Override
    public void onStart()
	{
        super.onStart();
        // Analytics tracking follows the visible lifetime, paired with onStop.
        EasyTracker.getInstance(this).activityStart(this);
 
    }
    
    @Override
    public void onStop()
	{
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
	/**
	 * Stores the matched point index, -1 when off track; read by onLocationChanged and
	 * UpdateNavigationInfoDetails.
	 */
	public void SetNavigationTrackIndex(int TrackIndex)
	{
		CurrentTrackIndex = TrackIndex;
	}

	/**
	 * Handles a fix. It stores the fix, optionally re-centres the camera with the same zoom
	 * rotated to the bearing, refreshes labels, redraws the whole travelled path in place of the
	 * previous lines, and moves the green cursor.
	 */
	public void onLocationChanged(double latitude, double longitude, float bearing)
	{
		LastLatitude = latitude;
		LastLongitude = longitude;
		LastBearing = bearing;
		
		boolean rotateMap = sharedPrefs.getBoolean("prefRotateMap", true);

		if (rotateMap)
		{
			float zoom = map.getCameraPosition().zoom;
	
			CameraPosition currentPlace = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).bearing(bearing).zoom(zoom).build();
			
			// A fix with either coordinate exactly 0, which includes the fields' values before any
			// fix, leaves the camera where it is.
			if (latitude != 0 && longitude != 0)
				map.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
		}
		
		UpdateNavigationInfoDetails();
		
		// Draw Navigated Line
		List<GPSPoint> Points = navigation.GetCurrentTrack();
		
		// Adding Polyline
		PolylineOptions line = new PolylineOptions();
		line.width(convertDpToPixel(3));
		line.color(Color.GREEN);
		line.zIndex(100);
		
		PolylineOptions line2 = new PolylineOptions();
		line2.width(convertDpToPixel(1));
		line2.color(Color.YELLOW);
		line2.zIndex(101);
		
		// The whole list is redrawn on every fix, so the work grows with the length of the path.
		for (int i = 0; i < Points.size(); i++)
		{
			line.add(new LatLng(Points.get(i).Latitude, Points.get(i).Longitude));
			line2.add(new LatLng(Points.get(i).Latitude, Points.get(i).Longitude));
		}
		if (NavigatedLine1 != null)
			NavigatedLine1.remove();
		NavigatedLine1 = map.addPolyline(line);
		
		if (NavigatedLine2 != null)
			NavigatedLine2.remove();
		NavigatedLine2 = map.addPolyline(line2);
		
		
		// The green cursor is moved only while on track; off track the previous one stays.
		if (CurrentTrackIndex != -1)
		{
			GraphViewData[] Elevations = {new GraphViewData(CurrentTrack.GPSPoints[CurrentTrackIndex].Distance, CurrentMinElevation), new GraphViewData(CurrentTrack.GPSPoints[CurrentTrackIndex].Distance, CurrentMaxElevation), new GraphViewData(CurrentTrack.GPSPoints[CurrentTrackIndex].Distance, CurrentMinElevation)};
	
			if (NavigatedSeries != null)
				graphView.removeSeries(NavigatedSeries);
			NavigatedSeries = new GraphViewSeries("", new GraphViewSeriesStyle(Color.GREEN, (int) convertDpToPixel(2)), Elevations);
			graphView.addSeries(NavigatedSeries);
		}		
	}
	
	/**
	 * Called each tick. With prefShowMe off it hides other riders; otherwise it uploads the
	 * position at most once per 60 seconds.
	 */
	private void UpdateMyLocation()
	{
		
		boolean showMe = sharedPrefs.getBoolean("prefShowMe", false);

		if (!showMe)
			onOtherPositionsChanged(null);
		else
		{
			String NickName = sharedPrefs.getString("prefUserName", "Nick");
			Calendar c = Calendar.getInstance();
			long seconds = c.getTimeInMillis() / 1000;
			
			// With the last upload at 1000 s, a tick at 1061 s sends and one at 1060 s does not.
			if (seconds - LastTimeMyPosition > 60)
			{
				LastTimeMyPosition = seconds;
				
		        // Appends the last digit of the length of each of thirteen build strings to a
		        // fixed prefix, e.g. a length of 12 gives '2'. The result depends only on these
		        // build values, so it is the same on every run of one device.
		        String m_szDevIDShort = "35" + 
		  	          (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + 
		  	          (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + 
		  	          (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + 
		  	          (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + 
		  	          (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + 
		  	          (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + 
		  	          (Build.USER.length()%10) ; //13 digits

		        
		        // Coordinates use nine decimals in an English locale so the decimal separator is a
		        // dot; the nickname is URL-encoded with Uri.encode.
		        new UpdateMyPosition(this).execute(sharedPrefs.getString("prefServer", DEFAULT_SERVER) + "add_user_pos.php?id_device=" + m_szDevIDShort + "&lat=" + String.format(Locale.ENGLISH, "%.9f", LastLatitude) + "&lon=" + String.format(Locale.ENGLISH, "%.9f", LastLongitude) + "&user_name=" + Uri.encode(NickName) + "&id_traseu=" + LatestTrackID);
			}
		}
	}

	/**
	 * Markers are shown only when the array is non-null, navigation runs and both preferences are
	 * on. j counts the slots in use and every slot from j onward is hidden, so passing null hides
	 * all of them.
	 */
	public void onOtherPositionsChanged(UsersPositions[] OtherUsers)
	{
		boolean showOthers = sharedPrefs.getBoolean("prefShowOthers", false);
		boolean showMe = sharedPrefs.getBoolean("prefShowMe", false);
		int j = 0;
		
		if (OtherUsers != null && navigation.IsNavigationStarted() && showOthers && showMe)
		{
			j = OtherUsers.length;
			for (int i = 0; i < OtherUsers.length; i++)
			{
				// Each slot gets a hidden marker on first use, then is reused and moved on later
				// calls.
				if (OtherUsersMarker[i] == null)
				{
					OtherUsersMarker[i] = map.addMarker(new MarkerOptions().position(new LatLng(OtherUsers[i].Latitude, OtherUsers[i].Longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mountainbiking)).title(OtherUsers[i].NickName).visible(false));
				}
				OtherUsersMarker[i].setTitle(OtherUsers[i].NickName);
				OtherUsersMarker[i].setPosition(new LatLng(OtherUsers[i].Latitude, OtherUsers[i].Longitude));
				OtherUsersMarker[i].setVisible(true);
			}
		}
		
		for (int i = j; i < OtherUsersMarker.length; i++)
			if (OtherUsersMarker[i] != null)
				OtherUsersMarker[i].setVisible(false);
	}
	
	/**
	 * A value of -1 from Navigation shows a dash; metres become km with two decimals, e.g. 1234
	 * gives "1.23 Km". Each text goes into two labels.
	 */
	public void UpdateNavigationInfoDetails()
	{
		DecimalFormat df = new DecimalFormat("#.##");
		String s = "Dist. parcursă: -";
		if (navigation.getNavigationDistance() != -1)
			s = "Dist. parcursă: " + df.format(navigation.getNavigationDistance() / 1000.0) + " Km";
		
		TextView t1 = this.findViewById(R.id.DistStart);
		t1.setText(s);
		TextView t2 = this.findViewById(R.id.trackDistParcursa);
		t2.setText(s);

		s = "Dist. finiș: -";
		if (navigation.getFinishDistance() != -1)
			s = "Dist. finiș: " + df.format(navigation.getFinishDistance() / 1000.0) + " Km";
		
		TextView t3 = this.findViewById(R.id.DistFinish);
		t3.setText(s);
		TextView t4 = this.findViewById(R.id.trackDistRamasa);
		t4.setText(s);
		
		TextView t5 = this.findViewById(R.id.onTrack);
		
		if (CurrentTrackIndex != -1)
			t5.setText("On Track");
		else
			t5.setText("Off Track");

		ImageView img = findViewById(R.id.trackStatus);
		// The status icon is the platform's busy presence image off track and the online one on
		// track.
		Bitmap bmImg = BitmapFactory.decodeResource(this.getResources(),
				android.R.drawable.presence_busy);
		if (CurrentTrackIndex != -1)
		{
			bmImg = BitmapFactory.decodeResource(this.getResources(),
				android.R.drawable.presence_online);
		}
		img.setImageBitmap(bmImg);

	}
	
	/**
	 * px = dp × densityDpi / 160; 2 dp at 320 dpi gives 4 px. convertPixelsToDp is the inverse.
	 */
	public float convertDpToPixel(float dp)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	public float convertPixelsToDp(float px)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	
	
	/**
	 * Fills the details tab from CurrentTrack, which must be non-null. HTML fields go through
	 * Html.fromHtml, and Informatii is hidden when it is an empty string.
	 */
	public void UpdateTrackInfoDetails()
	{
		TextView t1 = this.findViewById(R.id.Denumire);
		t1.setText("Denumire: " + CurrentTrack.Denumire);
		TextView t2 = this.findViewById(R.id.Dificultate);
		t2.setText("Dificultate: " + CurrentTrack.Dificultate);
		TextView t3 = this.findViewById(R.id.Lungime);
		t3.setText("Distanța: " + CurrentTrack.Lungime);
		TextView t4 = this.findViewById(R.id.Potrivit);
		t4.setText("Potrivit pentru: " + CurrentTrack.PotrivitPt);
		TextView t5 = this.findViewById(R.id.Timp);
		t5.setText("Timp: " + CurrentTrack.Timp);
		TextView t6 = this.findViewById(R.id.AltMin);
		t6.setText("Alt. minimă: " + CurrentTrack.AltMin);
		TextView t7 = this.findViewById(R.id.AltMax);
		t7.setText("Alt. maximă: " + CurrentTrack.AltMax);
		
		DecimalFormat df = new DecimalFormat("#.##");
		String s = df.format(CurrentTrack.ElevationGain);
		TextView t8 = this.findViewById(R.id.ElevationGain);
		t8.setText("Câștig alt.: " + s + " m");

		TextView t9 = this.findViewById(R.id.Descriere);
		
		t9.setText(TextUtils.concat("Descriere: ", Html.fromHtml(CurrentTrack.Descriere)));

		TextView t10 = this.findViewById(R.id.Informatii);
		
		t10.setText(TextUtils.concat("Informații: ", Html.fromHtml(CurrentTrack.Informatii)));
		
		if (CurrentTrack.Informatii.isEmpty())
			t10.setVisibility(View.GONE);
		else
			t10.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Click handler that opens ViewPicturesActivity with the loaded track's photo ids and title.
	 */
	public void onImaginiViewClick(View v) throws Exception 
	{
		Intent intent = new Intent(this, ViewPicturesActivity.class);
		intent.putExtra("ImageIDs", CurrentTrack.Poze);
		intent.putExtra("TrackTitle", CurrentTrack.Denumire);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menus, menu);
		// Kept for runnable, which swaps the navigation icon.
		this.menu = menu; 
		return true;
	}

	/**
	 * Clears every check mark, then checks those matching mapType, CurrentTrackView and
	 * ShowOthers; the others option is enabled only when prefShowMe is on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		try
		{
			menu.findItem(R.id.normal_map).setChecked(false);
			menu.findItem(R.id.satellite_map).setChecked(false);
			menu.findItem(R.id.terrain_map).setChecked(false);
			menu.findItem(R.id.hybrid_map).setChecked(false);
			menu.findItem(R.id.view_carosabil).setChecked(false);
			menu.findItem(R.id.view_dificultati).setChecked(false);
			menu.findItem(R.id.view_others).setChecked(false);
	
			switch (mapType)
			{
			case (GoogleMap.MAP_TYPE_NORMAL):
				menu.findItem(R.id.normal_map).setChecked(true);
				break;
			case (GoogleMap.MAP_TYPE_SATELLITE):
				menu.findItem(R.id.satellite_map).setChecked(true);
				break;
			case (GoogleMap.MAP_TYPE_TERRAIN):
				menu.findItem(R.id.terrain_map).setChecked(true);
				break;
			case (GoogleMap.MAP_TYPE_HYBRID):
				menu.findItem(R.id.hybrid_map).setChecked(true);
				break;
			}
			
			switch (CurrentTrackView)
			{
			case (VIEW_CAROSABIL):
				menu.findItem(R.id.view_carosabil).setChecked(true);
				break;
			case (VIEW_DIFICULTATI):
				menu.findItem(R.id.view_dificultati).setChecked(true);
				break;
			}
			
			menu.findItem(R.id.view_others).setChecked(ShowOthers);
			
			boolean showMe = sharedPrefs.getBoolean("prefShowMe", false);

			menu.findItem(R.id.view_others).setEnabled(showMe);
		}
		catch (Exception ex)
		{
			
		}
			return true;
		}

	/**
	 * Updates state from the chosen item and persists all three values. Map type and track view
	 * are applied only when they changed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
		
		int OldMapType = mapType;
		int OldTrackView = CurrentTrackView;

		switch (item.getItemId()) 
		{
		case R.id.normal_map:
			mapType = GoogleMap.MAP_TYPE_NORMAL;
			break;
		case R.id.satellite_map:
			mapType = GoogleMap.MAP_TYPE_SATELLITE;
			break;
		case R.id.terrain_map:
			mapType = GoogleMap.MAP_TYPE_TERRAIN;
			break;
		case R.id.hybrid_map:
			mapType = GoogleMap.MAP_TYPE_HYBRID;
			break;
		case R.id.view_carosabil:
			CurrentTrackView = VIEW_CAROSABIL;
			break;
		case R.id.view_dificultati:
			CurrentTrackView = VIEW_DIFICULTATI;
			break;
		case R.id.view_others:
			// Flips relative to the check mark currently shown.
			ShowOthers = !item.isChecked();
			break;
		case R.id.navigation:
			StartNavigation();
			break;
		case R.id.menu_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivityForResult(i, RESULT_SETTINGS);
			break;
		}

		sharedPrefs.edit().putInt("mapType", mapType).commit();
		sharedPrefs.edit().putInt("CurrenTrackView", CurrentTrackView).commit();
		sharedPrefs.edit().putBoolean("prefShowOthers", ShowOthers).commit();
		
		if (OldMapType != mapType)
			map.setMapType(mapType);
		
		if (OldTrackView != CurrentTrackView)
			SetCurrentTrackView();
		
		// Turning others off hides their markers at once.
		if (!ShowOthers)
			onOtherPositionsChanged(null);
		else if (navigation.IsNavigationStarted())
		{
			// Resets the throttle so the position is sent right away; only a running navigation
			// has a position to send.
			LastTimeMyPosition = 0;
			UpdateMyLocation();
		}
		
		invalidateOptionsMenu();

		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case RESULT_SETTINGS:
			// Back from settings, the menu is rebuilt because prefShowMe controls whether the
			// others option is enabled.
			invalidateOptionsMenu();
			break;
		}
	}
	
	  @Override
	  public void onBackPressed() 
	  {
		  // Back walks the tabs from details to map to list. On the list tab it opens the home
		  // screen instead of calling super, so the activity is not finished here.
		  if (tabHost.getCurrentTab() == 2)
		  {
			  tabHost.setCurrentTab(1);
		  }
		  else if (tabHost.getCurrentTab() == 1)
		  {
			  tabHost.setCurrentTab(0);
		  }
		  else if (tabHost.getCurrentTab() == 0)
		  {
				  Intent startMain = new Intent(Intent.ACTION_MAIN);
			        startMain.addCategory(Intent.CATEGORY_HOME);
			        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(startMain);
		  }
	  }
	
	/**
	 * Adapter over TrackList that reuses a recycled row view and fills name, details and region.
	 */
	private class TrackListAdapter extends ArrayAdapter<TrackInfo>
	{
		public TrackListAdapter()
		{
			super(MainActivity.this, R.layout.track_list_item, TrackList);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				view = getLayoutInflater().inflate(R.layout.track_list_item, parent, false);
			}

			TrackInfo Track = TrackList.get(position);

			TextView name = view.findViewById(R.id.TrackName);
			name.setText(Track.getName());
			
			TextView length = view.findViewById(R.id.TrackDetails);
			length.setText(Track.getLengthString() + " - " + Track.getTime() + " - " + Track.getDifficulty());

			TextView judet = view.findViewById(R.id.TrackJudet);
			judet.setText(Track.getJudet());

			return view;
		}
	}

}
