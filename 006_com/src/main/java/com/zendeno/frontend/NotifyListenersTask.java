/*
 * Runnable that wraps a component and bookmark in one ModelEvent and passes it, in iteration
 * order, to each ZoomListener in the owner frame's listener list.
 */
package com.zendeno.frontend;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.export.ModelEvent;
import com.zendeno.frontend.export.ZoomListener;

import java.util.Iterator;

import javax.swing.JComponent;

class NotifyListenersTask implements Runnable {
  final JComponent component;
  final Bookmark bookmark;
  final FrontendFrame owner;

  NotifyListenersTask(FrontendFrame frontendFrame, JComponent component, Bookmark bookmark) {
    owner = frontendFrame;
    this.component = component;
    this.bookmark = bookmark;
  }

  @Override
  public void run() {
    // One event instance is built and handed to every listener.
    ModelEvent modelEvent = new ModelEvent(component, bookmark);
    for (Iterator iterator = owner.listeners.iterator(); iterator.hasNext();) {
      ZoomListener zoomListener = (ZoomListener)iterator.next();
      zoomListener.onViewEvent(modelEvent);
    }
  }
}
