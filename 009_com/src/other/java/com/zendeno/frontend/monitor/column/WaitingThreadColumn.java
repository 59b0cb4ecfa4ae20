/*
 * Monitor table column naming the waiting thread of an event, with a text that also takes the
 * event itself into account.
 */
package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.MonitorTexts;

public class WaitingThreadColumn extends ThreadColumn {
   public WaitingThreadColumn(MainFrame context) {
      super(MonitorMessages.getMessage("waiting.thread.column"), context);
   }

   @Override
   protected long extractValue(ProfileEvent monitorInfo) {
      return monitorInfo.getWaitingThreadId();
   }

   @Override
   public String getValue(ProfileEvent monitorInfo) {
      // Unlike the base getValue, passes the whole event to describeThreadWithMonitor so the text
      // can draw on the monitor, not only the thread id.
      return MonitorTexts.describeThreadWithMonitor(this.getContext().getProfilingData(), this.extractValue(monitorInfo), true, monitorInfo);
   }
}
