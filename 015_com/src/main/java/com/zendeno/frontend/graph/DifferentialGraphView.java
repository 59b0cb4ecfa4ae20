/*
 * Switches painting, CSV export, legend and tooltip series between line and area forms, reading
 * the owner's graph type on each call. Line mode defers to AbstractGraphView, and area mode uses
 * the model's stacked series and GraphPainter.paintAreaGraph. The owner field is assigned only
 * after the superclass constructor returns, so anything that constructor triggers runs while owner
 * is still null.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.gui.LegendIcon;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.core.model.MetricSeries;
import com.zendeno.settings.option.GraphStyle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

public abstract class DifferentialGraphView<F extends FrontendContext> extends AbstractGraphView<F>
{
	private GraphTypeTelemetryView<F,?> owner;

	protected DifferentialGraphView(GraphTypeTelemetryView<F,?> owner)
	{
		super(owner);
		this.owner = owner;
	}

	protected GraphTypeTelemetryView<F, ?> getOwner()
	{
		return owner;
	}

	@Override
	protected void paintGraph(Graphics2D g, int posStart, int posEnd, List<Runnable> tasks)
	{
		GraphStyle graphType = owner.getGraphType();
		// Any style other than LINE or AREA paints nothing.
		if (graphType == GraphStyle.LINE)
		{
			super.paintGraph(g, posStart, posEnd, tasks);
		}
		else if (graphType == GraphStyle.AREA)
		{
			GraphPainter.paintAreaGraph(owner.getDataModel(), posStart, posEnd, this, this, g, tasks);
		}
	}

	@Override
	public void writeCsv(PrintWriter out, File chartFile) {
		if (owner.getGraphType() == GraphStyle.LINE)
		{
			super.writeCsv(out, chartFile);
		}
		else
		{
			// Every non-line mode exports the stacked series with different flags from the ones
			// the legend uses.
			for (Iterator<MetricSeries> it = owner.getDataModel().getStackedSeries(false, false); it.hasNext();)
			{
				MetricSeries mpg = it.next();
				writeSeriesCsv(mpg.getName(), mpg.getColor(), out, chartFile);
			}
		}
	}

	@Override
	protected JPanel createLegend()
	{
		GraphStyle graphType = owner.getGraphType();
		if (graphType == GraphStyle.LINE)
		{
			return super.createLegend();
		}
		else if (graphType == GraphStyle.AREA)
		{
			JPanel legendPanel = createLabelPanel();

			for (Iterator<MetricSeries> it = owner.getDataModel().getStackedSeries(false, true); it.hasNext(); )
			{
				MetricSeries mpg = it.next();
				addLegendEntry(mpg, legendPanel);
			}

			return legendPanel;
		}
		else
		{
			// Unlike paintGraph, the legend fails on an unknown style instead of staying empty.
			throw new RuntimeException("Invalid differential mode: " + graphType);
		}
	}

	@Override
	protected Iterator<MetricSeries> getSeries()
	{
		if (owner.getGraphType() == GraphStyle.AREA)
		{
			// In area mode, the tooltip rows follow the same stacked series as the legend.
			return owner.getDataModel().getStackedSeries(false, true);
		}
		else
		{
			return super.getSeries();
		}
	}

	@Override
	protected LegendIcon createLegendIcon(MetricSeries mpg)
	{
		LegendIcon icon = super.createLegendIcon(mpg);

		GraphStyle graphStyle = owner.getGraphType();
		// The total series is matched by identity, and in area mode its icon shows the colors of
		// all stacked series.
		if (mpg == owner.getDataModel().getTotalSeries() && graphStyle == GraphStyle.AREA)
		{
			Iterator<MetricSeries> it = owner.getDataModel().getStackedSeries(false, false);
			List<Color> colors = new ArrayList<>();
			while (it.hasNext())
			{
				colors.add(it.next().getColor());
			}
			icon.setColors(colors.toArray(new Color[0]));
		}

		return icon;
	}
}
