/*
 * The same padded look as PaddedDelegatingTreePanel, for panels that implement the hooks directly:
 * PanelPadding gaps and indent, and no scroll defaults.
 */
package com.zendeno.frontend.objecttree;

import com.welneria.framework.gui.ContentScrollPane;
import com.welneria.framework.gui.MessagePanel;

import javax.swing.JPanel;

public abstract class PaddedTreePanel extends AbstractTreePanel
{
  @Override
  protected void configureScroll(ContentScrollPane scroll) {
  }

  @Override
  protected String getFilterGap() {
    return PanelPadding.getFilterInsets();
  }

  @Override
  protected String getTreeGap() {
    return PanelPadding.getTreeInsets();
  }

  @Override
  protected void configurePanel(JPanel panel) {
    PanelPadding.applyLeftIndent(panel);
  }

  @Override
  protected MessagePanel createNoSelectionPanel() {
    MessagePanel noSelectionPanel = super.createNoSelectionPanel();
    // A null background makes the message panel take its parent's background.
    noSelectionPanel.setBackground(null);
    return noSelectionPanel;
  }
}
