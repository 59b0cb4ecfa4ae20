/*
 * Monitor table column showing a text description of the monitor's class, computed from the
 * frame's current profiling data on each call.
 */
package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.MonitorTexts;

public class ClassNameColumn extends MonitorColumn {
   private FrontendFrame context;

   public ClassNameColumn(FrontendFrame context) {
      super(MonitorMessages.getMessage("monitor.class.column"));
      this.context = context;
      // init runs here, after context is assigned, because shouldInit returns false; anything init
      // calls can therefore use context.
      this.init();
   }

   @Override
   protected boolean shouldInit() {
      return false;
   }

   @Override
   public String getValue(ProfileEvent monitorInfo) {
      // Reads the profiling data from the frame on every call, so the text follows whatever data
      // the frame holds at that moment.
      return MonitorTexts.describeMonitorClass(this.context.getProfilingData(), monitorInfo);
   }

   @Override
   public ColumnType getType() {
      return ColumnType.STRING;
   }

   @Override
   protected int getDefaultWidth() {
      return 150;
   }

   @Override
   protected int getRowFactor() {
      return -1;
   }
}
