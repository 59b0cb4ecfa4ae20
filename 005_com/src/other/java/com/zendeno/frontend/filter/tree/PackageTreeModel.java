/*
 * Builds a sorted package tree from an iterator of dotted class names. Null names and names
 * filtered at the DEFAULT or EXTENDED FilterLevel are skipped. Every other name is split on dots:
 * each segment but the last becomes a package node, inserted in name order, and the last segment
 * counts one class on that package and its ancestors. getLeafNodes and getTotalClassCount read
 * back the nodes that are counted and not hidden.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.tree.ExtendedTreeModel;
import com.welneria.framework.listener.ModifiedListener;
import com.zendeno.core.model.FilterLevel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class PackageTreeModel extends ExtendedTreeModel {

    /**
     * Number of accepted class names; a name that appears twice counts twice.
     */
    private int count;

    public PackageTreeModel(ModifiedListener modifiedListener, Iterator<String> i, boolean extended) {
        super(null, modifiedListener);
        PackageNode rootNode = new PackageNode(this);
        setRoot(rootNode);
        
        while (i.hasNext()) {
            String fqcn = i.next();
            // The extended flag selects FilterLevel.EXTENDED instead of DEFAULT for the filter
            // check.
            if (fqcn == null || FilterLevel.isFiltered(fqcn, extended ? FilterLevel.EXTENDED : FilterLevel.DEFAULT)) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(fqcn, ".");
            PackageNode node = rootNode;
            while (st.hasMoreTokens()) {
                String packageName = st.nextToken();
                // Only the last token is the class name. For "java.util.List", java and then util
                // are found or created, and util.incrementCount adds one to the root, java and
                // util. A name with no dots counts on the root.
                if (st.hasMoreTokens()) {
                    node = findOrAddChild(node, packageName);
                } else {
                    node.incrementCount();
                    count++;
                }
            }
        }
    }

    public int getCount() {
        return count;
    }

    private PackageNode findOrAddChild(PackageNode parent, String name) {
        // Looks for an existing child by exact name with a linear scan.
        int cnt = parent.getChildCount();
        for (int i = 0; i < cnt; i++) {
            TreeNode treeNode = parent.getChildAt(i);
            if (treeNode instanceof PackageNode) {
                PackageNode child = (PackageNode) treeNode;
                if (child.getName().equals(name)) {
                    return child;
                }
            }
        }

        // Not found, must add child in correct sort order
        PackageNode newNode = new PackageNode(name, this);
        boolean added = false;
        // Inserts before the first PackageNode child whose name sorts after the new one. With
        // children "a" and "c", the name "b" skips "a", stops at "c" and is inserted at index 1. A
        // child that is not a PackageNode also takes the insertion point.
        for (int i = 0; i < cnt; i++) {
            TreeNode treeNode = parent.getChildAt(i);
            if (treeNode instanceof PackageNode) {
                if (((PackageNode) treeNode).getName().compareTo(name) <= 0) {
                    continue;
                }
            }
            parent.insert(newNode, i);
            added = true;
            break;
        }
        // Appended at the end when there are no children or every child sorts at or before the
        // name.
        if (!added) {
            parent.add(newNode);
        }
        return newNode;
    }

    public int getTotalClassCount() {
        // Adds up getCount of each node from getLeafNodes; each node's count already includes the
        // classes of its subpackages.
        int total = 0;
        for (PackageNode leaf : getLeafNodes()) {
            total += leaf.getCount();
        }
        return total;
    }


    public List<PackageNode> getLeafNodes() {
        List<PackageNode> nodes = new ArrayList<PackageNode>();
        // Depth-first enumeration from the root; every node is cast to PackageNode.
        Enumeration enumeration = ((DefaultMutableTreeNode) root).depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            PackageNode node = (PackageNode) enumeration.nextElement();
            if (node.isCounted() && !node.isHidden()) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}
