/*
 * Button action with an empty icon that hands all its work to the list view's selectObjects. It
 * keeps no state of its own and starts disabled.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.liveness2.AbstractObjectListView;
import com.zendeno.frontend.liveness2.MemoryMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddToClassTrackerAction extends ButtonSpec {
   private static final Icon icon;
   private AbstractObjectListView tracker;

   public AddToClassTrackerAction(AbstractObjectListView tracker) {
      this.tracker = tracker;
      this.setActionName(MemoryMessages.getMessage("add.to.class.tracker.action"));
      this.putValue("ShortDescription", MemoryMessages.getMessage("add.to.class.tracker.description"));
      this.putValue("SmallIcon", icon);
      // Nothing in this class enables the action, so the owning view must call setEnabled(true)
      // before clicks take effect.
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.tracker.selectObjects();
   }

   static {
      icon = Resources.EMPTY_ICON;
   }
}
