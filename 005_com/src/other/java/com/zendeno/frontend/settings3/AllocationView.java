/*
 * Signature options panel for a DiffViewSettings model that passes true as the superclass's second
 * constructor argument and supplies help text about the allocation tree's percentage bar.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.DiffViewSettings;
import com.zendeno.frontend.FrontendMessages;

import java.util.function.Supplier;

public class AllocationView extends SignatureOptionsPanel<DiffViewSettings> {
  public AllocationView(Supplier<DiffViewSettings> supplier) {
    super(supplier, true);
  }

  @Override
  protected String getDescription() {
    return FrontendMessages.getHtml("allocation.call.tree.percentage.bar",
        "If selected, a percentage bar will be displayed in the tree. If allocations are cumulated, its length is " +
        "proportional to the number of allocations including all descendant nodes and the light-red part indicates the " +
        "percentage of self-allocations in the current node.");
  }
}
