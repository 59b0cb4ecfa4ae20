/*
 * Watches where the tree table sits in the component hierarchy; when it gets a JViewport as its
 * new parent, the hidden table's header is installed as that scroll pane's column header.
 */
package com.welneria.framework.gui.treetable;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JViewport;

class HierarchyWatcher implements HierarchyListener {

  final AbstractTreeTable treeTable;

  HierarchyWatcher(AbstractTreeTable treeTable) {
      this.treeTable = treeTable;
  }

  public void hierarchyChanged(HierarchyEvent e) {
      if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
          // attachHeader expects the viewport's parent to be a JScrollPane.
          if (e.getChangedParent() instanceof JViewport) {
              treeTable.attachHeader((JViewport) e.getChangedParent());
          }
      }
  }

}
