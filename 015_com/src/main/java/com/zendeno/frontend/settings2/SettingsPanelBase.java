/*
 * Adds a changed flag to the detail view base. Subclasses and embedded panels set the flag, and it
 * is cleared whenever the panel is made visible.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendContext;

public abstract class SettingsPanelBase extends DetailViewBase<FrontendContext> {
   private boolean changed;

   protected SettingsPanelBase(FrontendContext frontend) {
      super(frontend);
   }

   @Override
   public void setVisible(boolean visible) {
      // Only showing the panel resets the flag; hiding it keeps the value readable through
      // isChanged.
      if (visible) {
         this.changed = false;
      }

      super.setVisible(visible);
   }

   public boolean isChanged() {
      return this.changed;
   }

   protected void setChanged(boolean changed) {
      this.changed = changed;
   }
}
