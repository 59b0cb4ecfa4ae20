/*
 * Lists memory feeds for a HeapStatisticsPanel. Summary rows for heap and non-heap come first,
 * heap pools are inserted between them, and non-heap pools are appended at the end. Any selection
 * change is passed back to the owner's refreshChart.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.datafeed.DataFeed;
import com.zendeno.core.telemetry.datafeed.HeapStatisticsFeed;
import com.zendeno.frontend.sections.telemetry.FeedSelectorPanel;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

public class MemoryPoolPanel extends FeedSelectorPanel implements ActionListener {
  private HeapStatisticsPanel owner;

  public MemoryPoolPanel(HeapStatisticsPanel owner) {
    this.owner = owner;
  }

  @Override
  protected FeedSelectorPanel.FeedListModel createModel() {
    return new MemoryPoolListModel();
  }

  @Override
  protected void refresh() {
    this.owner.refreshChart();
  }

  @Override
  protected String getTitle() {
    return TelemetryMessages.getString("memory.pool.label");
  }

  private class MemoryPoolListModel extends FeedListModel {
    /**
     * Index at which the next heap pool row is inserted; it is zeroed by reset and set to 1 once
     * the summary rows exist.
     */
    private int poolCount = 0;

    private MemoryPoolListModel() {
      super();
    }

    @Override
    public void reset() {
      this.poolCount = 0;
      super.reset();
    }

    @Override
    protected void addSummaryRows() {
      HeapStatisticsFeed stats = MemoryPoolPanel.this.owner.getStatistics();
      List list = getItems();
      list.add(new FeedSelectorPanel.FeedItem(stats, com.zendeno.frontend.FrontendMessages.getMessage("memory.type.heap"), true));
      list.add(new FeedSelectorPanel.FeedItem(stats.getNonHeapFeed(), com.zendeno.frontend.FrontendMessages.getMessage("memory.type.non.heap"), true));
      this.poolCount = 1;
      // Both summary rows are reported as added, at indices 0 and 1.
      fireIntervalAdded(this, 0, 1);
    }

    @Override
    protected boolean isRowEnabled(int index) {
      // Besides the rows the base enables, the row at poolCount - 1 stays enabled: the Heap
      // summary row when there are no heap pools, otherwise the last heap pool row.
      return (super.isRowEnabled(index)) || (index == this.poolCount - 1);
    }

    @Override
    public void populate() {
      HeapStatisticsFeed stats = MemoryPoolPanel.this.owner.getStatistics();
      for (Map.Entry entry : stats.getSubFeeds().entrySet()) {
        // Inserting at poolCount keeps heap pools ahead of the Non-heap row, and poolCount grows
        // only when addFeedRow returns true. With heap pools A and B and non-heap pool C, the list
        // ends as Heap, A, B, Non-heap, C.
        if (addFeedRow((DataFeed)entry.getValue(), (String)entry.getKey(), this.poolCount))
          this.poolCount += 1;
      }
      // Non-heap pools go after the Non-heap row, at the current end of the list.
      for (Map.Entry entry : stats.getNonHeapSubFeeds().entrySet())
        addFeedRow((DataFeed)entry.getValue(), (String)entry.getKey(), getItems().size());
    }
  }
}
