/*
 * Toolbar action that calls beginSelection on its hot-spot panel when triggered. It starts out
 * disabled.
 */
package com.zendeno.frontend.calltree.view.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.calltree.view.HotspotBasePanel;

import java.awt.event.ActionEvent;

public class SelectFilterAction extends ToolbarAction {
   private final HotspotBasePanel view;

   public SelectFilterAction(HotspotBasePanel view) {
      this.view = view;
      this.setActionName(JfrMessages.getString("filter.selected.action"));
      this.putValue("ShortDescription", JfrMessages.getString("filter.selected.description"));
      // The action stays disabled until other code enables it.
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.view.beginSelection();
   }
}
