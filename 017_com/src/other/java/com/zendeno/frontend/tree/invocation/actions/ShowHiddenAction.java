/*
 * Plain action, not bound to a tree path, that asks the invocation tree view to show its dialog of
 * hidden nodes; it carries the same custom icon and toolbar-text keys as the hide action.
 */
package com.zendeno.frontend.tree.invocation.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.tree.invocation.InvocationTreeView;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class ShowHiddenAction extends BaseAction {
   /**
    * Public and static, so this accelerator is shared by every instance.
    */
   public static final KeyStroke shortcut = KeyStroke.getKeyStroke(83, 10);
   private static final Object smallIcon;
   private static final Object largeIcon;
   private InvocationTreeView view;

   public ShowHiddenAction(InvocationTreeView view) {
      this.view = view;
      this.putValue("Name", "Show Hidden");
      this.putValue("SmallIcon", smallIcon);
      this.putValue("largeIcon", largeIcon);
      this.putValue("ShortDescription", "Show previously hidden nodes");
      this.putValue("AcceleratorKey", shortcut);
      this.putValue("toolbarText", new String[]{"Show", "Hidden"});
   }

   public void actionPerformed(ActionEvent e) {
      // Ignores the event; the view handles the whole dialog flow.
      this.view.showHiddenDialog();
   }

   static {
      smallIcon = FrontendApplication.loadIcon("element_add_16.png");
      largeIcon = FrontendApplication.loadIcon("element_add_24.png");
   }
}
