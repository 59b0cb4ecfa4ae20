/*
 * Adapts the control-objects view for the tree host. It holds the view and a detailed flag, and
 * each getNodeInfo call returns a new DetailRowSource that reads them live.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.frontend.tree2.NodeInfo;
import com.zendeno.frontend.tree2.ViewModel;

public class DetailDialogSource extends ViewModel
{
  boolean detailed;
  final ControlObjectsView owner;

  protected DetailDialogSource(ControlObjectsView owner, boolean detailed)
  {
    this.owner = owner;
    this.detailed = detailed;
  }

  @Override
  public NodeInfo getNodeInfo() {
    return new DetailRowSource(this);
  }
}
