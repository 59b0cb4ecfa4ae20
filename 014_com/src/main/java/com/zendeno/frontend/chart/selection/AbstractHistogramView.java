/*
 * Draws a histogram chart from bins that a subclass supplies. refresh() empties the shared bins
 * list, lets computeBarWidth refill it and return the bar width, recomputes the count ceiling,
 * then updates the axis and revalidates the chart panel. refresh runs from init, from onRelease
 * and after any zoom change the superclass accepts. Painting, tooltips and hover snapping all read
 * that same list, and each lookup takes the first bin with a nonzero count whose range contains
 * the value.
 */
package com.zendeno.frontend.chart.selection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.view.ChartSettings;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractHistogramView<F extends ProfilerWindow> extends AbstractChartView<F> {
	private static final int DEFAULT_HEIGHT = 50;
	/** Lower bound of the maximum count */
	private static final int MIN_MAX_COUNT = 10;
	protected static final int BORDER = 20;
	private static final Color BAR_COLOR = new Color(128, 0, 0);
	private static final Color SELECTED_BAR_COLOR = new Color(180, 0, 0);
	private static final Color OUTLINE_COLOR = new Color(128, 128, 128);

	/**
	 * Rebuilt in place by refresh, in the order computeBarWidth adds bins; findBin returns the
	 * first match in that order.
	 */
	private List<Bin> bins = new ArrayList<Bin>();
	/**
	 * Largest bin count, never below MIN_MAX_COUNT: counts 3 and 7 give 10, while counts 3 and 42
	 * give 42.
	 */
	private int maxCount = MIN_MAX_COUNT;
	/**
	 * Bar width in pixels from computeBarWidth, used for drawing, hover tests, tooltip half-width
	 * and getMaxScroll.
	 */
	private int barWidth;

	/**
	 * A half-open range [start, end) in chart units; count is public so subclasses fill it while
	 * building bins.
	 */
	public static class Bin {
		private long start, end;
		public int count;

		public Bin(long start, long end) {
			this.start = start;
			this.end = end;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		@Override
		public String toString() {
			return "Bin: start " + start + " end " + end + " count " + count;
		}
	}

	protected AbstractHistogramView(ChartHost<F, ?> view) {
		super(view);
	}

	/**
	 * Fills {@code binsOut} with the histogram bins and returns the width of the bars.
	 */
	protected abstract int computeBarWidth(List<Bin> binsOut);

	/**
	 * Returns the label shown before the bin range in the tooltip, or null.
	 */
	protected abstract String getLabel();

	/**
	 * Returns a legend for the counts in a histogram bin.
	 */
	protected abstract String getValueLabel();

	protected void init() {
		// refresh must come first so bins, barWidth and maxCount exist before layout and repaint
		// use them.
		refresh();
		updateLayout();
		repaintChart();
	}

	@Override
	public boolean setZoomLevel(int zoomLevel) {
		boolean modified = super.setZoomLevel(zoomLevel);
		// Bins are rebuilt only when the superclass reports that the level really changed.
		if (modified) {
			refresh();
		}
		return modified;
	}

	@Override
	protected void onRelease() {
		refresh();
		getChartPanel().update();
	}

	public void addControls(Box box) {
		box.add(getZoomInButton());
		box.add(getZoomOutButton());
		box.add(Box.createHorizontalStrut(5));
		box.add(getZoomFitButton());
	}

	@Override
	protected String getSubtitle() {
		return "";
	}

	@Override
	protected int getPreferredHeight() {
		return DEFAULT_HEIGHT;
	}

	@Override
	public void exportData(PrintWriter out, File file) {
	}

	@Override
	protected Box createToolbar() {
		return Box.createHorizontalBox();
	}

	@Override
	protected boolean isAutoScale() {
		return true;
	}

	@Override
	protected long getMinTimeStep() {
		return 10L;
	}

	@Override
	protected long getMaxCount() {
		return maxCount;
	}

	private ChartSettings getChartSettings() {
		return getHost().getChartSettings();
	}

	@Override
	protected boolean isScrollable() {
		return false;
	}

	@Override
	protected int getMaxScroll() {
		return barWidth + 1;
	}

	@Override
	public TooltipContent createTooltip(int x) {
		Bin bin = findBin(x);
		if (bin == null) {
			return null;
		}

		JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.setOpaque(false);

		// Half a bar converted to chart units; x is rounded to the nearest multiple of it, e.g.
		// barWidth 10 and 4 units per pixel give step 20, and x 47 gives 47/20 = 2.35, rounded to
		// 2, so center 40, shown as 40 ± 20.
		int step = (int) (barWidth * getUnitsPerPixel() / 2);
		int center = Math.round(1f * x / step) * step;
		JLabel label = new JLabel(formatPosition(center, step) + " ± " + formatInterval(step));

		String shortLabel = getLabel();
		if (shortLabel != null) {
			// "split" keeps the optional label on the same MigLayout row as the range; "wrap
			// unrel" ends that row with a larger gap.
			panel.add(new JLabel(shortLabel + ":"), "split");
		}
		panel.add(label, "wrap unrel");
		panel.add(new JLabel(getValueLabel() + ":"), "split");
		panel.add(new JLabel(String.valueOf(bin.count)), "wrap");

		return new TooltipContent(panel);
	}

	@Override
	protected Point mapPointToBin(Point p) {
		if (p == null) {
			return null;
		}

		// Pixel to value, snapped to the middle of its bin, then back to a pixel with y unchanged;
		// over an empty bin or a gap the point is not snapped and null is returned.
		int center = binCenter(pixelToValue(p.x));
		if (center < 0) {
			return null;
		}
		int x = valueToPixel(center);
		return new Point(x, p.y);
	}

	private int binCenter(int x) {
		Bin bin = findBin(x);
		if (bin == null) {
			return -1;
		}
		// Midpoint of the bin, e.g. start 100 and end 150 give 125.
		return Math.round((bin.end + bin.start) / 2);
	}

	private Bin findBin(int x) {
		for (Bin bin : bins) {
			// Zero-count bins are ignored, so they get no tooltip, no snap and give -1 from
			// binCenter.
			if (x >= bin.start && x < bin.end && bin.count > 0) {
				return bin;
			}
		}
		return null;
	}

	@Override
	protected void paintBars(Graphics2D g, int start, int end, List<Runnable> events) {
		int oldX = 0;
		for (Bin bin : bins) {
			// Bins lying wholly outside the visible range [start, end] are not drawn.
			if (bin.end < start || bin.start > end) {
				continue;
			}

			int x = (int) (bin.start / getUnitsPerPixel());
			int x2 = x + barWidth;
			// Every bar is barWidth wide; if the previous bar ends past this start, the start
			// moves right and this bar narrows, e.g. previous x2 30 and x 28 draw from 30 with
			// width barWidth - 2.
			if (x < oldX) {
				x = oldX;
			}
			oldX = x2;

			int y = valueToY((long) bin.count);
			int height = getPlotBottom() - y;

			Color oldColor = g.getColor();

			// draw filled rect
			int selectedX = getHoverX();
			// The bar under the hover position, tested on [x, x2), gets the brighter color.
			boolean selected = selectedX >= x && selectedX < x2;
			g.setColor(selected ? SELECTED_BAR_COLOR : BAR_COLOR);
			g.fillRect(x, y, x2 - x, height);

			// draw outline
			g.setColor(OUTLINE_COLOR);
			g.drawRect(x, y, x2 - x, height);

			g.setColor(oldColor);
		}
	}

	private void refresh() {
		bins.clear();
		// Cleared first because computeBarWidth appends to the list it is given.
		barWidth = computeBarWidth(bins);
		updateMaxCount();
		updateAxis();

		getChartPanel().getCanvas().invalidate();
		getChartPanel().revalidate();
	}

	private void updateMaxCount() {
		// Reset before scanning so the ceiling can shrink when the new bins have lower counts.
		maxCount = MIN_MAX_COUNT;
		for (Bin bin : bins) {
			maxCount = Math.max(maxCount, bin.count);
		}
	}

	/**
	 * Appends the bin's start and count and returns true, or returns false once index passes the
	 * last bin. The start is divided by the coarse scale and rounded to three decimals, e.g. 12345
	 * with scale 1000 gives 12.345.
	 */
	public boolean describeBin(int index, List<String> rows) {
		if (index >= bins.size()) {
			return false;
		}
		Bin bin = bins.get(index);
		rows.add(String.valueOf(Math.round(bin.start * 1000f / getCoarseScale()) / 1000f));
		rows.add(String.valueOf(bin.count));
		return true;
	}
}
