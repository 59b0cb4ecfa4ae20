/*
 * Tree node for one package name segment; it holds that name and a class count that includes the
 * classes of its subpackages. incrementCount and getFullName both walk the path from the root down
 * to this node, and the label joins the name with the count.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tree.ExtendedTreeModel;
import com.welneria.framework.gui.tree.ExtendedTreeNode;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public class PackageNode extends ExtendedTreeNode implements StyledLabelUtil.DisplayValueProvider {

    private String name;
    private int count;

    public PackageNode(ExtendedTreeModel model) {
        // The root gets an empty name, which getFullName drops.
        this("", model);
    }

    public PackageNode(String name, ExtendedTreeModel model) {
        super(model, false);
        this.name = name;
    }

    public void incrementCount() {
        // getPath runs from the root to this node, so each class adds one to the root, to every
        // ancestor package and to this node; for a class in java.util, the root, java and util
        // each gain one.
        for (TreeNode treeNode : getPath()) {
            PackageNode node = (PackageNode) treeNode;
            node.count++;
        }
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    @Override
    protected String getTreeText() {
        return getName();
    }

    @Override
    public Object getDisplayValue() {
        return this;
    }

    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        // Example: the path root(""), java, util gives "java.util"; the empty root name leaves the
        // builder empty, so no leading dot is written.
        for (TreeNode treeNode : getPath()) {
            PackageNode node = (PackageNode) treeNode;
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(node.getName());
        }
        return sb.toString();
    }

    @Override
    public String getLabel() {
        // PackageTreeRenderer uses this label as the node's styled text.
        return getName() + " (" + FrontendMessages.getMessage("0.classes.label", count) + ")";
    }

    @Override
    public Icon getClosedIcon() {
        return NodeIcons.packageIcon;
    }

    @Override
    public Icon getOpenIcon() {
        return NodeIcons.packageIcon;
    }

    @Override
    public Icon getLeafIcon() {
        return NodeIcons.packageIcon;
    }
}
