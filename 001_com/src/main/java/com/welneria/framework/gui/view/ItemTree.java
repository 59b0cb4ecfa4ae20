/*
 * Navigation tree for a ViewSelector in which nodes whose parent holds a PlaceholderItem act as
 * groups. Selecting a group collapses the other groups, expands it, and moves the selection to the
 * child last chosen there or to its first visible child; the node's effective item is then passed
 * to ViewSelector.showItem. expandedPaths remembers those choices, and it is cleared when the
 * model changes. The tree handles Up, Down, Home and End itself, drops mouse events over an
 * expanded auto-expand row, and forwards level expansion to a DefaultExpansionHelper. The inner
 * TreeNavigationHelper paints selection, rollover and prefix icons using adjusted row bounds.
 */
package com.welneria.framework.gui.view;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.expansion.DefaultExpansionHelper;
import com.welneria.framework.gui.expansion.ExpansionHelper;
import com.welneria.framework.gui.expansion.LevelExpandable;
import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.NavigationComponentHelper;
import com.jidesoft.tooltip.ExpandedTip;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ItemTree extends NavigationTree implements LevelExpandable {
	public static final String VIEW_SELECTOR_TREE_NAME = "viewSelectorTree";

	public static final int DEFAULT_INDENT = 5;
    public static final int DEFAULT_PADDING = 8;
    public static final int DEFAULT_GAP = 2;
    
	private final ExpansionHelper treeHelper;
	private int preferredWidth = DEFAULT_INDENT;
	/**
	 * Set by the selection listener and cleared before and after each mouse event; while it is
	 * true, the navigation helper ignores mouse presses, so a press that has already selected a
	 * row is not handled twice.
	 */
	private boolean selectingByTree;
	private ViewSelector options;
	/**
	 * Maps each ancestor of the last selected node, up to and including its group node, to that
	 * selected node. The group node's entry decides where the selection lands when that group is
	 * opened again.
	 */
	private WeakHashMap<ItemNode, ItemNode> expandedPaths = new WeakHashMap<>();
	/**
	 * Raised around programmatic selection changes so that the selection listener returns at once
	 * and neither recurses nor calls showItem.
	 */
	private boolean ignoreSelection;
	private TreeNavigationHelper navigationHelper;

	@Override
	public void setAutoExpandEnabled(boolean autoExpand) {
		treeHelper.setAutoExpandEnabled(autoExpand);
	}

	@Override
	public boolean isAutoExpandEnabled() {
		return treeHelper.isAutoExpandEnabled();
	}

	@Override
	public int getExpandLevel() {
		return treeHelper.getExpandLevel();
	}

	@Override
	public void collapseAll() {
		treeHelper.collapseAll();
	}

	@Override
	public void expandAll() {
		treeHelper.expandAll();
	}

	@Override
	public void setExpandLevel(int newLevel) {
		treeHelper.setExpandLevel(newLevel);
	}

	@Override
	public void setIndent(int newIndent) {
		treeHelper.setIndent(newIndent);
	}

	/**
	 * treeHelper is assigned only after configure and installListeners run, so the LevelExpandable
	 * methods must not be reached during those two calls.
	 */
	public ItemTree(DefaultTreeModel model, ViewSelector options) {
		super(model);
		this.options = options;
		this.setName(VIEW_SELECTOR_TREE_NAME);
		configure();
		installListeners();
		setExpandedTip(false);
		treeHelper = new DefaultExpansionHelper(this);
		
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		// Every wheel event collapses all rows before the scroll is processed.
		collapseAll();
		super.processMouseWheelEvent(e);
	}

	public ViewSelector getOptions() {
		return options;
	}

    public void clearExpandedPaths() {
        expandedPaths.clear();
    }
    
    /**
     * The top border inset: scrolled exactly this far, the tree shows nothing but its border above
     * the first row.
     */
    public int getTopOffset() {
    	return getInsets().top;
    }
    
    public int getPreferredWidth() {
		return preferredWidth;
	}
    
    public void setPreferredWidth(int preferredWidth) {
		this.preferredWidth = preferredWidth;
	}
    
	private void configure() {
		setOpaque(false);
		setRootVisible(false);
		// A row height of 0 lets each row take its height from the renderer, which wrapped labels
		// need.
		setRowHeight(0);
		setCellRenderer(options.getNavigationHelper());
		
		Border b = createTreeBorder();
		setBorder(b);
		setFadeIcon(false);

		setShowsRootHandles(false);
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		CommonIcons.configureTree(this);
	}
	
	protected Border createTreeBorder() {
		return BorderFactory.createEmptyBorder(DEFAULT_INDENT, DEFAULT_PADDING, DEFAULT_INDENT, DEFAULT_PADDING);
	}

	private void installListeners() {
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				TreePath selectionPath = getSelectionPath();
				// Only unmodified keys with an existing selection are handled. Up and Down follow
				// ItemNode's group-aware order and are consumed even when no neighbour exists, so
				// the tree's default handling never moves the selection as well.
				if (selectionPath != null && e.getModifiersEx() == 0) {
					if (keyCode == KeyEvent.VK_UP) {
						ItemNode node = (ItemNode) selectionPath.getLastPathComponent();
						node = node.getPreviousItemNode();
						if (node != null) {
							selectItem(node);
						}
						e.consume();
					} else if (keyCode == KeyEvent.VK_DOWN) {
						ItemNode node = (ItemNode) selectionPath.getLastPathComponent();
						node = node.getNextItemNode();
						if (node != null) {
							selectItem(node);
						}
						e.consume();
					} else if (keyCode == KeyEvent.VK_HOME) {
						// Home and End target the first and last group and first drop that group's
						// remembered child. The selection listener then expands the group onto its
						// first visible child rather than the last one chosen.
						removeAndSelect((ItemNode) getRootItem().getFirstChild());
						e.consume();
					} else if (keyCode == KeyEvent.VK_END) {
						removeAndSelect((ItemNode) getRootItem().getLastChild());
						e.consume();
					}
				}
				super.keyPressed(e);
			}
		});
		// Selecting a collapsed, expandable group collapses every group, expands this one and
		// redirects the selection, under ignoreSelection, to the remembered or first visible
		// child. Selecting a node whose path is collapsed instead collapses every group except the
		// one that contains it.
		addTreeSelectionListener(e -> {
			if (ignoreSelection || getSelectionCount() == 0) {
				return;
			}
			TreePath treePath = e.getPath();
			selectingByTree = true;
			var node = (ItemNode) treePath.getLastPathComponent();
			if (node.isInGroup()) {
				collapseSiblings();
				if (!isExpanded(treePath) && !node.isLeaf()) {
					expandPath(treePath);
					var pathNode = expandedPaths.get(node);
					if (pathNode == null) {
						pathNode = node.getFirstVisibleChild();
					}
					ignoreSelection = true;
					setSelectionPath(new TreePath(pathNode.getPath()));
					ignoreSelection = false;
					node = pathNode;
				}

			} else {
				if (!isExpanded(treePath)) {
					var topLevel = (ItemNode) treePath.getPathComponent(1);
					collapseOthers(topLevel);
				}
			}

			// Records the final node for every ancestor up to its group node, e.g. selecting C
			// under B under group G stores B→C and G→C.
			var cur = node;
			while (cur != null && !cur.isInGroup()) {
				cur = cur.getParentNode();
				expandedPaths.put(cur, node);
			}
			// For a merged group node this shows its single child's item.
			options.showItem(node.getEffectiveItem());
			hideExpandedTip();
		});
	}
	
	public void hideExpandedTip() {
		ExpandedTip tip = ExpandedTip.getExpandedTip(this);
		if (tip != null) {
			tip.hideTip();
		}
	}

	private void removeAndSelect(ItemNode node) {
		expandedPaths.remove(node);
		selectItem(node);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Clicks on an expanded auto-expand row that has children are dropped entirely, so they
		// neither collapse nor reselect that row.
		TreePath pathForLocation = getPathForLocation(e.getX(), e.getY());
		if (!isExpandedPathSelected(pathForLocation)) {
			selectingByTree = false;
			try {
				super.processMouseEvent(e);
			} finally {
				selectingByTree = false;
			}
		}
	}

	protected NavigationComponentHelper createNavigationHelper() {
		navigationHelper = new TreeNavigationHelper();
		return navigationHelper;
	}

	public TreeNavigationHelper getNavigationHelper() {
		return navigationHelper;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		size.width = options.getViewWidth();
		return size;
	}

	private boolean isExpandedPathSelected(TreePath pathForLocation) {
		if (pathForLocation == null) {
			return false;
		}
		var item = (ItemNode) pathForLocation.getLastPathComponent();
		return item.getItem().isAutoExpand() && item.getChildCount() > 0 && isExpanded(pathForLocation);
	}

	private void collapseSiblings() {
		collapseOthers(null);
	}

	/**
	 * Collapses each root child except keep (null collapses all of them), then clears the rollover
	 * row so no stale highlight remains.
	 */
	private void collapseOthers(ItemNode keep) {
		ItemNode root = getRootItem();
		int n = root.getChildCount();
		for (int i = 0; i < n; i++) {
			ItemNode node = (ItemNode) root.getChildAt(i);
			if (node != keep) {
				TreePath treePath = new TreePath(node.getPath());
				collapsePath(treePath);
			}
		}
		setNavigationRolloverRow(-1);
	}

	private ItemNode getRootItem() {
		return (ItemNode) getModel().getRoot();
	}
	
	public void selectItem(ItemNode node) {
		selectItem(node, false);
	}

	/**
	 * Selects the row that displays node, which is its group row when node is merged. If that row
	 * sits inside a collapsed path, the selection is cleared and all groups are collapsed without
	 * notifying the listener, so the selection below runs the group logic afresh. With deselect,
	 * the tree scrolls to the bottom and then back to the node's group row. Otherwise, if the row
	 * lies within one viewport extent measured from the origin, the tree scrolls to
	 * CommonIcons.SCROLL_ORIGIN.
	 */
	public void selectItem(ItemNode node, boolean deselect) {
		var path = new TreePath(node.getDisplayNode().getPath());
		if (!isVisible(path)) {
			ignoreSelection = true;
			clearSelection();
			collapseSiblings();
			ignoreSelection = false;
		}
		scrollPathToVisible(path);
		setSelectionPath(path);
		Rectangle selectBounds = getPathBounds(path);
		JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
		if (deselect) {
			Rectangle bounds = getBounds();
			scrollRectToVisible(new Rectangle(0, bounds.height, 0, 0));
			TreePath parentPath = new TreePath(findGroupNode(node).getPath());
			scrollPathToVisible(parentPath);
		} else if (selectBounds != null && scrollPane != null) {
			Dimension extentSize = scrollPane.getViewport().getExtentSize();
			Rectangle visibleRect = new Rectangle(extentSize);
			if (visibleRect.contains(selectBounds)) {
				scrollRectToVisible(CommonIcons.SCROLL_ORIGIN);
			}
		}
		hideExpandedTip();
	}

	private ItemNode findGroupNode(ItemNode node) {
		var parent = node;
		while (parent != null && !parent.isInGroup()) {
			parent = parent.getParentNode();
		}
		return parent;
	}

	/**
	 * Drops the first mapping whose remembered node is node and stops; leaving the loop at once
	 * means the iterator is not touched after the map has changed.
	 */
	public void removeExpandedEntry(ItemNode node) {
		Set<Map.Entry<ItemNode, ItemNode>> entrySet = expandedPaths.entrySet();
		var iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<ItemNode, ItemNode> entry = iterator.next();
			if (entry.getValue() == node) {
				expandedPaths.remove(entry.getKey());
				break;
			}
		}
	}

	@Override
	public void setModel(TreeModel newModel) {
		super.setModel(newModel);
		// The null check is needed because JTree's constructor calls setModel before this class's
		// field initializers run.
		if (expandedPaths != null) {
			expandedPaths.clear();
		}
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		// Widens every repaint by one pixel on each side, e.g. a 10×10 request at (5,5) repaints
		// 12×12 at (4,4).
		super.repaint(tm, x - 1, y - 1, width + 2, height + 2);
	}

    public int getChildCount2() {
        return getRootItem().getChildCount();

    }

	public class TreeNavigationHelper extends NavigationTree.NavigationTreeHelper {

		public TreeNavigationHelper() {
			super(ItemTree.this);
		}
		
		/**
		 * After the normal painting, draws the prefix icon of each leaf row below the top level.
		 * The icon ends one pixel past the row's left edge and is centred vertically: with bounds
		 * x=40, height 24 and a 16×16 icon, it is drawn at x=25, 4 pixels down.
		 */
		@Override
		public void paint(Graphics g, JComponent c) {
			super.paint(g, c);
			
			// prefix icons of leaf rows
			int rows = ItemTree.this.getRowCount();

			for (int i = 0; i < rows; i++) {
				TreePath path = ItemTree.this.getPathForRow(i);
				// skip the root and top-level paths
				if (path != null && path.getPathCount() > 2) {
					ItemNode node = (ItemNode) path.getLastPathComponent();
					Icon prefixIcon = node.getItem().getPrefixIcon();
					if (prefixIcon != null && node.isLeaf()) {
						Rectangle bounds = ItemTree.this.getPathBounds(path);
						if (bounds != null) {
							int x = bounds.x - prefixIcon.getIconWidth() + 1;
							int y = (bounds.height - prefixIcon.getIconHeight())/2;
							prefixIcon.paintIcon(c, g, x, bounds.y+y);
						}
					}
				}
			}
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			if (!selectingByTree) {
				super.mousePressed(e);
			}
		}

		@Override
		public int rowAtPoint(Point point) {
			// Reports no row (-1) over an expanded auto-expand row, so the helper does not
			// highlight or act on it, which matches processMouseEvent dropping the click.
			int rowAtPoint = super.rowAtPoint(point);
			TreePath pathForRow = ItemTree.this.getPathForRow(rowAtPoint);
			if (isExpandedPathSelected(pathForRow)) {
				return -1;
			}
			return rowAtPoint;
		}

		public void paintSelectedRow(Graphics g, JComponent c, int row) {
			CommonIcons.paintSelection(g, false,
					getSelectionBounds(c, row),
					c.hasFocus() || isTreeFocusable(c));
		}

		public void paintRolloverRow(Graphics g, JComponent c, int row) {
			CommonIcons.paintSelection(g, true, getSelectionBounds(c, row), false);
		}

		/**
		 * Inside a DefaultExpansionHelper.SubTree, painting uses that component's coordinates, so
		 * y is fixed at DEFAULT_GAP and x is shifted left by the path's x.
		 */
		public Rectangle getSelectionBounds(JComponent c, int row) {

			Rectangle rowBounds = getRowBounds(row);
			if (isTreeFocusable(c)) {

				// align the selection with the coordinates of the sub-tree component
				rowBounds.y = DEFAULT_GAP;
				Rectangle pathBounds = ItemTree.this.getPathBounds(ItemTree.this.getPathForRow(row));
				if (pathBounds != null) {
					rowBounds.x -= pathBounds.x;
				}
			}
			return rowBounds;
		}

		private boolean isTreeFocusable(JComponent c) {
			return c instanceof DefaultExpansionHelper.SubTree;
		}

		@Override
		public Rectangle getRowBounds(int row) {
			// Insets the helper's bounds by the tree border, and in horizontal orientation adds
			// however far the row reaches past the usable width; DEFAULT_GAP is then trimmed at
			// top and bottom. Example: a tree 200 wide with insets 8+8 and a row ending at 214
			// gives a usable width of 184 and 30 extra, so a width of 200 becomes 200−16+30=214
			// and a height of 30 becomes 26.
			Insets insets = ItemTree.this.getBorder().getBorderInsets(ItemTree.this);

			Rectangle rowBounds = ItemTree.this.getRowBounds(row);

			int endPoint = rowBounds.width + rowBounds.x;
			int totalWidth = ItemTree.this.getWidth() - insets.left - insets.right;

			int additionalWidth = 0;
			Rectangle superBounds = super.getRowBounds(row);

			if (options.getOrientation() == ViewSelector.Orientation.HORIZONTAL
					// if the text in the row bounds is longer than the available area
					&& endPoint > totalWidth) {
				additionalWidth = endPoint - totalWidth;
			}
			

			superBounds.x += insets.left;
			superBounds.width += -insets.left - insets.right + additionalWidth;
			
		    superBounds.y += DEFAULT_GAP;
		    superBounds.height -= DEFAULT_GAP*2;
		    
			return superBounds;
		}
	}
}
