/*
 * Supplies the description area below the legend table: it always shows and never shows a title,
 * and it puts a fixed hint in place of a missing description.
 */
package com.zendeno.frontend.treelegend;

import com.welneria.framework.gui.grid.ExtPropertyTable;
import com.welneria.framework.gui.grid.PropertyDescriptionPanel;

public class LegendDescriptionPanel extends PropertyDescriptionPanel {
  public LegendDescriptionPanel(ExtPropertyTable table) {
    super(table);
  }

  protected void resetDescription() {
    updateDescription(null, null);
  }

  @Override
  protected void updateDescription(String title, String description) {
    // Null and empty descriptions both fall back to the hint, so resetDescription, which passes
    // null, shows the hint too.
    if (description == null || description.isEmpty()) {
      description = "Select a legend entry to see extended help. Selecting nodes in the tree will highlight all " +
                    "corresponding legend entries.";
    }
    // The incoming title is dropped, so only the description reaches the superclass.
    super.updateDescription(null, description);
  }

  @Override
  protected boolean isDescriptionShown() {
    return true;
  }
}
