/*
 * Tree table whose search covers only the direct children of the root, comparing each child's
 * rendered text with the query. search chooses a start index and direction from the last match.
 * searchRange scans the range, records matchPath and passes it to the renderer. onScaleChange then
 * expands, selects, scrolls to and repaints the match. endSearch clears the renderer, repaints the
 * old match and turns searching off.
 */
package com.welneria.framework.gui.search;

import com.welneria.framework.gui.treetable.TreeTable2;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class SearchableTree extends TreeTable2 implements SearchSupport, Searchable {
	private SearchKeyHandler searchHandler;
	private TreePath matchPath;

	public SearchableTree(TreeModel treeModel) {
		this(treeModel, true);
	}

	/**
	 * The constructor installs the highlight renderer after the key listener.
	 */
	protected SearchableTree(TreeModel treeModel, boolean padWithSpaces) {
		super(treeModel, padWithSpaces);
		searchHandler = new SearchKeyHandler(this);
		addKeyListener(searchHandler.getKeyListener());
		setCellRenderer(new SearchHighlightTreeRenderer());
	}

	/**
	 * Returns the search handler despite its name.
	 */
	public SearchKeyHandler updateScale() {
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
	
	/** Execute a search over the children of the root node, starting at the last match */
	@Override
	public boolean search(RowSelection select, SearchMode mode) {
		// The root must be a DefaultMutableTreeNode and the model a DefaultTreeModel, as the casts
		// here and in searchRange require.
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getModel().getRoot();
		// Without a match the range is all root children, from index 0 up to but not including the
		// child count.
		int currentIndex = 0,nextNode = rootNode.getChildCount();
		if (matchPath != null) {
			// current
			TreeNode well = (TreeNode) matchPath.getLastPathComponent();
			// Matches are always root children, so the parent here is the root.
			currentIndex = well.getParent().getIndex(well);
			// With five children and a match at index 2, next scans 3 to 4 and previous scans 1
			// down to 0. At the ends, the index stays put and the scan runs forward from the
			// current node.
			if (mode == SearchMode.QUICKSEARCH_NEXT && currentIndex < nextNode - 1) {
				currentIndex++;
			} else if (mode == SearchMode.QUICKSEARCH_PREVIOUS && currentIndex > 0) {
				currentIndex--;
				nextNode = 0;
			}
		}

		if (searchRange(select, currentIndex, nextNode))
			return true;
		
		// Normal mode wraps around to scan the children before the start index.
		if (mode == SearchMode.QUICKSEARCH_NORMAL && currentIndex > 0 && searchRange(select, 0, currentIndex))
			return true;
		
		// Next and previous report success even when nothing new matched.
		return mode != SearchMode.QUICKSEARCH_NORMAL;
	}

	private boolean searchRange(RowSelection select, final int currentRow, final int nextRow) {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getModel().getRoot();
		// A root without children never matches.
		if (rootNode.getChildCount() == 0) {
			return false;
		}
		
		final TreePath oldMatchedPath = matchPath;
		final int step = (nextRow > currentRow) ? 1 : -1;

		// Forward scans stop before nextRow, while backward scans include it.
		for (int r = currentRow; step > 0 ? r < nextRow : r >= nextRow; r = r + step) {
			DefaultMutableTreeNode well = (DefaultMutableTreeNode) rootNode.getChildAt(r);
			// The text compared is what the installed renderer produces for the node.
			String text = TextSearch.getNodeText(well, getCellRenderer(), this);
			if (TextSearch.matches(text, select)) {
				matchPath = new TreePath(well.getPath());
				SearchableRenderer renderer = (SearchableRenderer) getCellRenderer();
				renderer.setMatch(select, matchPath);
				// The old node is marked changed so its highlight is repainted away.
				if (oldMatchedPath != null)
					((DefaultTreeModel) getModel()).nodeChanged((TreeNode) oldMatchedPath.getLastPathComponent());
				// Sets the match again using the handler's query before revealing the node.
				onScaleChange();
				return true;
			}
		}
		return false;
	}
	
	private void onScaleChange() {
		((SearchableRenderer) getCellRenderer()).setMatch(searchHandler.getQuery(), matchPath);
		makeVisible(matchPath);
		setSelectionPath(matchPath);	
		scrollPathToVisible(matchPath);
		((DefaultTreeModel) getModel()).nodeChanged((TreeNode) matchPath.getLastPathComponent());
	}

	/** Clears the current match. */
	@Override
	public void endSearch() {
		((SearchableRenderer) getCellRenderer()).clearMatch();
		// The matched node is repainted before the path is dropped.
		if (matchPath != null)
			((DefaultTreeModel) getModel()).nodeChanged((TreeNode) matchPath.getLastPathComponent());
		
		matchPath = null;
		setSearching(false);
	}

}
