/*
 * Comparison graph for one telemetry type: each snapshot's series of that type is found by the
 * type's ordinal, with telemetry loaded before values are read. On init the graph's own series is
 * recreated and trimmed to the lines chosen in the options, so only those lines get a value per
 * snapshot.
 */
package com.zendeno.frontend.comparison.chart;

import com.zendeno.core.base.EventType;
import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.profile.DefaultProvider;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot2.SnapshotException;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;

import java.util.EnumSet;
import java.util.List;

public class TypedValueGraph extends ValueModeGraph
{
  private TelemetryType graphType;
  private MetricSeries valueSet;

  public TypedValueGraph( ComparisonData data, ComparisonFrame settings,
                          TelemetryType graphType )
  {
    super(data, settings);
    this.graphType = graphType;
    // A series exists from construction on; init replaces it with a fresh feed.
    valueSet = createValueSet(graphType);
  }

  @Override
  protected MetricSeries repaintOwner()
  {
    return valueSet;
  }

  @Override
  public void init()
  {
    super.init();

    valueSet = graphType.createFeed(DefaultProvider.getInstance());

    // Trimming runs on the new series, after the options are available.
    removeUnlistedFeedLines(valueSet);
  }

  @Override
  public void processSnapshot( int pos, Snapshot snapshot ) throws SnapshotException
  {
    // Telemetry must be loaded before the base class reads values from the store.
    snapshot.loadTelemetry();
    super.processSnapshot(pos, snapshot);
  }

  @Override
  public EnumSet<EventType> getApplicableTypes()
  {
    return EventType.TELEMETRY.toSet();
  }

  @Override
  protected MetricSeries findValueSet( Snapshot snapshot )
  {
    MetricSeries[] valueSets = snapshot.getStore().getSeriesArray();
    // Assumes the store's series array is indexed by TelemetryType ordinal.
    return valueSets[graphType.ordinal()];
  }

  private void removeUnlistedFeedLines( AbstractDataSet valueSet )
  {
    // Lines whose label is missing from the feedLineTypes option are removed; an option listing
    // one label leaves at most one line.
    List<?> feedLines = (List<?>)getOption("feedLineTypes", getData().getEntries());
    valueSet.getEntries().entrySet().removeIf(e ->
    {
      SessionSeries sessionSeries = e.getValue();
      return ! feedLines.contains(sessionSeries.getLabel());
    });
  }
}
