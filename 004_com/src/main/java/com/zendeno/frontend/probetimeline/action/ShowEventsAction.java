/*
 * Action that labels itself with the selected probe item's name and, when triggered, asks the view
 * to show events for the selected row's id.
 */
package com.zendeno.frontend.probetimeline.action;

import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.probes.events.actions.ProbeEventsAction;
import com.zendeno.frontend.probetimeline.ProbeTimeLineView;

import java.awt.event.ActionEvent;

public class ShowEventsAction extends ProbeEventsAction {
   private ProbeTimeLineView view;

   public ShowEventsAction(ProbeTimeLineView view) {
      this.view = view;
      String probeName = view.getOwner().getSelection().getItemName();
      // The labels are built once here, so a later selection change does not update them. Only the
      // tooltip argument is escaped through ArgumentSplitter.
      this.putValue("Name", FrontendMessages.getMessage("show.events.for.selected.0.action", new Object[]{probeName}));
      this.putValue(
         "ShortDescription", FrontendMessages.getMessage("show.events.for.selected.0.description", new Object[]{ArgumentSplitter.escapeArgument(probeName)})
      );
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.view.showEvents();
   }
}
