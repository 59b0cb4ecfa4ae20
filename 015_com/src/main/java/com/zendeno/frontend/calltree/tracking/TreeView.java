/*
 * Tree component for the thread call tree that takes its styling, tooltips and text from its nodes
 * and its renderer. Nodes that implement PathStyleProvider decide their own style and text, with
 * plain style and the base text as fallback. Tooltips come from a ThreadTreeCellRenderer when one
 * is installed, and expanded descendants are reported as none while the application suppresses
 * expansion.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tree.ExtendedTree;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.shared.components.tree.style.PathStyleProvider;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree view.
 * 
 */

public class TreeView extends ExtendedTree implements PathStyleProvider
{
	
	public TreeView(ThreadTreeModel model)
	{
		super(model);
		this.setSelectionType(1);
	}


	@Override
	public Enumeration<TreePath> getExpandedDescendants(TreePath parent)
	{
		// While expansion is suppressed, callers get an empty enumeration instead of the tree's
		// real expanded state.
		if (FrontendApplication.getInstance().isExpansionSuppressed())
			return Collections.emptyEnumeration();
		else
			return super.getExpandedDescendants(parent);
	}

	
	/**
	 * Delegates the tooltip to the cell renderer when it provides one.
	 */
	@Override
	public String getToolTipText(MouseEvent me)
	{
		TreePath path = getPathForLocation(me.getX(), me.getY());
		TreeCellRenderer tcr = getCellRenderer();
		
		// Falls back to the base tooltip when the mouse is over no row or another renderer type is
		// installed.
		if (path != null && tcr instanceof ThreadTreeCellRenderer)
			return ((ThreadTreeCellRenderer) tcr).getToolTipText(path, getPathBounds(path), me);
		else
			return super.getToolTipText(me);
	}
	
	
	@Override
	public PathStyle getPathStyle(TreePath path)
	{
		Object obj = path.getLastPathComponent();
		
		if (obj instanceof PathStyleProvider)
			return ((PathStyleProvider)obj).getPathStyle(path);
		else
			return PathStyle.PLAIN;
	}


	@Override
	public String getPathText(TreePath path)
	{
		Object obj = path.getLastPathComponent();
		
		if (obj instanceof PathStyleProvider)
		{
			String s = ((PathStyleProvider)obj).getPathText(path);
			// A null text from the node falls back to the base text.
			if (s != null)
				return s;
		}
		return super.getPathText(path);
	}

	
	public ThreadTreeModel getTreeModel()
	{
		return (ThreadTreeModel) super.getModel();
	}


	@Override
	public String convertValueToText(Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		String s = super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
		// Styled label markup is stripped, so text taken from this method, for example by JTree's
		// keyboard prefix search, matches the plain visible text.
		return StyledLabelUtil.toPlainText(s);
	}


	@Override
	public TreeModel getModel()
	{
		// Returns the typed model; the cast in getTreeModel fails if a model of another type was
		// set.
		return getTreeModel();
	}
}
