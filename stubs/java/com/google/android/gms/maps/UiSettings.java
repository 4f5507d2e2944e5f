/*
 * Stand-in for Google Maps (a map renderer and Google service that cannot run here): it keeps
 * what the app puts on the map and draws nothing.
 */
package com.google.android.gms.maps;

/** The map's controls; nothing is drawn here, so they change nothing. */
public final class UiSettings
{
	public void setCompassEnabled(boolean enabled)
	{
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
	}

	public void setRotateGesturesEnabled(boolean enabled)
	{
	}
}
