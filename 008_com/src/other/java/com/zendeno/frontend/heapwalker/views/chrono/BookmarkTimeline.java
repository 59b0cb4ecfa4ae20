/*
 * Timeline that groups counts from a ReferrersMessage into fixed-width time buckets and maps
 * ranges back to the message's time units. setData stores the message, sorts its entries ascending
 * by first value and refreshes the layout. computeBuckets walks that sorted list, skipping its
 * first entry. Entry times are divided by 10 and shifted by getOffset(), and scaleTime reverses
 * that conversion.
 */
package com.zendeno.frontend.heapwalker.views.chrono;

import com.zendeno.core.comm.response.ReferrersMessage;
import com.zendeno.core.model.IntPair;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.common.base.timeline.AbstractTimeline;
import com.zendeno.frontend.common.base.timeline.TimeRange;
import com.zendeno.frontend.heap.views.ChronoView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Timeline widget showing the bookmarks selected
 */
public class BookmarkTimeline extends AbstractTimeline<MainWindow>
{
	private ChronoView.Host view;
	private ReferrersMessage bookmarkData;
	private Comparator<IntPair> comparator;
	private JButton bookmarkButton;

	public BookmarkTimeline(ChronoView.Host view)
	{
		super(view);
		this.view = view;
		view.getMainWindow().addProfilingListener(this);
		comparator = new IntPair.AscendingFirstComparator();
		initialize();
	}
	
	@Override
	protected int computeBuckets(List<Bucket> buckets)
	{
		if (bookmarkData != null) {
			// For example, a total of 1000 and a zoom of 2 give 1000 / 10 / 2 = 50 buckets (never
			// fewer than 20) and an interval of 50 * 2 = 100 seconds.
			int bucketCount = Math.max(20, (int)(bookmarkData.getTotal() / 10 / getZoom()));
			int intervalSizeSeconds = (int)(bucketCount * getZoom());
			int offsetSeconds = getWindow().getMainPanel2().getDurationSeconds();
			Bucket currentBucket = null;
			// The entry list must hold at least one element, because the first element is taken
			// without a hasNext check.
			Iterator<IntPair> i = bookmarkData.getEntries().iterator();
			// the first entry is skipped
			i.next();
			// Entries are in ascending order, so a new bucket starts only when a time passes the
			// current end. With offset 300 and interval 100, a first value of 5000 gives 200 and a
			// bucket from 200 to 300; 5500 gives 250 and joins it; 6100 gives 310 and opens a
			// bucket from 300 to 400.
			while (i.hasNext()) {
				IntPair p = i.next();
				int seconds = p.getFirst() / 10 - offsetSeconds;
				int count = p.getSecond();
				if (currentBucket == null || currentBucket.getEnd() < seconds) {
					int intervalStart = (seconds / intervalSizeSeconds) * intervalSizeSeconds;
					currentBucket = new Bucket(intervalStart, intervalStart + intervalSizeSeconds);
					buckets.add(currentBucket);
				}

				currentBucket.total += count;
			}
			
			return bucketCount;
		}

		// With no data, the default of 20 is returned and no bucket is added.
		return 20;
	}

	public void setData(ReferrersMessage data, boolean resetPosition)
	{
		bookmarkData = data;
		if (!resetPosition)
			resetData();
		if (data == null)
			clearData();
		else {
			// The message's own list is sorted in place, and computeBuckets relies on that order.
			Collections.sort(data.getEntries(), comparator);
		}
		refreshLayout();
	}

	@Override
	public void addControls(Box box)
	{
		super.addControls(box);
		box.add(Box.createHorizontalStrut(5));
		box.add(bookmarkButton);
		box.add(getCustomControl());
	}

	public IntPair toBucket(TimeRange range)
	{
		return new IntPair(scaleTime(range.getStart()), scaleTime(range.getEnd()));
	}

	/**
	 * This is the inverse of the conversion in computeBuckets: 200 seconds relative with an offset
	 * of 300 gives (200 + 300) * 10 = 5000.
	 */
	private int scaleTime(int secondsRelative)
	{
		return (secondsRelative + getOffset()) * 10;
	}

	@Override
	protected int getMaxTime() {
		// view is still null while the superclass constructor runs, so any call made then gets 0.
		if (view == null)
			return 0;
		SessionViewPanel mainPanel2 = getWindow().getMainPanel2();
		return view.getView().getHost().getHeapWalkerView().getHeapDumpId() - mainPanel2.getDurationSeconds();
	}

	@Override
	public int getOffset()
	{
		return getWindow().getMainPanel2().getDurationSeconds();
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		bookmarkButton = createButton(view.getActionSource(), icon);
	}

	@Override
	protected void hideTimeScale() {
		super.hideTimeScale();
		getTimeScale().setVisible(false);
	}
	
	@Override
	protected int getPreferredHeight() {
		return getHeaderHeight() + 3;
	}
}
