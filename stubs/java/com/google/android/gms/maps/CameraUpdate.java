/*
 * Stand-in for Google Maps (a map renderer and Google service that cannot run here): it keeps
 * what the app puts on the map and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** Either a whole camera position or the bounds the camera is to be centred on. */
public final class CameraUpdate
{
	final CameraPosition position;
	final LatLngBounds bounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds)
	{
		this.position = position;
		this.bounds = bounds;
	}
}
