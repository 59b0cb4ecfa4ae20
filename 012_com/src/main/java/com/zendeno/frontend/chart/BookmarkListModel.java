/*
 * List model that reports changes only through refresh, which marks the whole list changed; add
 * and remove events are swallowed, so callers must refresh.
 */
package com.zendeno.frontend.chart;

import javax.swing.DefaultListModel;

public class BookmarkListModel extends DefaultListModel {

  public void refresh() {
    fireContentsChanged(this, 0, getSize());
  }

  protected void fireIntervalRemoved(Object source, int index0, int index1) {
    // cancel event propagation
  }

  protected void fireIntervalAdded(Object source, int index0, int index1) {
    // cancel event propagation
  }
}
