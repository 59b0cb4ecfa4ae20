/*
 * Toolbar for the probe timeline that adds the view's show-selected and show-events actions at
 * normal priority.
 */
package com.zendeno.frontend.probetimeline;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.model.ProbeRow;
import com.zendeno.frontend.display.base.components.ToolbarBase;

public class ProbeTimeLineToolbar extends ToolbarBase<ProbeRow> {
   private ProbeTimeLineView view;

   public ProbeTimeLineToolbar(ProbeTimeLineView view) {
      super(view);
      this.view = view;
      // build is called after the view field is set, because configureToolbar reads this.view to
      // fetch the actions.
      this.build();
   }

   @Override
   protected void configureToolbar(ToolBarBuilder tb) {
      tb.addAction(this.view.getShowSelectedAction(), ToolBarBuilder.PRIORITY_NORMAL);
      tb.addAction(this.view.getShowEventsAction(), ToolBarBuilder.PRIORITY_NORMAL);
   }
}
