package com.zendeno.frontend.d.b.charts;

import com.zendeno.session.view.GraphView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;

public abstract class HistogramView extends AxisGraph
{
	private static final int DEFAULT_HEIGHT = 50;
	private static final int MIN_MAX_COUNT = 10;
	protected static final int LABEL_WIDTH = 20;

	private static final Color BAR_COLOR = new Color(128, 0, 0);
	private static final Color OUTLINE_COLOR = new Color(128, 128, 128);

	// model
	private List bins = new ArrayList();
	/**
	 * Never lower than 10, so an empty or sparse histogram still has a usable scale.
	 */
	private int maxCount = MIN_MAX_COUNT;
	private int barWidth;

	/**
	 * Fills the given list with the bins and returns the bar width.
	 */
	protected abstract int computeBarWidth(List bins);

	protected void refreshAll()
	{
		// recompute bins and refresh the panel
		rebuildBins();
		getChart().refresh();
		repaintChart();
	}

	protected HistogramView(AbstractGraphView owner)
	{
		super(owner);
	}
	
	@Override
	public boolean setZoomLevel(int index)
	{
		// The bins depend on the zoom level, so they are rebuilt only when the level actually
		// changed.
		boolean result = super.setZoomLevel(index);
		if (result)
			rebuildBins();
		return result;
	}

	protected void onDataChanged()
	{
		rebuildBins();
		getChart().scrollToLeft(); // reset the scroll position
	}
	
	/**
	 * The axis labels need no more than the label width.
	 */
	@Override
	protected int getVisibleCount()
	{
		return LABEL_WIDTH;
	}

	/**
	 * The zoom buttons are part of the controls, see addControls.
	 */
	@Override
	protected boolean supportsZoom()
	{
		return true;
	}

	public void addControls(Box box)
	{
		box.add(getZoomInButton());
		box.add(getZoomOutButton());
		box.add(Box.createHorizontalStrut(5));
		box.add(getZoomResetButton());
	}

	@Override
	protected String createScrollPane()
	{
		return "";
	}

	protected int getDefaultHeight()
	{
		return DEFAULT_HEIGHT;
	}

	@Override
	public void exportReport(PrintWriter file, File originalFile) 
	{
	}

	@Override
	protected Box createLegend()
	{
		return Box.createHorizontalBox();
	}

	protected boolean hasBars()
	{
		return true;
	}

	@Override
	protected int getMinimumMax()
	{
		return MIN_MAX_COUNT;
	}

	@Override
	protected int getDataMax()
	{
		return maxCount;
	}
	
	private GraphView getModel()
	{
		return getIntervalGraph().getGraphOptions();
	}
	// draw method
	
	@Override
	protected void drawGridLines(Graphics2D g, int start, int end)
	{
		// draw the bins
		int lastXBar = 0;
		for (Iterator it = bins.iterator(); it.hasNext();)
		{
			Bin bin = (Bin) it.next();
			// Skips bins entirely outside the [start, end] range being painted.
			if (bin.end < start || bin.start > end)
				continue;

			int x = (int) (bin.start / getPixelsPerUnit()); 
			int barW = barWidth;
			// fix to avoid that bars overlap
			if (x < lastXBar)
			{
				// Clips a bar that would overlap the previous one. For example, with a width of
				// 10, a previous bar ending at 30 and x = 25, the bar is drawn at 30 with width 5.
				// If the overlap is greater than the width, barW becomes zero or negative.
				barW = barW - (lastXBar - x);
				x = lastXBar;
			}
			lastXBar = x + barW;
			int y = valueToY(bin.count);
			// The height runs from the count's y position down to the baseline.
			int h = getPanelHeight() - y;
			Color oldC = g.getColor();
			g.setColor(BAR_COLOR);
			g.fillRect(x, y, barW, h);
			g.setColor(OUTLINE_COLOR);
			g.drawRect(x, y, barW, h);
			g.setColor(oldC);
		}
		
	}
	
	private void rebuildBins()
	{
		bins.clear();
		// compute sizes
		barWidth = computeBarWidth(bins);
		// compute max count		
		updateMaxCount();
		// invalidate view and header
		invalidate();
		getChart().getRowHeader().invalidate();
		getChart().revalidate();
	}
	
	
	private void updateMaxCount()
	{
		// Compute the optimum value for the MAX_COUNT value
		maxCount = MIN_MAX_COUNT;
		for (Iterator it = bins.iterator(); it.hasNext();)
		{
			Bin bin = (Bin) it.next();
			maxCount = Math.max(maxCount, bin.count);
		}

	}

	public boolean fillRow(int row, List rowContent) 
	{
		// Returns false past the last bin, which signals the end of the rows.
		if(row >= bins.size())
			return false;
		
		Bin bin = (Bin) bins.get(row);
		// The start is converted to time units, rounded to 3 decimals. For example, 1234 with a
		// unit of 1000 gives "1.234".
		rowContent.add(String.valueOf(Math.round(1000f * bin.start / getLargeUnit()) / 1000f));
		rowContent.add(String.valueOf(bin.count));
		
		return true;		
	}
	
}
