package com.welneria.framework.gui.expansion;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * Expands a tree by level and, while auto-expand is on, shows a row that is cut off at the edge of
 * the visible area in full: a {@link SubTree} drawn over the row through the tree's renderer while
 * the mouse is over it.
 */
public class DefaultExpansionHelper implements ExpansionHelper {

	private final JTree tree;
	private boolean autoExpandEnabled;
	private int expandLevel;
	private Popup popup;
	private SubTree subTree;

	public DefaultExpansionHelper(JTree tree) {
		this.tree = tree;
		MouseAdapter hover = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				showRow(tree.getRowForLocation(e.getX(), e.getY()));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the tree onto the overlay of the row keeps the overlay.
				if (subTree == null || !subTree.isShowing() || !subTree.contains(
						SwingUtilities.convertPoint(tree, e.getPoint(), subTree))) {
					hideRow();
				}
			}
		};
		tree.addMouseListener(hover);
		tree.addMouseMotionListener(hover);
	}

	@Override
	public void setAutoExpandEnabled(boolean autoExpand) {
		autoExpandEnabled = autoExpand;
		if (!autoExpand) {
			hideRow();
		}
	}

	@Override
	public boolean isAutoExpandEnabled() {
		return autoExpandEnabled;
	}

	@Override
	public int getExpandLevel() {
		return expandLevel;
	}

	/**
	 * Collapses the tree and expands every row above the level; level 1 shows the top-level rows'
	 * children.
	 */
	@Override
	public void setExpandLevel(int newLevel) {
		expandLevel = newLevel;
		collapseAll();
		for (int row = 0; row < tree.getRowCount(); row++) {
			TreePath path = tree.getPathForRow(row);
			if (depth(path) < newLevel) {
				tree.expandRow(row);
			}
		}
	}

	private int depth(TreePath path) {
		// The hidden root does not count as a level.
		return path.getPathCount() - (tree.isRootVisible() ? 1 : 2);
	}

	@Override
	public void collapseAll() {
		hideRow();
		for (int row = tree.getRowCount() - 1; row >= 0; row--) {
			tree.collapseRow(row);
		}
	}

	@Override
	public void expandAll() {
		// Rows grow while expanding, so the count is read again on each pass.
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	@Override
	public void setIndent(int newIndent) {
		if (tree.getUI() instanceof BasicTreeUI ui) {
			ui.setLeftChildIndent(newIndent);
		}
	}

	private void showRow(int row) {
		if (!autoExpandEnabled || row < 0) {
			hideRow();
			return;
		}
		Rectangle bounds = tree.getRowBounds(row);
		if (bounds == null || tree.getVisibleRect().contains(bounds)) {
			hideRow();
			return;
		}
		if (subTree != null && subTree.row == row && popup != null) {
			return;
		}
		hideRow();
		subTree = new SubTree(row);
		Point location = new Point(bounds.x, bounds.y - SubTree.GAP);
		SwingUtilities.convertPointToScreen(location, tree);
		popup = PopupFactory.getSharedInstance().getPopup(tree, subTree, location.x, location.y);
		popup.show();
	}

	private void hideRow() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
		subTree = null;
	}

	/**
	 * One row of the tree drawn in full, at the row's own place; a press on it selects the row.
	 */
	public class SubTree extends JComponent {
		/** Space above and below the row. */
		public static final int GAP = 2;

		private final int row;
		private final CellRendererPane rendererPane = new CellRendererPane();

		SubTree(int row) {
			this.row = row;
			add(rendererPane);
			setOpaque(true);
			setBackground(tree.getBackground());
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					tree.setSelectionRow(SubTree.this.row);
					tree.requestFocusInWindow();
					hideRow();
				}

				@Override
				public void mouseExited(MouseEvent e) {
					Point point = SwingUtilities.convertPoint(SubTree.this, e.getPoint(), tree);
					if (tree.getRowForLocation(point.x, point.y) != SubTree.this.row) {
						hideRow();
					}
				}
			};
			addMouseListener(mouse);
		}

		private Component getRenderer() {
			TreePath path = tree.getPathForRow(row);
			Object value = path.getLastPathComponent();
			return tree.getCellRenderer().getTreeCellRendererComponent(tree, value, tree.isRowSelected(row),
					tree.isExpanded(row), tree.getModel().isLeaf(value), row, false);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension size = getRenderer().getPreferredSize();
			return new Dimension(size.width, size.height + 2 * GAP);
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			Component renderer = getRenderer();
			rendererPane.paintComponent(g, renderer, this, 0, GAP, getWidth(), getHeight() - 2 * GAP, true);
		}
	}
}
