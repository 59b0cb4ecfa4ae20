/*
 * Size-scale settings panel bound to the session's allocation classes view and titled Allocation
 * Classes View Settings. Its getSettings override returns the same object the inherited one would.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.views.AllocationClassSettings;
import com.zendeno.config.views.ViewBase;
import com.zendeno.frontend.FrontendContext;

public class AllocationClassesSettings extends AbstractSizeScaleSettings {
   public AllocationClassesSettings(FrontendContext frontend) {
      super(frontend);
   }

   @Override
   public AllocationClassSettings getAllocationClassSettings() {
      return this.getSessionSettings().getAllocationClasses();
   }

   @Override
   protected String getViewTitle() {
      return "Allocation Classes View Settings";
   }

   @Override
   public ViewBase getSettings() {
      return this.getAllocationClassSettings();
   }
}
