/*
 * Toolbar action that, when triggered, shows the view context's node in the context's frontend;
 * name, tooltip, icon and accelerator are set through the standard Swing action keys.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.backtrace.view.ButtonPanel;
import com.zendeno.frontend.backtrace.view.ViewContext;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ReturnToCallTreeAction extends ToolbarAction {
   private static final KeyStroke returnKeyStroke = KeyStroke.getKeyStroke(82, 192);
   /**
    * This icon comes from the framework's IconLoader rather than the frontend's own image loader.
    */
   private static final Icon returnIcon = IconLoader.getIcon("browser_backward_16.png");
   private ButtonPanel view;

   public ReturnToCallTreeAction(ButtonPanel view) {
      this.view = view;
      this.putValue("Name", FrontendMessages.getMessage("return.to.call.tree.view.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("return.to.call.tree.view.description"));
      this.putValue("SmallIcon", returnIcon);
      this.putValue("AcceleratorKey", returnKeyStroke);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // The context is read on each action, so the node and frontend current at click time are
      // used.
      ViewContext context = this.view.getContext();
      context.getNode().show(context.getFrontend());
   }
}
