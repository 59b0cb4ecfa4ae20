/*
 * DelegatingTreePanel with the PanelPadding spacing. It uses tighter filter and tree gaps, a small
 * left indent instead of the default card border, and no default scroll styling.
 */
package com.zendeno.frontend.objecttree;

import com.welneria.framework.gui.ContentScrollPane;
import com.welneria.framework.gui.MessagePanel;

import javax.swing.JPanel;

public abstract class PaddedDelegatingTreePanel extends DelegatingTreePanel
{
  public PaddedDelegatingTreePanel(TreeViewDelegate delegate) {
    super(delegate);
  }

  /**
   * Left empty, so the tree scroll pane skips applyDefaults and is not made transparent.
   */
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
