/*
 * Remembers a tree view's selected paths, view mode, navigation history and current node so they
 * can be put back. selectAndReveal expands the saved paths, selects them and scrolls them into
 * view. updateView pushes the history and current node into a NavigationTree.
 */
package com.zendeno.frontend.viewstate;

import com.welneria.framework.gui.navigation.NavigationNode;
import com.zendeno.frontend.display.base.tree.NavigationTree;
import com.zendeno.frontend.display.base.tree.TreeViewMode;
import com.zendeno.frontend.views.heapwalker.HeapWalkerState;

import java.awt.Rectangle;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class TreeState extends HeapWalkerState {
	private TreePath[] paths;
	private TreeViewMode model;
	private Stack<NavigationNode> history;
	private NavigationNode current;

	public TreePath[] getPaths() {
		return this.paths;
	}

	public void setPaths(TreePath[] paths) {
		this.paths = paths;
	}

	public TreeViewMode getModel() {
		return this.model;
	}

	public void setModel(TreeViewMode model) {
		this.model = model;
	}

	public Stack<NavigationNode> getHistory() {
		return this.history;
	}

	public void setHistory(Stack<NavigationNode> history) {
		// Copies into a new stack so later pushes or pops on the caller's stack leave the saved
		// history alone; the argument must not be null, because addAll needs a collection.
		this.history = new Stack<NavigationNode>();
		this.history.addAll(history);
	}

	public NavigationNode getCurrent() {
		return this.current;
	}

	public void setCurrent(NavigationNode current) {
		this.current = current;
	}

	public void selectAndReveal(JTree tree, Runnable selectionChanged) {
		if (this.paths != null) {
			Rectangle bounds = null;
			for (TreePath path : this.paths) {
				if (path != null) {
					// Expands the parent first, because JTree.getPathBounds returns null for a
					// path whose row is hidden under a collapsed node.
					tree.expandPath(path.getParentPath());
					Rectangle rect = tree.getPathBounds(path);
					// Bounds grow to the union of all path rectangles; if the first rectangle is
					// null, the next non-null one becomes the starting point.
					if (bounds == null)
						bounds = rect;
					else if (rect != null)
						bounds.add(rect);
				}
			}

			final Rectangle r = bounds == null ? new Rectangle() : bounds;

			// Selection, scrolling and the optional selectionChanged callback are posted to the
			// event thread, and the callback runs after the paths are selected.
			SwingUtilities.invokeLater(() -> {
				tree.setSelectionPaths(this.paths);
				tree.scrollRectToVisible(r);

				if (selectionChanged != null)
					selectionChanged.run();
			});
		}
	}

	public void updateView(NavigationTree view) {
		if (view != null) {
			view.setHistory(this.history);
			// A current node without a parent is not highlighted; current must not be null here.
			view.setHighlightedNode(this.current.getParent() == null ? null : this.current);
			view.setCurrentNode(this.current);

			SwingUtilities.invokeLater(view::repaint);
		}
	}
}
