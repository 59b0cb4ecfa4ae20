/*
 * A styled label item with the text "reset splitting cap counter" that reports itself as
 * actionable.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.label.StyledItem;

public class ResetSplitCapAction extends StyledItem {
   public ResetSplitCapAction() {
      super("reset splitting cap counter");
   }

   @Override
   public boolean isActionable() {
      return true;
   }
}
