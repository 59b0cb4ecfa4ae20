/*
 * Tree that searches every node in preorder. It keeps an enumeration of the remaining candidates
 * between calls, so repeated next or previous searches continue where the last one stopped. search
 * starts from the last match, or from the selection if there is none, and rebuilds candidates when
 * the mode changes or after endSearch. searchFromCurrent asks the renderer for each node's texts,
 * and selectMatch highlights, reveals, selects and scrolls to the match. endSearch resets the
 * highlight, match, candidates and mode.
 */
package com.welneria.framework.gui.search;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SearchableTreeView extends BaseTree implements SearchSupport, Searchable {
	private SearchKeyHandler searchHandler;
	private TreePath matchPath;

	/**
	 * Consumed across calls; null means the next search builds a fresh enumeration.
	 */
	private Enumeration<TreeNode> candidates;
	/**
	 * A change of mode drops the candidates, since each mode walks in a different direction or
	 * from a different start.
	 */
	private SearchMode lastMode;
	
	public SearchableTreeView(TreeModel treeModel) {
		super(treeModel);
		searchHandler = new SearchKeyHandler(this);
		addKeyListener(searchHandler.getKeyListener());
		setCellRenderer(new SearchHighlightTreeRenderer());
	}
	
	public SearchableTreeView() {
		this(new DefaultTreeModel(new DefaultMutableTreeNode()));
	}

	public SearchKeyHandler getSearchHandler() {
		return searchHandler;
	}
	
	@Override
	public void startSearch() {
		searchHandler.showSearch(this);
	}

	@Override
	public void searchStarted() {
		setSearching(true);
	}

	/** Execute a search, starting at the last match or the current selection */
	@Override
	public boolean search(RowSelection select, SearchMode mode) {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getModel().getRoot();
		if (matchPath == null) {
			// With no match yet, the current selection becomes the starting point.
			TreePath selPath = getSelectionPath();
			if (selPath != null)
				matchPath = selPath;
		}
		
		if (mode != lastMode)
			candidates = null;
		lastMode = mode;
		
		if (candidates == null) {
			DefaultMutableTreeNode skip;
			// The start node: the root when there is no match or selection, otherwise the node of
			// the match path.
			if (matchPath == null)
				skip = rootNode;
			else 
				skip = (DefaultMutableTreeNode) matchPath.getLastPathComponent();

			if (mode == SearchMode.QUICKSEARCH_PREVIOUS) {
				// Collects the nodes before the start in preorder and then walks them backwards.
				// For root, A, A1, B with B as the start, the order is A1, A, root. If the start
				// is not found, every node is collected.
				final List<DefaultMutableTreeNode> preceeding = new ArrayList<DefaultMutableTreeNode>();
				final Enumeration<TreeNode> preorder = rootNode.preorderEnumeration();
				while (preorder.hasMoreElements()) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) preorder.nextElement();
					if (node == skip)
						break;
					preceeding.add(node);
				}
				candidates = new ReversePathEnumeration(preceeding);
			} else if (mode == SearchMode.QUICKSEARCH_NEXT) {
				// start after skip
				candidates = rootNode.preorderEnumeration();
				// Consumes the enumeration up to and including the start. If the start is absent,
				// nothing is left to search.
				while (candidates.hasMoreElements()) {
					if (candidates.nextElement() == skip) 
						break;
				}
			} else {
				// Normal mode starts at the start node itself, so a longer query keeps the current
				// match while it still matches.
				candidates = rootNode.preorderEnumeration();
				if (skip != rootNode) {
					boolean foundSkip = false;
					while (candidates.hasMoreElements()) {
						if (candidates.nextElement() == skip) {
							foundSkip = true;
							break;
						}
					}
					if (foundSkip)
						// the skipped node itself is searched again first
						candidates = new NodeThenEnumeration(skip, candidates);
				}
			}
		}
		
		// If nothing matches, normal mode with a start path resets the candidates to a full
		// preorder walk from the root and searches again, wrapping around. The assignment is never
		// null, so the && only sequences the reset before the second search. Next and previous
		// report true without a new match.
		return searchFromCurrent(select) || mode != SearchMode.QUICKSEARCH_NORMAL || matchPath == null || (candidates = rootNode.preorderEnumeration()) != null && searchFromCurrent(select);
	}

	private boolean searchFromCurrent(RowSelection query) {
		// Kept so the previous match row can be repainted without its highlight.
		final TreePath old = matchPath;
		while (candidates.hasMoreElements()) {
			DefaultMutableTreeNode well = (DefaultMutableTreeNode) candidates.nextElement();
			if (well instanceof SkippedNode) {
				continue;
			}
			String[] text = textOf(well);
			// A null text means the rendered component offers no search texts. getSearchChars is
			// passed through to the matcher.
			if (text != null && TextSearch.matchesAny(text, getSearchChars(), query)) {
				matchPath = new TreePath(well.getPath());
				// selectMatch may still return false when the path has no row after makeVisible,
				// as for a root the tree does not show.
				return selectMatch(old);
			}
		}
		return false;
	}
	
	/**
	 * Raw enumeration over a list from last to first.
	 */
	private static class ReversePathEnumeration implements Enumeration {
		private final List<DefaultMutableTreeNode> nodes;
		private int pos;
		
		private ReversePathEnumeration(List<DefaultMutableTreeNode> nodes) {
			this.nodes = nodes;
			// An empty list starts at -1 and yields nothing.
			this.pos = nodes.size() - 1;
		}

		@Override
		public boolean hasMoreElements() {
			return pos >= 0;
		}
		
		public DefaultMutableTreeNode nextNode() {
			if (pos < 0)
				throw new NoSuchElementException();
			return nodes.get(pos--);
		}
		
		@Override
		public Object nextElement() {
			return nextNode();
		}
	}
	
	/**
	 * Yields one node first and then the rest of a wrapped enumeration, which may be null.
	 */
	private static class NodeThenEnumeration implements Enumeration {
		private DefaultMutableTreeNode pending;
		private final Enumeration<TreeNode> rest;
		
		private NodeThenEnumeration(DefaultMutableTreeNode first, Enumeration<TreeNode> rest) {
			this.pending = first;
			this.rest = rest;
		}

		@Override
		public boolean hasMoreElements() {
			return pending != null || rest != null && rest.hasMoreElements();
		}

		public TreeNode nextNode() {
			if (pending != null) {
				DefaultMutableTreeNode node = pending;
				// Cleared so the first node is returned only once.
				pending = null;
				return node;
			}
			return rest.nextElement(); 
		}
		
		@Override
		public Object nextElement() {
			return nextNode();
		}
	}

	private HighlightRenderer getSearchRenderer() {
		return (HighlightRenderer) getCellRenderer();
	}
	
	protected char[] getSearchChars() {
		return null;
	}

	private boolean selectMatch(TreePath oldMatchedPath) {
		getSearchRenderer().setHighlight(searchHandler.getQuery(), matchPath);

		if (oldMatchedPath != null)
			repaintRow(oldMatchedPath);

		makeVisible(matchPath);
		// A path without a row cannot be selected, so the match is reported as not selected.
		if (getRowForPath(matchPath) == -1)
			return false;
		
		setSelectionPath(matchPath);

		scrollPathToVisible(matchPath);
		return true;
	}

	private String[] textOf(TreeNode node) {
		final TreeCellRenderer renderer = getCellRenderer();
		// Renders the node as row 0, unselected and unfocused, to capture its text. This leaves
		// the renderer's text set to that node.
		final Component rendered = renderer.getTreeCellRendererComponent(this, node, false, false, false, 0, false);
		final HighlightRenderer searchRenderer;
		// If the renderer returns a different component that is itself a tree cell renderer, its
		// texts are used only when it is a HighlightRenderer. Otherwise the installed renderer is
		// asked.
		if (rendered != getSearchRenderer() && rendered instanceof TreeCellRenderer)
			searchRenderer = rendered instanceof HighlightRenderer ? (HighlightRenderer) rendered : null;
		else
			searchRenderer = getSearchRenderer();
		return searchRenderer == null ? null : searchRenderer.getSearchTexts();
	}

	/** Clears the current match. */
	@Override
	public void endSearch() {
		getSearchRenderer().resetHighlight();
		
		if (matchPath != null)
			repaintRow(matchPath);
		
		matchPath = null;
		candidates = null;
		lastMode = null;

		setSearching(false);
	}
	
	private void repaintRow(TreePath oldMatchedPath) {
		int row = getRowForPath(oldMatchedPath);
		// A collapsed or hidden path has row -1 and is not repainted.
		if (row > -1) {
			final Rectangle rowBounds = getRowBounds(row);
			repaint(rowBounds);
		}
	}
}
