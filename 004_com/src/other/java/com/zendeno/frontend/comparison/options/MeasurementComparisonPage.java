/*
 * Measurement-selection sub-page for telemetry comparisons, backed by the base class's check list
 * of measurement items. Selections flow outward through addParameters as a list of Measurement
 * objects. They flow inward from console properties through applyParameters, which parses a
 * comma-separated key list, clears every check box and then ticks the matching ones. The console
 * help lists all available keys and names the parent page's default measurement.
 */
package com.zendeno.frontend.comparison.options;

import com.welneria.framework.gui.checklist.CheckListItem;
import com.zendeno.cli.CliOption;
import com.zendeno.core.data.MeasurementItem;
import com.zendeno.core.data.telemetry.Measurement;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.parameters.ParameterWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MeasurementComparisonPage
    extends MeasurementPageBase {

  private static final String CLASS_NAME = MeasurementComparisonPage.class.getName();

  public static final String MEASUREMENTS_KEY = "feedLineTypes";

  public MeasurementComparisonPage(ComparisonPageBase wizard) {
    super(wizard, CLASS_NAME);
  }

  @Override
  public void addParameters(ParameterWriter writer) {
    // The parameter is written with a null label; its value is the measurements behind the ticked
    // items.
    writer.addParameter(MEASUREMENTS_KEY, null, getSelectedMeasurements());
  }

  @Override
  public void addConsoleOptions(List<CliOption> result) {
    StringBuilder sb = new StringBuilder();
    // Joins every available key with commas and no spaces, so keys a and b give "a,b", the same
    // form parseMeasurements accepts.
    for (MeasurementItem next : getMeasurementItems()) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(next.getMeasurement().getKey());
    }
    result.add(new CliOption("measurements", sb.toString(), FrontendMessages.getMessage("compare.measurements.help.console", getParentPage().getDefaultMeasurement().getKey())));
  }

  @Override
  public boolean applyParameters(Properties props) {
    // Parsing happens before any check box is cleared, so a bad name leaves the current selection
    // untouched.
    List<Measurement> measurements = parseMeasurements(props.getProperty("measurements", null));
    if (measurements == null) {
      return false;
    }

    for (CheckListItem next : getCheckListItems()) {
      next.setSelected(false, false);
    }

    for (Measurement m : measurements) {
      selectMeasurement(m);
    }

    return true;
  }

  private void selectMeasurement(Measurement m) {
    for (CheckListItem next : getCheckListItems()) {
      MeasurementItem item = (MeasurementItem) next.getValue();
      // Matching is by identity; names parsed by findMeasurement come from these same items. Only
      // the first matching item is ticked, and a measurement with no matching item is skipped
      // silently.
      if (item.getMeasurement() == m) {
        next.setSelected(true, false);
        return;
      }
    }
  }

  private List<Measurement> parseMeasurements(String arg) {
    List<Measurement> result = new ArrayList<Measurement>();

    if (arg == null) {
      // choose default
      result.add(getParentPage().getDefaultMeasurement());
    } else {
      // Names are not trimmed, so "a, b" looks up " b" and fails; trailing commas add no empty
      // names because split drops trailing empty strings.
      String[] parts = arg.split(",");
      for (String str : parts) {
        Measurement m = findMeasurement(str);
        if (m == null) {
          System.out.println("Could not find measurement with name \"" + str + "\"");
          return null;
        }
        result.add(m);
      }
    }
    return result;
  }

  private Measurement findMeasurement(String name) {
    for (MeasurementItem next : getMeasurementItems()) {
      Measurement m = next.getMeasurement();
      if (m.getKey().equals(name)) {
        return m;
      }
    }
    return null;
  }

  private List<Measurement> getSelectedMeasurements() {
    List<MeasurementItem> items = CheckListItem.getSelectedValues(getCheckListItems());
    List<Measurement> result = new ArrayList<Measurement>(items.size());
    for (MeasurementItem next : items) {
      result.add(next.getMeasurement());
    }
    return result;
  }

}
