/*
 * Stand-in for Google Maps (a map renderer and Google service that cannot run here): it keeps
 * what the app puts on the map and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class Marker
{
	private LatLng position;
	private String title;
	private boolean visible;

	/**
	 * Ignores the options' icon, which Google Maps draws as the marker image.
	 */
	public Marker(MarkerOptions options)
	{
		position = options.position;
		title = options.title;
		visible = options.visible;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public void setPosition(LatLng position)
	{
		this.position = position;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
}
