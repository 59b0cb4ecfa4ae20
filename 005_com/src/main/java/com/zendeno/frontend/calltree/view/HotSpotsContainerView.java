/*
 * Container for the hot-spot child view: it creates one HotSpotTreePanel for a given metric and
 * returns the superclass's current view, cast to that type, as its view, its child view and the
 * source of its selection filter. Its view type key is always HOT_SPOTS.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.views.calltree.container.ChildView;
import com.zendeno.frontend.calltree.view.filter.AbstractStackFilter;
import com.zendeno.frontend.eventcalc.EventsView;

public class HotSpotsContainerView extends HotspotBasePanel {
   /**
    * Public name for this container; the constructor sets the same text as the component name.
    */
   public static final String CONTAINER_NAME = "hotSpotsContainerView";

   public HotSpotsContainerView(EventsView dataSource) {
      super(dataSource);
      this.setName("hotSpotsContainerView");
   }

   protected HotSpotTreePanel createHotSpotTreePanel(HistogramMetric mode) {
      return new HotSpotTreePanel(this, mode);
   }

   protected HotSpotTreePanel getHotSpotsView() {
      // The cast throws ClassCastException if the superclass holds a view of another type.
      return (HotSpotTreePanel)super.getView();
   }

   @Override
   protected AbstractStackFilter getSelectionFilter() {
      // The selection filter is the stack filter of the current hot-spots view.
      return this.getHotSpotsView().getStackFilter();
   }

   protected HotspotTypePanel.HotspotType getViewType() {
      return HotspotTypePanel.HotspotType.HOT_SPOTS;
   }

   @Override
   protected SelectionHost getView() {
      return this.getHotSpotsView();
   }

   @Override
   protected SelectionHost createView(HistogramMetric mode) {
      return this.createHotSpotTreePanel(mode);
   }

   @Override
   protected ChildView getChildView() {
      return this.getHotSpotsView();
   }

   @Override
   protected Enum getViewTypeKey() {
      // The key is the fixed HOT_SPOTS type returned by getViewType.
      return this.getViewType();
   }
}
