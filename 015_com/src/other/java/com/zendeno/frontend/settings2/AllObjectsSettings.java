/*
 * Object settings panel for the all-objects view that only supplies its title; everything else
 * comes from AbstractObjectSettings.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendContext;

public class AllObjectsSettings extends AbstractObjectSettings {
   public AllObjectsSettings(FrontendContext frontend) {
      super(frontend);
   }

   @Override
   protected String getViewTitle() {
      return "All Objects View Settings";
   }
}
