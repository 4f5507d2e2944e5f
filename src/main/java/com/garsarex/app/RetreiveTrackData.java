/*
 * Downloads one track as text on a background thread and builds a TrackData from it on the UI
 * thread. onPreExecute shows a progress dialog. doInBackground joins the responses of all given
 * URLs into one string. onPostExecute splits that string on ##$$%% and needs at least 17 fields:
 * bracketed points, text details, two bracketed segment lists, their color tables and picture ids.
 * It gives the points cumulative distances, computes the elevation gain and map bounds, closes the
 * dialog and hands the result to MainActivity.onTrackLoaded.
 */
package com.garsarex.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Gets the track data from the server.
 * Uses a ProgressDialog to inform user of an ongoing server access.
 * 
 */
public class RetreiveTrackData extends AsyncTask<String, Void, String> {
    /**
     * Created on the first onPreExecute and reused if already set; onPostExecute dismisses it only
     * if it is still showing.
     */
    ProgressDialog progress=null;    
    /**
     * Must be a MainActivity, because onPostExecute casts it to call onTrackLoaded.
     */
    Activity mActivity;
    
    // Stores the draw object with color information
    private class SegmentDescription
    {
    	/**
    	 * Matched by exact string equality against a segment's descriere to give that segment its
    	 * color.
    	 */
    	public String descriere;
    	public String color;
    }

    // constructor
    public RetreiveTrackData(Activity activity)
    {
    	mActivity = activity;
    }
    
      // connect on background to the server
    protected String doInBackground(String... uri) {
        StringBuilder buffer = new StringBuilder(100000);
        String responseString = "";
        
        for (String url : uri) {
              DefaultHttpClient httpclient = new DefaultHttpClient();
              HttpGet httpget = new HttpGet(url);
              try {
                HttpResponse response = httpclient.execute(httpget);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                // readLine drops line breaks and each URL's body is appended to the same buffer,
                // so several URLs yield one joined string. A failed request is ignored and adds
                // only what was read before the failure.
                while ((responseString = bufferedReader.readLine()) != null) {
                    buffer.append(responseString);
                }
              }
              catch (Exception e) {
              }
              finally {
                // Runs for each URL whether or not the request failed, releasing that client's
                // connections.
                httpclient.getConnectionManager().shutdown();
              }
            }
        return buffer.toString();
      }

      // show the progress dialog
    @Override
    protected void onPreExecute() {
        if(progress == null)
            progress = new ProgressDialog(mActivity);
        progress.setTitle("Încărcare traseu");
        progress.setMessage("Vă rugam așteptați...");
        progress.show();
    }

