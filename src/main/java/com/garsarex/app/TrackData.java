/*
 * Plain holder for one loaded track: points with cumulative distances, two segment lists, an
 * unbuilt bounds builder, picture ids, the elevation gain and display strings, all filled by the
 * track download parser.
 */
package com.garsarex.app;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Holds the track data.
 *
 */
public class TrackData
{
	public GPSPoint[] GPSPoints;
	public TrackSegment[] Carosabil;
	public TrackSegment[] Dificultati;
	public String Denumire;
	public double ElevationGain;
	public String Lungime;
	public String AltMin;
	public String AltMax;
	public String Dificultate;
	public String PotrivitPt;
	public String DataAdaugarii;
	public String Timp;
	public String Localitati;
	public String Descriere;
	public String Informatii;
	public LatLngBounds.Builder TrackBounds;
	public int[] Poze;
}
