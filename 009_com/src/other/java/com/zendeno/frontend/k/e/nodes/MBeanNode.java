/*
 * Base for MBean tree nodes, which are selectable and share one icon. The name is kept as the
 * node's user object. getChildren copies the current children into a new list of MBeanNode.
 * sortChildren reorders each level with the given comparator, then recurses into every child,
 * sorting the whole subtree depth-first.
 */
package com.zendeno.frontend.k.e.nodes;

import com.zendeno.frontend.Resources;
import com.zendeno.frontend.views.common.objecttree.ObjectTreeNode;
import com.zendeno.mbean.model.TreeNode2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;

public abstract class MBeanNode extends ObjectTreeNode implements TreeNode2<MBeanNode> {

    private static final Icon nodeIcon = Resources.getIcon("mbean_item_16.png");

    public MBeanNode(String name) {
        super(name);
    }

    @Override
    public String getName() {
        // The constructor's name is stored as the user object, so this cast holds unless something
        // replaces it.
        return (String)getUserObject();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public Icon getIcon() {
        return nodeIcon;
    }

    @Override
    public List<MBeanNode> getChildren() {
        // Returns a fresh list. Changing it does not change the tree, and every child must be an
        // MBeanNode.
        List<MBeanNode> childrenList = new ArrayList<>(getChildCount());
        for (Enumeration children = children(); children.hasMoreElements(); ) {
            childrenList.add((MBeanNode)children.nextElement());
        }

        return childrenList;
    }

    @Override
    public void addChild(MBeanNode childNode) {
        add(childNode);
    }

    @Override
    public void sortChildren(Comparator<MBeanNode> comparator) {
        // A node with no children list has nothing to sort and no subtree to visit.
        if (children != null) {
            // This level is sorted first, then each child in its new order sorts its own children.
            children.sort((o1, o2) -> comparator.compare((MBeanNode)o1, (MBeanNode)o2));

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                MBeanNode child = (MBeanNode)getChildAt(i);
                child.sortChildren(comparator);
            }
        }
    }
}
