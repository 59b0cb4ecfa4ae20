/*
 * Builds a comparison chart that holds one number per snapshot for each series of an owner
 * statistic. refresh reads the value type from the comparison entries: the current value, the
 * maximum, or the value at a bookmark. update is called with each snapshot's index and asks the
 * subclass's selectTelemetry for that snapshot's statistic. For every series of the owner, the
 * statistic that repaintOwner returns, it appends one point at that index. refresh must run before
 * update, because update switches on the value type that refresh stores.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.core.graph.AbstractOverheadPage;
import com.zendeno.core.telemetry.StatisticSource;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.memory3.TelemetryValueType;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import java.util.Iterator;
import java.util.List;

public abstract class TelemetryComparison extends ComparisonPanel {

  /**
   * Holds the value set by refresh; update switches on it for every series.
   */
  private TelemetryValueType valueType;

  protected TelemetryComparison(ComparisonData data, SnapshotComparisonFrame frontend) {
    super(data, frontend);
  }

  protected abstract AbstractStatistic selectTelemetry(SnapshotLoader snapshot);
  protected abstract AbstractStatistic repaintOwner();

  @Override
  public void refresh() {
    super.refresh();
    valueType = (TelemetryValueType) lookupValue("telemetryValueType", getData().getEntries());
  }

  @Override
  public void update(int index, SnapshotLoader snapshot) throws SnapshotException {
    super.update(index, snapshot);

    // A null result means this snapshot has nothing to compare, so no series gets a point at this
    // index.
    AbstractOverheadPage data = selectTelemetry(snapshot);
    if (data == null) {
      return;
    }

    // The loop walks the owner's series, not the snapshot's. A series missing from the snapshot
    // gets no point here, and snapshot series absent from the owner are ignored.
    AbstractOverheadPage ownerData = repaintOwner();
    Iterator iterator = ownerData.seriesIterator();
    while (iterator.hasNext()) {
      SeriesData entry = (SeriesData) iterator.next();
      SeriesData other = data.getSeriesData(entry.getSeries());
      if (other == null) {
        continue;
      }

      com.zendeno.core.model2.SeriesData series = other.getData();
      // An empty series, or a value type matching no case, stores 0.
      int value = 0;
      if (series.getSize() > 0) {
        switch (valueType) {
          case CURRENT:
            value = currentValue(series);
            break;
          case MAXIMUM:
            value = maximumValue(series);
            break;
          case BOOKMARK:
            value = bookmarkValue(series, snapshot);
            break;
          default:
            break;
        }
      }
      // Adds a single point whose x is the snapshot index.
      entry.addValues(new int[] {value}, new int[] {index});
    }
  }

  private int currentValue(com.zendeno.core.model2.SeriesData series) {
    // The last stored sample is taken as the current value.
    return series.getValues()[series.getSize() - 1];
  }

  private int maximumValue(com.zendeno.core.model2.SeriesData series) {
    // Starting at 0 means a series of only negative values yields 0.
    int max = 0;
    int count = series.getSize();
    for (int i = 0; i < count; i++) {
      max = Math.max(max, series.getValues()[i]);
    }
    return max;
  }

  private int bookmarkValue(com.zendeno.core.model2.SeriesData series, SnapshotLoader snapshot) {
    Bookmark bookmark =
            (Bookmark) ((ComparisonEntry) getData().getEntries().get("bookmark")).getValue();
    Bookmark snapshotBookmark = findBookmark(bookmark, snapshot.getDataStore().getEntries());
    if (snapshotBookmark == null) {
      // A bookmark whose label isn't found in this snapshot is reported on standard error and
      // counts as 0.
      System.err.println("Cannot find bookmark '" + bookmark.getLabel() + "' in snapshot '" +
              snapshot.getFile().getPath() + "'");
      return 0;
    } else {
      int index = SeriesData.binarySearch(series.getTimes(), snapshotBookmark.getTimestamp(),
              series.getSize() - 1);
      // A negative search result is made positive and then clamped to the last sample. For
      // example, -7 with 5 samples becomes 7 and then 4.
      if (index < 0) {
        index = -index;
      }
      index = Math.min(index, series.getSize() - 1);
      return series.getValues()[index];
    }
  }

  /**
   * Bookmarks are matched by label only, and the first match in list order wins.
   */
  private Bookmark findBookmark(Bookmark bookmark, List bookmarks) {
    Iterator iterator = bookmarks.iterator();
    while (iterator.hasNext()) {
      Bookmark other = (Bookmark) iterator.next();
      String label = bookmark.getLabel();
      if (other.getLabel().equals(label)) {
        return other;
      }
    }
    return null;
  }

  @Override
  protected ExportView createView() {
    return new TelemetryComparisonView(this, repaintOwner());
  }

  @Override
  public int count() {
    return super.count() | 0x10;
  }

  /**
   * Creates an empty statistic of the given type from the shared StatisticSource and sets its
   * format to 0.
   */
  protected AbstractStatistic createData(StatisticType type) {
    AbstractStatistic data = type.create(StatisticSource.getInstance());
    data.setFormat(0);
    return data;
  }

}
