/*
 * Thread column titled as the previous owner thread; its id is taken from the event's
 * getOwningThreadId.
 */
package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.monitors.MonitorMessages;

public class PreviousOwnerThreadColumn extends ThreadColumn {
   public PreviousOwnerThreadColumn(FrontendFrame context) {
      super(MonitorMessages.getMessage("previous.owner.thread.column"), context);
   }

   @Override
   protected long extractValue(ProfileEvent monitorInfo) {
      return monitorInfo.getOwningThreadId();
   }
}
