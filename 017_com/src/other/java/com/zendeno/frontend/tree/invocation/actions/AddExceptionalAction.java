/*
 * Tree action that registers the stack frame of the last node in a tree path as an exceptional
 * method with the view's session frame, tagged with the view's key.
 */
package com.zendeno.frontend.tree.invocation.actions;

import com.zendeno.core.data.StackFrame;
import com.zendeno.frontend.views.common.tree.TreeNodeBase;
import com.zendeno.frontend.views.common.tree.actions.TreeAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.tree.invocation.InvocationTreeView;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class AddExceptionalAction extends TreeAction {
   public static final Icon exceptionalIcon = FrontendApplication.loadIcon("exceptional_16.png");
   private InvocationTreeView view;

   public AddExceptionalAction(InvocationTreeView view) {
      this.view = view;
      this.putValue("Name", "Add as exceptional method");
      this.putValue("ShortDescription", "Add the selected method as an exceptional method");
      this.putValue("SmallIcon", exceptionalIcon);
      // Starts disabled, and nothing in this class turns it on.
      this.setEnabled(false);
   }

   @Override
   public void performAction(TreePath treePath) {
      // The last path component is cast to TreeNodeBase, so a path ending in any other node type
      // throws ClassCastException.
      TreeNodeBase node = (TreeNodeBase)treePath.getLastPathComponent();
      StackFrame stackFrame = node.getStackFrame();
      this.view.getSessionFrame().addExceptionalMethod(stackFrame, this.view.getViewKey());
   }
}
