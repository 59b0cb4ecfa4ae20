/*
 * Turns the selected paths of a JTree into PathSelection values. Each selected path that ends at
 * an ObjectNode or CutoffNode gives one value, holding the nodes along that path and the reference
 * direction shared by the result.
 */
package com.zendeno.frontend.pathtogc;

import com.zendeno.core.comm.request.ReferenceDirection;
import com.zendeno.frontend.heapwalker.biggest.CutoffNode;
import com.zendeno.frontend.treeview.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class PathSelection {
    private ReferenceDirection resultContext;
    private List<DefaultMutableTreeNode> nodes;

    public static List<PathSelection> fromSelection(JTree tree, ReferenceDirection resultContext) {
        List<PathSelection> result = new ArrayList<>();
        // JTree returns null when nothing is selected, which yields an empty list.
        TreePath[] selectionPaths = tree.getSelectionPaths();
        if(selectionPaths != null) {
            for(TreePath selectionPath : selectionPaths) {
                Object lastPathComponent = selectionPath.getLastPathComponent();
                // Paths ending at any other node type are skipped entirely.
                if(lastPathComponent instanceof ObjectNode || lastPathComponent instanceof CutoffNode) {
                    int pathCount = selectionPath.getPathCount();
                    List<DefaultMutableTreeNode> nodes = new ArrayList<>();
                    // Starts at 1 to skip the tree root at index 0.
                    for(int i = 1; i < pathCount; i++) {
                        Object o = selectionPath.getPathComponent(i);
                        if(o instanceof ObjectNode || lastPathComponent instanceof CutoffNode) {
                            nodes.add((DefaultMutableTreeNode)o);
                        }
                    }
                    // The node list is kept as built, not copied.
                    result.add(new PathSelection(resultContext, nodes));
                }
            }
        }
        return result;
    }

    public PathSelection(ReferenceDirection resultContext, List<DefaultMutableTreeNode> nodes) {
        this.resultContext = resultContext;
        // Stored as given, so getNodes returns this same list.
        this.nodes = nodes;
    }

    public ReferenceDirection getContext() {
        return resultContext;
    }

    public List<DefaultMutableTreeNode> getNodes() {
        return nodes;
    }
}
