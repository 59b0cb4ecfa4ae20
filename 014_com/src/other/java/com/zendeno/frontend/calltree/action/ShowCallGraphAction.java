/*
 * Tree action that asks the view to show a call graph for the method of the selected node,
 * identified by its method id.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.tree.action.TreeAction;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeNode;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowCallGraphAction extends TreeAction {
  private static final Icon largeIcon = IconLoader.loadImage("create_graph_selected_24.png");
  private static final Icon smallIcon = IconLoader.loadImage("create_graph_selected_16.png");
  private AbstractCallTreeView view;

  public ShowCallGraphAction(AbstractCallTreeView tree) {
    this.view = tree;
    putValue(NAME, "Show Call Graph");
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(SHORT_DESCRIPTION, "Generate a new call graph and show the selected node.");
    putValue("toolbarText", new String[]{"Show", "Graph"});
  }

  @Override
  public void actOnPath(TreePath path) {
    CallTreeNode node = (CallTreeNode) path.getLastPathComponent();
    ClassData classInfo = node.getClassInfo();
    MethodInfo2 methodInfo = node.getMethodInfo();
    // Nodes without class or method info have no id to pass, so the action does nothing for them.
    if (classInfo == null || methodInfo == null) {
      return;
    }

    // Only the method id is passed on; the class info is checked but not used further.
    view.showCallGraph(methodInfo.getId());
  }
}
