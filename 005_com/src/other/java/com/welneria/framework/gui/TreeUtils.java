/*
 * Tree helpers for Swing JTree: row colors chosen from UI defaults by selection and focus, popup
 * handling, and capturing expanded and selected paths to replay onto a possibly rebuilt model. It
 * also provides expand-all and collapse-all actions on a small toolbar, plus renderer panels.
 * Saved paths are never applied directly: a PathBuilder first maps each one onto the tree's
 * current model. TreeCellRendererPanel paints a stock DefaultTreeCellRenderer behind its own
 * children, and MultiLabelCellRenderer shows one search-highlighting label per column of a
 * String[] value.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.TreeHighlightRenderer;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeUtils {
	public static final int rowHeight = new JLabel(" ").getPreferredSize().height; // Preferred height of a single-line label.
	/**
	 * Shared, unmodifiable result returned for a null tree or when nothing is expanded; callers
	 * must not add to it.
	 */
	private static final List<TreePath> EMPTY_PATHS = Collections.unmodifiableList(new ArrayList<TreePath>());

	private TreeUtils() {}
	
	public static void applyForeground(Component renderer, JTree tree, boolean selected) {
		String foregroundKey = foregroundKey(selected, FlatUIUtils.isPermanentFocusOwner(tree));
		renderer.setForeground(SwingUtils.getUiColor(foregroundKey));
	}
	
	public static Color getRowBackground(JTree tree, boolean selected) {
		String backgroundKey = backgroundKey(selected, FlatUIUtils.isPermanentFocusOwner(tree));
		return SwingUtils.getUiColor(backgroundKey);
	}

	/**
	 * Unselected rows use the plain tree color; selected rows differ by whether the tree holds
	 * permanent focus. backgroundKey follows the same rule.
	 */
	private static String foregroundKey(boolean selected, boolean focused) {
		return !selected ? "Tree.foreground" : (
			 focused     ?  "Tree.selectionForeground"
						 : "Tree.selectionInactiveForeground");
	}

	private static String backgroundKey(boolean selected, boolean focused) {
		return !selected ? "Tree.background" : (
			 focused     ?  "Tree.selectionBackground"
						 : "Tree.selectionInactiveBackground");
	}
	
	/**
	 * Repaints only the bounds of each selected row; a null result from getSelectionRows is
	 * skipped.
	 */
	public static void repaintSelectedRows(final JTree tree) {
		int[] selectedRows = tree.getSelectionRows();
		if(selectedRows != null) {
			for(int row : selectedRows)
				tree.repaint(tree.getRowBounds(row));
		}
	}
	
	/**
	 * Adjusts the selection before showing the menu. With no closest row, or an event from the
	 * viewport, the selection is cleared. A click outside the closest row's bounds also clears it,
	 * and a click on an unselected row selects just that row. A click on an already selected row
	 * keeps a multi-selection intact. Events that are not popup triggers do nothing.
	 */
	public static void showPopupMenu(MouseEvent event, JPopupMenu popup, JTree tree) {
		if(!event.isPopupTrigger())
			return;

		int x = event.getX();
		int y = event.getY();

		int row = tree.getClosestRowForLocation(x, y);
		if(row == -1 || (event.getSource() instanceof JViewport)) {
			tree.clearSelection();
		} else {
			if(!tree.getRowBounds(row).contains(x, y)) {
				tree.clearSelection();
			} else if(!tree.isRowSelected(row)) {
				tree.setSelectionRow(row);
			}
		}
		
		popup.show(tree, x, y);
	}

	public static List<TreePath> getExpandedPaths(JTree tree) {
		if(tree == null)
			return EMPTY_PATHS;
		
		List<TreePath> expandedPaths = new LinkedList<TreePath>();
		Enumeration<TreePath> expandedDecendants = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
		if(expandedDecendants == null)
			return EMPTY_PATHS;
		
		while(expandedDecendants.hasMoreElements()) {
			expandedPaths.add(expandedDecendants.nextElement());
		}

		return expandedPaths;
	}
	
	/**
	 * Returns the paths of nodes that have children, are collapsed, and whose parent is expanded.
	 * Children are cast to DefaultMutableTreeNode, so the model must use that node type.
	 */
	public static List<TreePath> getCollapsedChildPaths(JTree tree) {
		if(tree == null)
			return EMPTY_PATHS;
		
		List<TreePath> collapsedPaths = new LinkedList<TreePath>();
		Enumeration<TreePath> expandedDecendants = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
		if(expandedDecendants == null)
			return EMPTY_PATHS;
		
		while(expandedDecendants.hasMoreElements()) {
			TreePath expandedPath = expandedDecendants.nextElement();
			TreeNode parentNode = (TreeNode) expandedPath.getLastPathComponent();
			Enumeration<?> children = parentNode.children();
			while(children.hasMoreElements()) {
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) children.nextElement();
				TreePath childNodePath = new TreePath(childNode.getPath());
				if(childNode.getChildCount() > 0 && tree.isCollapsed(childNodePath))
                    collapsedPaths.add(childNodePath);
			}
		}
		
		return collapsedPaths;
	}
	
	/**
	 * Each saved path is mapped onto the current model first, and paths the builder can't find
	 * (null) are skipped; a null list does nothing.
	 */
	public static void expandPaths(JTree tree, List<TreePath> paths, PathBuilder builder) {
		if(paths == null)
			return;
		
		for(TreePath path : paths) {
			TreePath foundPath = builder.buildPath(path, tree.getModel());
			if(foundPath != null) {
				tree.expandPath(foundPath);
			}
		}
	}
	
	public static void selectPathArray(JTree tree, TreePath[] paths, PathBuilder builder) {
		if(paths == null)
			return;
		
		for(TreePath path : paths)
			selectPath(tree, path, builder);
	}

	/**
	 * Adds to the selection rather than replacing it, so selectPathArray builds a multi-selection.
	 * A found path with one element is the root, and when the root is hidden nothing is selected
	 * and null is returned.
	 */
	public static TreePath selectPath(JTree tree, TreePath path, PathBuilder builder) {
		if(path == null)
			return null;
		
		TreePath foundPath = builder.buildPath(path, tree.getModel());

		boolean isRoot = foundPath != null && foundPath.getPathCount() <= 1;
		if(isRoot && !tree.isRootVisible()) {
			return null;
		} else if(foundPath != null) {
			tree.addSelectionPath(foundPath);
			return foundPath;
		}
		return null;
	}

	public static void visitPaths(JTree tree, List<TreePath> paths, PathBuilder builder, PathVisitor visitor) {
		if(paths == null)
			return;
		
		for(TreePath path : paths) {
			TreePath builtPath = builder.buildPath(path, tree.getModel());
			if(builtPath != null)
				visitor.visitPath(builtPath);
		}
	}
	
	public interface PathVisitor {
		void visitPath(TreePath path);
	}
	
	/**
	 * Walks every node depth-first from a root that must be a DefaultMutableTreeNode, expanding
	 * each node's path.
	 */
	public static void expandAll(JTree tree) {
		TreeModel model = tree.getModel();
		DefaultMutableTreeNode rootElement = (DefaultMutableTreeNode) model.getRoot();
		Enumeration<?> all = rootElement.depthFirstEnumeration();
		while(all.hasMoreElements()) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) all.nextElement();
			tree.expandPath(new TreePath(treeNode.getPath()));
		}  
	}

	public static void collapseAll(JTree tree) {
		TreeModel model = tree.getModel();
		DefaultMutableTreeNode rootElement = (DefaultMutableTreeNode) model.getRoot();
		Enumeration<?> all = rootElement.depthFirstEnumeration();
		while(all.hasMoreElements()) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) all.nextElement();
			// The root is skipped so it stays expanded; with depth-first order, deeper nodes
			// collapse before their parents.
			if(treeNode.getParent() != null)
				tree.collapsePath(new TreePath(treeNode.getPath()));
		}
	}
	
	/**
	 * Base for the two toolbar actions, holding the tree they act on.
	 */
	private abstract static class TreeAction extends BaseAction {
		private JTree tree;

		public TreeAction(JTree tree) {
			this.tree = tree;
		}

		public JTree getTree() {
			return tree;
		}
	}

	private static class ExpandAllAction extends TreeAction {
		public ExpandAllAction(JTree tree) {
			super(tree);

			setActionName(Messages2.getString("expand.tree.action")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Messages2.getString("expand.tree.description")); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, CommonIcons.expandIcon);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			expandAll(getTree());
		}
	}

	private static class CollapseAllAction extends TreeAction {
		public CollapseAllAction(JTree tree) {
			super(tree);

			setActionName(Messages2.getString("collapse.tree.action")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Messages2.getString("collapse.tree.description")); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, CommonIcons.collapseIcon);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			collapseAll(getTree());
		}
	}
	
	/**
	 * Builds a vertical box with low-priority expand-all and collapse-all buttons bound to this
	 * tree.
	 */
	public static JComponent createExpandCollapseBar(JTree tree) {
		ToolBarBuilder builder = new ToolBarBuilder(false);
		builder.addPlainButton(new ExpandAllAction(tree), ToolBarBuilder.PRIORITY_LOW);
		builder.addPlainButton(new CollapseAllAction(tree), ToolBarBuilder.PRIORITY_LOW);
		return builder.createVerticalBox();
	}
	
	public interface PathBuilder {
		TreePath buildPath(TreePath path, TreeModel model);
	}
	
	/**
	 * Snapshot of the expanded paths and the first selected path of one tree, restored by path
	 * matching into the same tree or a rebuilt one.
	 */
	public static class TreeExpansionState {
		private List<TreePath> expandedPaths;
		private TreePath selectedPath;
		
		public TreeExpansionState(JTree tree) {
			this(TreeUtils.getExpandedPaths(tree), tree.getSelectionPath());
		}
		
		public TreeExpansionState(List<TreePath> exandedPaths, TreePath selectedPath) {
			this.expandedPaths = exandedPaths;
			this.selectedPath = selectedPath;
		}

		public List<TreePath> getExpandedPaths() {
			return expandedPaths;
		}

		public TreePath getSelectedPath() {
			return selectedPath;
		}
		
		/**
		 * Expanding runs before selecting so the selected node is viewable; scrolling uses the
		 * saved path object, not the one the builder returned.
		 */
		public void restore(JTree tree, PathBuilder builder) {
			expandPaths(tree, expandedPaths, builder);
			selectPath(tree, selectedPath, builder);
			tree.scrollPathToVisible(selectedPath);
		}
	}
	
	/**
	 * Maps a path from an old model onto the current one by walking down from the new root. At
	 * each level it takes the first child of the same class whose nodeKey matches, and any level
	 * without a match yields null. Element 0 is never compared, because the new root always
	 * replaces it. Example: [root, "src", "gui"] becomes [newRoot, its "src" child, that child's
	 * "gui" child] when both exist.
	 */
	public static class TextPathBuilder implements PathBuilder {
		@Override
		public TreePath buildPath(TreePath path, TreeModel model) {
			Object[] origComps = path.getPath();

			Object[] comps = new Object[origComps.length];
			DefaultMutableTreeNode newParent = (DefaultMutableTreeNode) model.getRoot();
			comps[0] = newParent;

			for(int i = 1; i < origComps.length; i++) {
				DefaultMutableTreeNode newChild = (DefaultMutableTreeNode) origComps[i];
				DefaultMutableTreeNode existingChild = findMatchingChild(newParent, newChild);
				if(existingChild == null)
					return null;

				comps[i] = existingChild;
				newParent = existingChild;
			}

			return new TreePath(comps);
		}

		private DefaultMutableTreeNode findMatchingChild(DefaultMutableTreeNode parent, DefaultMutableTreeNode child) {
			int childCount = parent.getChildCount();
			String childName = nodeKey(child);
			for(int i = 0; i < childCount; i++) {
				DefaultMutableTreeNode testNode = (DefaultMutableTreeNode) parent.getChildAt(i);
				if(testNode.getClass() == child.getClass() && nodeKey(testNode).equals(childName))
					return testNode;
			}
			return null;
		}
		
		/**
		 * Override this to match nodes on something other than toString; both sides of each
		 * comparison go through this method.
		 */
		protected String nodeKey(DefaultMutableTreeNode node) {
			return node.toString();
		}
	}
	
	public interface DisplayNameSource {
		public String getDisplayName();
	}
	
	public interface TextSource {
		public String getText();
	}

	/**
	 * Panel-based tree renderer that borrows a DefaultTreeCellRenderer for selection colors, the
	 * selection background and leaf, open and closed icons. The subclass's createLabel supplies
	 * the label that receives the node icon.
	 */
	public abstract static class TreeCellRendererPanel extends JPanel implements TreeCellRenderer {
		private static final EmptyBorder EMPTY_BORDER = new EmptyBorder(1, 0, 1, 2);
		
		/**
		 * Reused in paint to hand the label icon's width and height to the default renderer
		 * without allocating on every paint.
		 */
		private SizedIcon iconSize = new SizedIcon(16, 16);
		private DefaultTreeCellRenderer defaultRenderer;
		
		public TreeCellRendererPanel() {
			defaultRenderer = new DefaultTreeCellRenderer();
			setOpaque(false);
			// Registers updateRendererUI so the default renderer, which is not a child of this
			// panel, is updated along with the panel.
			ComponentHelper.onUpdateUI(this, TreeCellRendererPanel::updateRendererUI);
		}

		protected void updateRendererUI() {
			SwingUtilities.updateComponentTreeUI(this);
			defaultRenderer.updateUI();
		}

		public void setOpenIcon(Icon newIcon) {
			defaultRenderer.setOpenIcon(newIcon);
		}

		public Icon getOpenIcon() {
			return defaultRenderer.getOpenIcon();
		}

		public void setClosedIcon(Icon newIcon) {
			defaultRenderer.setClosedIcon(newIcon);
		}

		public Icon getClosedIcon() {
			return defaultRenderer.getClosedIcon();
		}

		public void setLeafIcon(Icon newIcon) {
			defaultRenderer.setLeafIcon(newIcon);
		}

		public Icon getLeafIcon() {
			return defaultRenderer.getLeafIcon();
		}
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The default renderer gets empty text; it is configured only to pick up the colors
			// and icons for this row's state.
			defaultRenderer.getTreeCellRendererComponent(tree, "", selected, expanded, leaf, row, hasFocus);
			setOpaque(selected);
			setBackground(selected ? defaultRenderer.getBackgroundSelectionColor() : null);
			setBorder(EMPTY_BORDER);

			JLabel label = createLabel();
			// In a disabled tree the icon goes into disabledIcon, and in an enabled tree into
			// icon. Either way the choice is leaf, then expanded (open), then closed.
			if(!tree.isEnabled()) {
				setEnabled(false);
				if(leaf)
					label.setDisabledIcon(defaultRenderer.getLeafIcon());
				else if(expanded)
					label.setDisabledIcon(defaultRenderer.getOpenIcon());
				else
					label.setDisabledIcon(defaultRenderer.getClosedIcon());
			} else {
				setEnabled(true);
				if(leaf)
					label.setIcon(defaultRenderer.getLeafIcon());
				else if(expanded)
					label.setIcon(defaultRenderer.getOpenIcon());
				else
					label.setIcon(defaultRenderer.getClosedIcon());
			}
			
			setComponentOrientation(tree.getComponentOrientation());

			return this;
		}
		
		protected DefaultTreeCellRenderer getDefaultRenderer() {
			return defaultRenderer;
		}
		
		public JLabel getLabel() {
			return createLabel();
		}

		protected abstract JLabel createLabel();
		
		@Override
		public void paint(Graphics g) {
			// Paints the default renderer at the panel's bounds with an icon of the label icon's
			// size and no text, then paints the panel's children on top.
			Rectangle bounds = getBounds();
			defaultRenderer.setBounds(bounds);
			JLabel label = createLabel();
			Icon icon = label.getIcon();
			SizedIcon sizedIcon = null;
			if(icon != null) {
				iconSize.setWidth(icon.getIconWidth());
				iconSize.setHeight(icon.getIconHeight());
				sizedIcon = iconSize;
			}
			defaultRenderer.setIcon(sizedIcon);
			defaultRenderer.paint(g);
			super.paint(g);
		}
		
		/**
		 * Both repaint overloads do nothing, so repaint requests made to this renderer are
		 * dropped.
		 */
		@Override
		public void repaint(Rectangle r) {}
		
		@Override
		public void repaint(long tm, int x, int y, int width, int height) {}
	}
	
	/**
	 * Renders a String[] value with one entry per column label, each label able to highlight
	 * search matches; a plain String value goes to the default renderer instead.
	 */
	public static class MultiLabelCellRenderer extends TreeCellRendererPanel implements TreeHighlightRenderer {
		private int columnCount;
		private HighlightPainter labels[];
		private SearchContext renderContext;
		private TreePath selectedPath;
		
		public MultiLabelCellRenderer(int columnCount) {
			this.columnCount = columnCount;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			labels = new HighlightPainter[columnCount];
			for(int i = 0; i < columnCount; i++) {
				labels[i] = new HighlightPainter();
				labels[i].putClientProperty(HighlightPainter.RENDERER_PROPERTY, Boolean.TRUE);
				add(labels[i]);
			}
		}
		
		@Override
		public void updateRendererUI() {
			super.updateRendererUI();
			for(HighlightPainter label : labels) {
				label.updateUI();
			}
		}
		
		@Override
		public void update(SearchContext ctx, TreePath path) {
			// update and reset store and clear the search context and path;
			// getTreeCellRendererComponent hands these to isPaintSelection to decide whether
			// labels highlight.
			renderContext = ctx;
			selectedPath = path;
		}
		
		@Override
		public String[] getSearchTerms() {
			// Search terms are the texts of the visible labels only, in column order.
			return Arrays.stream(labels).filter(Component::isVisible).map(JLabel::getText).toArray(String[]::new);
		}

		@Override
		public void reset() {
			renderContext = null;
			selectedPath = null;
		}
		
		public HighlightPainter[] getLabels() {
			return labels;
		}
		
		public HighlightPainter getLabelAt(int index) {
			return labels[index];
		}
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

			DefaultTreeCellRenderer defaultRenderer = getDefaultRenderer();
			if(value instanceof String) {
				// The default renderer is returned as the super call prepared it.
				return defaultRenderer;
			} else {
				applyForeground(this, tree, selected);

				boolean paintSelection = isPaintSelection(tree, row, renderContext, selectedPath);
				// Any other value must be a String[] with at least columnCount entries. A null
				// entry keeps whatever text that label last had, since only its style ranges are
				// cleared.
				String[] strings = (String[]) value;

				for(int i = 0; i < columnCount; i++) {
					HighlightPainter label = labels[i];
					label.setSearchContext(paintSelection ? renderContext : null);
					// Selected rows ignore the label's own color settings, so the foreground set
					// by applyForeground and copied below takes effect.
					label.setIgnoreColorSettings(selected);
					label.clearStyleRanges();
					if(strings[i] != null)
						StyledLabelBuilder.setStyledText(label, strings[i]);
					label.setBackground(getBackground());
					label.setEnabled(tree.isEnabled());
					setEnabled(false);
					label.setForeground(getForeground());
				}

				return this;
			}
		}
		
		@Override
		protected JLabel createLabel() {
			// The first column label is the one that receives the node icon from the base class
			// and is read again in paint.
			return labels[0];
		}

		@Override
		public Dimension getPreferredSize() {
			int width = 0;
			int height = 0;
			
			for(JLabel label : labels) {
				if(label.isVisible()) {
					Dimension labelSize = label.getPreferredSize();
					width += labelSize.width;
					height = Math.max(height, labelSize.height);
				}
			}
			
			// Width is the sum of the visible labels plus 3 pixels and height is the tallest
			// visible label, so hidden columns take no space.
			return new Dimension(width + 3, height);
		}
	}
}
