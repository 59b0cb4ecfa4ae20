/*
 * Abstract line graph that draws each series of the context's profile as an antialiased polyline,
 * and answers the tick and scope questions from the context's settings. paintGraph locks the
 * profile, asks computeSegments for the visible part of each series in pixel coordinates, and
 * passes the result to drawSegments, which restores the graphics state afterwards. The legend and
 * the HTML output walk the same series list, one entry per series. Tick labels divide raw values
 * by the profile's divisor.
 */
package com.zendeno.frontend.chart;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.data.DataSeries;
import com.zendeno.core.data.profile.ProfileData;
import com.zendeno.core.data.SampleStore.SampleArray;
import com.zendeno.core.data.units.UnitScale;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.chart.options.TickMarks;
import com.zendeno.frontend.chart.options.ViewScope;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JLabel;

public abstract class StandardGraph<F extends GraphModel> 
	extends GraphBase<F>
{
	/**
	 * Protected so subclasses can replace the 2-pixel stroke used for every series line.
	 */
	protected Stroke stroke = new BasicStroke(2.0f);
	private static final int DEFAULT_MAX_WIDTH = 50 ;
	private static final int MIN_OFFSET = 0 ;
	private static final int DEFAULT_OFFSET = 10 ;
	private GraphContext<F, ?> context ;

public StandardGraph(GraphContext<F, ?> context) 
{
	super(context);

	this.context = context ;
	initDefaults();
}

protected String getUnitLabel()
{
	ProfileData profile = context.getProfile() ;
	
	return (profile.formatUnit(getUnitType()));
}
protected int convertValue(int value)
{
	ProfileData profile = context.getProfile() ;
	
	return (profile.convertUnits(value, getUnitType()));
}
protected int getMaxLabelWidth()
{
	return (DEFAULT_MAX_WIDTH) ;
}
protected int getTickCount()
{
	return (3) ;
}
/**
 * Writes the HTML representation.
 *
 * @param out the print writer
 * @param file the file that is being written to
 */
public void writeHtml(PrintWriter out, File file)
{
	ProfileData profile = context.getProfile() ;
	
	Iterator iter = profile.getSeries() ;
	while (iter.hasNext())
	{
		DataSeries series = (DataSeries)iter.next();
		writeSeriesHtml(series.getName(), series.getColor(), out, file) ;
	}
}
/**
 * @return javax.swing.Box
 */
protected Box buildLegend()
{
	Box box = Box.createHorizontalBox() ;
	ProfileData profile = context.getProfile() ;
	
	Iterator iter = profile.getSeries() ;
	while (iter.hasNext())
	{
		DataSeries series = (DataSeries)iter.next();
		Color color = series.getColor() ;
		addLegendEntry(series, color, box) ;
	}
	return (box) ;
}
/**
 * Puts a colour swatch between 5-pixel gaps, then the series name; when showSeriesName is true the
 * name gets a colon and a SeriesLegendEntry follows it.
 */
protected void addLegendEntry(DataSeries series, Color color, Box box)
{
	box.add(Box.createHorizontalStrut(5)) ;
	box.add(new JLabel(new ColorSwatchIcon(color, Color.BLACK)));
	box.add(Box.createHorizontalStrut(5)) ;
	
	if (showSeriesName())
	{
		JLabel label = new JLabel(series.getName() + ": ") ;
		box.add(label) ;
		box.add(new SeriesLegendEntry(series, this));
	}
	else
	{
		JLabel label = new JLabel(series.getName()) ;
		box.add(label) ;
	}
	box.add(Box.createHorizontalStrut(5)) ;
}
/**
 * With divisor 1 the raw integer is printed. Accurate mode prints whole quotients as integers and
 * others through decimalFormat; for example, with divisor 1000, 3000 gives "3" and 2500 gives
 * decimalFormat's text for 2.5. Otherwise the profile picks a formatter for the quotient.
 */
protected String formatTick(int tick, boolean accurate)
{
	UnitScale profile = context.getProfile() ;
	
	int divisor = profile.getDivisor();
	if (divisor == 1)
	{
		return (String.valueOf(tick)) ;
	}
	else
	{
		if (accurate == true)
		{
			if (tick % divisor == 0)
			{
				return (String.valueOf(tick / divisor)) ;
			}
			else
			{
				double d = (double)tick / (double)divisor ;
				return (decimalFormat.format(d)) ;
			}
		}
		else
		{
			double d = (double)tick / (double)divisor ;
			return (String.valueOf(profile.getFormatter(d).format(d))) ;
		}
	}
}
protected boolean showSeriesName()
{
	return (true) ;
}
protected int getTopPadding()
{
	return (0) ;
}
/**
 * Major ticks alone or major plus minor both count as linear; only the combined setting counts as
 * full range below.
 */
protected boolean isLinearScale()
{
	TickMarks marks = context.getSettings().getTickMarks();
	return (marks == TickMarks.MAJOR || marks == TickMarks.MAJOR_AND_MINOR);
}
protected boolean isFullRange()
{
	return (context.getSettings().getTickMarks() == TickMarks.MAJOR_AND_MINOR);
}
/**
 * TIME_SCALE and ENTIRE_VIEW both allow a scope; isEntireView singles out the latter.
 */
protected boolean isScopeAllowed()
{
	ViewScope scope = context.getSettings().getViewScope();
	return (scope == ViewScope.TIME_SCALE || scope == ViewScope.ENTIRE_VIEW);
}
protected boolean isEntireView()
{
	return (context.getSettings().getViewScope() == ViewScope.ENTIRE_VIEW);
}
/**
 * Same tests as the primary tick marks above, applied to the secondary setting.
 */
protected boolean isSecondaryLinear()
{
	TickMarks marks = context.getSettings().getSecondaryTickMarks();
	return (marks == TickMarks.MAJOR || marks == TickMarks.MAJOR_AND_MINOR);
}
protected boolean isSecondaryPercent()
{
	return (context.getSettings().getSecondaryTickMarks() == TickMarks.MAJOR_AND_MINOR);
}
protected int getMinTickSpacing()
{
	return (DEFAULT_OFFSET) ;
}
protected int getTickStep()
{
	ProfileData profile = context.getProfile() ;
	return (profile.getStepSize()) ;
}
/**
 * @param g Graphics2D
 */
protected void paintGraph(Graphics2D g, int fromTime, int toTime)
{
	// Holding the profile's lock excludes any other code synchronized on the same profile while
	// every series is computed and drawn.
	ProfileData profile = context.getProfile();
	synchronized (profile)
	{
		Iterator iter = profile.getSeries() ;
		while (iter.hasNext())
		{
			DataSeries series = (DataSeries)iter.next();
			Polyline segments = computeSegments(series, fromTime, toTime) ;
			// A series with fewer than two samples yields null and is skipped.
			if (segments != null)
			{
				drawSegments(series, g, segments);
			}
		}
	}
}
/**
 * Picks the samples around the visible window, with both ends shifted by getOffset, and turns them
 * into pixel columns and scaled y values. s0 is one before the start search result (a negative
 * result becomes -i-1), clamped at 0. s2 is two past the end result (a negative result becomes
 * -i), clamped to the array length. Example: found indexes 5 and 9 give samples 4 through 10.
 */
protected Polyline computeSegments(DataSeries series, int fromTime, int toTime)
{
	SampleArray samples = series.getSamples() ;		
	int[] vs = samples.getValues() ;	
	int[] ts = samples.getTimes() ;

	if (samples.getCount() < 2)
	{
		return (null) ;
	}

	int offset = getOffset() ;
	int i = DataSeries.binarySearch(ts, fromTime + offset, samples.getCount() - 1);
	if (i < 0)
	{
		i = -i - 1;
	}

	int s0 = Math.max(0, i - 1);
	i = DataSeries.binarySearch(ts, toTime + offset, samples.getCount() - 1);
	if (i < 0)
	{
		i = -i;
	}

	int s2 = Math.min(ts.length, i + 1 + 1);
	
	int count = s2 - s0 ;
	int[] xs = new int[count] ;
	int[] ys = new int[count] ;	
	int segmentCount = 0 ;
	for (int k = s0 ; k < s2 ; k++)
	{
		// Example: times 0, 3 and 7 at a pixel scale of 5 land in columns 0, 0 and 1, so only the
		// first and third samples are kept.
		int xValue = (int)((ts[k] - offset) / getPixelScale());

		// skip samples that fall on an already used pixel column
		if (k == s0 || xValue > xs[segmentCount - 1])
		{
			xs[segmentCount] = xValue ;
			ys[segmentCount] = scaleValue(vs[k]) ;
			segmentCount++ ;
		}
	}

	// The arrays keep their full length; count says how many leading entries hold points.
	return (new Polyline(xs, ys, segmentCount)) ;
}
/**
 * Saves the colour, stroke and antialiasing hint, draws with the series colour and the shared
 * stroke, then puts all three back so later painting is unaffected.
 */
protected void drawSegments(DataSeries series, Graphics2D g, Polyline segments) 
{
	Color color = g.getColor() ;
	Stroke s = g.getStroke() ;
	Color c = series.getColor() ;
	Object antiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
	
	g.setColor(c) ;
	g.setStroke(stroke) ;
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	g.drawPolyline(segments.xs, segments.ys, segments.count);
	
	g.setColor(color) ;
	g.setStroke(s) ;
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasing) ;
}
/**
 * Pixel coordinates of one series; only the first count entries of xs and ys hold points.
 */
public static class Polyline
{
	public int[] xs ;
	public int[] ys ;
	public int count ;

protected Polyline(int[] xs, int[] ys, int count)
{
	this.xs = xs ;
	this.ys = ys ;
	this.count = count ;
}
}
}
