/*
 * Toolbar action that, when triggered, asks the node model of its button panel's view context to
 * reload the context's node, passing true; name, tooltip, icon and accelerator are set through the
 * standard Swing action keys in the constructor.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.backtrace.view.ButtonPanel;
import com.zendeno.frontend.backtrace.view.ViewContext;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ReloadAnalysisAction extends ToolbarAction {
   private static final KeyStroke reloadKeyStroke = KeyStroke.getKeyStroke(76, 192);
   private static final Icon reloadIcon = FrontendUtil.loadImage("reload_16.png");
   private ButtonPanel view;

   public ReloadAnalysisAction(ButtonPanel view) {
      this.view = view;
      this.putValue("Name", FrontendMessages.getMessage("reload.analysis.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("reload.analysis.description"));
      this.putValue("SmallIcon", reloadIcon);
      this.putValue("AcceleratorKey", reloadKeyStroke);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // The context is read on each action, so the node current at click time is reloaded.
      ViewContext context = this.view.getContext();
      NodeModel nodeModel = context.getNodeModel();
      nodeModel.reload(context.getNode(), true);
   }
}
