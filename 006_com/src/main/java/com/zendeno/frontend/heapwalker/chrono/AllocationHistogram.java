/*
 * Draws a time histogram of allocations from an EntryListResponse of pairs, whose first value is a
 * time in tenths of a second and whose second is a count. setData stores and sorts the pairs and
 * redraws, and computeBarWidth then groups them into bins measured in seconds from the session
 * start time. toRange maps a selected interval back to absolute tenths, using the same start time
 * returned by getInitialZoom. The toolbar gains a clear button built from the owning ChronoPanel's
 * controller.
 */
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

public class AllocationHistogram extends HistogramView
{
  /**
   * Owning chrono panel. It stays null while the superclass constructor runs, because it is
   * assigned only after super returns.
   */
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
    initComponents();
  }

  @Override
  protected int computeBarWidth(List result)
  {
    if (data != null) {
      // Bars are at least 20 seconds wide. With a count of 5000 and 2 pixels per unit, 5000/10/2 =
      // 250 seconds, and barWidth = 2*250 = 500.
      int barWidthInSeconds = Math.max(20, (int) (data.getCount() / 10 / getPixelsPerUnit()));
      int barWidth = (int) (getPixelsPerUnit() * barWidthInSeconds);
      int startSeconds = ((FrontendFrame) getSession()).getSessionView().getTimeInSeconds();
      Bin bin = null;

      Iterator iterator = data.getEntries().iterator();
      // the first entry is not counted
      iterator.next();
      while (iterator.hasNext()) {
        IntPair entry = (IntPair) iterator.next();
        // The first value divided by 10, minus the session start in seconds, gives the time
        // relative to the start.
        int deciSeconds = entry.getFirst() / 10;
        int allocationSeconds = deciSeconds - startSeconds;
        int count = entry.getSecond();
        // A new bin opens only when a time passes the current bin's end, and its start is rounded
        // down to a multiple of barWidth. With barWidth 40, time 95 opens [80,120]. A time equal
        // to the end still counts in the open bin.
        if ((bin == null) || (bin.getEnd() < allocationSeconds)) {
          int begin = allocationSeconds / barWidth * barWidth;
          bin = new Bin(begin, begin + barWidth);
          result.add(bin);
        }
        bin.count += count;
      }
      // Returns the width in seconds, while the bins themselves were laid out with the
      // pixel-scaled barWidth.
      return barWidthInSeconds;
    }
    // Without data the default minimum width of 20 is used and no bins are added.
    return 20;
  }

  public void setData(EntryListResponse entryListResponse, boolean keepSelection)
  {
    data = entryListResponse;
    if (!keepSelection) {
      clearSelection();
    }
    // Without data computeBarWidth adds no bins, so refreshAll leaves the histogram empty.
    if (data != null) {
      // The bin walk in computeBarWidth expects entries in time order. The comparator sorts the
      // response's list in place before the redraw.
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
  }

  public IntPair toRange(Interval interval)
  {
    // Inverse of the conversion in computeBarWidth. An interval start of 30 with a session start
    // of 100 gives (30+100)*10 = 1300.
    return new IntPair(toDeciSeconds(interval.getStart()), toDeciSeconds(interval.getEnd()));
  }

  private int toDeciSeconds(int seconds)
  {
    return (seconds + getInitialZoom()) * 10;
  }

  @Override
  protected int getMaxLength()
  {
    // Called from the superclass constructor before owner is set, so 0 is returned then.
    if (owner == null) {
      return 0;
    }
    SnapshotView view = ((FrontendFrame) getSession()).getSessionView();
    // Length is the heap walker's snapshot id minus the session start time in seconds.
    return owner.getOwner().getView().getHeapWalker().getSnapshotId() - view.getTimeInSeconds();
  }

  @Override
  public int getInitialZoom()
  {
    // The session start in seconds anchors both the bins and toRange.
    return ((FrontendFrame) getSession()).getSessionView().getTimeInSeconds();
  }

  @Override
  protected void initComponents()
  {
    super.initComponents();
    // The bookmark range action brings its own icon.
    clearButton = createToolbarButton(owner.getController(), DEFAULT_BUTTON_SIZE);
  }

  /**
   * The histogram shows no time ruler header.
   */
  @Override
  protected boolean isRulerVisible()
  {
    return false;
  }

  /**
   * Zooming in stops at ticks of 10 seconds (10^1), since bars are at least 20 seconds wide.
   */
  @Override
  protected int getMinLength()
  {
    return 1;
  }

  /**
   * The histogram has zoom in, zoom out and reset buttons (addControls).
   */
  @Override
  protected boolean supportsZoom()
  {
    return true;
  }

  /**
   * Minimum width of the axis to the left of the bars.
   */
  @Override
  protected int getVisibleCount()
  {
    return LABEL_WIDTH;
  }

  @Override
  protected int getDefaultHeight()
  {
    // Three pixels taller than the superclass default.
    return super.getDefaultHeight() + 3;
  }
}
