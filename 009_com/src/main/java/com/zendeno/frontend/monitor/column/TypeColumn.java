/*
 * Monitor table column that passes the event's type object through unchanged and leaves its
 * display to a MonitorTypeRenderer.
 */
package com.zendeno.frontend.monitor.column;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.views.common.renderers.MonitorTypeRenderer;

public class TypeColumn extends MonitorColumn {
   public TypeColumn() {
      super(FrontendMessages.getMessage("type.column"));
   }

   @Override
   public Object getValue(ProfileEvent monitorInfo) {
      return monitorInfo.getType();
   }

   @Override
   public ColumnType getType() {
      // CUSTOM pairs with createRenderer below, which supplies the renderer for the raw type
      // value.
      return ColumnType.CUSTOM;
   }

   @Override
   protected CellRenderer createRenderer() {
      return new MonitorTypeRenderer();
   }

   @Override
   protected int getRowFactor() {
      return 2;
   }
}
