/*
 * Categories of progress steps; only INTERACTIVE reports isInteractive as true, and ProgressState
 * uses NONE as its default.
 */
package com.zendeno.core.comm.event;

public enum ProgressCategory {
   INTERACTIVE(true),GENERAL_SETTING(false),OPTION(false),NONE(false);

   private boolean interactive;

   private ProgressCategory(boolean interactive) {
      this.interactive = interactive;
   }

   public boolean isInteractive() {
      return interactive;
   }
}
