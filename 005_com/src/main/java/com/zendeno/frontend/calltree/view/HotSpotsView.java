/*
 * Hot-spot variant of BaseProfileView that initializes itself at construction, acts as its own
 * call tree context, reports itself as a hot-spot view, and reloads from the data source's
 * selection result.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.eventcalc.EventsView;

public class HotSpotsView extends BaseProfileView {
   public HotSpotsView(EventsView dataSource, HistogramMetric mode) {
      super(dataSource, mode);
      this.initialize();
   }

   @Override
   public CallTreeContext getCallTreeContext() {
      return this;
   }

   @Override
   public void refreshData(boolean persistent) {
      // The persistent flag becomes the populate argument, so reload still clears the cache on
      // every refresh.
      this.reload(persistent, this.getDataSource().buildSelectionResult());
   }

   @Override
   protected boolean isHotSpots() {
      return true;
   }

   @Override
   protected String getSelectionTitle() {
      return JfrMessages.getString("jfr.hot.spots.selected.events.title");
   }
}
