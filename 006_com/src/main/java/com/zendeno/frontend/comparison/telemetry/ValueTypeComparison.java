/*
 * Telemetry comparison for one StatisticType. Each snapshot's telemetry is loaded, and the feed at
 * the type's ordinal becomes the statistic to compare. The owner statistic is first made through
 * createData. Each refresh replaces it with a new one and keeps only the series whose type is
 * listed under "feedLineTypes".
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.core.graph.AbstractOverheadPage;
import com.zendeno.core.telemetry.StatisticSource;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ValueTypeComparison extends TelemetryComparison {

  private static final String typeName = "zendeno.comparisons.telemetry";

  private StatisticType valueType2;
  private AbstractStatistic telemetryData;

  public ValueTypeComparison(ComparisonData data, SnapshotComparisonFrame frontend,
                             StatisticType valueType) {
    super(data, frontend);
    this.valueType2 = valueType;
    this.telemetryData = createData(valueType);
  }

  @Override
  public String getPanelTitle() {
    return typeName;
  }

  @Override
  protected AbstractStatistic repaintOwner() {
    return telemetryData;
  }

  @Override
  public void refresh() {
    super.refresh();
    // A fresh owner on each refresh drops the points that earlier update calls appended.
    telemetryData =
            valueType2.create(StatisticSource.getInstance());
    filterLines(telemetryData);
  }

  @Override
  public void update(int index, SnapshotLoader snapshot) throws SnapshotException {
    // Telemetry is loaded before super.update, because selectTelemetry reads the feeds from the
    // snapshot's data store.
    snapshot.loadTelemetry();
    super.update(index, snapshot);
  }

  @Override
  protected AbstractStatistic selectTelemetry(SnapshotLoader snapshot) {
    // The feed is picked by the type's ordinal, so the feeds array must follow StatisticType
    // order.
    return snapshot.getDataStore().getFeeds()[valueType2.ordinal()];
  }

  private void filterLines(AbstractOverheadPage data) {
    List lineTypes = (List) lookupValue("feedLineTypes", getData().getEntries());
    Iterator iterator = data.getSeriesMap().entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry mapEntry = (Map.Entry) iterator.next();
      SeriesData entry = (SeriesData) mapEntry.getValue();
      // Series whose type isn't listed are removed through the iterator, so update never adds
      // points to them.
      if (!lineTypes.contains(entry.getSeries())) {
        iterator.remove();
      }
    }
  }

}
