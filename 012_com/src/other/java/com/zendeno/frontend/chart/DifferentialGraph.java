/*
 * Adds an area mode chosen by the controller's graph type: LINE uses the standard drawing, legend
 * and HTML, while AREA fills series as polygons down to the baseline. In area mode the base series
 * gives the starting outline. Each series is filled using the outline so far, and its own segments
 * are then merged into that outline for the next one. Legend and HTML output in area mode walk the
 * series list returned by getSeries(false).
 */
package com.zendeno.frontend.chart;

import com.zendeno.core.data.DataSeries;
import com.zendeno.core.data.Profile;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.chart.options.GraphType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.swing.Box;

public abstract class DifferentialGraph<F extends GraphModel> 
	extends StandardGraph<F>
{
	/**
	 * Same object passed to the superclass, kept under its GraphController type for getGraphType
	 * and the area-mode series calls.
	 */
	private GraphController<F, ?> context2 ;
	
public DifferentialGraph(GraphController<F, ?> context) 
{
	super(context);
	
	context2 = context ;
}
protected GraphController<F, ?> getContext() 
{
	return (context2) ;
}
/**
 * @param g Graphics2D
 */
protected void paintGraph(Graphics2D g, int fromTime, int toTime)
{
	// The graph type is read and all drawing happens while holding the profile's lock.
	Profile profile = context2.getProfile();
	synchronized (profile)
	{
		GraphType type = context2.getGraphType() ;
		if (type == GraphType.LINE)
		{
			super.paintGraph(g, fromTime, toTime) ;
		}
		else if (type == GraphType.AREA)
		{
			Object antiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
			// If the base series has fewer than two samples nothing is filled. A series with too
			// few samples still gets filled from the current outline but leaves the outline
			// unchanged.
			Polyline lastSegments = computeSegments(profile.getBaseSeries(), fromTime, toTime);
			if (lastSegments != null)
			{
				Iterator iter = profile.getSeries(profile.isStacked()) ;
				while (iter.hasNext())
				{
					DataSeries series = (DataSeries)iter.next();
	
					paintDifference(series, g, lastSegments) ;
					Polyline segments = computeSegments(series, fromTime, toTime);
					if (segments != null)
					{
						lastSegments = mergeSegments(segments, lastSegments);
					}
				}
			}
			// Restores the antialiasing hint saved before the area pass.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasing);
		}
	}
}
/**
 * Writes the HTML representation.
 *
 * @param out the print writer
 * @param file the file that is being written to
 */
public void writeHtml(PrintWriter out, File file)
{
	if (context2.getGraphType() == GraphType.LINE)
	{
		super.writeHtml(out, file) ;
	}
	else
	{
		Profile profile = context2.getProfile() ;
		Iterator iter = profile.getSeries(false) ;
		while (iter.hasNext())
		{
			DataSeries series = (DataSeries)iter.next();
			writeSeriesHtml(series.getName(), series.getColor(), out, file) ;
		}
	}
}
/**
 * @return javax.swing.Box
 */
protected Box buildLegend()
{
	GraphType type = context2.getGraphType() ;
	if (type == GraphType.LINE)
	{
		return (super.buildLegend()) ;
	}
	else if (type == GraphType.AREA)
	{
		Box box = Box.createHorizontalBox() ;
		Profile profile = context2.getProfile() ;
		
		Iterator iter = profile.getSeries(false) ;
		while (iter.hasNext())
		{
			DataSeries series = (DataSeries)iter.next();
			addLegendEntry(series, series.getColor(), box) ;
		}
	
		return (box) ;
	}
	else
	{
		// Any type other than LINE or AREA is rejected here, while paintGraph draws nothing for
		// it.
		throw new RuntimeException("Invalid differential mode: " + type) ;
	}
}
/**
 * Closes the outline into a polygon by adding a baseline point under its first and last x.
 * Example: (10,40),(20,30) becomes (10,B),(10,40),(20,30),(20,B), with B from getBaseline, filled
 * in the series colour. The outline needs at least one point.
 */
private void paintDifference(DataSeries series, Graphics2D g, Polyline segments)
{
	int[] newXs = new int[segments.count + 2];
	int[] newYs = new int[segments.count + 2];
	
	System.arraycopy(segments.xs, 0, newXs, 1, segments.count);
	System.arraycopy(segments.ys, 0, newYs, 1, segments.count);
	
	newXs[0] = segments.xs[0] ;
	newYs[0] = getBaseline() ;
	newXs[newXs.length - 1] = segments.xs[segments.count - 1] ;
	newYs[newXs.length - 1] = getBaseline() ;

	Color color = g.getColor() ;
	Color c = series.getColor() ;
	g.setColor(c) ;
	g.fillPolygon(newXs, newYs, newXs.length) ;
	int minY = 0 ;
	int maxY = 0 ;
	for (int i = 0 ; i < newYs.length ; i++)
	{
		maxY = Math.max(maxY, newYs[i]) ;
		minY = Math.min(minY, newYs[i]) ;
	}
	g.setColor(color) ;	
}
/**
 * Keeps p2's x array and, position by position, adds the baseline minus p1's y to p2's y;
 * positions beyond p1's count copy p2's y unchanged. Example: baseline 100, p2 y 80 and p1 y 70
 * give 110.
 */
private Polyline mergeSegments(Polyline p1, Polyline p2) 
{
	int[] newXs = p2.xs; 
	int[] newYs = new int[p2.count] ;
	
	for (int i = 0 ; i < p2.count ; i++)
	{
		newYs[i] = p2.ys[i] ;
		if (i < p1.count)
		{
			newYs[i] += getBaseline() - p1.ys[i] ;
		}
	}
	return (new Polyline(newXs, newYs, p2.count)) ;
}

}
