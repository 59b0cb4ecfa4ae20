/*
 * Toolbar action whose click calls removeFilter on the given hotspot view. Its label and tooltip
 * come from the message bundle, and its button starts hidden until other code shows it.
 */
package com.zendeno.frontend.k.h.e.b.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.views.probes.events.hotspots.HotspotView;

import java.awt.event.ActionEvent;

public class RemoveFilterAction extends ToolbarAction {
   private final HotspotView filter;

   public RemoveFilterAction(HotspotView filter) {
      this.filter = filter;
      setActionName(JfrMessages.getString("remove.filter.action"));
      putValue("ShortDescription", JfrMessages.getString("remove.filter.description"));
      setButtonVisible(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.filter.removeFilter();
   }
}
