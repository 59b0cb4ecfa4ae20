/*
 * Shows a call tree with single selection over a ThreadTreeModel. When the application is in
 * silent mode it reports no expanded descendants. Detail kind and detail text for a path are taken
 * from the path's last node when that node implements DetailKind, with fallbacks otherwise. Text
 * built from node values has its style markup removed.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.RendererSupport;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tree.BaseTree;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.tree.action.DetailKind;
import com.zendeno.frontend.tree.action.DetailKind.DetailKindType;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CallTreeView2 extends BaseTree implements DetailKind {
	
	public CallTreeView2(ThreadTreeModel model) {
		super(model);
		setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	}
	
	@Override
	public Enumeration<TreePath> getExpandedDescendants(TreePath parent) {
		if (FrontendApplication.getInstance().isSilent()) 
			return Collections.emptyEnumeration();
		else
			return super.getExpandedDescendants(parent);
	}
	
	/**
	 * Returns null unless the installed renderer is a CallTreeRenderer, so callers must handle a
	 * missing renderer support.
	 */
	@Override
	protected RendererSupport getRendererSupport() {
		TreeCellRenderer renderer = getCellRenderer();
		if (renderer instanceof CallTreeRenderer) {
			return ((CallTreeRenderer)renderer);
		} else {
			return null;
		}
	}
	
	@Override
	public DetailKindType getDetailKind(TreePath path) {
		Object o = path.getLastPathComponent();
		if (o instanceof DetailKind)
			return ((DetailKind)o).getDetailKind(path);
		return DetailKindType.PLAIN;
	}
	
	@Override
	public String getDetailText(TreePath path) {
		Object o = path.getLastPathComponent();
		if (o instanceof DetailKind) {
			String s = ((DetailKind)o).getDetailText(path);
			if (s!= null)
				return s;
		}
		return super.getDetailText(path);
	}

	/**
	 * The cast fails with ClassCastException if a model other than a ThreadTreeModel was
	 * installed.
	 */
	public ThreadTreeModel getTreeModel() {
		return (ThreadTreeModel) super.getModel();
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		String s = super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
		return StyledLabelUtil.stripStyles(s);
	}

	/**
	 * Goes through getTreeModel, which calls super.getModel, so this override does not recurse.
	 */
	@Override
	public TreeModel getModel() {
		return getTreeModel();
	}
}
