/*
 * Records a tree selection as a reference direction plus the list of tree nodes from below the
 * root down to the selected node. collectSelections builds one such record for each selected path
 * whose last node is a TreeNodeBase or a CutoffNode, and returns an empty list when the tree has
 * no selection.
 */
package com.zendeno.frontend.references.view;

import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.frontend.biggestobjects.CutoffNode;
import com.zendeno.frontend.graph.tree.TreeNodeBase;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SelectedNode {

    private ReferenceDirection target;

    private List<DefaultMutableTreeNode> path;

    /**
     * Index 0, the tree root, is never added to a path. Every record returned shares the same
     * target direction.
     */
    public static List<SelectedNode> collectSelections(JTree tree, ReferenceDirection target) {
        List<SelectedNode> nodes = new ArrayList<SelectedNode>();
        TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths != null) {
            for (TreePath selectionPath : selectionPaths) {
                Object selectedComponent = selectionPath.getLastPathComponent();
                if ((selectedComponent instanceof TreeNodeBase) || (selectedComponent instanceof CutoffNode)) {
                    int pathCount = selectionPath.getPathCount();
                    // Don't create a selection for the root node.
                    List<DefaultMutableTreeNode> path = new ArrayList<DefaultMutableTreeNode>();
                    for (int i = 1; i < pathCount; i++) {
                        Object selectedPathComponent = selectionPath.getPathComponent(i);
                        if ((selectedPathComponent instanceof TreeNodeBase) || (selectedComponent instanceof CutoffNode)) {
                            path.add((DefaultMutableTreeNode) selectedPathComponent);
                        }
                    }
                    nodes.add(new SelectedNode(target, path));
                }
            }
        }
        return nodes;
    }

    /**
     * The path list is stored as given, so changes the caller makes to it show through getPath.
     */
    public SelectedNode(ReferenceDirection target, List<DefaultMutableTreeNode> path) {
        this.target = target;
        this.path = path;
    }

    public ReferenceDirection getTarget() {
        return target;
    }

    public List<DefaultMutableTreeNode> getPath() {
        return path;
    }

}
