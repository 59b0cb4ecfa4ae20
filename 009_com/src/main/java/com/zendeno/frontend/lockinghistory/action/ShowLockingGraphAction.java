/*
 * Toolbar and menu action that asks its MonitorHistoryView to open a record, carrying a localized
 * name, tooltip, toolbar text and a small and a large icon.
 */
package com.zendeno.frontend.lockinghistory.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors2.MonitorHistoryView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowLockingGraphAction extends ButtonSpec {
   private static final Icon SMALL_ICON = Resources.getIcon("create_graph_selected_16.png");
   private static final Icon LARGE_ICON = Resources.getIcon("create_graph_selected_24.png");
   /**
    * The view that handles the click; set once in the constructor and never replaced.
    */
   private MonitorHistoryView owner;

   public ShowLockingGraphAction(MonitorHistoryView owner) {
      this.owner = owner;
      this.setActionName(MonitorMessages.getMessage("show.in.locking.history.graph.action"));
      // "ShortDescription" and "SmallIcon" are the standard Swing Action keys, so buttons built
      // from this action show them as tooltip and small icon.
      this.putValue("ShortDescription", MonitorMessages.getMessage("show.in.locking.history.graph.description"));
      this.putValue("SmallIcon", SMALL_ICON);
      this.putValue("largeIcon", LARGE_ICON);
      this.setToolbarText(MonitorMessages.getMessage("show.in.graph.toolbar"));
      // Starts disabled, so clicks do nothing until other code calls setEnabled(true).
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.owner.openRecord();
   }
}
