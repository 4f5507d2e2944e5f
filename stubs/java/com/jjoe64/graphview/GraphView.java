/*
 * Stand-in for GraphView 3 (not served in the API the app calls): a plain View that keeps the
 * series and the label formatter it is given, and draws nothing.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View
{
	/** The series shown, in the order they were added. */
	public final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final GraphViewStyle style = new GraphViewStyle();
	private CustomLabelFormatter labelFormatter;

	public GraphView(Context context, String title)
	{
		super(context);
		setContentDescription(title);
	}

	public GraphViewStyle getGraphViewStyle()
	{
		return style;
	}

	/**
	 * Only stored here; GraphView calls it for each axis label as it draws, and this stub never
	 * does.
	 */
	public void setCustomLabelFormatter(CustomLabelFormatter formatter)
	{
		labelFormatter = formatter;
	}

	public void addSeries(GraphViewSeries s)
	{
		series.add(s);
	}

	public void removeSeries(GraphViewSeries s)
	{
		series.remove(s);
	}

	public void removeAllSeries()
	{
		series.clear();
	}

	public static class GraphViewData
	{
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY)
		{
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}
}
