/*
 * Chart settings panel bound to the session's class tracker settings, titled from the name Class
 * tracker. The same object is returned as its overview settings.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.views.ChartViewSettings;
import com.zendeno.config.views.OverviewSettings;
import com.zendeno.frontend.FrontendContext;

public class ClassTrackerSettings extends AbstractChartSettings<FrontendContext> {
   public ClassTrackerSettings(FrontendContext frontend) {
      super(frontend);
      // AbstractChartSettings' constructor does not build the UI, so this class calls buildUi
      // itself.
      this.buildUi();
   }

   @Override
   protected ChartViewSettings getChartSettings() {
      return this.getSessionSettings().getClassTracker();
   }

   @Override
   protected String getChartName() {
      return "Class tracker";
   }

   @Override
   protected OverviewSettings getViewSettings() {
      return this.getChartSettings();
   }
}
