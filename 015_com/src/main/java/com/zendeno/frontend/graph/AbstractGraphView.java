/*
 * A line chart whose values, formatting, series and total all come from the parent telemetry
 * view's data model. The model is fetched again on every call, so a model swapped in through
 * setDataModel is used by the next paint, legend or tooltip. The constructor builds the chart
 * unless shouldInit returns false. createLabelPanel creates the styled info label that updateLabel
 * later fills, so updateLabel needs a legend to have been built first. Painting goes through
 * GraphPainter with this view as its callbacks, and mouse positions snap to the nearest sample by
 * a binary search over the sample times of the selected series, or of the first series.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.LegendIcon;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.SeriesBase;
import com.zendeno.core.model.MetricSeries;
import com.zendeno.core.model.telemetry.DataFeed;
import com.zendeno.core.data.feed.SeriesKey;
import com.zendeno.core.util.collections.primitive.ExecutionSiteParameters;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractGraphView<F extends FrontendContext> extends GraphViewBase<F> implements GraphPainter.Callbacks
{
	/**
	 * Snap reach in grid units: findSampleIndex multiplies it by getPositionScale() to get the
	 * largest distance it accepts.
	 */
	private static final int    DEFAULT_SIZE = 50;
	private static final int    ZERO_OFFSET = 0;
	/**
	 * Base tick step, which getStepSize scales by the model's scale factor.
	 */
	private static final int    TICK_SPACING = 10;
	private static final int    DEFAULT_HEIGHT = 50;
	/**
	 * Keeps at least one integer digit and at most two decimals, so 2.5 gives "2.5" and 0.333
	 * gives "0.33".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("#0.##");

	/**
	 * Every data access goes through this view's current data model.
	 */
	private TelemetryView<F,?> parentView;
	/**
	 * Created in createLabelPanel and null until then.
	 */
	private StyledLabel styledLabel;

	protected AbstractGraphView(TelemetryView<F,?> parentView)
	{
		super(parentView);
		this.parentView = parentView;
		// This runs inside the constructor before a subclass's own fields are assigned, so an
		// override of shouldInit sees those fields at their default values.
		if (shouldInit())
		{
			initializeChart();
		}
	}

	protected boolean shouldInit()
	{
		return true;
	}

	@Override
	public String formatCurrentValue()
	{
		return formatValue(getScaleValue());
	}

	public String formatValue(long val)
	{
		return parentView.getDataModel().formatValue(val);
	}

	@Override
	protected long valueAt(int sample)
	{
		// Each sample value is read with the current scale value, so changing the scale changes
		// what is plotted.
		return parentView.getDataModel().getValueAt(sample, getScaleValue());
	}

	@Override
	protected int getRowHeight()
	{
		return DEFAULT_HEIGHT;
	}

	@Override
	public void writeCsv(PrintWriter out, File chartFile) {
		// Writes one CSV block per series, in the model's iteration order.
		for (Iterator<MetricSeries> it = parentView.getDataModel().getSeriesIterator(); it.hasNext();)
		{
			MetricSeries mpg = it.next();
			writeSeriesCsv(mpg.getName(), mpg.getColor(), out, chartFile);
		}
	}

	public void updateLabel()
	{
		String labelText = parentView.getDataModel().getInfoText();
        // The label is hidden when the info text is empty, so it takes no space in the legend.
        styledLabel.setVisible(!labelText.isEmpty());
        StyledLabelBuilder.setStyledText(styledLabel, labelText);
	}

	@Override
	protected JPanel createLegend()
	{
		// The label panel is built first, so the info label and its filler come before the series
		// entries.
		JPanel legendPanel = createLabelPanel();

		for (Iterator<MetricSeries> it = parentView.getDataModel().getSeriesIterator(); it.hasNext(); )
		{
			MetricSeries mpg = it.next();
			addLegendEntry(mpg, legendPanel);
		}

		return legendPanel;
	}

	@Override
	protected JPanel createLabelPanel()
	{
		JPanel panel = super.createLabelPanel();

		styledLabel = new StyledLabel();
		styledLabel.setVisible(false);

		panel.add(styledLabel, getLegendConstraints());
		// The filler is sized against the styled label and grows vertically with the legend row.
		panel.add(EditorUiUtils.createFiller(EditorUiUtils.getFillerSize(), styledLabel), "growy, " + getLegendConstraints());

		return panel;
	}

	protected void addLegendEntry(MetricSeries mpg, JPanel legendPanel)
	{
		legendPanel.add(createLegendIcon(mpg).createLabel());
		// When values are shown, the name gets a colon and the SeriesToggle takes the legend
		// constraints; otherwise the name label takes them.
		if (showValues())
		{
			legendPanel.add(new JLabel(mpg.getName() + ":"));
			legendPanel.add(new SeriesToggle(mpg, this), getLegendConstraints());
		}
		else
		{
			legendPanel.add(new JLabel(mpg.getName()), getLegendConstraints());
		}
	}

	@Override
	public String formatScaledValue(long value, boolean justify, boolean noScale, boolean justifyWithTrailingDot)
	{
		DataFeed model = parentView.getDataModel();
		// The value factor is applied first unless noScale is set, and the cast truncates, so 7
		// with a factor of 1.5 becomes 10.
		value = (long) (value * (noScale ? 1.0 : model.getValueFactor()));
		double scaleFactor = model.getScaleFactor();
		if (scaleFactor == 1.0)
		{
			return FrontendApplication.formatNumber(value);
		}
		else if (justify)
		{
			// When justify is set and the value divides evenly, a whole number is returned, so
			// 3000 with a scale factor of 1000 gives "3". Otherwise noScale uses decimalFormat
			// (2500 gives "2.5"), and the scaled path goes through formatAxisValue, which divides
			// by the scale factor itself.
			if ((double) value % scaleFactor == 0)
			{
				return String.valueOf((long) ((double) value / scaleFactor));
			}
			else
			{
				if (noScale)
				{
					return decimalFormat.format(1.0 * value / scaleFactor);
				}
				else
				{
					return formatAxisValue(1.0 * value, false);
				}
			}
		}
		else
		{
			// Without justify, the model chooses a number format suited to the divided value.
			double val = 1.0 * value / scaleFactor;
			return String.valueOf(model.getNumberFormat(val).format(val));
		}
	}

	@Override
	protected boolean isScalable()
	{
		// A scale factor above 1 makes the chart scalable even when the base class says it is not.
		return super.isScalable() || parentView.getDataModel().getScaleFactor() > 1.0;
	}

    @Override
    protected String formatAxisValue(double val, boolean noScale)
    {
        // Callers pass raw values, and the division by the scale factor happens here.
        return super.formatAxisValue(val / parentView.getDataModel().getScaleFactor(), noScale);
    }

	protected boolean showValues()
	{
		return true;
	}

	@Override
	protected int getBaseOffset()
	{
		return ZERO_OFFSET;
	}

	@Override
	protected long getStepSize()
	{
		// The factor is clamped to at least 1, so a scale factor of 1000 gives a step of 10000 and
		// a factor of 0.5 still gives 10.
		return (long)(TICK_SPACING * Math.max(1, parentView.getDataModel().getScaleFactor()));
	}

	@Override
	public long getTotal()
	{
		return parentView.getDataModel().getTotalValue();
	}

	@Override
	protected void paintGraph(Graphics2D g, int startIndex, int endIndex, List<Runnable> tasks)
	{
		// This view is passed three times, once for each callback role that the painter expects.
		GraphPainter.paintLineGraph(parentView.getDataModel(), startIndex, endIndex, this, this, this, g, tasks);
	}

	protected Plot createPlot(MetricSeries mpg, int startIndex, int endIndex)
	{
		return GraphPainter.createPlot(mpg, startIndex, endIndex, this, this);
	}

	@Override
	public void paintShape(MetricSeries mpg, Plot plot, Graphics2D g)
	{
	}

    @Override
    protected Point snapToSample(Point p)
    {
        // Returns null when there is no point or no sample within reach; otherwise it keeps y and
        // moves x to the sample's pixel.
        if (p == null) return null;

        int sampleIndex = findSampleIndex(toPosition(p.x));
        if (sampleIndex < 0) return null;
        int x = toPixel(sampleIndex);
        return new Point(x, p.y);
    }

    /**
     * The argument is an offset from the start position, and the result is the nearest sample's
     * time minus the start position. It is -1 when there is no series, no sample, or the sample is
     * too far away.
     */
    public int findSampleIndex(int nearbyOffset)
    {
        DataFeed dataModel = parentView.getDataModel();
        SeriesKey seriesKey = dataModel.getSelectedKey();
	    MetricSeries series;
        if (seriesKey != null)
		{
			series = dataModel.getSeries(seriesKey);
		}
        else
        {
            Iterator<MetricSeries> it = dataModel.getSeriesMap().values().iterator();
            if (it.hasNext())
            {
                series = it.next();
            }
            else
            {
                return -1;
            }
        }

        SeriesBase.Samples samples = series.getSamples();
	    ExecutionSiteParameters times = samples.getTimes();

	    // The offset is turned into an absolute position so it can be compared with the sample
	    // times.
	    int positionOfNearbySample = nearbyOffset + getStartPosition();
	    int nearestSampleIndex = findNearestIndex(positionOfNearbySample, samples, times);
	    if (nearestSampleIndex < 0) return -1;

	    int positionOfNearestSample = times.get(nearestSampleIndex);
	    double sampleGridSize = getPositionScale() * (double) DEFAULT_SIZE;
	    // Only a sample lying earlier than the query by more than the reach is rejected, for
	    // example by more than 100 when the position scale is 2. A later sample is accepted at any
	    // distance.
	    if (positionOfNearbySample - positionOfNearestSample > sampleGridSize) return -1;

	    return positionOfNearestSample - getStartPosition();
    }

	/**
	 * A negative search result is decoded as the insertion point. With times 10, 20, 30 and a
	 * query of 24, the insertion point is 2: the distance to 30 is 6 and to 20 is 4, so index 1 is
	 * returned. Ties go to the higher index, and a point past the end returns maxIndex. With no
	 * samples, maxIndex is -1, which the caller reads as "no sample".
	 */
	private int findNearestIndex(int usedTime, SeriesBase.Samples samples, ExecutionSiteParameters times)
	{
		int maxIndex = samples.size() - 1;
		int index = SeriesBase.binarySearch(times, usedTime, maxIndex);
		if (index < 0) index = -index - 1;

		if (index > maxIndex)
		{
			return maxIndex;
		}
		else if (index > 0)
		{
			int diffHigh = Math.abs(times.get(index) - usedTime);
			int diffLow = Math.abs(times.get(index - 1) - usedTime);
			if (diffLow < diffHigh)
			{
				return index - 1;
			}
			else
			{
				return index;
			}
		}
		else
		{
			return index;
		}
	}

	@Override
	protected boolean isStacked()
	{
		return false;
	}

	@Override
	protected int getLabelGap()
	{
		return 7;
	}

	@Override
	public TooltipContent createTooltip(int position, Chart chart)
	{
		// The header shows the formatted position, with an unrelated gap before the series rows.
		JPanel tooltipPanel = new JPanel(new MigLayout("insets 0"));
		tooltipPanel.setOpaque(false);
		tooltipPanel.add(new JLabel(formatPosition(position)), "wrap unrel");

		addTooltipRows(position, chart, tooltipPanel);

		return new TooltipContent(tooltipPanel);
	}

	private void addTooltipRows(int position, Chart chart, JPanel tooltipPanel)
	{
		// Series come from getSeries, so a subclass can change which rows the tooltip shows.
		for (Iterator<MetricSeries> it = getSeries(); it.hasNext(); )
		{
			MetricSeries mpg = it.next();
			addTooltipRow(mpg, position, chart, tooltipPanel);
		}
	}

	protected Iterator<MetricSeries> getSeries()
	{
		return parentView.getDataModel().getSeriesIterator();
	}

	protected void addTooltipRow(MetricSeries mpg, int position, Chart chart, JPanel tooltipPanel)
	{
		tooltipPanel.add(createLegendIcon(mpg).createLabel(), "split");
		tooltipPanel.add(new JLabel(mpg.getName() + ": "));
		// The toggle gets the absolute position, the chart offset plus the start position, so it
		// can look up the value at that point.
		tooltipPanel.add(new SeriesToggle(mpg, position + getStartPosition(), this, chart), "wrap");
	}

	protected LegendIcon createLegendIcon(MetricSeries mpg)
	{
		return new LegendIcon(mpg.getColor(), LegendIcon.DEFAULT_STYLE);
	}
}
