/*
 * Same bordered styling as BorderedTreePanel, applied to a TreePanel that forwards its content and
 * detail hooks to the given TreePage host. The scroll pane keeps its default styling, and the
 * search and tree gaps come from PanelInsets.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.MessagePanel;
import com.welneria.framework.gui.ScrollPane;

import javax.swing.JPanel;

public abstract class BorderedTreeView extends TreePanel {

  public BorderedTreeView(TreePage host) {
    super(host);
  }

  @Override
  protected void attachToolbar(ScrollPane toolbar) {
    // the scroll pane keeps its default styling
  }

  @Override
  protected String getSearchInsets() {
    return PanelInsets.getTopInsets();
  }

  @Override
  protected String getTreeInsets() {
    return PanelInsets.getBottomInsets();
  }

  @Override
  protected void styleCardPanel(JPanel panel) {
    PanelInsets.applyEmptyBorder(panel);
  }

  @Override
  protected MessagePanel createTitleComponent() {
    MessagePanel title = super.createTitleComponent();
    title.setBackground(null);
    return title;
  }
}
