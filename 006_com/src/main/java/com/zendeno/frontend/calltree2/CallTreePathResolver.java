package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.TreePathResolver;
import com.zendeno.core.model.CallNodeData2;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Maps a tree path of an earlier call tree model onto the equivalent nodes of a new model. The
 * roots correspond; below them each node is looked up among the children of the new parent by its
 * call data key.
 */
public class CallTreePathResolver implements TreePathResolver {

  /**
   * The result may be shorter than the old path: it ends at the deepest node that still has an
   * equivalent in the new model (at least the new root).
   */
  public TreePath resolve(TreePath oldPath, TreeModel model) {
    Object[] oldNodes = oldPath.getPath();
    List newNodes = new ArrayList();
    Object newNode = model.getRoot();
    newNodes.add(newNode);
    for (int i = 1; i < oldNodes.length; i++) {
      if (!(newNode instanceof CallTreeNode) || !(oldNodes[i] instanceof CallTreeNode)) {
        break;
      }
      CallNodeData2 data = ((CallTreeNode) oldNodes[i]).getCallNode();
      if (data == null) {
        break;
      }
      newNode = ((CallTreeNode) newNode).findChild(data);
      // stop at the first node without an equivalent child
      if (newNode == null) {
        break;
      }
      newNodes.add(newNode);
    }
    return new TreePath(newNodes.toArray());
  }
}
