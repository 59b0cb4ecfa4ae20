/*
 * Represents one package name segment in the check-box tree, along with the number of classes in
 * it and in all of its subpackages. It builds the dotted package name from its path and the "name
 * (count)" label from its count. The root uses the no-name constructor.
 */
package com.zendeno.frontend.b.f.a.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.checktree.CheckTreeModel;
import com.welneria.framework.gui.checktree.CheckTreeNode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.resources.icons.Icons;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public class PackageNode extends CheckTreeNode implements StyledLabelUtil.TextProvider {
    private String name;
    
    /**
     * Includes the classes of every descendant package, because incrementClassCount updates each
     * node on the path.
     */
    private int classCount;

    public PackageNode(CheckTreeModel model) {
        this("", model);
    }

    public PackageNode(String name, CheckTreeModel model) {
        super(model, false);
        this.name = name;
    }

    /**
     * Walks from the root to this node, so one class in a.b increments root, a and a.b. The root
     * therefore ends up with the total, and every node on the path must be a PackageNode.
     */
    public void incrementClassCount() {
        for(TreeNode node : getPath()) {
            ((PackageNode)node).classCount++;
        }
    }

    public int getClassCount() {
        return classCount;
    }
    
    public String getName() {
        return name;
    }

    @Override
    protected String getNodeText() {
        return getName();
    }
    
    @Override
    public Object getDisplayValue() {
        return this;
    }

    /**
     * Joins the names along the path with dots. The root's name adds nothing and leaves the
     * builder empty, so the path root, "com", "acme" gives "com.acme" with no leading dot.
     */
    public String getQualifiedName() {
        StringBuilder builder = new StringBuilder();
        for(TreeNode node : getPath()) {
            PackageNode packageNode = (PackageNode) node;
            if (builder.length()>0) {
                builder.append('.');
            }
            builder.append(packageNode.getName());
        }
        return builder.toString();
    }

    /**
     * Produces the row label, e.g. "acme (" + the localized count + ")", which the renderer
     * styles.
     */
    @Override
    public String getText() {
        return getName() + " (" + FrontendMessages.getMessage(
                "0.classes.label", classCount) + ")";
    }

    @Override
    public Icon getCollapsedIcon() {
        return Icons.PACKAGE;
    }

    @Override
    public Icon getExpandedIcon() {
        return Icons.PACKAGE;
    }

    @Override
    public Icon getIcon() {
        return Icons.PACKAGE;
    }

}
