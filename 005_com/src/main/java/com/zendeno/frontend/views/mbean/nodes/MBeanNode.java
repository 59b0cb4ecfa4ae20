package com.zendeno.frontend.views.mbean.nodes;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.treeview.ObjectNode;
import com.zendeno.telemetry2.TreeNode2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;

/**
 * Superclass for the elements of the MBean tree.
 */
public abstract class MBeanNode extends ObjectNode implements TreeNode2<MBeanNode> {

    private static final Icon nodeIcon = DialogUtil.loadIcon("mbean_item_16.png");

    public MBeanNode(String label) {
        super(label);
    }

    @Override
    public String getLabel() {
        // The label is the user object given to the constructor, so it must be a String.
        return (String) getUserObject();
    }

    /**
     * The path tree builder (TreeNode2) matches folders by name; a node's name is its label.
     */
    @Override
    public String getName() {
        return getLabel();
    }

    @Override
    public boolean isBold() {
        return true;
    }

    @Override
    public Icon getIcon() {
        return nodeIcon;
    }

    @Override
    public List<MBeanNode> getChildren() {
        // Every child must be an MBeanNode, or the cast fails.
        List<MBeanNode> result = new ArrayList<MBeanNode>(getChildCount());
        for (Enumeration<?> e = children(); e.hasMoreElements();) {
            result.add((MBeanNode) e.nextElement());
        }

        return result;
    }

    @Override
    public void addChild(MBeanNode child) {
        add(child);
    }

    /**
     * Sorts the children of this node and, recursively, of all descendants.
     *
     * @param c Comparator for comparing nodes.
     */
    @Override
    public void sortChildren(Comparator<MBeanNode> c) {
        // A node without a child list has nothing to sort, and the recursion stops there.
        if (children != null) {
            // Sorts this level in place first, then each child, so the whole subtree ends up
            // ordered.
            children.sort((x, y) -> c.compare((MBeanNode) x, (MBeanNode) y));

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                MBeanNode node = (MBeanNode) getChildAt(i);
                node.sortChildren(c);
            }
        }
    }
}
