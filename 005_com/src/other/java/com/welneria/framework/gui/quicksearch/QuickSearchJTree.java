/*
 * Tree that walks its nodes in depth-first order looking for one whose rendered text matches the
 * search, starting from the last match or, before any match, from the selection. Each node's text
 * comes from rendering the node with the tree's cell renderer and asking the TreeHighlightRenderer
 * for its search terms. On a match the renderer is told the new match path, the old row is
 * repainted, and the new row is expanded, selected and scrolled into view. The cell renderer must
 * implement TreeHighlightRenderer and every node must be a DefaultMutableTreeNode, because both
 * are cast without checks.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree with quick search over all of its nodes, highlighting matches
 * through its search renderer.
 */
public class QuickSearchJTree extends SearchJTreeBase implements
		QuickSearchListener, Lifecycle {

	private SearchController searchHandler;
	private TreePath matchPath;

	public QuickSearchJTree(TreeModel newModel) {
		super(newModel);
		searchHandler = new SearchController(this);
		addKeyListener(searchHandler.getKeyListener());
		setCellRenderer(new SearchTreeCellRenderer());
	}
	
	public QuickSearchJTree() {
		this(new DefaultTreeModel(new DefaultMutableTreeNode()));
	}

	public SearchController getSearchHandler() {
		return searchHandler;
	}

	@Override
	public void startSearch() {
		searchHandler.install(this);
	}

	@Override
	public void onStart() {
		setSearchActive( true );
	}

	@Override
	public boolean find(SearchContext context, SearchMode mode) {
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel()
				.getRoot();
		
		final TreePath selectPath = getSelectionPath();
		// The selection seeds the first search, so typing starts at the selected node rather than
		// at the root.
		if ( matchPath == null && selectPath != null ) {
			matchPath = selectPath;
		}
		
		DefaultMutableTreeNode start;
		if ( matchPath == null ) {
			start = root;
		}
		else {
			start = (DefaultMutableTreeNode)matchPath.getLastPathComponent();
		}
		
		if (mode == SearchMode.QUICKSEARCH_NEXT) {
			// Stepping past the last node gives null; searchFrom then finds nothing and find still
			// returns true.
			start = start.getNextNode();
		} else if (mode == SearchMode.QUICKSEARCH_PREVIOUS) {
			start = start.getPreviousNode();
		}

		boolean found = searchFrom(start, context, mode);

		// search from beginning if not found
		if ( !found && mode == SearchMode.QUICKSEARCH_NORMAL && matchPath != null ) {
			// NORMAL wraps to the root only after an earlier match, because otherwise the first
			// pass already covered the tree from the root.
			found = searchFrom(root, context, mode);
		}
		
		return found || mode != SearchMode.QUICKSEARCH_NORMAL;
	}

	/**
	 * Reset highlight row.
	 */
	@Override
	public void onEnd() {
		getSearchRenderer().reset();
		if (matchPath != null) {
			repaintRow( matchPath );
		}
		matchPath = null;

		setSearchActive( false );
	}
	
	private String[] nodeTexts( DefaultMutableTreeNode nextNode) {
		// Rendering the node fills in the renderer's text, which getSearchTerms then reads.
		Component c = getCellRenderer().getTreeCellRendererComponent( this, nextNode, false, false, false, 0, false);
		TreeHighlightRenderer renderer = null;
		if ( c == getSearchRenderer() ) {
			renderer = getSearchRenderer();
		}
		else if ( c instanceof TreeCellRenderer ) {
			// A separate renderer component that is not a TreeHighlightRenderer gives null, so the
			// node is skipped.
			if ( c instanceof TreeHighlightRenderer ) {
				renderer = (TreeHighlightRenderer)c;
			}
		}
		else {
			renderer = getSearchRenderer();
		}
		
		if ( renderer != null ) {
			return renderer.getSearchTerms();
		}
		
		return null;
	}
	
	private TreeHighlightRenderer getSearchRenderer() {
		return ((TreeHighlightRenderer)getCellRenderer());
	}
	
	protected char[] getSearchChars() {
		return null;
	}
	
	private boolean searchFrom( DefaultMutableTreeNode nextNode, SearchContext context, SearchMode mode) {
		TreePath oldMatchPath = matchPath;
		while ( nextNode != null ) {
			// Nodes that implement SearchMarker are stepped over.
			if ( !(nextNode instanceof SearchMarker) ) {
				String[] nodeText = nodeTexts(nextNode);
				if ( nodeText != null && 
						TextMatcher.matches(nodeText, getSearchChars(), context ) ) {
					matchPath = new TreePath( nextNode.getPath() );
					return selectPath( oldMatchPath );
				}
			}
			
			final boolean prev = mode == SearchMode.QUICKSEARCH_PREVIOUS;
			nextNode = prev ? nextNode.getPreviousNode() : nextNode.getNextNode();
		}
		
		return false;
	}
	
	private boolean selectPath(TreePath oldMatchPath) {
		getSearchRenderer().update(searchHandler.getContext(), matchPath);
		if ( oldMatchPath != null ) repaintRow( oldMatchPath );

		makeVisible(matchPath);
		// If the path still has no row after makeVisible, nothing is selected and the match counts
		// as not found.
		if (getRowForPath(matchPath) == -1) return false; // node not in visible row 

		setSelectionPath(matchPath); 
		scrollPathToVisible(matchPath);
		return true;
	}

	private void repaintRow(TreePath oldMatchPath) {
		int row = getRowForPath(oldMatchPath);
		if (row > -1) {
			Rectangle r = getRowBounds(row);
			repaint(r);
		}
	}
}
