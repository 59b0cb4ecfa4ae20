/*
 * Lists the GC types that a GcStatisticsPanel can chart. Its model puts one summary row for the
 * combined statistics first, then one row per sub-feed of those statistics. Any selection change
 * is passed back through refresh to the owner's refreshSummary.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.datafeed.DataFeed;
import com.zendeno.core.telemetry.datafeed.GcStatisticsFeed;
import com.zendeno.frontend.sections.telemetry.FeedSelectorPanel;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.event.ActionListener;
import java.util.Map;

public class GcTypeListPanel extends FeedSelectorPanel implements ActionListener {
  private GcStatisticsPanel owner;

  public GcTypeListPanel(GcStatisticsPanel owner) {
    this.owner = owner;
  }

  @Override
  protected FeedSelectorPanel.FeedListModel createModel() {
    return new GcTypeListModel();
  }

  @Override
  protected void refresh() {
    this.owner.refreshSummary();
  }

  @Override
  protected String getTitle() {
    return TelemetryMessages.getString("gc.type.label");
  }

  private class GcTypeListModel extends FeedListModel {
    @Override
    protected void addSummaryRows() {
      GcStatisticsFeed stats = GcTypeListPanel.this.owner.getStatistics();
      // The event reports this one summary row as added at index 0, which assumes the item list
      // was empty beforehand.
      getItems().add(new FeedSelectorPanel.FeedItem(stats, TelemetryMessages.getString("sum.of.all.gc.types.label"), true));
      fireIntervalAdded(this, 0, 0);
    }

    @Override
    public void populate() {
      for (Map.Entry entry : GcTypeListPanel.this.owner.getStatistics().getSubFeeds().entrySet()) {
        // Each sub-feed is appended at the current list size, so GC types follow the summary row
        // in the order the map iterates them.
        addFeedRow((DataFeed)entry.getValue(), (String)entry.getKey(), getItems().size());
      }
    }
  }
}
