/*
 * Single-selection filter dialog. The tree allows one selected node and uses
 * FilterTreeCellRenderer to show names with class counts. A selection listener enables OK only
 * while a node is selected. getSelectedValues returns that node's dotted full name as a
 * one-element list, or null when nothing is selected.
 */
package com.zendeno.frontend.filterselection;

import com.welneria.framework.gui.BaseDialog;
import com.sylanex.ui.widgets.tree.ModelTree;

import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SinglePackagePanel extends AbstractFilterPanel
{
	public SinglePackagePanel(BaseDialog parent, FilterSelectionOptions options)
	{
		super(parent, options);
		buildLayout();
	}
	
	@Override
	protected String getTitle()
	{
		return "Select A Package";
	}
	
	@Override
	protected ModelTree createTree(FilterTreeModel treeModel)
	{
		ModelTree tree = new ModelTree(treeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(new FilterTreeCellRenderer());
		
		tree.addTreeSelectionListener(new TreeSelectionListener() 
		{
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				getOkButton().setEnabled(getTree().getSelectionPath() != null);
			}});
		
		return tree;
	}

	@Override
	public List<String> getSelectedValues()
    {
        TreePath treePath = getTree().getSelectionPath();
        if (treePath == null) {
        	return null;
        }
        
        // Selecting node b under a returns the list ["a.b"].
        return Arrays.asList(((FilterTreeNode) treePath.getLastPathComponent()).getFullName());
    }
}
