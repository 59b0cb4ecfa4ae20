/*
 * Root of the event tree. It is created unchecked with empty text, and category and event nodes
 * hang below it.
 */
package com.zendeno.frontend.jfr.eventtree;

import com.welneria.framework.gui.tree.CheckTreeModel;

public class RootNode extends EventNode {
  public RootNode(CheckTreeModel model) {
    super(model, false);
  }
  
  @Override
  protected String computeText() {
    return "";
  }
}
