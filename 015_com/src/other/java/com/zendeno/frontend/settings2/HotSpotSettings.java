/*
 * Call tree settings panel whose data comes from the session's hot spots view; it only sets its
 * title after the inherited layout.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.views.TraceViewSettings;
import com.zendeno.frontend.FrontendContext;

public class HotSpotSettings extends CallTreeViewBase {
   public HotSpotSettings(FrontendContext frontend) {
      super(frontend);
   }

   @Override
   protected TraceViewSettings getDataSettings() {
      return this.getSessionSettings().getHotspotsView();
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      this.setTitle("Hot Spot View Settings");
   }
}
