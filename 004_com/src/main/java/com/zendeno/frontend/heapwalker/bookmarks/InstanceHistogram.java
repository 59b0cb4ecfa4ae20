/*
 * Draws an instance-count histogram for an allocation tab, grouping the entries of a HistogramData
 * into fixed-width bins. setHistogram stores and sorts the data, optionally resets the range, and
 * refreshes. fillBins turns entry addresses into block indices relative to the frame context's
 * base offset, and createEntry maps a selected range back to addresses. The constructor registers
 * the instance as a histogram listener, and dispose removes it again.
 */
package com.zendeno.frontend.heapwalker.bookmarks;

import com.zendeno.core.comm.data.HistogramData;
import com.zendeno.core.events.HistogramEntry;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.HistogramListener;
import com.zendeno.frontend.bookmark.HistogramBase;
import com.zendeno.frontend.bookmark.IntRange2;
import com.zendeno.frontend.views.heapwalker.allocations.AllocationTimeView.AllocationTab;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;

public class InstanceHistogram extends HistogramBase<MainWindow> {

	private AllocationTab owner;
	private HistogramData histogram;
	private Comparator<HistogramEntry> comparator;
	private JButton toggleButton;

	public InstanceHistogram(AllocationTab view) {
		super(view);
		owner = view;
		getHistogramListeners().addListener((HistogramListener) this);
		comparator = new HistogramEntry.EntryComparator();
		initComponents();
	}

	@Override
	public void dispose() {
		super.dispose();
		getHistogramListeners().removeListener(this);
	}

	@Override
	protected int fillBins(List<HistogramBin> bins) {
		if (histogram != null) {
			// Example: a total size of 5000 at scale 1 gives max(20, 500) = 500 bins and a chunk
			// size of 500. Address 1230 with offset 0 becomes block 123, which opens a bin from
			// (123 / 500) * 500 = 0 to 500.
			int binCount = Math.max(20, (int) (histogram.getTotalSize() / 10 / getScale()));
			int chunkSize = (int) (binCount * getScale());
			int offset = getViewContext().getFrameContext().getBaseOffset();
			HistogramBin lastBin = null;
			Iterator<HistogramEntry> iterator = histogram.getEntries().iterator();
			// The first entry is consumed without being counted, and an empty entry list makes
			// this call throw.
			iterator.next();
			while (iterator.hasNext()) {
				HistogramEntry entry = iterator.next();
				int block = entry.getAddress() / 10 - offset;
				int count = entry.getCount();
				// A new bin starts only when an entry lies past the current bin's end, so the
				// binning depends on the order established by the sort in setHistogram.
				if (lastBin == null || lastBin.getEnd() < block)
				{
					int start = (block / chunkSize) * chunkSize;
					lastBin = new HistogramBin(start, start + chunkSize);
					bins.add(lastBin);
				}
				lastBin.total += count;
			}
			return binCount;
		}
		return 20;
	}

	@Override
	protected String getDescription() {
		return null;
	}

	@Override
	protected String getLabel() {
		return FrontendMessages.getMessage("instances.label");
	}

	public void setHistogram(HistogramData histogram, boolean keepRange) {
		this.histogram = histogram;
		if (!keepRange) {
			resetRange();
		}

		if (histogram == null) {
			clearBins();
		}
		else {
			this.histogram.getEntries().sort(comparator);
		}

		refresh();
	}

	@Override
	public void addControls(Box box) {
		super.addControls(box);

		box.add(Box.createHorizontalStrut(5));
		box.add(toggleButton);
		box.add(getSummaryLabel());
	}

	public HistogramEntry createEntry(IntRange2 range) {
		return new HistogramEntry(toPosition(range.getStart()), toPosition(range.getEnd()));
	}

	/**
	 * Reverses the block computation in fillBins: index 5 with offset 100 becomes (5 + 100) * 10 =
	 * 1050.
	 */
	private int toPosition(int idx) {
		return (idx + getOffset()) * 10;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getMaxValue() {
		// owner is assigned only after super(view) returns, so any call made from the superclass
		// constructor sees null here.
		if (owner == null) {
			// not yet initialized
			return 0;
		}

		FrameContext frameContext = getViewContext().getFrameContext();
		return owner.getParentView().getHeapWalker().getView().getHeapWalkerId() - frameContext.getBaseOffset();
	}

	@Override
	public int getOffset() {
		return getViewContext().getFrameContext().getBaseOffset();
	}

	@Override
	protected void initControls() {
		super.initControls();

		toggleButton = createToggleButton(owner.getToggleAction());
	}

	@Override
	protected void hideChart() {
		super.hideChart();

		getChartPanel().setVisible(false);
	}
}
