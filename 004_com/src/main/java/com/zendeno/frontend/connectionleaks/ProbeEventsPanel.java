/*
 * Popup menu for leak tables that adds the view's events action. The protected constructor lets
 * subclasses delay build until their own fields are set.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.windows.display.table.TablePopupMenu;

public class ProbeEventsPanel extends TablePopupMenu
{
   private AbstractLeakView<?, ?> leakView;


   public ProbeEventsPanel(AbstractLeakView<?, ?> leakView)
   {
      this(leakView, true);
   }


   protected ProbeEventsPanel(AbstractLeakView<?, ?> leakView, boolean build)
   {
      super(leakView);
      this.leakView = leakView;
      if (build)
         build();
   }


   @Override
   protected void addActions(MenuBuilder popup)
   {
      super.addActions(popup);
      CommonNameAction eventsModel = leakView.getEventsModel();
      // The action is null until the view's createActions has run, and in that case it is left
      // out.
      if (eventsModel != null)
         popup.addAction(eventsModel, MenuBuilder.PRIORITY_NORMAL + 50);
   }
}
