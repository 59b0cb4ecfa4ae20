/*
 * A single chart row in the telemetry timeline: it wraps a DataFeedChart, maps values to vertical
 * pixels for the ChartRenderer and builds the axis labels. getRange computes a rounded upper bound
 * and caches it in cachedStep, alongside the cached min and max labels. The cache is cleared when
 * the series reports a session event, or through resetIfNeeded when the series is dirty. Height,
 * scale, hover and cursor all come from the owning TimelineView, so the row holds no geometry of
 * its own.
 */
package com.zendeno.frontend.telemetry.view;

import com.zendeno.core.profile.NamedItem;
import com.zendeno.core.profile.SeriesLabel;
import com.zendeno.core.profile.SessionEvent;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.core.util.stats.sampling.SampleCounter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart2.ChartRenderer;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.chart2.TelemetryChart;

public class TimelineRow extends NamedItem implements SeriesLabel, ChartRenderer.RenderScale
{
	private DataFeedChart<FrontendContext, ?> chart;
	private TimelineView view;

	private String maxLabel;
	private String minLabel;
	/**
	 * Long.MIN_VALUE means the range is not yet computed; formatValue also passes this field to
	 * getUnitLabel.
	 */
	private long cachedStep = Long.MIN_VALUE;
	private boolean hovered;
	
	public TimelineRow(DataFeedChart<FrontendContext, ?> chart, TimelineView view)
	{
		super(null);
		
		this.chart = chart;
		this.view = view;
		
		// Listening to the series lets onSessionEvent drop the cached range and labels.
		chart.getSeries().addListener(this);
	}

	public boolean isTooltipEnabled()
	{
		// A tooltip shows only when all of these hold: the row is hovered, the host has no
		// selection handler, the row is not collapsed and the session data is not empty.
		return hovered &&
			   !view.getHost().hasSelectionHandler() &&
		       !isCollapsed() &&
		       !view.getDataModel().getSessionData().isEmpty();
	}
	
	public void setHovered(boolean hovered)
	{
		this.hovered = hovered;
	}
	
	@Override
	public void setActive(boolean active)
	{
		super.setActive(active);
		// Clearing hover on deactivation means an inactive row never reports its tooltip as
		// enabled.
		if (!active) hovered = false;
	}
	
	@Override
	public int timeToPixel(long time)
	{
		// Values grow upward: 0 maps to the bottom (getHeight) and getRange maps to the top; e.g.
		// content height 93 and range 2000 give 0.0465 pixels per unit, so 1000 becomes 93 - 46 =
		// 47.
		int pixel = (int)(getPixelsPerUnit() * time);
		return getHeight() - pixel;
	}
	
	@Override
	protected void aggregate(int row, SampleCounter counter, Intervals intervals, long[] values)
	{
		// Rows are drawn from the chart's series, not aggregated here, so this always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCursorValue()
	{
		// -1 means no cursor; only the row the view reports as hovered gets the view's cursor
		// value.
		return view.isHovered(this) ? view.getCursorValue() : -1;
	}
	
	@Override
	public int getHeight()
	{
		return view.getContentHeight();
	}
	
	private double getPixelsPerUnit() 
	{
		return 1D * view.getContentHeight() / getRange();
	}
	
	@Override
	public double getScale()
	{
		return view.getScale();
	}
	
	@Override
	public String createState()
	{
		return chart.getName();
	}
	
	public DataFeedChart<FrontendContext, ?> getChart()
	{
		return chart;
	}
	
	@Override
	public void onSessionEvent(SessionEvent e)
	{
		clearCache();
	}

	private void clearCache()
	{
		maxLabel = null;
		minLabel = null;
		cachedStep = Long.MIN_VALUE;
	}

	public String getMaxLabel()
	{
		if (maxLabel == null)
		{
			maxLabel = formatValue(getRange());
		}
		return maxLabel;
	}

	public String getMinLabel()
	{
		if (minLabel == null)
		{
			minLabel = formatValue(0L);
		}
		return minLabel;
	}

	private String formatValue(long y)
	{
		// The series value at y is formatted abbreviated, then a space and the unit label are
		// appended, with the unit left out when it is null.
		long logData = chart.getSeries().getValue(1, y);
		StringBuilder buf = new StringBuilder();
		TelemetryChart c = (TelemetryChart)chart.getChartView();
		buf.append(c.formatAbbreviated(logData, true, true, false));
		buf.append(' ');
		String unit = c.getUnitLabel(cachedStep);
		if (unit != null) buf.append(unit);

		return buf.toString();
	}
	
	// rounds the maximum value plus 5% up to the next step of its power of ten
	public long getRange()
	{
		if (cachedStep == Long.MIN_VALUE)
		{
			// Taking the factor as log10, a maximum of 1234 gives top 1295, p 1000 and cachedStep
			// 1000 * (1 + 1) = 2000; the floor of 1 makes top at least 1, which gives p 1 and a
			// range of 2.
			long top = (long)(Math.max(1L, ((TelemetryChart)chart.getChartView()).getMaxValueFor(view)) * 1.05);
			long p = (long)Math.pow(10D, (int)(AbstractTimeRuler.LOG10_RECIPROCAL * Math.log(top)));
			
			cachedStep = p * (int)(top / p + 1);
		}
		
		return cachedStep;
	}
	
	public void resetIfNeeded()
	{
		// Only a dirty series clears the cache, so refreshRows leaves clean rows' ranges and
		// labels in place.
		if (chart.getSeries().isDirty())
		{
			clearCache();
		}
	}
}
