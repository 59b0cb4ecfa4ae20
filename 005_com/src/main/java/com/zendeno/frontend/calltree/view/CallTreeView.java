/*
 * Call-tree variant of the hot-spot panel that initializes itself at construction, acts as its own
 * call tree context, and reloads from the frontend's current selection result.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.eventcalc.EventsView;

public class CallTreeView extends AbstractHotspotTreePanel {
   public CallTreeView(EventsView dataSource, HistogramMetric mode) {
      super(dataSource, mode);
      this.initialize();
   }

   @Override
   public CallTreeContext getCallTreeContext() {
      return this;
   }

   @Override
   public void refreshData(boolean persistent) {
      // The persistent flag becomes reload's first argument, and the selection result supplies the
      // event counts.
      this.reload(persistent, this.getFrontend().buildSelectionResult());
   }

   @Override
   protected String getSelectionTitle() {
      return JfrMessages.getString("jfr.call.tree.selected.events.title");
   }
}
