package com.zendeno.frontend.probetimeline;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.ProbeRow;
import com.zendeno.frontend.ui.widgets.selection.AbstractSelectionPanel;

/**
 * Context menu for selected probe rows, offering the two selection actions of the view.
 */
public class ProbeTimeLinePopupMenu extends AbstractSelectionPanel<ProbeRow> {
   private ProbeTimeLineView view;

   public ProbeTimeLinePopupMenu(ProbeTimeLineView view) {
      super(view);
      this.view = view;
      // The view is stored before initialize runs, since populating the menu reads the view's
      // actions.
      this.initialize();
   }

   @Override
   protected void populateMenuItems(MenuBuilder menu) {
      menu.addItem(this.view.getShowSelectedAction(), MenuBuilder.DEFAULT);
      menu.addItem(this.view.getShowEventsAction(), MenuBuilder.DEFAULT);
   }
}
