/*
 * Tree renderer that delegates each value to a HighlightRenderer chosen by selectRenderer. It
 * remembers every delegate it has used so that setting or resetting the highlight reaches all of
 * them. getSearchTexts answers from the delegate that rendered last, and returns an empty array
 * before the first render.
 */
package com.welneria.framework.gui.search;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public abstract class SwitchingTreeCellRenderer implements HighlightRenderer {
	/**
	 * Grows with each distinct delegate used; delegates that are equal collapse to one entry.
	 */
	private Set<HighlightRenderer> renderers = new HashSet<HighlightRenderer>();
	private HighlightRenderer current;

	protected abstract HighlightRenderer selectRenderer(Object value);

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, 
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Recorded so getSearchTexts refers to the delegate of this render.
		current = selectRenderer(value); 
		renderers.add(current);
		return current.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
	}

	@Override
	public void resetHighlight() {
		for (HighlightRenderer r : renderers)
			r.resetHighlight();
	}

	@Override
	public void setHighlight(RowSelection query, TreePath matchPath) {
		// Only delegates already used receive the highlight; one first used later starts without
		// it.
		for (HighlightRenderer r : renderers)
			r.setHighlight(query, matchPath);
	}
	
	@Override
	public String[] getSearchTexts() {
		return current == null ? new String[0] : current.getSearchTexts();
	}

	protected HighlightRenderer getCurrentRenderer() {
		return current;
	}
}
