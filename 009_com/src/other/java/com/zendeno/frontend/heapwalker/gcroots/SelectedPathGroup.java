/*
 * Turns the current tree selection into groups of path nodes paired with the heap source, one
 * group per selected path that ends in an ObjectNode or a BiggestObjectNode. Each group keeps that
 * path's nodes in order from just below the root down to the selected node.
 */
package com.zendeno.frontend.heapwalker.gcroots;

import com.zendeno.core.source.heap.HeapSource;
import com.zendeno.frontend.views.heapwalker.panels.gcroots.biggestobjects.BiggestObjectNode;
import com.zendeno.frontend.views.heapwalker.panels.gcroots.nodes.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SelectedPathGroup {
    private HeapSource source;
    private List<DefaultMutableTreeNode> nodes;

    public static List<SelectedPathGroup> fromSelection(JTree tree, HeapSource heapSource) {
        List<SelectedPathGroup> result = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();

        // getSelectionPaths returns null when nothing is selected, which yields an empty list.
        if (paths != null) {
            for (TreePath path : paths) {
                Object last = path.getLastPathComponent();
                if (last instanceof ObjectNode || last instanceof BiggestObjectNode) {
                    int count = path.getPathCount();
                    List<DefaultMutableTreeNode> nodes = new ArrayList<>();
                    // Starting at 1 skips index 0, the tree's root node. When the last node is an
                    // ObjectNode, only ObjectNode components are kept; when it is a
                    // BiggestObjectNode, the test passes for every component after the root.
                    for (int i=1; i<count; i++) {
                        Object object = path.getPathComponent(i);
                        if (object instanceof ObjectNode || last instanceof BiggestObjectNode) {
                            nodes.add((DefaultMutableTreeNode) object);
                        }
                    }

                    result.add(new SelectedPathGroup(heapSource, nodes));
                }
            }
        }

        return result;
    }

    public SelectedPathGroup(HeapSource source, List<DefaultMutableTreeNode> nodes) {
        this.source = source;
        this.nodes = nodes;
    }

    public HeapSource getSource() {
        return source;
    }

    public List<DefaultMutableTreeNode> getNodes() {
        return nodes;
    }
}
