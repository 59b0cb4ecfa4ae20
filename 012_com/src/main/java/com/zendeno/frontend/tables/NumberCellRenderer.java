/*
 * Table cell renderer that shows any Number through FrontendApplication.formatNumber after cutting
 * it to a long, so 2.9 is formatted as 2; any other value goes through the parent's conversion.
 */
package com.zendeno.frontend.tables;

import com.app.ui.TableRenderers;
import com.zendeno.frontend.FrontendApplication;

public class NumberCellRenderer extends TableRenderers.StyledCellRenderer {
   public NumberCellRenderer() {
      super(4, false, true);
   }

   protected Object convertValue(Object value) {
      if(value instanceof Number) {
         return FrontendApplication.formatNumber(((Number)value).longValue());
      } else {
         return super.convertValue(value);
      }
   }
}
