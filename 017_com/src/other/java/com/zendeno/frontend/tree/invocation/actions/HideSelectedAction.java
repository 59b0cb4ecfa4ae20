/*
 * Tree action that asks the invocation tree view to hide the node at the given tree path, with a
 * keyboard accelerator and two-part toolbar text.
 */
package com.zendeno.frontend.tree.invocation.actions;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.common.tree.actions.TreeAction;
import com.zendeno.frontend.tree.invocation.InvocationTreeView;

import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class HideSelectedAction extends TreeAction {
   private static final Object smallIcon = FrontendApplication.loadIcon("element_delete_16.png");
   private static final Object largeIcon = FrontendApplication.loadIcon("element_delete_24.png");
   private InvocationTreeView view;

   /**
    * Unlike the trigger and exceptional actions, it is not disabled on construction.
    */
   public HideSelectedAction(InvocationTreeView view) {
      this.view = view;
      this.putValue("Name", "Hide Selected");
      this.putValue("SmallIcon", smallIcon);
      // largeIcon and toolbarText are custom keys, unlike the other keys here, which match Swing's
      // Action constants.
      this.putValue("largeIcon", largeIcon);
      this.putValue("ShortDescription", "Hide the selected nodes");
      this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(127, 0));
      this.putValue("toolbarText", new String[]{"Hide", "Selected"});
   }

   @Override
   public void performAction(TreePath treePath) {
      this.view.hidePath(treePath);
   }
}
