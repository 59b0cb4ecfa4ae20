/*
 * Context menu for probe time line rows. It offers the view's show-selected action and then its
 * show-events action, both at normal priority.
 */
package com.zendeno.frontend.probetimeline;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.ProbeRow;
import com.zendeno.frontend.ui.widgets.selection.AbstractSelectionPanel;

public class ProbeTimeLinePopupMenu extends AbstractSelectionPanel<ProbeRow> {
   private ProbeTimeLineView view;

   public ProbeTimeLinePopupMenu(ProbeTimeLineView view) {
      super(view);
      this.view = view;
      this.initialize();
   }

   @Override
   protected void populateMenuItems(MenuBuilder menu) {
      menu.addAction(this.view.getShowSelectedAction(), MenuBuilder.PRIORITY_NORMAL);
      menu.addAction(this.view.getShowEventsAction(), MenuBuilder.PRIORITY_NORMAL);
   }
}
