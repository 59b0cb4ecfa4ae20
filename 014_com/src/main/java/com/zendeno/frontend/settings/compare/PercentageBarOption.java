/*
 * Supplies the percentage-bar option for comparison call trees, passing a supplier of
 * CallTreeBaseSettings and the flag true to AggregationOptionsPanel and overriding only the help
 * text.
 */
package com.zendeno.frontend.settings.compare;

import com.zendeno.frontend.viewsettings.AggregationOptionsPanel;
import com.zendeno.view.config.difference.CallTreeBaseSettings;

import java.util.function.Supplier;

public class PercentageBarOption extends AggregationOptionsPanel<CallTreeBaseSettings> {

  public PercentageBarOption(Supplier<CallTreeBaseSettings> settingsSupplier){
    super(settingsSupplier, true);
  }

  /**
   * The tip ties bar length to the difference summed over descendants and ties the colour to its
   * sign.
   */
  @Override
  protected String getAggregationTip() {
    return "If selected, a percentage bar will be displayed in the tree. Its length is proportional to " +
      "the difference including all descendant nodes. Depending on the sort and display type setting, these " +
      "differences are either absolute differences or percentages. Positive differences are painted in red, while " +
      "negative differences are painted in green.";
  }
}
