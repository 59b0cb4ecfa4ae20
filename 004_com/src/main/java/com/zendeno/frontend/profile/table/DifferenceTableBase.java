/*
 * Base for comparison tables that keep a DifferenceState in step with the view's parameters. Each
 * reloadData pushes the current parameter values into that state, and isDifferenceVisible asks it
 * about the displayed data.
 */
package com.zendeno.frontend.profile.table;

import com.zendeno.frontend.profile.CompareIcons;
import com.zendeno.frontend.profile.options.difference.DifferenceCalculation;
import com.zendeno.frontend.profile.views.ComparisonOptions;
import com.zendeno.frontend.profile.views.ParameterWriter;
import com.zendeno.frontend.profile.views.common.DifferenceState;

import java.util.Map;

public abstract class DifferenceTableBase extends ComparisonViewBase {
  private DifferenceState differenceState = new DifferenceState();

  public DifferenceTableBase(ParameterWriter parentView, CompareIcons owner) {
    super(parentView, owner);
  }

  @Override
  public void reloadData() {
    super.reloadData();

    Map<String, Object> values = getParameters().getValues();
    differenceState.update(values);
  }

  public DifferenceState getDifferenceState() {
    return differenceState;
  }

  @Override
  public int getDisplayFlags() {
    // Adds bits 1 and 2 to whatever flags the superclass reports.
    return super.getDisplayFlags() | 1 | 2;
  }

  @Override
  protected boolean isAverageTimes() {
    // Expects a ComparisonOptions under the "differenceCalculation" key; any other type fails the
    // cast, and a missing entry throws on the following call.
    ComparisonOptions comparisonOptions = (ComparisonOptions)getParameters().getValues()
      .get("differenceCalculation");
    return comparisonOptions.getDifferenceCalculation() == DifferenceCalculation.AVERAGE_TIMES;
  }

  @Override
  public boolean isDifferenceVisible() {
    return getDifferenceState().isVisible(getDisplayData());
  }
}
