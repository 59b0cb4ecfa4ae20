/*
 * Turns the current JTree selection into path-to-root requests, one for each selected path that
 * ends at an instance node or a class root node, all paired with the same target set. Each request
 * keeps the nodes along its path in top-down order.
 */
package com.zendeno.frontend.gcroot;

import com.zendeno.core.snapshot.selection.HeapObjectSet;
import com.zendeno.frontend.views.heapwalker.panels.references.roots.ClassRootNode;
import com.zendeno.frontend.views.heapwalker.panels.references.tree.InstanceNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class PathSelection {
    private HeapObjectSet target;
    private List<DefaultMutableTreeNode> pathNodes;

    public static List<PathSelection> fromSelection(JTree tree, HeapObjectSet target) {
        List<PathSelection> result = new ArrayList<PathSelection>();
        TreePath[] selectionPaths = tree.getSelectionPaths();
        // getSelectionPaths returns null when nothing is selected, so an empty list is returned in
        // that case.
        if (selectionPaths == null) {
            return result;
        }

        for (TreePath path : selectionPaths) {
            Object lastComponent = path.getLastPathComponent();
            if ((lastComponent instanceof InstanceNode) || (lastComponent instanceof ClassRootNode)) {
                int nodeCount = path.getPathCount();
                List<DefaultMutableTreeNode> pathNodes = new ArrayList<DefaultMutableTreeNode>();
                // Starting at index 1 skips the tree's root component.
                for (int i = 1; i < nodeCount; i++) {
                    Object pathComponent = path.getPathComponent(i);
                    // The second test looks at the last component, so when the path ends at a
                    // class root node every component from index 1 on is kept; otherwise only
                    // InstanceNode components are.
                    if ((pathComponent instanceof InstanceNode) || (lastComponent instanceof ClassRootNode)) {
                        pathNodes.add((DefaultMutableTreeNode)pathComponent);
                    }
                }
                result.add(new PathSelection(target, pathNodes));
            }
        }

        return result;
    }

    public PathSelection(HeapObjectSet target, List<DefaultMutableTreeNode> pathNodes) {
        this.target = target;
        this.pathNodes = pathNodes;
    }

    public HeapObjectSet getTarget() {
        return target;
    }

    public List<DefaultMutableTreeNode> getPathNodes() {
        return pathNodes;
    }
}
