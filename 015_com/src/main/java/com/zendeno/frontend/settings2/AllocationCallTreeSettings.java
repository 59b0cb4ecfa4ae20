/*
 * Non-collapsible panel titled Allocation Call Tree Settings. It hands loading, saving and content
 * to one CumulateAllocationsPanel, created with this panel as its parent and the heap walker flag
 * off. The view mode section appears only when showViewMode is true, and saving returns whatever
 * the embedded panel's applyValues returns.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.views.ViewBase;
import com.zendeno.frontend.FrontendContext;

public class AllocationCallTreeSettings extends SettingsPanelBase {
   private CumulateAllocationsPanel cumulatePanel;
   private boolean showViewMode;

   public AllocationCallTreeSettings(FrontendContext frontend, boolean showViewMode) {
      super(frontend);
      // Assigned before buildUi is called; createComponents reads this flag.
      this.showViewMode = showViewMode;
      this.setCollapsible(false);
      this.buildUi();
   }

   @Override
   public ViewBase getSettings() {
      return this.getSessionSettings().getAllocationsMonitor();
   }

   @Override
   protected void loadSettings() {
      this.cumulatePanel.loadValues();
   }

   @Override
   protected boolean saveSettings() {
      return this.cumulatePanel.applyValues();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.cumulatePanel = new CumulateAllocationsPanel(this, false, this.showViewMode);
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      this.setTitle("Allocation Call Tree Settings");
      this.getContentPanel().add(this.cumulatePanel);
   }
}
