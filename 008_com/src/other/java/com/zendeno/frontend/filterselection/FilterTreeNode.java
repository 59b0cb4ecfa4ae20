/*
 * Tree node whose user object is one name segment; the root gets an empty name. classCount covers
 * this package and all packages beneath it, because incrementClassCount walks the whole path from
 * the root down to this node. getFullName joins the names along that path with dots.
 */
package com.zendeno.frontend.filterselection;

import com.sylanex.ui.widgets.Labeled;
import com.sylanex.ui.widgets.model.BaseTreeModel;
import com.sylanex.ui.widgets.model.BaseTreeNode;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public class FilterTreeNode extends BaseTreeNode implements Labeled.Displayable {
    private int classCount;

    public FilterTreeNode(BaseTreeModel model) {
        this("", model);
    }

    public FilterTreeNode(String name, BaseTreeModel model) {
        super(model, false);
        setUserObject(name);
    }

    /**
     * Incrementing on node b under a adds one to the root, to a and to b.
     */
    public void incrementClassCount() {
    	for (TreeNode node: getPath()) {
        	((FilterTreeNode) node).classCount++;
        }
    }

    public int getClassCount() {
    	return classCount;
    }

    public String getName() {
    	return (String) getUserObject();
    }

    @Override
    protected String getDisplayName() {
        return getName();
    }

    @Override
    public Object getNodeValue() {
        return this;
    }

	public String getFullName() {
		StringBuffer fullName = new StringBuffer();
		for (TreeNode node: getPath()) {
			FilterTreeNode filterNode = (FilterTreeNode) node;
			// The root's name is empty, so the buffer is still empty after it and no leading dot
			// is added: "", "a", "b" gives "a.b".
			if (fullName.length() > 0) {
				fullName.append('.');
			}
			fullName.append(filterNode.getName());
		}
		return fullName.toString();
	}

	@Override
	public String getLabelWithCount() {
		// "{n:b}" is StyledLabelBuilder markup that shows the count in bold when
		// FilterTreeCellRenderer applies it.
		return getName() + " ({" + classCount + ":b} classes)";
	}

	@Override
	public Icon getLeafIcon() {
	    return CallTreeIcons.CALL_PACKAGE;
    }

	@Override
	public Icon getOpenIcon() {
	    return CallTreeIcons.CALL_PACKAGE;
    }

	@Override
	public Icon getClosedIcon() {
	    return CallTreeIcons.CALL_PACKAGE;
    }
}
