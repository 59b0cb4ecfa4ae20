/*
 * A hyperlink labelled "Show in probe call tree" that carries the id of the node it was created
 * for, read back through getNodeId.
 */
package com.zendeno.frontend.calltree.nodes;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;

public class ShowInProbeCallTreeAction extends StyledLabelHyperlink
{
  private int nodeId;

  public ShowInProbeCallTreeAction (int nodeId)
  {
    super("Show in probe call tree");
    this.nodeId = nodeId;
  }

  public int getNodeId()
  {
    return nodeId;
  }
}
