/*
 * Measurement step of the telemetry comparison. Each refresh queues a measurement request for the
 * groups visible under the chosen telemetry group. addParameters stores the zero-based indices of
 * the measurements to compare. They come from the measurements option once options have been
 * parsed, and otherwise from the checked items in the selectable list.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.checkboxtree.SelectableItem;
import com.welneria.framework.wizard.NamedStep;
import com.zendeno.cli.CliOption;
import com.zendeno.core.metrics.MeasurementRequest;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.ParameterValue;
import com.zendeno.frontend.comparison3.MeasurementSelectionPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Selects which measurements of a telemetry group should participate in a comparison.
 */
public class TelemetryMeasurementSelector extends MeasurementSelectionPage
{
  private static final String CLASS_NAME = TelemetryMeasurementSelector.class.getName();

  public static final String FEED_LINE_KEY = "feedLineIndices";

  /**
   * Zero-based indices from the measurements option. It is null until parseOptions runs; after
   * that it is always non-null and takes precedence, even when it is empty because the option was
   * absent.
   */
  private List<Integer> selectedIndices;

  public TelemetryMeasurementSelector(TelemetryComparison owner)
  {
    super(owner, CLASS_NAME);
  }

  @Override
  public void refresh()
  {
    addComparisonTask();
    super.refresh();
  }

  private void addComparisonTask()
  {
    // Asks the owner for the groups visible under the current selection, so a refresh after the
    // group changes requests the matching measurements.
    addTask(new MeasurementRequest(((TelemetryComparison) getOwner()).getSelectedTelemetryGroups(), false, null));
  }

  @Override
  public void addParameters(ComparisonInfo comparison)
  {
    comparison.getParameters().put(FEED_LINE_KEY, new ParameterValue(null, selectedIndices != null ? selectedIndices : getSelectedIndices()));
  }

  @Override
  public void addCliOptions(List<CliOption> options)
  {
    options.add(new CliOption("measurements",
      "The one-based indices of the measurements in the telemetry group that are shown in the comparison graph. Concatenate "
      + "multiple values with commas, like \"1,2\". The default value is to show all measurements."));
  }

  @Override
  public boolean parseOptions(Properties settings)
  {
    String indicesString = settings.getProperty("measurements", null);
    selectedIndices = new ArrayList<Integer>();
    if (indicesString != null)
    {
      // Each comma-separated part is one-based, so "1,3" gives [0, 2]. The first part that isn't
      // numeric, including one with surrounding spaces, stops parsing with an error.
      for (String indexString : indicesString.split(","))
      {
        try
        {
          selectedIndices.add(Integer.parseInt(indexString) - 1);
        }
        catch (NumberFormatException ex)
        {
          System.err.println("The measurement index \"" + indexString + "\" is not numeric.");
          return false;
        }
      }
    }
    return true;
  }

  /**
   * An item's position in the selectable list is its index, so checked items at positions 0 and 2
   * give [0, 2].
   */
  private List<Integer> getSelectedIndices()
  {
    List<SelectableItem> list = getSelectableMeasurements();
    List<Integer> result = new ArrayList<Integer>();
    int n = list.size();
    for (int i = 0; i < n; i++)
    {
      SelectableItem item = list.get(i);
      if (item.isChecked())
      {
        result.add(i);
      }
    }
    return result;
  }

  /**
   * Requests the measurements again if none have been loaded yet, then validates the step.
   * @param wizardStep the wizard step.
   * @return true for a successful validation.
   */
  @Override
  protected boolean validateStep(NamedStep wizardStep)
  {
    SwingLafUtils.runOnEdt(() ->
    {
      if (getSelectableMeasurements().isEmpty())
      {
        addComparisonTask();
      }
    });
    return super.validateStep(wizardStep);
  }
}
