/*
 * Tab for the probe timeline view. Refreshing reloads the view's timelines, and the action name is
 * "show" plus the probe's display name. The filters offered are every FilterState constant.
 */
package com.zendeno.frontend.probetimeline;

import com.welneria.framework.gui.NamedPanel;
import com.zendeno.frontend.display.base.FilterOption;
import com.zendeno.frontend.display.base.ViewTab;
import com.zendeno.frontend.views.probes.ProbeSelection;

public class ProbeTimeLineTab extends ViewTab {
   private NamedPanel panel;

   public ProbeTimeLineTab(ProbeTimeLineView controller) {
      super(controller);
   }

   @Override
   protected void refresh() {
      this.getView().reloadTimeLines();
   }

   @Override
   public String getActionName() {
      return "show" + this.getSelectedName();
   }

   protected ProbeSelection getProbeSelection() {
      return this.getView().getOwner().getSelection();
   }

   private ProbeTimeLineView getView() {
      return (ProbeTimeLineView)this.getViewOwner();
   }

   @Override
   protected NamedPanel createPanel() {
      // The panel is built once and then reused, so its name keeps the probe name from the first
      // call even if the selection later changes.
      if (this.panel == null) {
         this.panel = new NamedPanel("probe_timeLine_" + this.getProbeSelection().getName());
      }

      return this.panel;
   }

   @Override
   public String getSelectedName() {
      return this.getProbeSelection().getDisplayName();
   }

   /**
    * getFilters returns this array, so overriding it changes which filter options the tab offers.
    */
   protected FilterState[] getFilterStates() {
      return FilterState.values();
   }

   @Override
   protected FilterOption[] getFilters() {
      return this.getFilterStates();
   }
}
