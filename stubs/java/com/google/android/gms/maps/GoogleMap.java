/*
 * Stand-in for Google Maps (a map renderer and Google service that cannot run here): it keeps
 * what the app puts on the map and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	/** What the app has put on the map, in the order it was added. */
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	public final List<Marker> markers = new ArrayList<Marker>();

	private final UiSettings uiSettings = new UiSettings();
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public int getMapType()
	{
		return mapType;
	}

	public void setMapType(int type)
	{
		mapType = type;
	}

	public boolean isMyLocationEnabled()
	{
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public void moveCamera(CameraUpdate update)
	{
		// A bounds update keeps the zoom and tilt and sets the bearing to 0 here; Google Maps
		// instead zooms so that the bounds fit.
		camera = update.position != null ? update.position
				: new CameraPosition(update.bounds.getCenter(), camera.zoom, camera.tilt, 0);
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline line = new Polyline(polylines, options);
		polylines.add(line);
		return line;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear()
	{
		polylines.clear();
		markers.clear();
	}
}
