package com.welneria.framework.gui.quicksearch;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Tree search renderer that delegates to one or more renders.
 * It keeps track of all active renderers so that paths can be cleared and
 * update when a new search is started.
 */
public abstract class CompositeSearchRenderer implements TreeHighlightRenderer {

	/**
	 * Every renderer used since creation is kept so reset and update reach all of them; the set
	 * only grows.
	 */
	private Set<TreeHighlightRenderer> renderers = new HashSet<TreeHighlightRenderer>();
	/**
	 * Last renderer resolved while painting; getSearchTerms reflects whichever cell was rendered
	 * most recently.
	 */
	private TreeHighlightRenderer r = null;
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {

		r = resolveRenderer( value );
		renderers.add( r );
		return r.getTreeCellRendererComponent(tree,
				value, selected, expanded, leaf, row, hasFocus);
	}
	
	@Override
	public void reset() {
		for ( TreeHighlightRenderer r : renderers ) {
			r.reset();
		}
	}
	
	@Override
	public void update(SearchContext searchContext, TreePath matchPath) {
		for ( TreeHighlightRenderer r : renderers ) {
			r.update( searchContext, matchPath );
		}
	}
	
	@Override
	public String[] getSearchTerms() {
		// Before any cell is rendered there are no terms, so an empty array is returned.
		return r != null ? r.getSearchTerms() : new String[0];
	}
	
	protected abstract TreeHighlightRenderer resolveRenderer( Object value );
	
	protected TreeHighlightRenderer getActiveRenderer() {
		return r;
	}
}
