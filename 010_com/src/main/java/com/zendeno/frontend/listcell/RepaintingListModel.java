package com.zendeno.frontend.listcell;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.core.model.SelectableItem;

import javax.swing.DefaultListModel;

public class RepaintingListModel<R extends SelectableItem> extends DefaultListModel<R> {
  /**
   * Adding or removing elements fires no events; this sends a single
   * change event for the whole list on the EDT instead.
   */
  public void fireChangedLater() {
    // A single event covers the whole list. It runs on the EDT because Swing listeners expect to
    // be called there.
    GuiUtils.runOnEdt(new Runnable() {
      @Override
      public void run() {
        fireContentsChanged(this, 0, getSize());
      }
    });
  }
  
  @Override
  protected void fireIntervalRemoved(Object source, int index0, int index1) {
  };
  
  @Override
  protected void fireIntervalAdded(Object source, int index0, int index1) {
  };
}
