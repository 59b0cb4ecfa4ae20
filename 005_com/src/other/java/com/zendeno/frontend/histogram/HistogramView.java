/*
 * Draws a metric's histogram and turns a selected range into a HistogramFilter on the events view.
 * showHistogram stores the result, sets the axis maximum to the last bucket start and redraws. On
 * the first result only, it restores the selection from the active HistogramFilter that findFilter
 * returns for the page's template filter. It then writes the counted and out-of-range totals below
 * the chart. computeBuckets regroups the loader's buckets into chart bins.
 */
package com.zendeno.frontend.histogram;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.HistogramChart.Bin;
import com.zendeno.frontend.chart.HistogramController;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.views.common.events.EventPage;
import com.zendeno.frontend.views.common.events.EventView;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.histogram.HistogramResult.Bucket;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

public class HistogramView extends EventView {

	private HistogramResult result;
	private boolean firstLoad = true;
	private StyledLabel label;

	public HistogramView(HistogramPage owner) {
		super(owner);
		initialize();
	}

	public HistogramPage getPage() {
		return (HistogramPage) super.getModel();
	}

	@Override
	protected int computeBuckets(List<Bin> bins) {
		// Without a result, the default of 20 is returned and no bins are added.
		if (result != null) {
			long longBin = getBinSize();

			int defaultBinCount = 20;
			// Example: bucket width 1000, bin size 10 and bar ratio 2 give 1000 / 10 / 2 = 50, so
			// the width is 50 and each chart bin spans count = 100 bin numbers.
			int bucketWidth = Math.max(defaultBinCount, (int) (result.getBucketWidth() / longBin / getBarRatio()));

			int count = (int) (getBarRatio() * bucketWidth);

			Bin bin = null;
			for (Bucket bucket : result.getBuckets()) {
				long firstNr = bucket.getStart() / longBin;
				long bucketCount = bucket.getCount();

				// A new bin starts when none exists yet or when the bucket lies beyond the current
				// bin's end, and its start is aligned down to a multiple of count. With count 100,
				// a bucket at number 310 opens the bin from 300 to 400.
				if (bin == null || bin.getEnd() < firstNr) {
					long start = firstNr / count * count;
					long end = start + count;

					bin = new Bin(start, end);
					bins.add(bin);
				}

				bin.count += bucketCount;
			}

			return bucketWidth;
		}
		return 20;
	}

	public void showHistogram(HistogramResult result) {
		this.result = result;

		setMaxValue(result.getLastStart());
		getContent();
		refreshChart();

		if (firstLoad) {
			EventsView eventsView = getEventsView();
			HistogramFilter activeFilter = eventsView.findFilter(getPage().createFilter(), HistogramFilter.class);
			if (activeFilter != null) {
				setSelectedRange(activeFilter.getLowerBound(), activeFilter.getUpperBound());
			}
		}
		// Cleared after every call, so later results do not restore the selection again.
		firstLoad = false;

		StyledLabelBuilder.setStyledText(label, getEventsView().formatCounts(result.getTotalCount(), result.getOutOfRange(), hasIntervals()));
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		label = new StyledLabel();
	}

	@Override
	protected void layoutPanel(JPanel content) {
		super.layoutPanel(content);

		Box bottomRow = Box.createHorizontalBox();
		bottomRow.add(label);
		content.add(bottomRow, BorderLayout.WEST);
	}

	@Override
	protected void onLayout() {
		super.onLayout();
	}

	@Override
	public MetricKind getUnit() {
		return getPage().getMetric().getMetric().getKind().getCategory();
	}

	@Override
	protected void addFilter(LongRange range) {
		HistogramFilter histogramFilter = new HistogramFilter(getPage().getMetric(), range, () -> getPage().getSettingsHolder());
		getEventsView().addFilter(histogramFilter);
	}

	@Override
	public void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);
		if (!enabled) {
			// Disabling installs the range-less filter from createFilter on the events view.
			getEventsView().setFilter(getPage().createFilter());
		}
	}

	private EventsView getEventsView() {
		return getPage().getOwner();
	}

	@Override
	public EventPage getModel() {
		return getPage();
	}

	@Override
	public HistogramController getController() {
		return getPage();
	}

	@Override
	public ChartSettingsHolder getSettingsHolder() {
		return getPage();
	}

	@Override
	public PopupChartPanel getChartPanel() {
		return getPage();
	}
}
