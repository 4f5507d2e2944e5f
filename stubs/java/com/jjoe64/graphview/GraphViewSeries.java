/*
 * Stand-in for GraphView 3 (not served in the API the app calls): a plain View that keeps the
 * series and the label formatter it is given, and draws nothing.
 */
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries
{
	public final String description;
	public final GraphViewSeriesStyle style;
	public final GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values)
	{
		this.description = description;
		this.style = style;
		this.values = values;
	}

	public static class GraphViewSeriesStyle
	{
		public final int color;
		public final int thickness;

		public GraphViewSeriesStyle(int color, int thickness)
		{
			this.color = color;
			this.thickness = thickness;
		}
	}
}
