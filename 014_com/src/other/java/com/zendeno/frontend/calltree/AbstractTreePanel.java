/*
 * Shows one call tree in a Swing JTree inside a scroll pane, with a ContextMenu popup and the
 * view's tree-bound actions. initialize creates the tree, binds the actions and builds the menu;
 * resetState and addListeners use the tree and scroll pane it made. Expanding a Selectable node
 * marks it selected, and a Selectable node with exactly one child that is not yet selected also
 * expands that child, continuing down a chain of single children. A double-click passes the
 * selected node to onNodeSelected, and each selection change refreshes the view and any detail
 * dialog whose details are visible.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.quicksearch.ExtendedJTree;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.DetailDialog;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.tree.action.ShowNodeDetailsAction;
import com.zendeno.frontend.tree.action.TreeBoundAction;
import com.zendeno.frontend.tree.action.TreeTextSource;
import com.zendeno.frontend.treeview.TreeNavigator;
import com.zendeno.export.ExportFormat;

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
 * Tree view for a single calltree.
 */
public abstract class AbstractTreePanel<F extends ProfilerWindow> extends CallTreeViewBase<F> implements TreeExpansionListener,
    TreeWillExpandListener {

    /**
     * Created in initialize, so getTree returns null before then.
     */
    private Tree2 tree;
    private JScrollPane scrollPane;
    /**
     * handleMouse ignores mouse events while this is null, so an override of createMenuBuilder
     * that returns null turns the popup off.
     */
    private ContextMenu menuBuilder;

    protected AbstractTreePanel(SectionPanel<F> container) {
        super(container);
    }

    protected abstract TreeModel createTreeModel();

    @Override
    public void expandLevels(DefaultMutableTreeNode node, int depth, int level) {
        expandRecursively(node, depth, level, tree);
    }

    @Override
    public boolean configureExport(Properties captionMap, ExportFormat option) {
        if (!super.configureExport(captionMap, option)) {
            return false;
        }
        // Postorder visits children before their parents; expandPath opens every path to a node
        // with children, so the whole tree is expanded for export, and each expansion also passes
        // through treeWillExpand.
        Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).postorderEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            TreePath treePath = new TreePath(node.getPath());
            tree.expandPath(treePath);
        }
        return true;
    }

    @Override
    public void startSearch() {
        tree.startQuickSearch();
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        Object component = event.getPath().getLastPathComponent();
        if (component instanceof Selectable) {
            Selectable selection = (Selectable) component;
            selection.setSelected(true);
        }
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
    }

    @Override
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        TreePath treePath = event.getPath();
        Object selectedNode = treePath.getLastPathComponent();
        if (selectedNode instanceof Selectable) {
            TreeNode node = (TreeNode) selectedNode;
            Selectable selection = (Selectable) node;
            // The node is marked selected before its only child is expanded, so the nested
            // expansion event does not handle the same node again.
            if (node.getChildCount() == 1 && !selection.isSelected()) {
                selection.setSelected(true);
                getTree().expandPath(treePath.pathByAddingChild(node.getChildAt(0)));
            }
        }
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
    }

    @Override
    protected JTree getTree() {
        return tree;
    }

    @Override
    public TreeNavigator getTreeNavigator() {
        return null;
    }

    @Override
	protected void initialize() {
        super.initialize();
        tree = new Tree2(createTreeModel());
        tree.setName("mainTree");
        tree.setRowHeight(SwingLafUtils.ROW_HEIGHT);
        tree.setRootVisible(false);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(createCellRenderer());
        // Each selection change refreshes the view first and then updates the detail dialog.
        tree.addTreeSelectionListener(e -> { refreshView(); updateSelectionState(); });

        enableAndAttach(getSearchAction());
        enableAndAttach(getExportAction());
        enableAndAttach(getFocusAction());
        enableAndAttach(getCollapseAction());
        enableAndAttach(getSelectAction());
        enableAndAttach(getExpandAction());
        enableAndAttach(getFocusAction());

        scrollPane = new JScrollPane(tree);
        // The menu is built after the tree and all actions are bound, and this ContextMenu
        // constructor initializes it straight away.
        menuBuilder = createMenuBuilder();
    }

    protected ContextMenu createMenuBuilder() {
        return new ContextMenu(this);
    }

    private void enableAndAttach(TreeBoundAction action) {
        action.setTree(tree);
        action.setEnabled(true);
    }

    @Override
	protected void resetState() {
        super.resetState();
        // Under the Aqua look and feel the panel is made non-opaque.
        if (SwingLafUtils.isAquaLaf()) {
            setOpaque(false);
        }
        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());
        // wrapScrollPane lets subclasses put another component around the scroll pane before it
        // fills the center.
        contentPanel.add(wrapScrollPane(scrollPane), "Center");
    }

    protected JComponent wrapScrollPane(JScrollPane scrollPane) {
        return scrollPane;
    }

    @Override
	protected void addListeners() {
        super.addListeners();
        tree.addTreeWillExpandListener(this);
        tree.addTreeExpansionListener(this);
        // Press, release and single clicks all go to SwingLafUtils.showPopup together with the
        // menu and the tree.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click acts on the current selection, not on the clicked point, and does
                // nothing when no node is selected.
                if (e.getClickCount() == 2) {
                    TreePath selectedNode = tree.getSelectionPath();
                    if (selectedNode != null) {
                        onNodeSelected((DefaultMutableTreeNode) selectedNode.getLastPathComponent());
                    }
                } else {
                    handleMouse(e);
                }
            }
        });
        // Called after the expansion listeners are registered, so auto-expanding a lone child also
        // runs treeWillExpand and opens a chain of single children.
        expandRootIfSingle();
    }

    protected void expandRootIfSingle() {
        // The root is hidden, so if it has a single child, that child is expanded to make its
        // contents visible.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getTree().getModel().getRoot();
        if (root.getChildCount() == 1) {
            getTree().expandPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(0)).getPath()));
        }
    }

    private void handleMouse(MouseEvent e) {
        if (menuBuilder == null) {
            return;
        }
        SwingLafUtils.showPopup(e, menuBuilder, tree);
    }

    @Override
	protected boolean isExpandAll() {
        return true;
    }

    @Override
    public ViewFilterPanel<?> getFilterPanel() {
        return null;
    }

    @Override
    public void resetSortState() {
        super.resetSortState();
        updateSelectionState();
    }

    private void updateSelectionState() {
		// Does nothing unless a detail dialog exists and shows details.
		DetailDialog detailDialog = getParentView().getDetailDialog();
		if (detailDialog == null || !detailDialog.isDetailsVisible()) {
			return;
		}
		TreePath selectionPath = getTree().getSelectionPath();
		// A path of length one holds only the hidden root; in that case, or with no selection,
		// showText gets an empty string.
		if (selectionPath != null && selectionPath.getPathCount() > 1) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
			ShowNodeDetailsAction expandAction = getExpandAction();
			detailDialog.showDetails(expandAction.getNodeText(n), expandAction.getNodeFormat(n), expandAction.getNodeData(n));
		} else {
			detailDialog.showText("");
		}
	}

	/**
	 * ExtendedJTree that returns Format2.PLAIN from getFormat for every path.
	 */
	private static class Tree2 extends ExtendedJTree implements TreeTextSource {

		public Tree2(TreeModel model) {
            super(model);
        }

        @Override
        public Format2 getFormat(TreePath path) {
			return Format2.PLAIN;
		}

	}

}
