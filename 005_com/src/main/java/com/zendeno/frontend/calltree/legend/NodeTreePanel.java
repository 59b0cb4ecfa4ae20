/*
 * Abstract call-tree view that hosts a single-selection JTree, built from the subclass's model, in
 * a scroll pane, binds the view's actions to that tree and shows a context menu on mouse events.
 * layoutComponents and attachListeners use the tree, scroll pane and menu that initComponents
 * creates, so initComponents must run first. Selection changes update the selection and the open
 * detail dialog. Expansion is mirrored into ExpandableNode flags, and expanding a node that has
 * exactly one child opens that child too.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.frontend.common.view.tree.ExpandableNode;
import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.tree.action.DetailKind;
import com.zendeno.frontend.tree.action.ShowNodeDetailsAction;
import com.zendeno.frontend.tree.action.TreeActionContext;
import com.zendeno.settings3.ExportFormat;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree base class.
 */
public abstract class NodeTreePanel<F extends ActiveViewHolder>
	extends AbstractCallTreeView<F>
	implements TreeExpansionListener, TreeWillExpandListener
{
	
	/**
	 * Null until initComponents runs, which setTreeFocusable guards against.
	 */
	private PlainTree tree;
	
	private ScrollPane scrollSupport;
	
	/**
	 * May be null if a subclass's createContextMenu returns null, in which case handleMouse shows
	 * nothing.
	 */
	private NodeContextMenu contextMenu;
	
	/**
	 * Constructor
	 */
	protected NodeTreePanel(FilterSectionPanel<F> owner) {
		super(owner);
	}
	
	// region tree functions
	
	protected abstract TreeModel createTreeModel();
	
	// endregion
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void expandToLevel(DefaultMutableTreeNode start, int level, int offset) {
		expandRecursively(start, level, offset, this.tree);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean restoreExpansion(Properties properties, ExportFormat format) {
		// Only after the base restore succeeds, every node's path is expanded in postorder;
		// expanding a path also opens its ancestors, and JTree ignores leaf paths.
		if (!super.restoreExpansion(properties, format)) {
			return false;
		}
		
		Enumeration<?> i = ((DefaultMutableTreeNode) this.tree.getModel().getRoot()).postorderEnumeration();
		
		while (i.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) i.nextElement();
			
			TreePath path = new TreePath(node.getPath());
			
			this.tree.expandPath(path);
		}
		
		return true;
	}
	
	@Override
	public void startSearch() {
		this.tree.startSearch();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void treeExpanded(TreeExpansionEvent e) {
		Object last = e.getPath().getLastPathComponent();
		
		// Stores the flag on the node so treeWillExpand can tell a first expansion from later
		// ones.
		if (last instanceof ExpandableNode) {
			((ExpandableNode) last).setExpanded(true);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void treeCollapsed(TreeExpansionEvent e) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void treeWillExpand(TreeExpansionEvent e)
		throws ExpandVetoException {
		TreePath path = e.getPath();
		Object last = path.getLastPathComponent();
		
		if (last instanceof ExpandableNode) {
			TreeNode node = (TreeNode) last;
			ExpandableNode expand = (ExpandableNode) node;
			
			// The flag is set before the nested expandPath, so the node does not chain again; a
			// chain A→B→C of single children therefore opens fully, because each child's own
			// will-expand event repeats this step.
			if (node.getChildCount() == 1 && !expand.isExpanded()) {
				expand.setExpanded(true);
				this.getTree().expandPath(path.pathByAddingChild(node.getChildAt(0)));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void treeWillCollapse(TreeExpansionEvent e)
		throws ExpandVetoException {
	}
	
	@Override
	protected JTree getTree() {
		return this.tree;
	}
	
	protected void setTreeFocusable(boolean focusable) {
		// Guards calls that come before initComponents has created the tree and scroll pane.
		if (this.tree != null) {
			this.tree.setFocusable(focusable);
			this.scrollSupport.setFocusable(focusable);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initComponents() {
		super.initComponents();
		
		this.tree = new PlainTree(this.createTreeModel());
		this.tree.setName("mainTree");
		this.tree.setRowHeight(TreeUtils.rowHeight);
		// The root is hidden and root handles are shown so that top-level nodes appear as
		// expandable rows.
		this.tree.setRootVisible(false);
		this.tree.setShowsRootHandles(true);
		this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.tree.setCellRenderer(this.getTreeRenderer());
		this.tree.addTreeSelectionListener(e -> {
			// Refreshes the view's selection state first, then the detail dialog text.
			this.updateSelection();
			updateSelectionInfo();
		});
		
		// Each action is given the tree it acts on and is enabled.
		this.configureAction(this.getShowAllAction());
		this.configureAction(this.getClearAction());
		this.configureAction(this.getLegendToggleAction());
		
		this.configureAction(this.getExpandAction());
		this.configureAction(this.getCollapseAction());
		this.configureAction(this.getSelectAction());
		this.configureAction(this.getLegendToggleAction());
		this.scrollSupport = new ScrollPane(this.tree);
		
		// Built last, because its constructor calls the inherited execute2 at once and populate
		// reads this view's actions.
		this.contextMenu = this.createContextMenu();
	}
	
	protected NodeContextMenu createContextMenu() {
		return new NodeContextMenu(this);
	}
	
	private void configureAction(TreeActionContext action) {
		action.setTree(this.tree);
		action.setEnabled(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		
		JPanel content = this.getContentPanel();
		content.setLayout(new BorderLayout());
		
		// Passes through the wrapScrollPane hook, whose default returns the scroll pane unchanged.
		content.add(this.wrapScrollPane(this.scrollSupport), BorderLayout.CENTER);
	}
	
	protected JComponent wrapScrollPane(JScrollPane pane) {
		return pane;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void attachListeners() {
		super.attachListeners();
		
		this.tree.addTreeWillExpandListener(this);
		this.tree.addTreeExpansionListener(this);
		
		// Pressed, released and single clicks all go to handleMouse, since platforms signal the
		// popup trigger on different events.
		this.tree.addMouseListener(new MouseAdapter() {
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mousePressed(MouseEvent e) {
				NodeTreePanel.this.handleMouse(e);
			}
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mouseReleased(MouseEvent e) {
				NodeTreePanel.this.handleMouse(e);
			}
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// A double click acts on the current selection, not on the row under the
					// pointer, and does nothing when nothing is selected.
					TreePath selection = NodeTreePanel.this.tree.getSelectionPath();
					if (selection != null) {
						NodeTreePanel.this.onNodeSelected((DefaultMutableTreeNode) selection.getLastPathComponent());
					}
				} else {
					NodeTreePanel.this.handleMouse(e);
				}
			}
		});
		
		// Resetting hyperlinks and repainting waits until the panel is shown, while the single top
		// node is expanded right away.
		ComponentHelper.runWhenShown(this, NodeTreePanel::repaintNodes);
		this.expandSingleRoot();
	}
	
	/**
	 * Resets all hyperlink nodes and repaints the tree.
	 */
	private void repaintNodes() {
		DefaultMutableTreeNode node = this.getRootNode();
		// Visits every node once, resets each hyperlink container and then repaints the tree a
		// single time.
		Enumeration<?> i = node.depthFirstEnumeration();
		
		while (i.hasMoreElements()) {
			TreeNode next = (TreeNode) i.nextElement();
			
			if (next instanceof HyperlinkContainer) {
				((HyperlinkContainer) next).resetState();
			}
		}
		
		this.tree.repaint();
	}
	
	/**
	 * Expands the only child of the root node if there is exactly one.
	 */
	protected void expandSingleRoot() {
		DefaultMutableTreeNode root = this.getRootNode();
		
		// Because the root is hidden, its only child is expanded so that the content below it
		// shows at once.
		if (root.getChildCount() == 1) {
			this.getTree().expandPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(0)).getPath()));
		}
	}
	
	protected DefaultMutableTreeNode getRootNode() {
		return (DefaultMutableTreeNode) this.getTree().getModel().getRoot();
	}
	
	private void handleMouse(MouseEvent e) {
		if (this.contextMenu == null) {
			return;
		}
		
		TreeUtils.showPopupMenu(e, this.contextMenu, this.tree);
	}
	
	@Override
	protected boolean isExportable() {
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ViewFilterPanel<?> getTreeFilter() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void refresh() {
		super.refresh();
		this.updateSelectionInfo();
	}
	
	private void updateSelectionInfo() {
		DetailDialog detail = this.getOwner().getDetailDialog();
		
		if (detail != null && detail.isOpen()) {
			TreePath selection = this.getTree().getSelectionPath();
			// No selection, or a path holding only the root, clears the dialog text; otherwise the
			// select action supplies the text, type and record.
			if (selection == null || selection.getPathCount() <= 1) {
				detail.showText("");
			} else {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection.getLastPathComponent();
				ShowNodeDetailsAction action = this.getSelectAction();
				
				detail.showTextInView(action.getNodeText(node), action.getNodeType(node), action.getNodeRecord(node));
			}
		}
	}
	
	/**
	 * Reports PLAIN for every path it is given.
	 */
	private static class PlainTree
		extends QuickSearchJTree
		implements DetailKind
	{
		public PlainTree(TreeModel model) {
			super(model);
		}
		
		@Override
		public DetailKind.DetailKindType selectPath(TreePath currentPath) {
			return DetailKind.DetailKindType.PLAIN;
		}
	}
}
