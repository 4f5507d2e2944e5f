package com.garsarex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the navigation data for active navigation.
 * Handles the location observer callback
 * 
 */
public class Navigation
{
  // Navigation track used by active navigation. 
  // Replaced when navigation is started or restarted with a new track
  private TrackData NavigableTrack = null; 
  // location manager which handles locations updates
  private LocationManager locationManager = null;
  // GPS points of current navigation. Holds all received points
  // Cleared when navigation is started or stopped
  private List<GPSPoint> NavigationTrack = new ArrayList<GPSPoint>();
  // last track index used to speed up the track position calculation algorithm
  private int LastTrackIndex = 0;
  /**
   * Set on start and restart, so a missing match right after that gives no warning. The sound
   * plays only when a matched fix is followed by an unmatched one.
   */
  private boolean TrackJustLost = false;
  // Distance from navigation start to current position 
  private double NavigationDistance = -1;
  // Distance from current position to end of NavigableTrack
  private double FinishDistance = -1;
  // Caller activity of the navigation. Its needs to be MainActivity class!!!
  private Activity mActivity;
  // Off-track warning sound, created at the first warning and played again for the next ones
  private MediaPlayer mPlayer = null;
  
  public Navigation(Activity activity)
  {
  	  mActivity = activity;
  }
  
  // Get the distance from navigation start to current position
  public double getNavigationDistance()
  {
  	return NavigationDistance;
  }
  
  // Get the distance from current position to navigation end 
  public double getFinishDistance()
  {
  	return FinishDistance;
  }
  
  // Get the points of the current navigation track.
  // Returns an empty list if no active navigations.
  public List<GPSPoint> GetCurrentTrack()
  {
  	return NavigationTrack;
  }
  
  /* 
   * True if active navigation is started. In this case activities are updated with location updates. 
   */
  public boolean IsNavigationStarted()
  {
  	return locationManager != null;
  }

  public void StartNavigation(TrackData Track)
  {
    TrackJustLost = true;
    LastTrackIndex = 0;
    NavigableTrack = Track;
    
    locationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
    // GPS updates are requested no more often than every 5000 ms and only after at least 5 m of
    // movement.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, gpsLocationListener);
    NavigationTrack.clear();

  }

  /*
   *  Stops the ongoing navigation
   */
  public void StopNavigation()
  {
  	  LastTrackIndex = 0;
	  NavigationDistance = -1.0;
	  FinishDistance = -1;
	  NavigationTrack.clear();
      if(locationManager != null)
    	   locationManager.removeUpdates(gpsLocationListener);
      // Nulling the manager is what makes IsNavigationStarted return false.
      locationManager = null;  
	}

  /*
   *  Switch to an other track
   */
  public void RestartNavigation(TrackData Track)
  {
	    // Keeps NavigationTrack and its distances; only the followed track and the search start
	    // change.
	    TrackJustLost = true;
	    LastTrackIndex = 0;
	    NavigableTrack = Track;
  }

