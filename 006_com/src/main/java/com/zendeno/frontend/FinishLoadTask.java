/*
 * Runnable queued by SnapshotView.scheduleUpdate. It clears the view's active flag, then calls
 * onRecordingChange on every section view in section-list order.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.views.BaseView;

import java.util.Iterator;

class FinishLoadTask implements Runnable {
  final SnapshotView panel;

  FinishLoadTask(SnapshotView panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    this.panel.setActive(false);
    Iterator iterator = this.panel.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onRecordingChange();
    }

  }
}
