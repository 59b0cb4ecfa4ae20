/*
 * Adds a settable Swing tree model to saved tree view state; it stays null until setTreeModel is
 * called.
 */
package com.zendeno.frontend.objecttree.view;

import com.zendeno.frontend.heap.walker.state.TreeViewState;

import javax.swing.tree.DefaultTreeModel;

public class TreeModelHolder extends TreeViewState
{
	private DefaultTreeModel treeModel;

	public DefaultTreeModel getTreeModel()
	{
		return treeModel;
	}

	public void setTreeModel(DefaultTreeModel treeModel)
	{
		this.treeModel = treeModel;
	}
}