  /*
   * Handles location changes. Finds the position on the track and calls MainActivity.onLocationChanged()
   */
  private final LocationListener gpsLocationListener = new LocationListener()
  {
    public void onLocationChanged(Location location)
    {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
      
      GPSPoint Point = new GPSPoint();
      Point.Latitude = location.getLatitude();
      Point.Longitude = location.getLongitude();
      Point.Elevation = location.getAltitude();
      // The first fix starts at distance 0. Each later fix adds the straight step from the
      // previous fix, e.g. 0, then 12.4, then 12.4 + 8.1 = 20.5 m.
      if(NavigationTrack.isEmpty())
    	  Point.Distance = 0;
      else
      {
          float[] results = new float[1];
    	 Location.distanceBetween(Point.Latitude,Point.Longitude, NavigationTrack.get(NavigationTrack.size()-1).Latitude, NavigationTrack.get(NavigationTrack.size()-1).Longitude,results);
    	  Point.Distance = NavigationTrack.get(NavigationTrack.size()-1).Distance + results[0];
    	  // NavigationDistance stays -1 until the second fix arrives.
    	  NavigationDistance = Point.Distance;
      }
      
      NavigationTrack.add(Point);

     int trackIndex = -1;
      // The search starts at the last matched index, so matching only moves forward along the
      // track until start, restart or stop resets LastTrackIndex to 0.
      for(int i = LastTrackIndex; i < NavigableTrack.GPSPoints.length ; ++i)
      {
            // Match tolerance in meters from preferences, default 50.
    	  	double DeltaDistanceToTrack = sharedPrefs.getInt("prefWarningDistance", 50);
    	  	float[] results = new float[1];
    	  	Location.distanceBetween(NavigableTrack.GPSPoints[i].Latitude,NavigableTrack.GPSPoints[i].Longitude, location.getLatitude(),location.getLongitude(),results);
        	if(results[0] <= DeltaDistanceToTrack)
        	{
        		trackIndex = i;
        		LastTrackIndex = i;
          		// Remaining length from the matched point to the end, e.g. 12000 - 4500 = 7500 m.
          		FinishDistance = NavigableTrack.GPSPoints[NavigableTrack.GPSPoints.length-1].Distance - NavigableTrack.GPSPoints[i].Distance;
        		break;
        	}
        	// Besides the points themselves, checks the distance to the segment from point i-1 to
        	// point i.
        	if(i > 0)
        	{
	        	double distance, prevDistance, currDistance;
	        	Location.distanceBetween(NavigableTrack.GPSPoints[i-1].Latitude,NavigableTrack.GPSPoints[i-1].Longitude, location.getLatitude(),location.getLongitude(),results);
	        	prevDistance = results[0];
	        	Location.distanceBetween(NavigableTrack.GPSPoints[i].Latitude,NavigableTrack.GPSPoints[i].Longitude, location.getLatitude(),location.getLongitude(),results);
	        	currDistance = results[0];
	        	Location.distanceBetween(NavigableTrack.GPSPoints[i-1].Latitude,NavigableTrack.GPSPoints[i-1].Longitude, NavigableTrack.GPSPoints[i].Latitude, NavigableTrack.GPSPoints[i].Longitude,results);
	        	double segmentLength = results[0];
	        	// Law of cosines for the angle at the current position: cos a = (p² + c² - s²) /
	        	// (2pc), with p and c the distances to both ends and s the segment length.
	        	double cosa = -(segmentLength*segmentLength - prevDistance*prevDistance - currDistance*currDistance)/(2*prevDistance*currDistance);
	        	double angle = Math.acos(cosa);
	        	// Above 0.5 rad the distance to the segment line is p·c·sin a / s, twice the
	        	// triangle area over its base. For example, p=30, c=40, s=50 gives a = 90° and
	        	// 30·40·1/50 = 24 m. For narrower angles the distance to the previous point is
	        	// used instead.
	        	if(Math.abs(angle) > 0.5)
	        	distance = prevDistance*currDistance * Math.sin(angle) / segmentLength;
	        	else
	        		distance = prevDistance;
	        	if(distance <= DeltaDistanceToTrack)
	        	{
	        		trackIndex = i;
	        		LastTrackIndex = i;
	          		FinishDistance = NavigableTrack.GPSPoints[NavigableTrack.GPSPoints.length-1].Distance - NavigableTrack.GPSPoints[i].Distance;
	        		break;
	        	}
        	}
      }
      
      // if the position is not on track, warns the user once when the track is lost
      if(trackIndex == -1)
      {
    	  // Warns only on the first unmatched fix after a matched one, not on every fix while off
    	  // track.
    	  if(!TrackJustLost)
    	  {
    	    boolean audiowarning = sharedPrefs.getBoolean("prefAudioWarning", true);
            // Audio warning is on by default when the preference is unset.
            if (mPlayer == null)
                mPlayer = MediaPlayer.create(mActivity, R.raw.windows_notify);
            if(audiowarning)
                mPlayer.start();
    	  }
      	  TrackJustLost = true;
      }
      else
      	TrackJustLost = false;
      
      ((MainActivity)mActivity).SetNavigationTrackIndex(trackIndex);
     
      // if activity is not in foreground does not call it
      if(!((MainActivity)mActivity).mIsInForegroundMode)
          return;

      // Bearing 0 is passed when the fix carries none.
      float bearing = 0.0f;
      if(location.hasBearing())
    	  bearing = location.getBearing();

      ((MainActivity)mActivity).onLocationChanged(location.getLatitude(), location.getLongitude(), bearing);
    }

    public void onProviderDisabled(String provider)
    {
     
    }

    public void onProviderEnabled(String provider)
    {

    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }
  };
 
  
}
