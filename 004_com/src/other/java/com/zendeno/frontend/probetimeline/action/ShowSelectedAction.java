/*
 * Action that labels itself with the selected probe item's name and the selection description.
 * When triggered, it asks the view to select, in the host, the probe of the selected row. The host
 * is also passed to the superclass.
 */
package com.zendeno.frontend.probetimeline.action;

import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.probes.ProbeSelection;
import com.zendeno.frontend.views.probes.events.actions.ProbeSelectionAction;
import com.zendeno.frontend.probetimeline.ProbeTimeLineView;

import java.awt.event.ActionEvent;

public class ShowSelectedAction extends ProbeSelectionAction {
   private ProbeTimeLineView view;

   public ShowSelectedAction(ProbeTimeLineView view) {
      super(view.getOwner());
      this.view = view;
      ProbeSelection selection = view.getOwner().getSelection();
      String probeName = selection.getItemName();
      // Both labels are fixed at construction. The name uses the raw probe name, while the tooltip
      // escapes both arguments through ArgumentSplitter before formatting.
      this.putValue("Name", FrontendMessages.getMessage("show.selected.0.action", new Object[]{probeName}));
      this.putValue(
         "ShortDescription",
         FrontendMessages.getMessage(
            "show.selected.0.in.1.view.description",
            new Object[]{ArgumentSplitter.escapeArgument(probeName), ArgumentSplitter.escapeArgument(selection.getDescription())}
         )
      );
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // Nothing happens when no row is selected, because showSelected checks for a null id.
      this.view.showSelected();
   }
}
