/*
 * Shows a histogram of event values whose bin width grows by powers of ten as the largest value
 * grows. Subclasses implement applyHistogramFilter, which receives the value range behind a bin
 * selection. updateBinning must run with the current maximum before bins are selected, because it
 * sets the magnitude, bin width and bin limit. getPrecision, getBinLimit, setRange and selectBins
 * all read those values. The host HistogramPanel, reached through updateBins, supplies the title,
 * the controller, the settings holder and the popup panel.
 */
package com.zendeno.frontend.events;

import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.HistogramChart;
import com.zendeno.frontend.chart.HistogramController;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.filter.LongRange;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class HistogramModel extends HistogramChart<FrontendContext> {
	/**
	 * updateBinning divides the maximum value by this to get the sample count, which then widens
	 * the bin limit.
	 */
	protected static final long SAMPLES_PER_BIN = 25;
	/**
	 * Lower bound for binLimit, so even a small maximum gets at least this many bins.
	 */
	protected static final int MIN_BIN_COUNT = 1050;

	private long binLimit;
	private long sampleCount;
	private int magnitude;
	/**
	 * Width of one bin in value units. It starts at 1 so setRange, getMaxBin and selectBins can
	 * divide and multiply before updateBinning runs. It stays at least 1 because it is always 10
	 * to a non-negative power.
	 */
	private long binWidth2 = 1;

	public HistogramModel(HistogramPanel<?> host) {
		super(host);
	}

	public HistogramPanel<?> updateBins() {
		return (HistogramPanel<?>)super.getController2();
	}

	protected abstract void applyHistogramFilter(LongRange longRange);

	/**
	 * Returns the bin width, which selectBins uses to turn bin indices back into values.
	 */
	public long computeMaxCount() {
		return binWidth2;
	}

	@Override
	public int getPrecision() {
		// Precision drops by one for each power of ten in the bin width: magnitude 0 gives 3 and
		// magnitude 2 gives 1.
		return 3 - magnitude;
	}

	@Override
	protected int getMinimumPrecision() {
		return -getPrecision() + 2;
	}

	@Override
	protected int getMaximumPrecision() {
		return getPrecision() - 1;
	}

	@Override
	protected JPanel decorateChartPanel(JPanel histogramPanel) {
		DefaultOverlayable overlay = new DefaultOverlayable(histogramPanel);
		overlay.addOverlayComponent(new JLabel(getFirstLabel()), 0);
		return overlay;
	}

	@Override
	protected boolean isCompactLayout() {
		return getBarWidth() < 15;
	}

	@Override
	protected String getFirstLabel() {
		return updateBins().getHistogramTitle();
	}

	@Override
	protected String getValueLabel() {
		return getCountLabel();
	}

	@Override
	protected int getBinLimit() {
		return (int)binLimit;
	}

	@Override
	public int getMinimumBin() {
		return 0;
	}

	@Override
	protected String getCountLabel() {
		return ProbeMessages.getString("event.count");
	}

	@Override
	public boolean isStacked() {
		return false;
	}

	public long getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(long sampleCount) {
		this.sampleCount = sampleCount;
	}

	protected void updateBinning(long maxValue) {
		// Bins get wider by powers of ten once the values exceed six digits
		int magnitude = (maxValue == 0) ? 0 : ((int)Math.floor(Math.log10(maxValue)));
		int newMagnitude = Math.max(0, magnitude - 5);
		if (newMagnitude != this.magnitude) {
			this.magnitude = newMagnitude;
			binWidth2 = (long)Math.pow(10, this.magnitude);
			// Rescales only when the width actually changes, so repeated calls with similar maxima
			// leave the chart alone.
			rescale();
		}

		// With a maximum of 12,345,678 and width 100, the sample count is 493,827 and the raw
		// limit is 123,456. The extra is max(4,938, 6,172) = 6,172, so binLimit becomes 129,628.
		// With a maximum of 1,000 and width 1 the result is max(1050, 1000 + 50) = 1050.
		long totalSampleCount = maxValue / SAMPLES_PER_BIN;
		setSampleCount(totalSampleCount);

		int binLimit = (int)(maxValue / binWidth2);
		this.binLimit = Math.max(MIN_BIN_COUNT, binLimit + Math.max(getSampleCount() / binWidth2, binLimit / 20));
	}


	public void setRange(long min, long max) {
		// Unbounded ends map to bin 0 and to the bin count. Other values are divided by the bin
		// width: with width 100, the value 12,345 falls in bin 123.
		super.selectBins(min == Long.MIN_VALUE ? 0 : (int)(min / binWidth2), max == Long.MAX_VALUE ? getBinCount() : (int)(max / binWidth2));
	}

	protected long getMaxBin() {
		// The 1L forces long arithmetic, so a large bin count times the width cannot overflow int.
		return 1L * getBinCount() * binWidth2;
	}

	@Override
	public boolean isRangeSelectable() {
		return true;
	}

	@Override
	public void selectBins(int min, int max) {
		super.selectBins(min, max);
		long maxCount = computeMaxCount();
		// Bin indices are scaled back to values and their order is normalized, so a drag in either
		// direction gives the same range. Bins 200 and 150 at width 100 give 15,000 to 20,000.
		LongRange longRange = createRange(maxCount * Math.min(min, max), maxCount * Math.max(min, max), getMaxBin());
		applyHistogramFilter(longRange);
	}

	@Override
	public HistogramController getController2() {
		// No recursion here: updateBins calls super.getController2, not this override.
		return updateBins();
	}

	@Override
	public ChartSettingsHolder clearSelection() {
		return updateBins();
	}

	@Override
	public PopupChartPanel getPopupPanel() {
		return updateBins();
	}
}
