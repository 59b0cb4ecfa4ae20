/*
 * Adapts an InspectionCategory to a Node2 tree node. Text and icon come from the category, and
 * children are the collection passed to the constructor. Expand, collapse and refresh do nothing,
 * and isExpanded and isRefreshable always return false.
 */
package com.zendeno.frontend.inspection.type;

import com.welneria.framework.gui.nodes.Node2;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class InspectionNode implements Node2 {

  private InspectionCategory category;
  private Collection<? extends Node2> children;
  private JPanel panel;

  public InspectionNode(InspectionCategory category, Collection<? extends Node2> children) {
    this.category = category;
    this.children = children;
  }

  @Override
  public Collection<? extends Node2> getChildren() {
    return children;
  }

  @Override
  public String getText() {
    return category.toString();
  }

  @Override
  public Icon getIcon(boolean selected) {
    return category.getIcon();
  }

  @Override
  public JComponent getComponent() {
    if (panel == null) {
      // Created lazily on the first call and reused afterwards, so every call returns the same
      // empty panel.
      panel = new JPanel();
    }
    return panel;
  }

  @Override
  public void expand() {
    // ignored
  }

  @Override
  public void collapse() {
    // ignored
  }

  @Override
  public boolean isExpanded() {
    return false;
  }

  @Override
  public void refresh() {
    // ignored
  }

  @Override
  public boolean isRefreshable() {
    return false;
  }
}
