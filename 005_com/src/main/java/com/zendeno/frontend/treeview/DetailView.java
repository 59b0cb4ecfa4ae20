package com.zendeno.frontend.treeview;

import javax.swing.JComponent;

/**
 * Provides a detail view for a tree node.
 */
public interface DetailView {

  /**
   * Refresh any data in the detail view.
   */
  void refresh();

  /**
   * Component shown in the selection card.
   */
  JComponent getView();
}
