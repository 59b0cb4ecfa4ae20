/*
 * Variant of TreeSelectionPanel that leaves the tree's scroll pane at its default styling and
 * takes its search and tree gaps from PanelInsets. It also gives the card panel a three-pixel left
 * empty border and clears the title's background.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.MessagePanel;
import com.welneria.framework.gui.ScrollPane;

import javax.swing.JPanel;

public abstract class BorderedTreePanel extends TreeSelectionPanel {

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
    // A null background in Swing makes the title inherit its parent's background instead of
    // drawing its own.
    title.setBackground(null);
    return title;
  }
}
