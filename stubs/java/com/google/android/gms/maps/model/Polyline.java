/*
 * Stand-in for Google Maps (a map renderer and Google service that cannot run here): it keeps
 * what the app puts on the map and draws nothing.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline
{
	private final List<Polyline> map;
	private final PolylineOptions options;

	/** map is the map's list of lines, which remove() takes this line out of. */
	public Polyline(List<Polyline> map, PolylineOptions options)
	{
		this.map = map;
		this.options = options;
	}

	public List<LatLng> getPoints()
	{
		return options.points;
	}

	public int getColor()
	{
		return options.color;
	}

	public void remove()
	{
		map.remove(this);
	}
}
