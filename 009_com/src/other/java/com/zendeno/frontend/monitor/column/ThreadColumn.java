/*
 * Base for monitor table columns that name a thread: each subclass picks a thread id from the
 * event through extractValue, and getValue turns that id into a styled description using the
 * frame's profiling data.
 */
package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorTexts;

public abstract class ThreadColumn extends MonitorColumn {
   private MainFrame context;

   protected ThreadColumn(String name, MainFrame context) {
      super(name);
      this.context = context;
      // Called explicitly because shouldInit returns false, so init runs with context already set.
      init();
   }

   @Override
   protected boolean shouldInit() {
      return false;
   }

   /**
    * Returns the id of the thread this column describes.
    */
   protected abstract long extractValue(ProfileEvent monitorInfo);

   @Override
   protected int getDefaultWidth() {
      return 180;
   }

   @Override
   protected int getRowFactor() {
      return -1;
   }

   @Override
   public String getValue(ProfileEvent monitorInfo) {
      // The frame's profiling data is fetched on every call, so the description tracks the data
      // currently loaded.
      return MonitorTexts.describeThread(this.context.getProfilingData(), this.extractValue(monitorInfo), true);
   }

   @Override
   public ColumnType getType() {
      return ColumnType.STYLED_STRING;
   }

   protected MainFrame getContext() {
      return this.context;
   }
}
