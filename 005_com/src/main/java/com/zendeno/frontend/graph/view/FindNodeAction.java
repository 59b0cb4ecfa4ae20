/*
 * Action that starts a search in its graph panel. configure sets its name, search icon and
 * tooltip, and uses FindAction's shortcut as its accelerator.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class FindNodeAction extends GraphAction {
   public FindNodeAction(GraphPanel graph) {
      super(graph);
      this.configure();
   }

   /**
    * This form leaves graph unset, so setGraph must be called before the action fires, or
    * actionPerformed has no panel to call.
    */
   public FindNodeAction() {
      this.configure();
   }

   private void configure() {
      this.setActionName(FrontendMessages.getMessage("find.node.action"));
      this.putValue("SmallIcon", CommonIcons.searchIcon);
      this.putValue("ShortDescription", FrontendMessages.getMessage("find.node.description"));
      this.putValue("AcceleratorKey", FindAction.shortcut);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.graph.startSearch();
   }
}
