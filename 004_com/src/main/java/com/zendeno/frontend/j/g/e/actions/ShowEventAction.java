/*
 * Action bound to an events table view that asks the view to show the control object of the
 * current event. The constructor fills in the Swing action's name, tooltip and accelerator from
 * the probe set's event name and view name, so these texts are fixed when the action is built.
 */
package com.zendeno.frontend.j.g.e.actions;

import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.probes.ProbeSet;
import com.zendeno.frontend.display.probes.common.actions.ProbeViewAction;
import com.zendeno.frontend.display.probes.events.EventsTableView;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class ShowEventAction extends ProbeViewAction {
   private static final KeyStroke accelerator = KeyStroke.getKeyStroke(67, 8 | PopupMenuItem.SHORTCUT_MASK);
   private EventsTableView view;

   public ShowEventAction(EventsTableView view) {
      super(view.getProbeContext());
      this.view = view;
      ProbeSet probeSet = view.getProbeContext().getProbeSet();
      String eventName = probeSet.getEventName();
      this.putValue("Name", FrontendMessages.getMessage("show.0.for.event.action", eventName));
      // Both names are escaped with ArgumentSplitter before formatting the description, while the
      // Name value above uses the raw event name.
      this.putValue("ShortDescription", FrontendMessages.getMessage("show.0.for.event.in.1.view.description", ArgumentSplitter.escape(eventName), ArgumentSplitter.escape(probeSet.getViewName())));
      this.putValue("AcceleratorKey", accelerator);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // All work is left to the view; this action holds no selection state of its own.
      this.view.showControlObject();
   }
}
