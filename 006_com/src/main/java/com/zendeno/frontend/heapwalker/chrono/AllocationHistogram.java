package com.zendeno.frontend.heapwalker.chrono;

import com.zendeno.core.comm.response.EntryListResponse;
import com.zendeno.core.model.AscendingPairComparator;
import com.zendeno.core.model.IntPair;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.ZoomListener;
import com.zendeno.frontend.d.b.charts.Bin;
import com.zendeno.frontend.d.b.charts.HistogramView;
import com.zendeno.frontend.d.b.charts.Interval;
import com.zendeno.frontend.heapwalker2.ChronoPanel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Histogram of allocation counts over time. Entries are pairs of deciseconds and count, sorted
 * ascending before binning.
 */
public class AllocationHistogram extends HistogramView
{
  private ChronoPanel owner;
  private EntryListResponse data;
  private Comparator comparator;
  private JButton clearButton;

  public AllocationHistogram(ChronoPanel owner)
  {
    super(owner);
    this.owner = owner;
    ((FrontendFrame) owner.getSession()).addChangeListener((ZoomListener) this);
    comparator = new AscendingPairComparator();
    initLayout();
  }

  /**
   * Example: with getCount 6000 and scale 1.0, bars are max(20, 600) = 600 seconds wide. The
   * timestamp 12345 becomes 1234 seconds, minus the session start.
   */
  @Override
  protected int computeBarWidth(List result)
  {
    if (data != null) {
      int barWidthInSeconds = Math.max(20, (int) (data.getCount() / 10 / getScale()));
      int barWidth = (int) (getScale() * barWidthInSeconds);
      int startSeconds = ((FrontendFrame) getWindow()).getSessionView().getTimeInSeconds();
      Bin bin = null;

      Iterator iterator = data.getEntries().iterator();
      // the first entry is not counted
      iterator.next();
      while (iterator.hasNext()) {
        IntPair entry = (IntPair) iterator.next();
        int deciSeconds = entry.getFirst() / 10;
        int allocationSeconds = deciSeconds - startSeconds;
        int count = entry.getSecond();
        // Entries are sorted, so a new bin is opened only when an entry passes the current bin's
        // end. Each bin start is aligned down to a multiple of barWidth.
        if ((bin == null) || (bin.getEnd() < allocationSeconds)) {
          int begin = allocationSeconds / barWidth * barWidth;
          bin = new Bin(begin, begin + barWidth);
          result.add(bin);
        }
        bin.count += count;
      }
      return barWidthInSeconds;
    }
    return 20;
  }

  /**
   * Sorting happens here, because computeBarWidth relies on ascending timestamps.
   */
  public void setData(EntryListResponse entryListResponse, boolean keepSelection)
  {
    data = entryListResponse;
    if (!keepSelection) {
      clearSelection();
    }
    if (data == null) {
      clearBins();
    }
    else {
      Collections.sort(data.getEntries(), comparator);
    }
    refreshAll();
  }

  @Override
  public void addControls(Box content)
  {
    super.addControls(content);
    content.add(Box.createHorizontalStrut(5));
    content.add(clearButton);
    content.add(getBarCountField());
  }

  public IntPair toRange(Interval interval)
  {
    return new IntPair(toDeciSeconds(interval.getStart()), toDeciSeconds(interval.getEnd()));
  }

  /**
   * Converts chart seconds, which are relative to the session start, back to absolute deciseconds.
   * For example, 30 with an offset of 100 gives 1300.
   */
  private int toDeciSeconds(int seconds)
  {
    return (seconds + getOffset()) * 10;
  }

  /**
   * Returns 0 while owner is unset, since the super constructor may call this before the field is
   * assigned.
   */
  @Override
  protected int computeWidth()
  {
    if (owner == null) {
      return 0;
    }
    SnapshotView view = ((FrontendFrame) getWindow()).getSessionView();
    return owner.getOwner().getView().getHeapWalker().getSnapshotId() - view.getTimeInSeconds();
  }

  @Override
  public int getOffset()
  {
    return ((FrontendFrame) getWindow()).getSessionView().getTimeInSeconds();
  }

  @Override
  protected void initComponents()
  {
    super.initComponents();
    clearButton = createButton(owner.getController(), clearIcon);
  }

  @Override
  protected void hideHeader()
  {
    super.hideHeader();
    getHeader().setVisible(false);
  }

  @Override
  protected int getBarHeight()
  {
    return getChartHeight() + 3;
  }
}
