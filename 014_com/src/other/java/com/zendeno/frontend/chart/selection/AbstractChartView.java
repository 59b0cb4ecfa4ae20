/*
 * Value-axis chart view that maps long values to vertical pixels and paints grid lines, data and
 * selection. recalculateTicks runs after each layoutChart. It derives tickUnit, tickCount,
 * tickSpacing and pixelsPerUnit from the maximum value and the axis position. toPixel, the grid
 * painters, updateTooltip and the formatters all read those fields, so they hold only after a
 * layout. With log scale on, values are stored as (log10(v) + 1) × 1000, and formatRaw turns them
 * back.
 */
package com.zendeno.frontend.chart.selection;

import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.view.config.option.TickMarks;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JLabel;

public abstract class AbstractChartView<F extends ProfilerWindow>
	extends AbstractRangeSelectionView<F>
	implements SeriesPlotter.PixelMapper
{
	private static final DecimalFormat shortDecimalFormat = new DecimalFormat("#0.#");
	private static final DecimalFormat preciseFormat = new DecimalFormat("#0.##");
	private static final DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");
	private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");

	private static final float[] gridFractions = new float[]{0.2f, 0.4f, 0.6f, 0.8f};
	/**
	 * Each entry is 2 − log10(v): 90 gives about 0.046 and 20 about 0.699. These are the fractions
	 * of tickSpacing below a tick line where the log minor lines fall.
	 */
	private static final float[] logGridFractions = new float[]{log10(90), log10(80), log10(70), log10(60), log10(50), log10(40), log10(30), log10(20)};

	private static final double THOUSAND = 1000;
	private static final DecimalFormat scientificFormat = new DecimalFormat("0E0");
	private static final int labelHeight = new JLabel(" ").getPreferredSize().height;
	private long tickUnit;
	private int tickCount;
	private int tickSpacing;
	private double pixelsPerUnit;

	private static float log10(double v)
	{
		return (float)(2 - Math.log10(v));
	}


	protected abstract long getFallbackValue();

	protected abstract long getMaxValue();

	protected abstract String createScrollPane();

	protected abstract void drawData(Graphics2D g, int width, int height, List<Runnable> rolledOver);

	protected AbstractChartView(ChartHost<F, ?> chartPanel)
	{
		super(chartPanel);
	}

	protected boolean hasMajorGridLines()
	{
		TickMarks ticks = getHost().getViewSettings().getTickMarks();
		return ticks == TickMarks.MAJOR || ticks == TickMarks.MAJOR_AND_MINOR;
	}

	protected boolean showsMinorLabels()
	{
		return getHost().getViewSettings().getTickMarks() == TickMarks.MAJOR_AND_MINOR;
	}

	@Override
	public boolean isValueMapped()
	{
		return true;
	}

	@Override
	public void layoutChart(int innerWidth, int outerWidth)
	{
		super.layoutChart(innerWidth, outerWidth);
		recalculateTicks();
	}

	public boolean recalculateTicks()
	{
		int oldTickWidth = tickSpacing;
		double oldPixelsPerUnit = pixelsPerUnit;

		long maxValue = getMaxValue();
		// A zero maximum falls back to getFallbackValue, so the scale is not derived from zero.
		if (maxValue == 0)
		{
			maxValue = getFallbackValue();
		}
		if (isLogScale())
		{
			maxValue = toLogScale(maxValue);
		}

		tickUnit = (long)Math.pow(10, (int)(INV_LN10 * Math.log(maxValue)));
		// tickCount rounds up: a maximum of 3500 with tickUnit 1000 gives 3 + 1 = 4 ticks, while
		// 3000 gives exactly 3. An axis position of 433 with 4 ticks gives (433 − 33) / 4 = 100
		// pixels per tick and a pixelsPerUnit of 0.1.
		tickCount = (int)(maxValue / tickUnit + (maxValue % tickUnit == 0 ? 0 : 1)); // number of ticks
		tickSpacing = (getAxisPosition() - 33) / tickCount; // tick distance in pixels
		pixelsPerUnit = 1.0 * tickSpacing / tickUnit;
		// The view is revalidated and true is returned only when spacing or scale actually
		// changed.
		if (tickSpacing != oldTickWidth || pixelsPerUnit != oldPixelsPerUnit)
		{
			getScrollPanel().revalidateView();
			return true;
		}
		return false;
	}


	/**
	 * Example: 100 gives (2 + 1) × 1000 = 3000, and formatRaw reverses this with 10^(3000/1000 −
	 * 1) = 100.
	 */
	private int toLogScale(long maxValue)
	{
		return (int)((Math.log10(maxValue) + 1) * THOUSAND);
	}

	protected long getTickUnit()
	{
		return tickUnit;
	}

	protected int getTickCount()
	{
		return tickCount;
	}

	protected int getTickSpacing()
	{
		return tickSpacing;
	}

	/**
	 * Position 3 with tickUnit 1000 is labelled 3000. hasScaleFactor compares the label at
	 * position 1 with tickUnit, so an override that changes labels switches value formatting to
	 * scaled decimals.
	 */
	protected long getLabelAt(int pos)
	{
		return pos * tickUnit;
	}


	protected boolean isLogScale()
	{
		return false;
	}

	@Override
	protected void paintContent(Graphics2D g, int config, int axisInsets, List<Runnable> rolledOver)
	{
		// The clip's left x is passed on as the start of the horizontal grid lines, which then run
		// across the clip width.
		int scrollPaneViewportWidth = g.getClipBounds().x;
		// Painting order is grid, data, selection, then the base content, so each layer covers the
		// ones before it.
		drawGridLines(g, scrollPaneViewportWidth, config, axisInsets);
		drawData(g, config, axisInsets, rolledOver);

		if (hasSelection())
		{
			drawSelection(g, config, axisInsets, getAxisPosition());
		}

		super.paintContent(g, config, axisInsets, rolledOver);
	}

	protected void drawGridLines(Graphics2D g, int scrollPaneViewportWidth, int config, int axisInsets)
	{
		int axisPosition = getAxisPosition();


		drawAxis(g, config, axisInsets, axisPosition);
		if (hasMajorGridLines())
		{
			boolean showMinorLabels = showsMinorLabels();
			int x1 = scrollPaneViewportWidth;
			int x2 = scrollPaneViewportWidth + g.getClipBounds().width;
			Line2D line = getSharedLine();

			// There is one major line per tick, tickSpacing apart upward from the axis, and the
			// previous colour is restored after each line.
			for (int i = 1; i <= tickCount; i++)
			{
				int y = axisPosition - i * tickSpacing;
				Color c = g.getColor();
				g.setColor(GRAY);
				line.setLine(x1, y, x2, y);
				g.draw(line);
				g.setColor(c);
				if (showMinorLabels)
				{
					drawSubGridLines(g, x1, x2, y);
				}
			}
		}
	}

	protected void drawSubGridLines(Graphics2D g, int x1, int x2, int y)
	{
		boolean logScale = isLogScale();
		// Minor lines are skipped when ticks are closer than 20 pixels (30 for log scale). For log
		// scale, the band whose lower edge reaches the axis is skipped as well.
		if (tickSpacing < (logScale ? 30 : 20) || logScale && y + tickSpacing >= getAxisPosition() - 1)
		{
			return;
		}

		float[] fractions = logScale ? logGridFractions : gridFractions;
		Line2D line = getSharedLine();
		for (float fraction : fractions)
		{
			int dy = y + (int)(fraction * tickSpacing);

			Color c = g.getColor();
			g.setColor(LIGHT_GRAY);
			line.setLine(x1, dy, x2, dy);
			g.draw(line);
			g.setColor(c);
		}
	}

	protected AxisPainter createAxisPainter()
	{
		return new AxisPainter(this);
	}

	protected AxisPainter getAxisPainter()
	{
		return (AxisPainter)super.getRulerRenderer();
	}

	@Override
	protected int computeAxisWidth()
	{
		// getGraphics gives a new context that is disposed in finally. It returns null before the
		// component is displayable, and the width is then 0.
		Graphics g = getGraphics();
		if (g != null)
		{
			try
			{
				// The label of the top tick is the width reference, plus the painter's leading and
				// trailing widths and one label height when an extra label exists.
				return (int)g.getFontMetrics().getStringBounds(formatTick(tickCount, true), g).getWidth() + getAxisPainter().getLeadingWidth() +
					getAxisPainter().getTrailingWidth() + (getExtraLabel() != null ? labelHeight : 0);
			}
			finally
			{
				g.dispose();
			}
		}
		else
		{
			return 0;
		}
	}

	protected String getExtraLabel()
	{
		return null;
	}

	public String formatTick(int value, boolean withUnit)
	{
		StringBuilder b = new StringBuilder();
		// A space is always appended, even when createScrollPane returns null.
		b.append(formatRaw(getLabelAt(value), true, true, withUnit));
		b.append(' ');
		String unit = createScrollPane();
		if (unit != null)
		{
			b.append(unit);
		}
		return b.toString();
	}

	public String formatValue(long value)
	{
		// Long.MIN_VALUE yields an empty string.
		if (value == Long.MIN_VALUE)
		{
			return "";
		}
		StringBuilder b = new StringBuilder();
		appendValue(value, b, false);
		String unit = createScrollPane();
		if (unit.length() > 0)
		{
			b.append(' ');
			b.append(unit);
		}
		return b.toString();
	}

	private void appendValue(long value, StringBuilder b, boolean colon)
	{
		long labelValue = getLabelAt(1);
		long factor = getTickUnit();
		// With a scale factor, the value is multiplied by the position-1 label, divided by
		// tickUnit and printed with decimals; otherwise it is printed raw.
		if (hasScaleFactor())
		{
			b.append(formatNumber(1.0 * value * labelValue / factor, colon));
		}
		else
		{
			b.append(formatRaw(value, false, true, false));
		}
	}

	protected boolean hasScaleFactor()
	{
		return getLabelAt(1) != getTickUnit();
	}

	protected String formatNumber(double value, boolean detailed)
	{
		return chooseFormat(value, detailed).format(value);
	}

	/**
	 * At 100 and above one decimal is shown, fixed when detailed and optional otherwise; below 100
	 * two are shown, so 1.5 prints as 1.50 when detailed and 1.5 otherwise.
	 */
	private DecimalFormat chooseFormat(double value, boolean detailed)
	{
		if (value >= 100)
		{
			return detailed ? oneDecimalFormat : shortDecimalFormat;
		}
		else
		{
			return detailed ? twoDecimalFormat : preciseFormat;
		}
	}

	@Override
	public int toPixel(long value)
	{
		long scaledValue;
		if (isLogScale())
		{
			// Zero maps straight to 0 because log10(0) is negative infinity.
			if (value == 0)
			{
				scaledValue = 0;
			}
			else
			{
				scaledValue = toLogScale(value);
			}
		}
		else
		{
			scaledValue = value;
		}
		// Screen y grows downward, so the scaled value is subtracted from the axis position: with
		// pixelsPerUnit 0.1, a value of 2000 lands 200 pixels above the axis.
		return getAxisPosition() - (int)(pixelsPerUnit * scaledValue);
	}

	@Override
	protected void updateTooltip(Point p)
	{
		String tooltip;
		String time = formatTimeAt(p);
		// The pointer's y is turned back into a scaled value. A value below the axis, at or above
		// tickCount × tickUnit, or with a null time clears the status line.
		int value = (int)(1f * (getAxisPosition() - p.y) / pixelsPerUnit);
		if (time == null || value < 0 || value >= tickCount * tickUnit)
		{
			// off x or y range
			tooltip = null;
		}
		else
		{
			StringBuilder b = new StringBuilder();
			b.append(isEventNumberAxis() ? "number: " : "time: ");
			b.append(time);
			b.append(" /  y-axis: ");
			appendValue(value, b, true);
			String unit = createScrollPane();
			if (unit.length() > 0)
			{
				b.append(' ');
				b.append(unit);
			}
			tooltip = b.toString();
		}
		getView().getStatusLine().setText(tooltip);
	}

	public String formatRaw(long value, boolean colon, boolean createUnit, boolean force1Char)
	{
		long s; // to support logarithmic scale
		if (isLogScale())
		{
			s = (long)Math.pow(10, (value / THOUSAND) - 1);
		}
		else
		{
			s = value;
		}
		String textValue;
		// Values from one million up get scientific notation when createUnit is set, so 3,000,000
		// becomes 3E6.
		if (createUnit && s >= 1_000_000)
		{
			if (force1Char)
			{
				textValue = "100000";
			}
			else
			{
				textValue = scientificFormat.format(s);
			}
		}
		else
		{
			textValue = String.valueOf(s);
		}
		return textValue;
	}

	@Override
	protected AbstractRulerRenderer getRulerRenderer()
	{
		return getAxisPainter();
	}

	@Override
	protected AbstractRulerRenderer createRulerRenderer()
	{
		return createAxisPainter();
	}
}
