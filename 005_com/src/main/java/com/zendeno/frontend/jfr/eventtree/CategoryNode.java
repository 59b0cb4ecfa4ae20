/*
 * Tree node for one level of an event's category path; its text is the label it was built with,
 * and it reports itself as group-first to the sortable tree base.
 */
package com.zendeno.frontend.jfr.eventtree;

import com.welneria.framework.gui.tree.CheckTreeModel;

public class CategoryNode extends EventNode {
  private final String label;
  
  public CategoryNode(String label, CheckTreeModel model, boolean isChecked) {
    super(model, isChecked);
    this.label = label;
  }
  
  @Override
  protected String computeText() {
    return this.label;
  }
  
  @Override
  protected boolean isGroupFirst() {
    return true;
  }
}
