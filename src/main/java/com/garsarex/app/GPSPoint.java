package com.garsarex.app;

/*
 * GPS Point data class
 */
 public class GPSPoint
 {
 	 /**
 	  * Latitude and Longitude are in degrees and Elevation in meters, as read from an Android
 	  * Location.
 	  */
 	 public double Latitude;      
    public double Longitude;
	 public double Elevation;
	// Distance from the first point of the track to the current point (in meters)
	 public double Distance; 
 }
