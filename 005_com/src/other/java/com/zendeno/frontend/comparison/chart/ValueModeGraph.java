/*
 * Comparison view that reduces each snapshot's time series to one number per line and appends it
 * to the graph's own series at the snapshot's index. Subclasses supply the graph series and find
 * the matching series in each snapshot; lines are matched by label key. The valueType option, read
 * in init, selects the last value, the maximum or the value at a named bookmark, and the result is
 * shown in a ComparisonChartView.
 */
package com.zendeno.frontend.comparison.chart;

import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.profile.AbstractTimeSeries;
import com.zendeno.core.profile.DefaultProvider;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.profile.SeriesState;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot2.SnapshotException;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.wizard.options.ValueMode;
import com.zendeno.frontend.d.display.BasePanel;

import java.util.List;

public abstract class ValueModeGraph extends AbstractComparisonView
{
  /**
   * Read in init, so init must run before processSnapshot.
   */
  private ValueMode valueMode;

  protected ValueModeGraph( ComparisonData data, ComparisonFrame settings )
  {
    super(data, settings);
  }

  protected abstract MetricSeries findValueSet( Snapshot snapshot );
  protected abstract MetricSeries repaintOwner();

  @Override
  public void init()
  {
    super.init();
    valueMode = (ValueMode)getOption("valueType", getData().getEntries());
  }

  @Override
  public void processSnapshot( int index, Snapshot snapshot ) throws SnapshotException
  {
    super.processSnapshot(index, snapshot);

    AbstractDataSet snapshotData = findValueSet(snapshot);
    // A snapshot without the series adds no values for this index.
    if (snapshotData == null)
      return;

    for (SessionSeries graphData : repaintOwner().getEntries().values())
    {
      String key = graphData.getLabel().getKey();
      SessionSeries snapshotEntry = (SessionSeries)snapshotData.getEntries().get(key);
      // A line missing from this snapshot gets no value at this index, unlike an empty one, which
      // gets 0.
      if (snapshotEntry == null)
        continue;

      SeriesState state = snapshotEntry.getState();

      // An empty state, or a mode without a case, records 0.
      long value = 0;
      if (state.size() > 0)
      {
        switch (valueMode)
        {
        case CURRENT:
          value = currentValue(state);
          break;
        case MAXIMUM:
          value = maximumValue(state);
          break;
        case BOOKMARK:
          value = bookmarkValue(state, snapshot);
          break;
        default:
        }
      }

      graphData.addValue(value, index);
    }
  }

  private long currentValue( SeriesState state )
  {
    // Last sample; the caller has checked that the state is not empty.
    return state.getValues().valueAt(state.size() - 1);
  }

  private long maximumValue( SeriesState state )
  {
    // Starts at 0, so only negative samples give 0; samples 3, 7, 5 give 7.
    long result = 0;
    int size = state.size();
    for (int i = 0; i < size; i++)
      result = Math.max(result, state.getValues().valueAt(i));
    return result;
  }

  private long bookmarkValue( SeriesState state, Snapshot snapshot )
  {
    // The bookmark entry holds a marker, and each snapshot's marker is matched to it by text.
    ComparisonEntry bookmarkEntry = (ComparisonEntry)getData().getEntries().get("bookmark");
    TimelineMarker srcBookmark = (TimelineMarker)bookmarkEntry.getEntryValue();
    TimelineMarker dstBookmark = findBookmark(srcBookmark, snapshot.getStore().getMarkers());
    if (dstBookmark == null)
    {
      // A missing bookmark is reported on standard error and counts as 0.
      System.err.println("Cannot find bookmark '" + srcBookmark.getText() + "' in snapshot '" +
          snapshot.getFile().getPath() + "'");
      return 0;
    }

    int t = dstBookmark.getPosition();
    // The search covers the sample times up to the last index; a negative result is negated.
    int idx = AbstractTimeSeries.binarySearch(state.getTimes(), t, state.size() - 1);
    if (idx < 0)
      idx = -idx;

    // Clamps so the index never passes the last sample.
    idx = Math.min(idx, state.size() - 1);

    return state.getValues().valueAt(idx);
  }

  private TimelineMarker findBookmark( TimelineMarker marker, List<TimelineMarker> markers )
  {
    for (TimelineMarker m : markers)
      if (m.getText().equals(marker.getText()))
        return m;

    return null;
  }

  @Override
  protected BasePanel<ComparisonFrame> createContentView()
  {
    return new ComparisonChartView(this, repaintOwner());
  }

  @Override
  public int getFlags()
  {
    // Adds bit 0x10 to the base flags; analyzeSnapshot passes the flags into TraceOptions.
    return super.getFlags() | 0x10;
  }

  @Override
  public boolean isComparable()
  {
    return false;
  }

  protected MetricSeries createValueSet( TelemetryType typeId )
  {
    MetricSeries result = typeId.createFeed(DefaultProvider.getInstance());
    // Feeds made here start with a minimum of 0; the feed that TypedValueGraph.init creates does
    // not pass through this.
    result.setMinValue(0);
    return result;
  }
}
