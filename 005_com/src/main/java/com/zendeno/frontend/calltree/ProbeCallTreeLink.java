/*
 * Hyperlink whose label text comes from the message bundle and which carries the call tree node
 * index it was created for, read back through getNodeIndex.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.FrontendMessages;

public class ProbeCallTreeLink extends StyledLabelHyperlink {
   private int nodeIndex;

   public ProbeCallTreeLink(int nodeIndex) {
      super(FrontendMessages.getMessage("show.in.probe.call.tree.link.label"));
      this.nodeIndex = nodeIndex;
   }

   public int getNodeIndex() {
      return this.nodeIndex;
   }
}
