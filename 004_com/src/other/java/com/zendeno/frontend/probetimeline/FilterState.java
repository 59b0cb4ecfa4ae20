/*
 * Three state filters for timeline entries, each carrying a localized label and flags for letting
 * open and closed entries through. ALL accepts both, OPEN only open ones and CLOSED only closed
 * ones. toString returns the label, so rendering a constant shows the message text.
 */
package com.zendeno.frontend.probetimeline;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.toolbar.timeline.StateFilter;

public enum FilterState implements StateFilter {
   /**
    * Each label is looked up once, when the enum class initializes.
    */
   ALL(FrontendMessages.getMessage("control.object.filter.state.all"), true, true),
   OPEN(FrontendMessages.getMessage("control.object.filter.state.open"), true, false),
   CLOSED(FrontendMessages.getMessage("control.object.filter.state.closed"), false, true);

   private String label;
   private boolean includeOpen;
   private boolean includeClosed;

   private FilterState(String label, boolean includeOpen, boolean includeClosed) {
      this.label = label;
      this.includeOpen = includeOpen;
      this.includeClosed = includeClosed;
   }

   @Override
   public boolean includesOpen() {
      return this.includeOpen;
   }

   @Override
   public boolean includesClosed() {
      return this.includeClosed;
   }

   @Override
   public String toString() {
      return this.label;
   }
}
