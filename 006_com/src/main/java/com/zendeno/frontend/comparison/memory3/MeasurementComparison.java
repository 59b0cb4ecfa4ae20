/*
 * Measurement page of a telemetry comparison that translates between measurement tree items and
 * the keys of their series. addItems offers a 'measurements' export option whose value lists every
 * series key comma-joined; applyProperties parses that option back into Series objects and checks
 * the tree nodes holding them. saveSettings stores the series of the checked nodes under
 * FEED_LINE_TYPES, with a null label.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.gui.tree.TreeCheckItem;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.stats.Series;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.cli.CliOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MeasurementComparison extends MeasurementStep {
  private static final String CLASS_NAME = MeasurementComparison.class.getName();

  public static final String FEED_LINE_TYPES = "feedLineTypes";

  public MeasurementComparison(AbstractComparisonStep step) {
    super(step, CLASS_NAME);
  }

  @Override
  public void saveSettings(ComparisonData data) {
    data.getEntries().put(FEED_LINE_TYPES, new ComparisonEntry(null, getSelectedSeries()));
  }

  @Override
  public void addItems(List items) {
    StringBuilder value = new StringBuilder();

    for (Object object : getMeasurementItems()) {
      SeriesData recorder = (SeriesData) object;
      // A comma goes before every key except the first, so keys a, b and c give "a,b,c".
      if (value.length() > 0) value.append(',');
      value.append(recorder.getSeries().getKey());
    }

    String description = "Measurements that are shown in the comparison graph. Concatenate multiple values with commas. The default value is '" +
                         getSnapshot().getDefaultSeries().getKey() + "'.";
    items.add(new CliOption("measurements", value.toString(), description));
  }

  @Override
  public boolean applyProperties(Properties properties) {
    // An absent option gives a list with only the snapshot's default series; any unknown key gives
    // null, and nothing is checked then.
    List selectedMeasurements = parseMeasurements(properties.getProperty("measurements", null));
    if (selectedMeasurements == null) return false;

    Iterator iterator = selectedMeasurements.iterator();
    while (iterator.hasNext()) {
      Series series = (Series) iterator.next();
      selectMeasurement(series);
    }
    return true;
  }

  private void selectMeasurement(Series series) {
    // Only the nodes returned by getSelectedMeasurements are searched for the series.
    Iterator iterator = getSelectedMeasurements().iterator();

    while (iterator.hasNext()) {
      TreeCheckItem treeNode = (TreeCheckItem) iterator.next();
      SeriesData recorder = (SeriesData) treeNode.getValue();
      // Series are compared by identity, not with equals.
      if (recorder.getSeries() == series) {
        // Stops at the first matching node; a series with no matching node is passed over without
        // any message.
        treeNode.setChecked(true, false);
        return;
      }
    }
  }

  private List parseMeasurements(String measurements) {
    List selectedMeasurements = new ArrayList();

    if (measurements == null) {
      selectedMeasurements.add(getSnapshot().getDefaultSeries());
    }
    else {
      // Keys are split on commas without trimming, so "a, b" looks up "a" and " b".
      for (String key : measurements.split(",")) {
        Series series = findMeasurement(key);
        if (series == null) {
          System.out.println("Could not find measurement with name \"" + key + "\"");
          // One unknown key rejects the whole list, even if the other keys matched.
          return null;
        }
        selectedMeasurements.add(series);
      }
    }
    return selectedMeasurements;
  }

  private Series findMeasurement(String name) {
    Iterator recorders = getMeasurementItems().iterator();

    while (recorders.hasNext()) {
      SeriesData recorder = (SeriesData) recorders.next();
      Series series = recorder.getSeries();
      if (series.getKey().equals(name)) return series;
    }
    return null;
  }

  private List getSelectedSeries() {
    // selectedValues gives the SeriesData held by the checked nodes, which are unwrapped to their
    // Series below.
    List selectedValues = TreeCheckItem.selectedValues(getSelectedMeasurements());
    List result = new ArrayList(selectedValues.size());

    Iterator iterator = selectedValues.iterator();
    while (iterator.hasNext()) {
      SeriesData recorder = (SeriesData) iterator.next();
      result.add(recorder.getSeries());
    }
    return result;
  }
}
