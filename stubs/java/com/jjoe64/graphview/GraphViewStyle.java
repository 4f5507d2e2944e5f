/*
 * Stand-in for GraphView 3 (not served in the API the app calls): a plain View that keeps the
 * series and the label formatter it is given, and draws nothing.
 */
package com.jjoe64.graphview;

/**
 * Both setters ignore their argument, while GraphView applies them to its axis labels.
 */
public class GraphViewStyle
{
	public void setTextSize(float textSize)
	{
	}

	public void setVerticalLabelsWidth(int width)
	{
	}
}
