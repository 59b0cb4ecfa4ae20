/*
 * Tree that searches only the direct children of its root, by child index, for one whose text
 * matches, and selects it. find picks a start index from the last match, and searchNodes scans the
 * children in either direction. On a hit the renderer learns the new match path, the old match
 * node is repainted, and selectMatch expands, selects, scrolls to and repaints the new one. The
 * model must be a DefaultTreeModel with DefaultMutableTreeNode nodes and the cell renderer a
 * TreeSearchRenderer, because all of these are cast.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.tree.TreeBase;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree that supports quick search over the children of its root node.
 */
public abstract class QuickSearchTree extends TreeBase implements QuickSearchListener, Lifecycle {

	private SearchController searchHandler;
	private TreePath matchPath;

	public QuickSearchTree(TreeModel newModel) {
		this(newModel, true);
	}
	
	protected QuickSearchTree(TreeModel newModel, boolean rootVisible) {
		super(newModel, rootVisible);
		searchHandler = new SearchController(this);
		addKeyListener(searchHandler.getKeyListener());
		setCellRenderer(new SearchTreeCellRenderer());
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
		setSearchActive(true);
	}

	@Override
	public boolean find(SearchContext context, SearchMode mode) {
		int fromIndex = 0;
		final int end = ((DefaultMutableTreeNode)getModel().getRoot()).getChildCount();
		int searchEnd = end;

		if (matchPath != null) {
			TreeNode object = (TreeNode)matchPath.getLastPathComponent();
			// The last match's position among its siblings.
			fromIndex = object.getParent().getIndex(object);
			// With ten children and a match at 3, NORMAL scans 3 to 9 then wraps to 0 to 2, NEXT
			// scans 4 to 9, and PREVIOUS scans 2 down to 0.
			if (mode == SearchMode.QUICKSEARCH_NEXT && fromIndex < end - 1) {
				fromIndex++;
			} else if (mode == SearchMode.QUICKSEARCH_PREVIOUS && fromIndex > 0) {
				fromIndex--;
				searchEnd = 0;
			}
		}

		boolean found = searchNodes(context, fromIndex, searchEnd);

		// search from beginning if not yet found
		if (!found && mode == SearchMode.QUICKSEARCH_NORMAL && fromIndex > 0) {
			found = searchNodes(context, 0, fromIndex);
		}

		// NEXT and PREVIOUS always return true; only NORMAL can report a miss.
		return found || mode != SearchMode.QUICKSEARCH_NORMAL;
	}

	private boolean searchNodes(SearchContext context, int from, int to) {
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
		// A root with no children never matches.
		if (root.getChildCount() == 0) return false;

		TreePath oldMatchPath = matchPath;
		// Counts upward with to excluded, or downward with to included.
		final int inc = to > from ? 1 : -1; 
		
		for (int i = from; inc > 0 ? i < to : i >= to; i += inc) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(i);
			final String nodeText = TextMatcher.textsOf( node, getCellRenderer(), this );
			if (TextMatcher.matches(nodeText, context)) {
				matchPath = new TreePath(node.getPath());
				((TreeSearchRenderer)getCellRenderer()).update(context, matchPath);
				
				// Repaints the previous match node so its highlight is removed.
				if ( oldMatchPath != null ) {
					((DefaultTreeModel)getModel()).nodeChanged((TreeNode) oldMatchPath.getLastPathComponent());  
				}
				
				selectMatch();
				return true;
			}
		}

		return false;
	}
	
	private void selectMatch() {
		((TreeSearchRenderer)getCellRenderer()).update(searchHandler.getContext(), matchPath);
		makeVisible(matchPath);
		setSelectionPath(matchPath);
		scrollPathToVisible(matchPath);
		// repaint for the sake of highlights
		((DefaultTreeModel)getModel()).nodeChanged((TreeNode)matchPath
				.getLastPathComponent());
	}

	/**
	 * Reset highlight row.
	 */
	@Override
	public void onEnd() {
		((TreeSearchRenderer)getCellRenderer()).reset();
		
		// Repaints the last match once the renderer is reset, so its highlight disappears.
		if (matchPath != null) {
			((DefaultTreeModel)getModel()).nodeChanged((TreeNode)matchPath.getLastPathComponent());
		}
		matchPath = null;
		setSearchActive(false);
	}
}
