/*
 * A styled label item with the text "show more" that reports itself as actionable.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.label.StyledItem;

public class ShowMoreAction extends StyledItem {
   public ShowMoreAction() {
      super("show more");
   }

   @Override
   public boolean isActionable() {
      return true;
   }
}
