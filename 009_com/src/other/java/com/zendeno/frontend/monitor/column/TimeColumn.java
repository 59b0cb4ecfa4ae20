/*
 * Monitor table column showing the event time through a TimestampRenderer tied to the frame's time
 * reference, in milliseconds.
 */
package com.zendeno.frontend.monitor.column;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.base.TimeFormat;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.views.common.renderers.TimestampRenderer;

public class TimeColumn extends MonitorColumn {
   private MainFrame context;

   public TimeColumn(MainFrame context) {
      super(FrontendMessages.getMessage("time.column"));
      this.context = context;
      // shouldInit returns false and init is called here instead, after context is assigned,
      // because createRenderer dereferences context.
      this.init();
   }

   @Override
   protected boolean shouldInit() {
      return false;
   }

   @Override
   public Long getValue(ProfileEvent monitorInfo) {
      return monitorInfo.getTime();
   }

   @Override
   public ColumnType getType() {
      return ColumnType.CUSTOM;
   }

   @Override
   protected CellRenderer createRenderer() {
      // The frame's time reference is read once, when the renderer is created; later changes on
      // the frame are not read again here.
      return new TimestampRenderer(this.context, true, true, true, this.context.getTimeReference(), TimeFormat.Unit.MILLISECONDS);
   }

   @Override
   protected int getDefaultWidth() {
      return 150;
   }

   @Override
   protected int getRowFactor() {
      return 3;
   }
}