      // parses the server response and passes the track to MainActivity
    @Override
    protected void onPostExecute(String result) {
     TrackData Track = null;
     // The limit of -1 keeps trailing empty fields, so a response whose last fields are empty
     // still reaches the 17 needed for indexes 0 to 16.
     String[] MainItems = result.split("\\#\\#\\$\\$\\%\\%", -1);
     if(MainItems.length >= 17)
      {
      	String[] items;
      	// Field 0 lists points as [lat,lon,ele] groups. For example
      	// "[45.1,25.2,300],[45.2,25.3,310]" splits into "", "45.1,25.2,300]," and
      	// "45.2,25.3,310]". The first piece has no ] and is skipped, and the other two are cut at
      	// ] to give two points.
      	items = MainItems[0].split("\\[");
      	// Sized for one point per piece; i counts the points actually parsed, and the array is
      	// trimmed to i below.
      	GPSPoint[] points = new GPSPoint[items.length];
      	String[] GPS;
    	int i=0;
      	for(String s : items)
      	{
      		int pos = s.indexOf(']');
          	if(pos != -1)
          	{
          		String temp = s.substring(0, pos);
                GPS = temp.split(",");
        		points[i] = new GPSPoint();
        		points[i].Latitude = Double.parseDouble(GPS[0]);
        		points[i].Longitude = Double.parseDouble(GPS[1]);
        		points[i].Elevation = Double.parseDouble(GPS[2]);
        		// Real distances are filled in after parsing; the first point keeps 0.
        		points[i].Distance = 0;
        		i++;
          	}
      	}
      	
              // Make GPSPoints smaller
        	GPSPoint[] GPSPoints = new GPSPoint[i];
            for (int j = 0; j < i; j++)
            {
            	GPSPoints[j] = points[j];
            }

            // Each inner point gets the mean elevation of the 11 points from five before it to
            // five after it. Points within five of either end are not averaged, and with fewer
            // than 11 points nothing is averaged.
            int radius = 5;
            double[] Smoothed = new double[i];
            for (int j = 1; j < i; j++)
            {
            	    Smoothed[j] = GPSPoints[j].Elevation;
            }
            
            // calculate the Smoothed elevation of all the points
            for (int k = radius; k < i - radius; k++)
            {
                double temp = 0;
                for (int j = -radius; j <= radius; j++)
                {
                    temp += GPSPoints[k + j].Elevation;
                }
                Smoothed[k] = temp / (2 * radius + 1);
            }
            
            // calculate the elevation gain of the full track
            // its calculated as the sum of positive elevation difference between points.
            double eg = 0;
            for(int j=0; j < i-1;++j)
            {
            	// The gain uses raw elevations: for 300, 310, 305, 320 it adds 10 and 15 for a
            	// total of 25, ignoring the 5 m drop.
            	double ele = GPSPoints[j+1].Elevation - GPSPoints[j].Elevation;
            	if (ele > 0)
            	   eg += ele;
             }
            
            // calculate the distance from the start to current point through track 
            double distance = 0;
            // Each point's Distance is the running sum of geodesic segment lengths in meters.
            // Navigation subtracts a matched point's Distance from the last point's to get the
            // distance left to the end.
            for(int j=1;j < i; ++j)
            {
            	 float[] results = new float[1];
                 Location.distanceBetween(GPSPoints[j-1].Latitude,GPSPoints[j-1].Longitude, GPSPoints[j].Latitude,GPSPoints[j].Longitude,results);
                 distance += results[0];
                 GPSPoints[j].Distance = distance;
            }
            
            // calculate the bound of the full track. Used to fill the map. 
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            // The builder is stored unbuilt in TrackBounds.
            for (GPSPoint point : GPSPoints)
            {
              bounds.include(new LatLng(point.Latitude, point.Longitude));
            }
          
          // Fill the TrackData object
          Track = new TrackData();
          Track.ElevationGain = eg;
          Track.GPSPoints = GPSPoints;
          Track.TrackBounds = bounds;
          // Fields 1 to 11 are copied as text; fields 2, 3 and 4 get a unit appended, e.g. "12.5"
          // becomes "12.5 Km".
          Track.Denumire = MainItems[1];
          Track.Lungime = MainItems[2] + " Km";
          Track.AltMin = MainItems[3] + " m";
          Track.AltMax = MainItems[4] + " m";
          Track.Dificultate = MainItems[5];
          Track.PotrivitPt = MainItems[6];
          Track.DataAdaugarii = MainItems[7];
          Track.Timp = MainItems[8];
          Track.Localitati = MainItems[9];
          Track.Descriere = MainItems[10];
          Track.Informatii = MainItems[11];
           
          // Segments
      	items = MainItems[12].split("\\[");
      	TrackSegment[] segments = new TrackSegment[items.length];
      	String[] seg;
          i=0;
      	for(String s : items)
      	{
      		int pos = s.indexOf(']');
          	if(pos != -1)
          	{
          		String temp = s.substring(0, pos);
                // Field 12 lists [index1,index2,descriere] groups for Carosabil. The first two
                // parts must parse as integers, and descriere is only the third comma part, so a
                // description containing a comma is cut there.
                seg = temp.split(",");
        		segments[i] = new TrackSegment();
        		segments[i].index1 = Integer.parseInt(seg[0]);
        		segments[i].index2 = Integer.parseInt(seg[1]);
        		segments[i].descriere = seg[2];
        		i++;
          	}
      	}
          // Copied into an array of exactly the parsed count, as for the points.
          Track.Carosabil= new TrackSegment[i];
          for(int j =0;j < i; ++j)
          	Track.Carosabil[j] = segments[j];

          // Field 13 has the same layout and fills Dificultati.
          items = MainItems[13].split("\\[");
      	segments = new TrackSegment[items.length];
          i=0;
      	for(String s : items)
      	{
      		int pos = s.indexOf(']');
          	if(pos != -1)
          	{
          		String temp = s.substring(0, pos);
                seg = temp.split(",");
        		segments[i] = new TrackSegment();
        		segments[i].index1 = Integer.parseInt(seg[0]);
        		segments[i].index2 = Integer.parseInt(seg[1]);
        		segments[i].descriere = seg[2];
        		i++;
          	}
      	}
          Track.Dificultati= new TrackSegment[i];
          for(int j =0;j < i; ++j)
          	Track.Dificultati[j] = segments[j];

          // Add colors to the segment lists
          
          items = MainItems[14].split("\\[");
      	// Field 14 holds [descriere,color] groups that color the Carosabil segments; field 15 does
      	// the same for Dificultati.
      	SegmentDescription[] segmentDescription = new SegmentDescription[items.length];
          i=0;
      	for(String s : items)
      	{
      		int pos = s.indexOf(']');
          	if(pos != -1)
          	{
          		String temp = s.substring(0, pos);
                seg = temp.split(",");
        		segmentDescription[i] = new SegmentDescription();
        		segmentDescription[i].descriere = seg[0];
        		segmentDescription[i].color = seg[1];
        		i++;
          	}
      	}
	      for(int k =0;k < Track.Carosabil.length; ++k)
	      {
	          for(int j =0;j < i; ++j)
	          {
	          	// Every entry is compared with no break, so when a descriere appears twice the
	          	// later color wins. A segment with no match keeps a null color.
	          	if(Track.Carosabil[k].descriere.equals(segmentDescription[j].descriere))
	          	{
	          		Track.Carosabil[k].color = segmentDescription[j].color;
	          	}
	          }
	      }
          
          items = MainItems[15].split("\\[");
      	segmentDescription = new SegmentDescription[items.length];
          i=0;
      	for(String s : items)
      	{
      		int pos = s.indexOf(']');
          	if(pos != -1)
          	{
          		String temp = s.substring(0, pos);
                seg = temp.split(",");
        		segmentDescription[i] = new SegmentDescription();
        		segmentDescription[i].descriere = seg[0];
        		segmentDescription[i].color = seg[1];
        		i++;
          	}
      	}
          // Same matching as above, using the field 15 table for Dificultati.
          for(int k =0;k < Track.Dificultati.length; ++k)
          {
              for(int j =0;j < i; ++j)
              {
              	if(Track.Dificultati[k].descriere.equals(segmentDescription[j].descriere))
              	{
              		Track.Dificultati[k].color = segmentDescription[j].color;
              	}
              }
          }
          

          // Poze (picture ids)
      	items = MainItems[16].split("\\[");
      	// Field 16 lists picture ids as [id] groups; empty brackets are skipped, and any other
      	// text must parse as an int.
      	int[] poze = new int[items.length];
          i=0;
      	for(String s : items)
      	{
      		int pos = s.indexOf(']');
          	if(pos != -1)
          	{
          		String temp = s.substring(0, pos);
          		if(temp.length() > 0)
          		{
	          		poze[i] = Integer.parseInt(temp);
	                i++;
          		}
          	}
      	}
          // Trimmed to the number of ids actually read.
          Track.Poze= new int[i];
          for(int j =0;j < i; ++j)
          	Track.Poze[j] = poze[j];

      }
          
      // Track is null when the response has fewer than the 17 fields, e.g. when empty or when
      // every request failed.
      if(progress.isShowing())
             progress.dismiss();
      
      ((MainActivity)mActivity).onTrackLoaded(Track);
    }

}
