/*
 * Toolbar action whose click calls filterSelected on the given hotspot view. Its label and tooltip
 * come from the message bundle, and it starts disabled, so clicks do nothing until other code
 * enables it.
 */
package com.zendeno.frontend.k.h.e.b.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.views.probes.events.hotspots.HotspotView;

import java.awt.event.ActionEvent;

public class SelectFilterAction extends ToolbarAction {
   private final HotspotView filter;

   public SelectFilterAction(HotspotView filter) {
      this.filter = filter;
      setActionName(JfrMessages.getString("filter.selected.action"));
      putValue("ShortDescription", JfrMessages.getString("filter.selected.description"));
      setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.filter.filterSelected();
   }
}
