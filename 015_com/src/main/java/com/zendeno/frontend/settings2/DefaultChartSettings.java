/*
 * Chart settings panel bound to the session's heap walker chrono view. It supplies no help topic
 * and an empty chart name, and returns the same chart settings object as its overview settings.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.views.ChartViewSettings;
import com.zendeno.config.views.OverviewSettings;
import com.zendeno.frontend.FrontendContext;

public class DefaultChartSettings extends AbstractChartSettings<FrontendContext> {
   public DefaultChartSettings(FrontendContext frontend) {
      super(frontend);
      this.buildUi();
   }

   @Override
   public String getHelpTopic() {
      return null;
   }

   @Override
   protected ChartViewSettings getChartSettings() {
      return this.getSessionSettings().getHeapWalkerChronoView();
   }

   @Override
   protected String getChartName() {
      return "";
   }

   @Override
   protected OverviewSettings getViewSettings() {
      return this.getChartSettings();
   }
}
