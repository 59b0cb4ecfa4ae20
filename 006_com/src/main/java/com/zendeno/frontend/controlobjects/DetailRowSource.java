/*
 * Node info read live from the control-objects view. The text is the probe name and the data is
 * the selected counter, or null when nothing is selected. The tooltip is the lowercased singular
 * name, and the detailed flag gives the expansion state.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.tree2.NodeInfo;

class DetailRowSource
  implements NodeInfo
{
  final DetailDialogSource owner;

  DetailRowSource(DetailDialogSource owner)
  {
    this.owner = owner;
  }

  @Override
  public String getText() {
    return this.owner.owner.getProbeInfo().getName();
  }

  @Override
  public SampleCounter getData() {
    return this.owner.owner.getSelectedObject();
  }

  @Override
  public boolean isExpanded() {
    return this.owner.detailed;
  }

  @Override
  public String getTooltip() {
    return this.owner.owner.getProbeInfo().getSingularName().toLowerCase();
  }
}
