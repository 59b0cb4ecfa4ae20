/*
 * Thread column describing the thread that owns the event's monitor, whose id comes from
 * getOwningThreadId.
 */
package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.monitors.MonitorMessages;

public class OwningThreadColumn extends ThreadColumn {
   public OwningThreadColumn(MainFrame context) {
      super(MonitorMessages.getMessage("owning.thread.column"), context);
   }

   @Override
   protected long extractValue(ProfileEvent monitorInfo) {
      return monitorInfo.getOwningThreadId();
   }
}
