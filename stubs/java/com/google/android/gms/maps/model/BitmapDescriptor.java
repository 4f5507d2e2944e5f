/*
 * Stand-in for Google Maps (a map renderer and Google service that cannot run here): it keeps
 * what the app puts on the map and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	final int resourceId;

	BitmapDescriptor(int resourceId)
	{
		this.resourceId = resourceId;
	}
}
