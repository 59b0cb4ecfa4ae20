/*
 * Toolbar action that calls unregister on its hot-spot panel when triggered. Its button starts
 * hidden.
 */
package com.zendeno.frontend.calltree.view.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.calltree.view.HotspotBasePanel;

import java.awt.event.ActionEvent;

public class RemoveFilterAction extends ToolbarAction {
   private final HotspotBasePanel view;

   public RemoveFilterAction(HotspotBasePanel view) {
      this.view = view;
      this.setActionName(JfrMessages.getString("remove.filter.action"));
      this.putValue("ShortDescription", JfrMessages.getString("remove.filter.description"));
      // The button stays hidden until other code shows it.
      this.setButtonVisible(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.view.unregister();
   }
}
