/*
 * Graph action that starts disabled in both constructors and, when fired, hands itself to the
 * graph panel's applyAction. isSelectedByDefault returns false and newToggleButton returns true
 * unless a subclass overrides them.
 */
package com.zendeno.frontend.graph.view;

import java.awt.event.ActionEvent;

public abstract class DisabledByDefaultAction extends GraphAction {
   public DisabledByDefaultAction(GraphPanel graph) {
      super(graph);
      this.setEnabled(false);
   }

   public DisabledByDefaultAction() {
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.graph.applyAction(this);
   }

   public boolean isSelectedByDefault() {
      return false;
   }

   public boolean newToggleButton() {
      return true;
   }
}
