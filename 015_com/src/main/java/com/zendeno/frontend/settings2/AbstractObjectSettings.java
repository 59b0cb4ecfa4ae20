/*
 * Size-scale settings panel backed by the session's sampling view, which also serves as its
 * allocation-class settings and as its returned view settings. It adds a chart options panel after
 * the inherited controls. The options panel is loaded after the inherited fields and saved before
 * them, and saveSettings returns the inherited result.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.views.AllocationClassSettings;
import com.zendeno.config.views.SamplingSettings;
import com.zendeno.config.views.ViewBase;
import com.zendeno.frontend.FrontendContext;

public abstract class AbstractObjectSettings extends AbstractSizeScaleSettings {
   private SettingsOptionsPanel chartOptions;

   protected AbstractObjectSettings(FrontendContext frontend) {
      super(frontend);
   }

   public SamplingSettings getObjectSettings() {
      return this.getSessionSettings().getSamplingView();
   }

   @Override
   protected void loadSettings() {
      super.loadSettings();
      this.chartOptions.loadOptions();
   }

   @Override
   protected boolean saveSettings() {
      this.chartOptions.saveOptions();
      return super.saveSettings();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      // The options panel receives the settings object fetched at this moment, not a supplier,
      // unlike the percentage bar panels.
      this.chartOptions = new SettingsOptionsPanel(this.getObjectSettings());
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      this.getContentPanel().add(this.chartOptions);
   }

   @Override
   public AllocationClassSettings getAllocationClassSettings() {
      return this.getObjectSettings();
   }

   @Override
   public ViewBase getSettings() {
      return this.getObjectSettings();
   }
}
